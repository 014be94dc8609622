/*
 * Builds simulated one-dimensional NMR spectra, either from structured prediction data or from a
 * free-text peak list, and returns them as a Spectra holding a 65536-point intensity curve,
 * SmartPeakLabel entities and integrals. Both public builders turn their input into PeakRecord
 * objects, fix the x window from those records, then hand each record to addPeak. addPeak splits a
 * line by its coupling codes, weights the lines with the shape table and adds a Gaussian for each
 * line to the curve. The shape table must be rebuilt and the x window set before any addPeak call.
 * createPeakAtomLinks can be called afterwards to tie the labels to atoms of a molecule display.
 */
package org.obvobex.hook.nemo.nmr;

import java.awt.Color;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.obvobex.hook.Peak2;
import org.obvobex.hook.framework.Entity;
import org.obvobex.hook.framework.InteractiveSurface;
import org.obvobex.hook.moldraw.ActAtomEntity;
import org.obvobex.hook.moldraw.ActMoleculeDisplay;
import org.obvobex.hook.nemo.DisplayState;
import org.obvobex.hook.nemo.Integral;
import org.obvobex.hook.nemo.SmartPeakLabel;
import org.obvobex.hook.nemo.Spectra;
import org.obvobex.hook.nemo.SpectraData;

public class NmrSimulator {

	private static final Color PEAK_COLOR = Color.MAGENTA;
	public static final double DEFAULT_FREQUENCY = 400.0;
	private static final Nucleus DEFAULT_NUCLEUS = Nucleus.NUC_1H;
	private double frequency = DEFAULT_FREQUENCY;
	/**
	 * Divided by frequency times 3 in addPeak to give the line width at half height in ppm. For
	 * example, 1 at 400 MHz gives 1/1200, about 0.00083 ppm.
	 */
	private double resolution = 1;
	/**
	 * Indexed by multiplicity, so 11 entries cover multiplicities 0 to 10; a larger multiplicity
	 * indexes past the end, and addPeak catches that.
	 */
	private Lineshape shape[];
	/**
	 * May be null, in which case the recreated integrals are not linked to their labels.
	 */
	private InteractiveSurface surface;

	public NmrSimulator(InteractiveSurface surface) {
		this.surface = surface;
	}
	
