/*
 * Fits an experimental spectrum against one or more candidate spectra. Each candidate is
 * Gaussian-smoothed and slid against the experiment to find the best offset, then its smoothing
 * width is stepped while a triangular-kernel similarity keeps rising. fit sends a single candidate
 * to fitSpectrum and several to fitMixture. fitMixture fits each candidate, picks the highest
 * similarity, then reports every candidate's apex and the nearby experimental height. All
 * comparisons use integer intensities sampled on a shared equally spaced grid. JSON errors are
 * printed, not thrown.
 */
package org.obvobex.hook.nemo.functions;

import org.obvobex.hook.TriangularKernelSimilarity;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.GaussianFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cern.colt.list.DoubleArrayList;

public final class SpectraFitter extends SpectraFunction {

/**
 * peakWidth persists between fitSpectrum calls, so in fitMixture each candidate's fit starts from
 * the previous candidate's width; globalShift is measured afresh from each candidate's own range.
 */
private double globalShift;
private double peakWidth;
/**
 * Candidate spectra, set by a constructor; the JSON constructor leaves this null when
 * "predSpectra" is absent.
 */
private SpectraData[] spectra;

/**
 * Each "predSpectra" element is cast straight to SpectraData, so the array must hold SpectraData
 * objects. Without that key, spectra stays null and peakWidth stays 0.
 */
public SpectraFitter(JSONObject params) {
	JSONArray ps;
	try {
		if (!params.has("predSpectra"))
			return;
		ps = params.getJSONArray("predSpectra");
		spectra = new SpectraData[ps.length()];
		for (int i = 0; i < ps.length(); i++)
			spectra[i] = (SpectraData) ps.get(i);
		peakWidth = 0.01;

	} catch (JSONException e) {
		e.printStackTrace();
		return;
	}
}

public SpectraFitter(SpectraData[] spectra) {
	this.spectra = spectra;
	peakWidth = 0.01;
	globalShift = 0;
}

/**
 * Needs at least one candidate spectrum, from either constructor. More than one candidate is
 * fitted as a mixture, and a single one is fitted directly.
 */
public final JSONObject fit(SpectraData expSpectrum) {

	if (spectra.length>1)
		return fitMixture(expSpectrum,spectra);
	else
		return fitSpectrum(expSpectrum,spectra[0]);
}

/**
 * Fits each candidate alone, keeps the best, copies its fit into the result, then locates every
 * candidate's apex using the best fit's smoothing width.
 */
@SuppressWarnings("unused")
private JSONObject fitMixture(SpectraData expSpectrum, SpectraData[] spectra) {
	
	int iMax;
	double simMax = Double.MIN_VALUE;
	JSONObject isolatedSimilarities = new JSONObject();
	int i;
	double sim = 0, summSim = 0;
	JSONObject params;
	double firstX = 0, lastX;
	try {
		JSONArray arr = new JSONArray();
		for (i=0; i<spectra.length; i++) {
			
			params = fitSpectrum(expSpectrum, spectra[i]);
			// arr.put returns arr itself, so each pass prints the whole array collected so far.
			System.out.println(arr.put(params));
		}
		isolatedSimilarities.put("isolatedSimilarities",arr);
		iMax = 0;
		// The strict greater-than keeps the lowest index when similarities tie.
		for (i=0; i<spectra.length; i++) {
			sim = ((JSONObject)arr.get(i)).getDouble("similarity");
			if (sim>simMax) {
				simMax = sim;
				iMax = i;
			}
		}
		System.out.println("iMax: "+iMax);
		params = (JSONObject)arr.get(iMax);
		isolatedSimilarities.put("gaussParam", params.getDouble("gaussParam"));
		isolatedSimilarities.put("globalShift", params.getDouble("globalShift"));
		isolatedSimilarities.put("similarity", params.getDouble("similarity"));
		isolatedSimilarities.put("windowPoints", params.getDouble("windowPoints"));
		isolatedSimilarities.put("R", params.getDouble("R"));
		
		isolatedSimilarities.put("firstX", expSpectrum.getFirstX());
		isolatedSimilarities.put("lastX", expSpectrum.getLastX());
		
	
		isolatedSimilarities.put("IDbest", iMax);
		isolatedSimilarities.put("y", params.getDouble("y"));
		
		GaussianFilter filter;
		
		JSONArray arr2 = new JSONArray();
		for (i=0; i<spectra.length; i++) {
			JSONObject coef = new JSONObject();
			
			firstX = spectra [i].getFirstX();
			lastX = spectra [i].getLastX();
			// Candidate span divided by the experiment's average step. Example: a range of 100 to
			// 110 against 10000 points over 0 to 1000 gives 10 / 0.1 = 100 points.
			int nPoints = (int)(Math.abs(lastX-firstX)/ (Math.abs(expSpectrum.getLastX()-expSpectrum.getFirstX())/expSpectrum.getNbPoints()));
			// Every candidate is smoothed with the winning candidate's width, not its own.
			filter = new GaussianFilter(nPoints, params.getDouble("gaussParam"));
			spectra[i].applyFilter(filter);
			int[] calcData = spectra[i].getEquallySpacedDataInt(firstX, lastX, nPoints);
			int maxPt = 0;
			double maxY = Double.MIN_VALUE;
			for (int j=0; j<nPoints; j++) {
				if (calcData[j]>maxY) {
					maxY = calcData[j];
					maxPt = j;
				}
			}
			// Maps the sample index back to X as firstX + maxPt*(lastX-firstX)/nPoints. For 100 to
			// 110 with 100 points, index 30 gives 103.
			double x = firstX-(firstX-lastX)/nPoints*maxPt;

			coef.put("ID", i);
			coef.put("x",x);
			
			
			
			// The height is the largest experimental Y from 60 array points below to 59 above the
			// apex, starting from the apex value.
			maxY = expSpectrum.getY(expSpectrum.unitsToArrayPoint(x));
			for (int jj=expSpectrum.unitsToArrayPoint(x)-60; jj<expSpectrum.unitsToArrayPoint(x)+60;jj++) {
				if (expSpectrum.getY(jj)>maxY) maxY = expSpectrum.getY(jj);
			}
			
			coef.put("y",maxY);
			coef.put("relativeFactor",maxY/100);
			// The winning candidate's globalShift moves every candidate's range.
			coef.put("firstX", firstX +params.getDouble("globalShift"));
			coef.put("lastX", lastX+params.getDouble("globalShift"));
			coef.put("nbPoints", nPoints);
			arr2.put(coef);
			}
		isolatedSimilarities.put("factors", arr2);
		return isolatedSimilarities;
		
	} catch (JSONException e) {
		// The partly filled object is returned with a failure status added.
		try {
			isolatedSimilarities.put("status","Failed fitting linear combination");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		e.printStackTrace();
	}
	return isolatedSimilarities;
	
}

/**
 * Fits one candidate: builds the experimental grid, finds the best shift, then tunes peakWidth. A
 * failure reading the candidate adds a failure status, but the fit still runs.
 */
private JSONObject fitSpectrum(SpectraData expSpectrum, SpectraData spectrumLab) {

	double firstX = 0, lastX = 0;
	int nPoints;
	JSONObject params = new JSONObject();
	SpectraData spectrumCalc = createMassSpectrum(spectrumLab);
	try {
		firstX = spectrumCalc.getFirstX();
		lastX = spectrumCalc.getLastX();
		nPoints = spectrumCalc.getNbPoints();
		double maxPeak  = spectrumCalc.getMaxY();
		params.put("nbSpectra", 1);
		params.put("nbPeaks",nPoints);
		params.put("maxPeak", maxPeak);
		
	} catch (JSONException e) {
		try {
			params.put("status","Failed importing parameters from JSONArray");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		e.printStackTrace();
	}
	// Same count as in fitMixture: the candidate span over the experiment's average step.
	int nPoints2 = (int)(Math.abs(lastX-firstX)/ (Math.abs(expSpectrum.getLastX()-expSpectrum.getFirstX())/expSpectrum.getNbPoints()));
	
	int[] expData;
	// For peak-class data the grid step is refined to the smallest X gap between neighbouring
	// experimental points in range. Example: span 10 with smallest gap 0.05 gives 200, replacing a
	// smaller nPoints2. With fewer than two points in range, accuracy stays Double.MAX_VALUE,
	// nPoints becomes 0 and nPoints2 is kept.
	if (expSpectrum.isDataClassPeak()) {
		double accuracy = Double.MAX_VALUE;
		int minPoint = expSpectrum.unitsToArrayPoint(firstX);
		int maxPoint = expSpectrum.unitsToArrayPoint(lastX);
		// Ordering the indices lets the scan run upward whichever end maps lower.
		if (minPoint>maxPoint) {
			int z = minPoint;
			minPoint = maxPoint;
			maxPoint = z;
		}
		int i;
		for (i=minPoint; i<maxPoint-1; i++) {
			if (expSpectrum.getX(i+1)-expSpectrum.getX(i)<accuracy )
				accuracy = expSpectrum.getX(i+1)-expSpectrum.getX(i);
		}
		nPoints = (int)(Math.abs(lastX-firstX)/ accuracy );
		if (nPoints>nPoints2) nPoints2 = nPoints;
	
		
	}
	// A peak list becomes a profile. Only peaks inside the candidate range are kept, bracketed by
	// zero-height points at firstX and lastX, then smoothed with a fixed width of 0.05 before
	// sampling.
	if (expSpectrum.isDataClassPeak()) {
		SpectraData expSpectrum2 = createMassSpectrum(expSpectrum);
		DoubleArrayList exPoints = new DoubleArrayList();
		DoubleArrayList eyPoints = new DoubleArrayList();
		exPoints.add(firstX);
		eyPoints.add(0.0);

		for (int i=0;i<expSpectrum2.getNbPoints();i++) {
			if (expSpectrum2.getX(i)>=firstX && expSpectrum2.getX(i)<=lastX){
				exPoints.add(expSpectrum2.getX(i));
				eyPoints.add(expSpectrum2.getY(i));
			}
		}
		exPoints.add(lastX);
		eyPoints.add(0.0);
		expSpectrum2.setNbPoints(exPoints.size());
		expSpectrum2.setFirstX(exPoints.get(0));
		expSpectrum2.setLastX(exPoints.get(exPoints.size()-1));
		// trimToSize makes elements() return arrays of exactly size() entries rather than the
		// larger backing store.
		exPoints.trimToSize();
		eyPoints.trimToSize();
		expSpectrum2.setSubSpectraDataX(0, exPoints.elements());
		expSpectrum2.setSubSpectraDataY(0, eyPoints.elements());
		expSpectrum2.updateDefaults();
		expSpectrum2.updateY();
		
		GaussianFilter filter2 = new GaussianFilter(nPoints2,0.05);
		expSpectrum2.applyFilter(filter2);
		expData = expSpectrum2.getEquallySpacedDataInt(firstX, lastX, nPoints2);
	}
	else
		expData = expSpectrum.getEquallySpacedDataInt(firstX, lastX, nPoints2);
	
	
	// calcDataTmp stays the unshifted reference; every shift is built from a clone of it.
	GaussianFilter filterTmp = new GaussianFilter(nPoints2, peakWidth);
	spectrumCalc.applyFilter(filterTmp);
	double[] sim;
	double[] rDiff;
	int[] calcDataTmp = spectrumCalc.getEquallySpacedDataInt(firstX, lastX, nPoints2);
	int i, j;
	
	for (i=0; i<expData.length; i++) System.out.println(calcDataTmp[i]);
	
	
	TriangularKernelSimilarity sc = new TriangularKernelSimilarity(1);
	int k=0;
	int[] newDataTmp = calcDataTmp.clone();
	int kMax = 0;
	
	
	// Try shifts of up to 10% of the window in each direction and keep the most similar one
	int shiftWindow = (int)(newDataTmp.length*0.1);
	double simMax = Double.MIN_VALUE;
	// Holds one score per tested shift: shiftWindow left, none, then shiftWindow right. Example:
	// 100 grid points give shiftWindow 10 and 21 scores.
	sim = new double[2*shiftWindow+1];
	rDiff = new double[2*shiftWindow+1];
	
	// Each pass shifts the previous array one more point left, repeating its last value, and
	// records the shift as a negative kMax. Shifts are scored in the order -1..-shiftWindow, 0,
	// +1..+shiftWindow, so ties keep the first.
	for (i=0; i<shiftWindow; i++) {
		int[] z = new int[newDataTmp.length];
		z[newDataTmp.length-1] = newDataTmp[newDataTmp.length-1];
		
		System.arraycopy(newDataTmp, 1, z, 0, newDataTmp.length-1);
		newDataTmp = z;
		sim[k] = sc.similarity(expData, newDataTmp);
		rDiff[k] = relativeDifference(expData, newDataTmp);
		if (sim[k]>simMax) {
			simMax = sim[k];
			kMax = -(i+1);
		}
		k++;
	}
	newDataTmp = (calcDataTmp.clone());
	
	sim[k] = sc.similarity(expData, calcDataTmp);
	if (sim[k]>simMax) {
		simMax = sim[k];
		kMax = 0;
	}
	k++;
	
	
	// Mirror of the left loop: each pass shifts one point right, repeating the first value, with a
	// positive kMax.
	for (i=0; i<shiftWindow; i++) {
		int[] z = new int[(int)newDataTmp.length];
		z [0] = (int)newDataTmp[0];
		System.arraycopy(newDataTmp, 0, z, 1, newDataTmp.length-1);
		newDataTmp = z;
		sim[k] = sc.similarity(expData, newDataTmp);
		rDiff[k] = relativeDifference(expData, newDataTmp);
		
		if (sim[k]>simMax) {
			simMax = sim[k];
			kMax = i+1;
		}
		k++;
	}
	// Converts the best shift from points to X units. Example: kMax -3 over a span of 10 with 100
	// points gives -0.3.
	globalShift = kMax*(lastX-firstX)/nPoints2;
	
	System.out.println("firstX: "+firstX);
	System.out.println("lastX: "+lastX);
	System.out.println("nPoints: "+nPoints2);
	// Resampling the experiment over the window moved by globalShift lines it up with the
	// unshifted calcDataTmp used as the width-search baseline.
	int[] expData2 = expSpectrum.getEquallySpacedDataInt(firstX+globalShift, lastX+globalShift, nPoints2);
	System.out.println("expData.length: "+expData2.length);
	try {
		params.put("windowPoints", nPoints2);
		params.put("globalShift", globalShift);
		params.put("firstX", firstX+globalShift);
		params.put("lastX", lastX+globalShift);
	} catch (JSONException e1) {
		e1.printStackTrace();
	}
	
	// Baseline scores at the current width, before any width step.
	double z2 = sc.similarity(expData2, calcDataTmp);
	double z3 = relativeDifference(expData2, calcDataTmp);

	double iIncrement = 0.001;
	double z3t;
	
	// Widen or narrow the Gaussian peak width while the similarity keeps improving
	peakWidth = peakWidth + 0.001;
	// Each probe smooths a fresh rebuild of spectrumLab rather than an already filtered spectrum.
	SpectraData spectrumCalcTmp = createMassSpectrum(spectrumLab);
	filterTmp.setPeakWidth(peakWidth);
	spectrumCalcTmp.applyFilter(filterTmp);
	int[] calcDataTmp2 = spectrumCalcTmp.getEquallySpacedDataInt(firstX, lastX, nPoints2);
	
	double z2b = sc.similarity(expData2, calcDataTmp2);
	z3t = relativeDifference(expData2, calcDataTmp2);
	// If the wider probe scores lower, the step turns negative and a narrower probe is tried
	// instead. An equal score keeps the step positive.
	if (z2b<z2) {
		iIncrement = -0.001;
		// Starting from w+0.001, adding -0.002 probes w-0.001.
		peakWidth = peakWidth + 2*iIncrement;
		spectrumCalcTmp = createMassSpectrum(spectrumLab);
		filterTmp.setPeakWidth(peakWidth);
		spectrumCalcTmp.applyFilter(filterTmp);
		calcDataTmp2 = spectrumCalcTmp.getEquallySpacedDataInt(firstX, lastX, nPoints2);
		z2b = sc.similarity(expData2, calcDataTmp2);
		z3t = relativeDifference(expData2, calcDataTmp2);
	}
	
	// Each pass moves one step further and makes the last probe the new baseline. The loop stops
	// at the first probe that doesn't improve, leaving peakWidth one step past the best width; z2
	// and z3 hold the best scores. Example: from 0.010, 0.011 improves and 0.012 doesn't, so the
	// loop exits at 0.012.
	while (z2b>z2) {
		peakWidth = peakWidth + iIncrement;
		
		spectrumCalcTmp = createMassSpectrum(spectrumLab);
		
		filterTmp.setPeakWidth(peakWidth);
		spectrumCalcTmp.applyFilter(filterTmp);
		calcDataTmp2 = spectrumCalcTmp.getEquallySpacedDataInt(firstX, lastX, nPoints2);
		
		z2 = z2b;
		z3 = z3t;
		z2b = sc.similarity(expData2 , calcDataTmp2);
		z3t = relativeDifference(expData2, calcDataTmp2);
		}

	// The apex is the highest sample of calcDataTmp2, which is the last, rejected probe.
	double max = Double.MIN_VALUE;
	int iMax = k;
	for (j=0; j<nPoints2; j++) {
		if (calcDataTmp2[j]>max) {
			max = calcDataTmp2[j];
			iMax=j;
		}
	}

	
	
	// The apex index becomes X, moved by globalShift onto the experiment. Its height is the
	// largest experimental Y from 60 points below to 59 above.
	double  maxY = expSpectrum.getY(expSpectrum.unitsToArrayPoint(firstX-(firstX-lastX)/nPoints2*iMax+globalShift));
	
	for (i=expSpectrum.unitsToArrayPoint(firstX-(firstX-lastX)/nPoints2*iMax+globalShift)-60; i<expSpectrum.unitsToArrayPoint(firstX-(firstX-lastX)/nPoints2*iMax+globalShift)+60;i++) {
		if (expSpectrum.getY(i)>maxY) maxY = expSpectrum.getY(i);
	}

	
	
	double r = z3;
	System.out.println("R:"+r);

	System.out.println("similarity: "+z2);
	// Steps back to the best width, which also stays in the field for the next fit. If neither
	// probe improved, this returns to the starting width.
	peakWidth = peakWidth - iIncrement;
	try {
		params.put("y",maxY);
		params.put("gaussParam", peakWidth);
		params.put("R", r);
		params.put("similarity",z2);
		
		
		params.put("status", "OK");
	} catch (JSONException e) {
		e.printStackTrace();
	}
	
	return params;
}

/**
 * Builds a new MASS spectrum with the source's X range, point count, and X and Y arrays from
 * sub-spectrum 0, whichever element is active.
 */
private static SpectraData createMassSpectrum(SpectraData expSpectrum) {
	int id;
	SpectraData sp = new SpectraData();
	id = sp.createNewSubSpectraData();
	sp.setActiveElement(id);
	sp.setDataType("MASS");
	sp.setDataClass(2);
	sp.setFirstX(expSpectrum.getFirstX());
	sp.setLastX(expSpectrum.getLastX());
	sp.setNbPoints(expSpectrum.getNbPoints());
	sp.setXUnits("M/Z");
	sp.setYUnits("relative abundance");

	sp.setSubSpectraDataX(0, expSpectrum.getSubSpectraDataX(0));
	sp.setSubSpectraDataY(0, expSpectrum.getSubSpectraDataY(0));
	sp.resetMinMax();
	return sp;
}



/**
 * Sum of absolute pointwise differences divided by the sum of experimental values; calcData needs
 * at least expData's length. Example: exp {2,4} and calc {1,5} give 2/6 ≈ 0.33. A zero
 * experimental sum yields NaN or infinity.
 */
private static double relativeDifference(int[] expData, int[] calcData) {
	double d = 0, c = 0;
	for (int i=0; i<expData.length; i++){
		d += Math.abs(expData[i]-calcData[i]);
		c += expData[i];
	}
	return d/c;
}

}