	/**
	 * Converts the predicted peaks of one nucleus into PeakRecords, with couplings divided by
	 * DEFAULT_FREQUENCY. A 7.0 coupling therefore becomes 0.0175 on the shift axis.
	 */
	public Spectra simulateFromPredictionData(PredictionData predictionData, Nucleus nucleus){
		SpectraData specData = new SpectraData();
		Spectra spec = new Spectra(specData);
		specData.setNucleus(nucleus);
		spec.setPredictionData(predictionData);
		spec.switchVisibleIntegrals();
		
		Vector integrals = new Vector(), peakRecords = new Vector();		
		Peak peak;
		Vector peaks;
		double shift, shiftEnd;
		double minShift, maxShift;
		PeakComponent peakComp;
		int couplingCount;
		
		specData.setSimulationDescriptor(predictionData.getDescriptor());
		specData.createNewSubSpectraData();
		specData.setActiveElement(0);
		
		// addPeak reads the frequency from the observeFrequency parameter set below, not from this
		// field.
		setFrequency(predictionData.getFrequency());
		
		// simulated spectrum
		specData.setDataType(1);
		specData.setDataClass(1);
		specData.setXUnits("PPM");
		specData.setYUnits("ARBITRARY UNITS");
		specData.updateDefaults();
		specData.setNbPoints(65536);
		
		// Each point starts with a random value in [0,1), which the peaks are added on top of.
		for (int i = 0; i < 65536; ++i)
			specData.addYPoint(Math.random());

		// calculate the Pascal numbers for the line shape simulation
		shape = new Lineshape[11];
		// Must run before addPeak, which reads shape[n].coefficients.
		initLineshapes(shape);

		String solvent = "";
		String str = "Simulated spectrum. ";
		str += "Frequency: " + DEFAULT_FREQUENCY + " MHz. ";
		if (!solvent.equals(""))
			str += "Solvent: " + solvent;
		specData.setTitle(str);
		specData.putParam("observeFrequency", DEFAULT_FREQUENCY);

		peaks = predictionData.getPeaks(nucleus);
		for(int i = 0;i<peaks.size();i++){
			peak = (Peak)peaks.get(i);
			shift = peak.getShift();
			// Missing values arrive as NEGATIVE_INFINITY and are mapped to the -99999.0 sentinel,
			// which addPeak and parseNumber use for "no value".
			if(shift == Double.NEGATIVE_INFINITY)
				shift = -99999.0;
			shiftEnd = peak.getShiftEnd();
			if(shiftEnd == Double.NEGATIVE_INFINITY)
				shiftEnd = -99999.0;
			
			boolean range = peak.isRange();
			double integral = peak.getIntegral();
			if(integral == Double.NEGATIVE_INFINITY)
				integral = 0.0;
			String patternString = "";
			String ids = "";
			// Builds a comma list of atom ids; for ids 3 and 5 this gives "3,5". This string
			// becomes the label comment that createPeakAtomLinks splits again.
			Iterator idIterator = (Iterator)peak.getAtomIds().iterator();
			int id;
			while(idIterator.hasNext()){
				id = ((Integer)idIterator.next()).intValue();
				if(ids.length() > 0)
					ids += ",";
				ids += id;
			}
			TreeSet diaIds = peak.getDiastereoIds();
			
			Vector couplings = new Vector();
			String pattern;
			if(range)
				pattern = encodeMultiplicity(peak.getPeakPattern());
			else{
				if(peak.getPeakPattern() == null)
					peak.setPeakPattern("s");
				// For "S", patternString starts with the singlet code "01", and because "S"
				// differs from "s" the coupling codes below are appended after it.
				if(peak.getPeakPattern().equals("S"))
					patternString = encodeMultiplicity("s");
				if(peak.getPeakPattern().equals("s")){
					pattern = encodeMultiplicity(peak.getPeakPattern());
				}
				else{
					// Codes and values are appended in the same order, because addPeak pairs the
					// i-th multiplicity with the i-th coupling.
					couplingCount = peak.getCouplingCount();				
					for(int j = 0;j<couplingCount;j++){
						peakComp = peak.getCoupling(j);
						couplings.add(new Double(peakComp.getCouplingValue()/DEFAULT_FREQUENCY));
						patternString += peakComp.getCode();
					}	
					
					// An "m" with no couplings encodes to "00", which sends addPeak down its
					// unsplit, broad-line paths.
					if((couplingCount == 0) && peak.getPeakPattern().equals("m"))
						pattern = encodeMultiplicity("m");
					else
						pattern = encodeMultiplicity(patternString);
				}
			}
			peakRecords.add(new PeakRecord(this,pattern,shift,shiftEnd,couplings,integral,ids,diaIds));
		}
		
		// The window starts at the nucleus default (11 to -1 for 1H, 200 to -20 for 13C) and grows
		// to keep one unit beyond each record. For 1H records at 0.9 and 12.0, minShift becomes 13
		// while maxShift stays -1, so the axis runs from 13 down to -1.
		if (peakRecords.size() > 0) {
			if(nucleus == Nucleus.NUC_1H){
				minShift = 11.0;
				maxShift = -1.0;
			}
			else if(nucleus == Nucleus.NUC_13C){
				minShift = 200.0;
				maxShift = -20.0;
			}
			else
				minShift = maxShift = ((PeakRecord)peakRecords.elementAt(0)).getLow();
			
			for (int i = 0; i < peakRecords.size(); ++i) {
				shift = ((PeakRecord)peakRecords.elementAt(i)).getLow();
				shiftEnd = ((PeakRecord)peakRecords.elementAt(i)).getHigh();
			
				if(minShift < shiftEnd+1.0)
					minShift = shiftEnd+1.0;
				if(maxShift > shift-1.0)
					maxShift = shift-1.0;
			}
			specData.setFirstX(minShift);
			specData.setLastX(maxShift);
			
			// Runs only after setFirstX and setLastX, because addPeak converts positions to point
			// indices from firstX and the interval.
			for (int i = 0; i < peakRecords.size(); ++i)
				addPeak(spec, (PeakRecord)peakRecords.elementAt(i), integrals);
			
			if(nucleus == Nucleus.NUC_1H){
				// Pairs the i-th entity of spec with the i-th collected integral, relying on
				// addPeak appending each record's label and integral in the same order.
				int labels = integrals.size();
				
				Vector peakLabels = new Vector(labels);
				for(int i = 0;i<labels;i++){
					peakLabels.add((SmartPeakLabel)spec.getEntity(i));
				}
	
				//do the integrals
				Integral integral, newIntegral;
				for (int i = 0; i < integrals.size(); ++i) {
					if (integrals.elementAt(i) instanceof Integral) {
						integral = (Integral) integrals.elementAt(i);
						// The Integral objects from addPeak only carry bounds and relative area;
						// each one is recreated through DisplayState over the same bounds and
						// scaled to that area.
						newIntegral = DisplayState.createIntegral(integral.getStartX(),
								integral.getStopX(), spec);
						DisplayState.scaleToIntegral(spec, newIntegral, integral.getRelArea());
						//link the newly created peakLabels and integrals
						if(surface != null)
							surface.link((Entity)peakLabels.get(i), newIntegral);
					}
				}
			}
			
		}

		return spec;
	}

	/**
	 * Parses a literature-style peak list such as "1H NMR (400 MHz, CDCl3): 7.26 (d, J = 8.0 Hz,
	 * 2H), 3.10-3.20 (m, 1H)" into PeakRecords. It then draws them the same way
	 * simulateFromPredictionData does.
	 */
	public Spectra simulate(String description) {
		SpectraData specData = new SpectraData();
		Spectra spec = new Spectra(specData);
		spec.switchVisibleIntegrals();

		Vector integrals = new Vector(), peakRecords = new Vector();

		specData.setSimulationDescriptor(description);
		specData.createNewSubSpectraData();
		specData.setActiveElement(0);

		// simulated spectrum
		specData.setDataType("NMR SPEC");
		specData.setDataClass(1);
		specData.setXUnits("PPM");
		specData.setYUnits("ARBITRARY UNITS");
		specData.updateDefaults();
		specData.setNbPoints(65536);

		for (int i = 0; i < 65536; ++i)
			specData.addYPoint(Math.random());

		// calculate the Pascal numbers for the line shape simulation
		shape = new Lineshape[11];
		initLineshapes(shape);

		// Turns the Unicode minus into an ASCII hyphen and a decimal comma between digits into a
		// point, so "7,26" becomes "7.26" before commas are used as separators.
		description = description.replaceAll("\u2212", "-");
		description = description.replaceAll("([0-9]),([0-9])", "$1.$2");
		System.out.println(description);
		
		double freq = DEFAULT_FREQUENCY;
		String solvent = "";
		Nucleus nucleus = DEFAULT_NUCLEUS;
		
		description = description.replaceAll("[\r\n]+"," ");
		
		// Extract parameters
		description = description.replaceAll("^(.*NMR *\\([^\\)]*\\))([^:]*)$", "$1:$2");
		// The text before the first colon is the header; a colon at position 0 is not treated as
		// one.
		if(description.indexOf(":") > 0){
			String firstPart = description.substring(0,description.indexOf(":"));
			description = description.substring(description.indexOf(":")+1);
			if(firstPart.indexOf(" ") > 0){
				//non-1H NMR
				String sub = firstPart.substring(0,firstPart.indexOf(" "));
				// A first word such as "13C" selects the nucleus; anything else keeps the 1H
				// default.
				if(sub.matches("[0-9]{1,3}[A-Z][a-z]?"))
					nucleus = Nucleus.fromString(sub);
			}
			if(firstPart.indexOf("(") > 0){
				//frequency, solvent
				firstPart = firstPart.substring(firstPart.indexOf("(")+1);
				if(firstPart.indexOf(")") > 0){
					firstPart = firstPart.substring(0,firstPart.indexOf(")"));
					String[] sub = firstPart.split(",");
					for(int i = 0;i<sub.length;i++){
						// An item with "mhz" after its first character keeps only its digits and
						// dots, so "400 MHz" gives 400.0. The first other item becomes the solvent
						// with spaces removed, so " CDCl3" gives "CDCl3".
						if(sub[i].toLowerCase().indexOf("mhz") > 0){
							try{
								freq = parseNumber(sub[i].replaceAll("[^0-9.]",""));
							}
							catch(NumberFormatException nfe){
								//Ca u'était pas la fréquence
							}
						}
						else{
							if(solvent.equals(""))
								solvent = sub[i].replaceAll(" ", "");
						}
					}
				}
			}
		}
		
		// addPeak reads this value for line widths and for the spacing of the broad single-shift
		// lineshape.
		specData.putParam("observeFrequency", freq);
		String str = "Reconstructed spectrum. ";
		str += "Frequency: " + freq + " MHz. ";
		if (!solvent.equals(""))
			str += "Solvent: " + solvent;
		specData.setTitle(str);

		// remove comments (non-peaks, for now)
		description = description.replaceAll("^[^-0-9.]*","");
		// Removes words starting with "app" or "exch" that follow a non-letter.
		description = description.replaceAll("([^a-zA-Z])app[^ ,]*","$1");
		description = description.replaceAll("([^a-zA-Z])exch[^ ,]*","$1");
		// Normalises forms such as "J = 8.0" or "J3 8.0" to "J=8.0".
		description = description.replaceAll("([^a-zA-Z])J[0-9]*[ =]+","$1J=");
		
		description = description.replaceAll(" ","");
		description = description.replaceAll("\\[","(");
		description = description.replaceAll("\\]",")");

		// replace commas by slashes where there could be confusion
		// as to what comma delimits the compound shifts and what comma is
		// inside the brackets
		String temp = description;
		// Turns outermost parentheses into square brackets and leaves nested ones round, so
		// "7.26(d,J=8.0Hz,2H)" becomes "7.26[d,J=8.0Hz,2H]".
		int brk = 0;
		description = "";
		for (int i = 0; i < temp.length(); ++i) {
			if (temp.charAt(i) == '(') {
				if(++brk == 1)
					description += "[";
				else
					description += "(";
			} else if (temp.charAt(i) == ')') {
				if(--brk == 0)
					description += "]";
				else
					description += ")";
			}
			else
				description += temp.charAt(i);
		}
		// A comma is a peak separator only if no "]" follows it before the next "[". Those commas
		// become "|", and the commas left inside brackets become "/". The example becomes
		// "7.26[d/J=8.0Hz/2H]|3.10-3.20[m/1H]".
		description = description.replaceAll(",(?![^\\[]*\\])","|");
		
		description = description.replaceAll(",","/");
		String[] peaksDescription = description.split("\\|");
		description = null;
		double shift, shiftEnd;
		Vector couplings;
		double integral;
		String pattern, comment;
		
		// Iterate through all shifts    	
		for (int i = 0; i < peaksDescription.length; ++i) {
			shift = -99999.0;
			shiftEnd = -99999.0;
			couplings = new Vector();
			integral = 0;
			pattern = "";
			comment = "";

			// Text before the bracket is the shift part; text inside it is the "/"-separated
			// fields.
			if(peaksDescription[i].indexOf("[") > 0){
				description = peaksDescription[i].substring(0, peaksDescription[i].indexOf("["));
				peaksDescription[i] = peaksDescription[i].substring(peaksDescription[i].indexOf("[")+1);
				if(peaksDescription[i].indexOf("]") > 0){
					peaksDescription[i] = peaksDescription[i].substring(0, peaksDescription[i].indexOf("]"));
			
					// Classifies each field, with the order of tests deciding ties. In
					// "d/J=8.0Hz/2H", "d" is the pattern (code "02"), "J=8.0Hz" is a coupling of
					// 8.0/400 = 0.02, and "2H" is the integral 2.0. A bare number right after a
					// coupling is another coupling. Other fields become the comment when first or
					// last, and are ignored when in the middle.
					int mode = 0;
					String[] arr = peaksDescription[i].split("/");
					for(int j = 0;j<arr.length;j++){
						if(arr[j].matches("[a-z ]*") && pattern.equals(""))
							mode = 1;
						else if(arr[j].matches("[0-9.]+H") && integral == 0){
							mode = 3;
						}
						else if(arr[j].matches("[0-9]?J=.*")){
							mode = 4;
							arr[j] = arr[j].replaceAll("[0-9]J","");
						}
						else if(arr[j].indexOf("Hz") > 0){
							mode = 4;
						}
						else if((mode == 4) && arr[j].matches("[0-9.]*"))
							;// further coupling value, mode stays 4
						else if((j == arr.length - 1) || (j == 0))
							mode = 2;
						else
							mode = 0;
						switch(mode){
						case(1):
							pattern = encodeMultiplicity(arr[j]);break;
						case(2):
							comment = arr[j];break;
						case(3):
							integral = parseNumber(arr[j].replaceAll("[^0-9.]",""));break;
						case(4):
							couplings.add(new Double(parseNumber(arr[j].replaceAll("[^0-9.]",""))/freq));break;
						default:
						}
					}
				}
			}
			else
				description = peaksDescription[i];
			
			// After turning "to" into a hyphen, the first hyphen after the first character becomes
			// "|". So "3.10-3.20" splits into shift 3.10 and shiftEnd 3.20, and "-1.0--0.5" into
			// -1.0 and -0.5. A lone value such as "-0.5" sets only shiftEnd and leaves shift at
			// the sentinel.
			if((description.replaceAll("\u00d4\u00f8\u03a9","-")).replaceAll("to","-").replaceAll("(^.[^-]*)-","$1|").indexOf("|") > 0){
				shift = parseNumber((description.replaceAll("\u00d4\u00f8\u03a9","-")).replaceAll("to","-").replaceAll("(^.[^-]*)-","$1|").substring(0, 
						(description.replaceAll("\u00d4\u00f8\u03a9","-")).replaceAll("to","-").replaceAll("(^.[^-]*)-","$1|").indexOf("|")));
				shiftEnd = parseNumber((description.replaceAll("\u00d4\u00f8\u03a9","-")).replaceAll("to","-").replaceAll("(^.[^-]*)-","$1|").substring(
						(description.replaceAll("\u00d4\u00f8\u03a9","-")).replaceAll("to","-").replaceAll("(^.[^-]*)-","$1|").indexOf("|")+1));
			}
			else
				shiftEnd = parseNumber(description.replaceAll("\u00d4\u00f8\u03a9","-").replaceAll("to", "-").replaceAll("(^.[^-]*)-","$1|"));

			// this is the data that will go into peak data object
			peakRecords.add(new PeakRecord(this,pattern,shift,shiftEnd,couplings,integral,comment,new TreeSet()));
		}

		// Same window rule and integral linking as in simulateFromPredictionData; here the nucleus
		// comes from the header.
		if (peakRecords.size() > 0) {
			double minShift, maxShift;
			if(nucleus == Nucleus.NUC_1H){
				minShift = 11.0;
				maxShift = -1.0;
			}
			else if(nucleus == Nucleus.NUC_13C){
				minShift = 200.0;
				maxShift = -20.0;
			}
			else
				minShift = maxShift = ((PeakRecord)peakRecords.elementAt(0)).getLow();
			
			for (int i = 0; i < peakRecords.size(); ++i) {
				shift = ((PeakRecord)peakRecords.elementAt(i)).getLow();
				shiftEnd = ((PeakRecord)peakRecords.elementAt(i)).getHigh();
			
				if(minShift < shiftEnd+1.0)
					minShift = shiftEnd+1.0;
				if(maxShift > shift-1.0)
					maxShift = shift-1.0;
			}
			specData.setFirstX(minShift);
			specData.setLastX(maxShift);
			
			for (int i = 0; i < peakRecords.size(); ++i)
				addPeak(spec, (PeakRecord)peakRecords.elementAt(i), integrals);
			
			if(nucleus == Nucleus.NUC_1H){
				int labels = integrals.size();
				
				Vector peakLabels = new Vector(labels);
				for(int i = 0;i<labels;i++){
					peakLabels.add((SmartPeakLabel)spec.getEntity(i));
				}
	
				//do the integrals
				Integral oldIntegral, newIntegral;
				for (int i = 0; i < integrals.size(); ++i) {
					if (integrals.elementAt(i) instanceof Integral) {
						oldIntegral = (Integral) integrals.elementAt(i);
						newIntegral = DisplayState.createIntegral(oldIntegral.getStartX(),
								oldIntegral.getStopX(), spec);
						DisplayState.scaleToIntegral(spec, newIntegral, oldIntegral.getRelArea());
						//link the newly created peakLabels and integrals
						if(surface != null)
							surface.link((Entity)peakLabels.get(i), newIntegral);
					}
				}
			}
			
		}

		return spec;
	}

	/**
	 * Only affects later addPeak calls; a larger value gives broader lines.
	 */
	public void setResolution(double resolution) {
		this.resolution = resolution;
	}

	// /////////////////////////////////////
	//  Private Methods
	// /////////////////////////////////////

	private void addPeak(Spectra spec, PeakRecord data, Vector integrals) {
		// Draws one record on the spectrum and adds its label and integral. A pattern other than
		// "00" takes the splitting path. Otherwise a record with two shifts becomes one broad
		// Gaussian, and a record with one shift becomes a fixed seven-line shape.
		String pattern = data.pattern;
		double shift = data.shift, shiftEnd = data.shiftEnd;
		Vector couplings = data.couplings;
		double integral = data.integral;
		String comment = data.atomIds;
		TreeSet diastereoIds = data.diastereoIds;

		// do some validity checking of the data object
		int i, j, k;
		double x, y;

		// A record with neither shift adds nothing, neither a label nor an integral.
		if ((shift == -99999.0) && (shiftEnd == -99999.0)){
			System.out.println("multiplet with no chemical shift");
			return;
		}
		
		// An integral of 0 means unspecified and is drawn as 1.
		if (integral == 0)
			integral = 1;

		// After these two steps a lone position always sits in shiftEnd, and for a range shift is
		// at most shiftEnd.
		if ((shift != -99999.0) && (shiftEnd == -99999.0)) {
			shiftEnd = shift;
			shift = -99999.0;
		}
		if ((shift != -99999.0) && (shiftEnd != -99999.0)) {
			if (shiftEnd < shift) {
				double hold = shift;
				shift  = shiftEnd;
				shiftEnd = hold;
			}
		}
		
		SpectraData specData = spec.getSpectraData();
		int nop = specData.getNbPoints();
		double fx = specData.getFirstX();
		double xs = specData.getInterval();
		double freq = specData.getParamDouble("observeFrequency", DEFAULT_FREQUENCY);

		// The line width is divided by 2.355 (the FWHM-to-standard-deviation factor) to get the
		// standard deviation. sigma2norm gives the Gaussian unit area, so each line's area is its
		// intensity. At 400 MHz with resolution 1, the width is about 0.00083 ppm and the standard
		// deviation about 0.00035 ppm.
		double sigma = resolution / (freq * 3.0), sigma2 = sigma/2.355, sigma2norm = 1.0/(sigma2 * Math.sqrt(2.0 * Math.PI));
		int lim = nop;
		// Integral margin of five point steps plus five line widths on each side.
		double localIntegralX = 5.0 * Math.abs(xs) + 5.0 * sigma;
		
		Peak2 peak;
		Vector peaks = new Vector(), newPeaks = new Vector();
		peak = null;
		int start;

		if (pattern.compareTo("00") != 0) {
			// A range with a real multiplicity is drawn at its midpoint.
			if (shift != -99999.0)
				shiftEnd = (shift + shiftEnd) / 2.0;

			// decode the two-digit multiplicity codes
			int multiplicities[] = new int[pattern.length() / 2];
			// Reads two characters per multiplicity, so "0203" gives [2,3]; "00" or unparseable
			// pairs count as 1 (no split). A pattern such as "s" has length 1, yields no
			// multiplicities and draws one line.
			for (i = 0; i < multiplicities.length; ++i) {
				try{
					multiplicities[i] = Integer.parseInt(pattern.substring(2*i, 2*i+2));
				}
				catch(NumberFormatException nfe){
					multiplicities[i] = 0;
				}
				if (multiplicities[i] == 0)
					multiplicities[i] = 1;
			}

			peaks.addElement(new Peak2(shiftEnd, integral * 10000.0));
			// split every line once per coupling, weighted by the Pascal numbers
			try{
				// Replaces each line by n lines spaced J apart and centred on it, where offset is
				// (n/2 - 0.5)·J. A doublet at 7.26 with J 0.02 gives 7.25 and 7.27, weighted by
				// shape[2].coefficients.
				for (i = 0; i < multiplicities.length; ++i) {
					double offset = multiplicities[i] / 2.0 - 0.5;
					for (j = 0; j < peaks.size(); ++j) {
						peak = (Peak2)peaks.elementAt(j);
						double position = peak.getPosition() - offset * (Double)couplings.elementAt(i);
						for (k = 0; k < multiplicities[i]; ++k) {
							newPeaks.addElement(new Peak2(position, peak.getIntensity() * shape[multiplicities[i]].coefficients[k]));
							position += (Double)couplings.elementAt(i);
						}
					}
					peaks = newPeaks;
					newPeaks = new Vector();
				}
			}
			catch(IndexOutOfBoundsException ioobe){
				// missing coupling constant or unsupported multiplicity: keep the lines built so far
			}

			// Adds each Gaussian point by point from the nearest index outward, first upward and
			// then downward. Each side stops once a value drops below a thousandth of the line
			// intensity; indices outside the curve are skipped.
			for(i = 0;i<peaks.size();i++){
				peak = (Peak2)peaks.elementAt(i);
				start = (int)((peak.getPosition() - fx)/xs);
				for(j = start;j<start+lim;j++){
					if(j < 0 || j >= nop)
						continue;
					x = j * xs + fx;
					y = peak.getIntensity() * sigma2norm * Math.pow(Math.E, -((x - peak.getPosition())*(x - peak.getPosition()))/(2 * sigma2 * sigma2));
					if(y < peak.getIntensity()/1000.0)
						break;
					specData.setYPoint(j, specData.getY(j) + y);
				}
				for(j = start-1;j>start-lim;j--){
					if(j < 0 || j >= nop)
						continue;
					x = j * xs + fx;
					y = peak.getIntensity() * sigma2norm * Math.pow(Math.E, -((x - peak.getPosition())*(x - peak.getPosition()))/(2 * sigma2 * sigma2));
					if(y < peak.getIntensity()/1000.0)
						break;
					specData.setYPoint(j, specData.getY(j) + y);
				}
			}
			// With positive couplings, the first and last generated lines are the lowest and
			// highest positions, so the integral spans the whole multiplet plus the margin.
			if(data.integral != Double.NEGATIVE_INFINITY)
				integrals.addElement(new Integral(((Peak2)peaks.elementAt(0)).getPosition()-localIntegralX, ((Peak2)peaks.elementAt(peaks.size()-1)).getPosition()+localIntegralX, spec));
			//create SmartPeakLabel
			SmartPeakLabel peakLabel = new SmartPeakLabel(((Peak2)peaks.elementAt(peaks.size()-1)).getPosition(), ((Peak2)peaks.elementAt(0)).getPosition());
			peakLabel.setComment(comment);
			peakLabel.setDiastereotopicIDs(diastereoIds);
			peakLabel.setPredicted(true);
			peakLabel.setPrimaryColor(PEAK_COLOR);
			
			try{
				// Sets a reference atom only when the comment is a single integer such as "7"; a
				// list such as "3,5" fails to parse, and createPeakAtomLinks splits it instead.
				peakLabel.setReferenceAtomID(Integer.parseInt(comment.trim()));
			}
			catch(NumberFormatException nfe){
				//ignore error
			}

			// Multiplicities are right-aligned into eight slots padded with 1, so [2,3] gives
			// [1,1,1,1,1,1,2,3]; at most eight codes fit.
			int ppSigns[] = new int[8];
			// room for up to 8 multiplicity codes
			for (i = 0; i < ppSigns.length; ++i){
				ppSigns[i] = 1;
			}
			for(i = 0;i<peaks.size();i++)
				peakLabel.getNmrSignal1D().addPeak(((Peak2)peaks.elementAt(i)).getPosition(), ((Peak2)peaks.elementAt(i)).getIntensity());
			
			for (i = 0; i < multiplicities.length; ++i)
				ppSigns[ppSigns.length - multiplicities.length + i] = multiplicities[i];
				
			peakLabel.getNmrSignal1D().setFrequency(freq);
			peakLabel.getNmrSignal1D().setPattern(ppSigns);
			spec.addEntity(peakLabel);
			// Non-"s" patterns get a second setPattern call with the flag set, after the label has
			// been added to the spectrum.
			if (pattern.compareTo("s") != 0)
				peakLabel.getNmrSignal1D().setPattern(ppSigns, true);
			return;
		} 
		
		if(shift != -99999.0){

			peaks.addElement(new Peak2((shift+shiftEnd)/2.0, integral * 10000.0));
			
			// Here the half-height width is half the range, so 3.10-3.20 gives 0.05 ppm. The
			// integral margin still uses the narrow width computed earlier.
			sigma = (shiftEnd - shift)/2.0;
			sigma2 = sigma/2.355;
			sigma2norm = 1.0/(sigma2 * Math.sqrt(2.0 * Math.PI));
			for(i = 0;i<peaks.size();i++){
				peak = (Peak2)peaks.elementAt(i);
				start = (int)((peak.getPosition() - fx)/xs);
				for(j = start;j<start+lim;j++){
					if(j < 0 || j >= nop)
						continue;
					x = j * xs + fx;
					y = peak.getIntensity() * sigma2norm * Math.pow(Math.E, -((x - peak.getPosition())*(x - peak.getPosition()))/(2 * sigma2 * sigma2));
					if(y < peak.getIntensity()/1000.0)
						break;
					specData.setYPoint(j, specData.getY(j) + y);
				}
				for(j = start-1;j>start-lim;j--){
					if(j < 0 || j >= nop)
						continue;
					x = j * xs + fx;
					y = peak.getIntensity() * sigma2norm * Math.pow(Math.E, -((x - peak.getPosition())*(x - peak.getPosition()))/(2 * sigma2 * sigma2));
					if(y < peak.getIntensity()/1000.0)
						break;
					specData.setYPoint(j, specData.getY(j) + y);
				}
			}
			if(data.integral != Double.NEGATIVE_INFINITY)
				integrals.addElement(new Integral(shift-localIntegralX, shiftEnd+localIntegralX, spec));
			//create SmartPeakLabel
			SmartPeakLabel peakLabel = new SmartPeakLabel(shiftEnd, shift);
			peakLabel.setPredicted(true);
			peakLabel.setPrimaryColor(PEAK_COLOR);
			peakLabel.setComment(comment);
			
			try{
				peakLabel.setReferenceAtomID(Integer.parseInt(comment.trim()));
			}
			catch(NumberFormatException nfe){
				//ignore error
			}

			int ppSigns[] = new int[8];
			// room for up to 8 multiplicity codes
			for (i = 0; i < ppSigns.length; ++i){
				ppSigns[i] = 0;
			}
			peakLabel.getNmrSignal1D().setPattern(ppSigns);
			spec.addEntity(peakLabel);
			
			return;
		}
		
		//we have a single shift
		
		peaks.addElement(new Peak2(shiftEnd - 10.0/freq, integral * 20000.0/23.0));
		peaks.addElement(new Peak2(shiftEnd + 10.0/freq, integral * 20000.0/23.0));
		peaks.addElement(new Peak2(shiftEnd - 7.0/freq, integral * 30000.0/23.0));
		peaks.addElement(new Peak2(shiftEnd + 7.0/freq, integral * 30000.0/23.0));
		peaks.addElement(new Peak2(shiftEnd - 3.0/freq, integral * 40000.0/23.0));
		peaks.addElement(new Peak2(shiftEnd + 3.0/freq, integral * 40000.0/23.0));
		peaks.addElement(new Peak2(shiftEnd, integral * 50000.0/23.0));
		for(i = 0;i<peaks.size();i++){
			peak = (Peak2)peaks.elementAt(i);
			start = (int)((peak.getPosition() - fx)/xs);
			for(j = start;j<start+lim;j++){
				if(j < 0 || j >= nop)
					continue;
				x = j * xs + fx;
				y = peak.getIntensity() * sigma2norm * Math.pow(Math.E, -((x - peak.getPosition())*(x - peak.getPosition()))/(2 * sigma2 * sigma2));
				if(y < peak.getIntensity()/1000.0)
					break;
				specData.setYPoint(j, specData.getY(j) + y);
			}
			for(j = start-1;j>start-lim;j--){
				if(j < 0 || j >= nop)
					continue;
				x = j * xs + fx;
				y = peak.getIntensity() * sigma2norm * Math.pow(Math.E, -((x - peak.getPosition())*(x - peak.getPosition()))/(2 * sigma2 * sigma2));
				if(y < peak.getIntensity()/1000.0)
					break;
				specData.setYPoint(j, specData.getY(j) + y);
			}
		}
		integrals.addElement(new Integral(shiftEnd-10.0/freq-localIntegralX, shiftEnd+10.0/freq+localIntegralX, spec));
		//create SmartPeakLabel
		SmartPeakLabel peakLabel = new SmartPeakLabel(((Peak2)peaks.elementAt(1)).getPosition(), ((Peak2)peaks.elementAt(0)).getPosition());
		peakLabel.setComment(comment);
		peakLabel.setPredicted(true);
		peakLabel.setPrimaryColor(PEAK_COLOR);

		int ppSigns[] = new int[8];
		// room for up to 8 multiplicity codes
		for (i = 0; i < ppSigns.length; ++i){
			ppSigns[i] = 0;
		}
		for(i = 0;i<peaks.size();i++)
			peakLabel.getNmrSignal1D().addPeak((Peak2)peaks.elementAt(i));
			
		peakLabel.getNmrSignal1D().setFrequency(freq);
		peakLabel.getNmrSignal1D().setPattern(ppSigns);
		spec.addEntity(peakLabel);
	}
		
	/**
	 * Entry i is built for multiplicity i, which is how addPeak indexes shape.
	 */
	private void initLineshapes(Lineshape shapes[]) {
		for (int i = 0; i < shapes.length; ++i) {
			shapes[i] = new Lineshape(this, i);
		}
	}

	/**
	 * Maps multiplicity words to two-digit codes, longer names first so that "quintet" is consumed
	 * before its letters would match "q" or "t". For example, "dt" becomes "0203", "m" becomes
	 * "00", and "br s" becomes "s", which has no code and is left as is.
	 */
	private static String encodeMultiplicity(String in) {
		String str = in;
		str = str.replaceAll("br", "");
		str = str.replaceAll("deca", "10");
		str = str.replaceAll("nona", "09");
		str = str.replaceAll("non", "09");
		str = str.replaceAll("oct", "08");
		str = str.replaceAll("hept", "07");
		str = str.replaceAll("sept", "07");
		str = str.replaceAll("hex", "06");
		str = str.replaceAll("quintet", "05");
		str = str.replaceAll("quint", "05");
		str = str.replaceAll("pent", "05");
		str = str.replaceAll("sextet", "06");
		str = str.replaceAll("singulet", "01");
		str = str.replaceAll("d", "02");
		str = str.replaceAll("t", "03");
		str = str.replaceAll("q", "04");
		str = str.replaceAll("h", "06");
		str = str.replaceAll("o", "08");
		str = str.replaceAll("n", "09");
		str = str.replaceAll("m", "00");
		str = str.replaceAll(" ", "");

		return str;
	}
	
	/**
	 * For each label that has no reference atom, uses its diastereotopic ids when present: it
	 * links atoms with an equal id, and unexpanded atoms whose proton ids contain it. Otherwise it
	 * links the atoms whose ids are listed in the comma-separated comment. A label with a
	 * reference atom is linked to that atom alone. Returns true in every case.
	 */
	public static boolean createPeakAtomLinks(ActMoleculeDisplay md, Spectra spec){
		InteractiveSurface surface = md.getInteractiveSurface();
		TreeMap atoms = md.getAtomEntityMap();
		for(int i = 0;i<spec.getEntitiesCount();i++){
			if(spec.getEntity(i) instanceof SmartPeakLabel){
				SmartPeakLabel peakLabel = (SmartPeakLabel)spec.getEntity(i);
				if(peakLabel.getReferenceAtomID() == -1){
					if(peakLabel.getDiastereotopicIDs().size() > 0){
						Iterator it = peakLabel.getDiastereotopicIDs().iterator();
						String dID;
						ActAtomEntity atom;
						while(it.hasNext()){
							dID = (String)it.next();
							Iterator it2 = atoms.keySet().iterator();
							while(it2.hasNext()){
								atom = (ActAtomEntity)atoms.get((Integer)it2.next());
								if(dID.equals(atom.getDiastereotopicID()))
									surface.link(peakLabel,atom);
								else if(!atom.isExpanded() && atom.getProtonDiastereotopicIDs().contains(dID))
									surface.link(peakLabel,atom);
							}
						}
					}
					else{
						String ids[] = peakLabel.getComment().split(",");
						ActAtomEntity atom;
						for(int j = 0;j<ids.length;j++){
							try{
								atom = (ActAtomEntity)atoms.get(Integer.parseInt(ids[j].trim()));
								if(atom != null)
									surface.link(peakLabel,atom);
							}
							catch(NumberFormatException nfe){
								//ignore error
							}
						}
					}
				}
				else{
					ActAtomEntity atom = (ActAtomEntity)atoms.get(peakLabel.getReferenceAtomID());
					if(atom != null)
						surface.link(peakLabel,atom);
				}
			}
		}
		return true;
	}
	
	/**
	 * Keeps only digits, hyphens and dots, then retries without trailing dots, so "7.26." gives
	 * 7.26. Empty or malformed text such as "1.2.3" gives -99999.0, the same sentinel addPeak
	 * treats as a missing shift.
	 */
	private static double parseNumber(String str){
		try{
			return Double.parseDouble(str.replaceAll("[^-0-9.]",""));
		}
		catch(NumberFormatException nfe){
			try{
				return Double.parseDouble(str.replaceAll("[^-0-9.]","").replaceAll("[.]+$",""));
			}
			catch(NumberFormatException nfe2){
				return -99999.0;
			}
		}	
	}
	
	/**
	 * Holds the frequency stored by simulateFromPredictionData; simulate leaves this field
	 * unchanged.
	 */
	public double getFrequency() {
		return frequency;
	}
	
	public void setFrequency(double frequency) {
		this.frequency = frequency;
	}
}
