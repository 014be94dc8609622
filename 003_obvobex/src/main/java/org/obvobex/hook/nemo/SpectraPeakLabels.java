/*
 * Static helpers create, locate and merge peak labels, which live as entities in a Spectra
 * object's entity list. createLabelInRange either returns an existing label found by
 * findLabelOverlapping or detects peaks between two array points. It then sends the peak closest
 * to the midpoint through addLabelForPeak into addLabelForRange. addLabelForRange refines every
 * peak position, adds the label to the spectrum and, for 1H with validation on, attaches an
 * integral over the same range. Other helpers find the nearest label within the nucleus tolerance,
 * test a region against the noise level, prune peaks with small normalized integrals and merge
 * similar labels.
 */
package org.obvobex.hook.nemo;

import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.Vector;

import org.obvobex.hook.CompactMolecule;
import org.obvobex.hook.MoleculeMetrics;
import org.obvobex.hook.Peak;
import org.obvobex.hook.PickedPeak;
import org.obvobex.hook.PeakDetector;
import org.obvobex.hook.SmartPeakPicking;
import org.obvobex.hook.framework.Entity;
import org.obvobex.hook.framework.InteractiveSurface;
import org.obvobex.hook.moldraw.ActMoleculeDisplay;
import org.obvobex.hook.nemo.functions.PeakPicker;
import org.obvobex.hook.nemo.nmr.Nucleus;

/**
 * offers different methods to create or modify peak labels
 * 
 */
public final class SpectraPeakLabels {
	private static boolean initialized = false;

	/*
	 * normalizes the integrals to the molecule and prunes the peaks that are
	 * too low to be attributed
	 */
	protected static void normalizeAndPrune(InteractiveSurface isurf, Peak[] peaks) {
		Entity ent;
		ActMoleculeDisplay molDisplay = null;
		// Only an ActMoleculeDisplay registered under "molDisplay" supplies the molecule; with no
		// such display or no molecule, the peaks are left untouched.
		if ((ent = isurf.getEntity("molDisplay")) instanceof ActMoleculeDisplay) {
			molDisplay = (ActMoleculeDisplay) ent;
		}
		if (molDisplay == null)
			return; //no display registered yet
		CompactMolecule mol = molDisplay.getCompactMolecule();
		if (mol == null)
			return;// no molecule associated to the display

		mol.prepare(3);
		int sum = MoleculeMetrics.measure(mol);
		int size = peaks.length;
		double[] integrals = new double[size];
		int i;
		double total = 0.0f;
		for (i = 0; i < size; i++) {
			integrals[i] = peaks[i].getAbsIntegral();
			total = total + integrals[i];
		}
		// Each integral becomes its share of the total, scaled to sum, so the normalized values
		// add up to sum; e.g. absolute integrals 3 and 1 with sum 8 become 6 and 2.
		for (i = 0; i < size; i++) {
			integrals[i] = (integrals[i] / total) * sum;
		}
		// Pruning writes null into the caller's array in place, so callers must skip null slots
		// afterwards; a normalized integral of 0.05 is removed, while 0.1 is kept.
		for (i = 0; i < size; i++) {
			if (integrals[i] < 0.1) {
				peaks[i] = null;
			}
		}
	}

	protected static SmartPeakLabel createLabelInRegion(Point2D.Double pt1,
			Point2D.Double pt2, Spectra sp) {

		sp.spectraData.setActiveElement(sp.getActiveIndex());

		@SuppressWarnings("unused")
		double max = Math.max(pt1.y, pt2.y);
		@SuppressWarnings("unused")
		double yWindow;
		double yWindow2;

		sp.getHeight();
		yWindow2 = sp.spectraData.getMaxY();
		yWindow = sp.getHeight();
		sp.refresh();

		sp.getSpectraData().setActiveElement(sp.getActiveIndex());
		// The pixel interval is ordered and converted to spectrum units before picking, so a
		// right-to-left drag gives the same range as a left-to-right one.
		double min = Math.min(pt1.x, pt2.x);
		max = Math.max(pt1.x, pt2.x);
		min = sp.pixelsToUnits(min);
		max = sp.pixelsToUnits(max);
		// create a picking status
		SmartPeakPicking picking = PeakPicker.findPeaks(sp.getSpectraData(), min, max);
		SmartPeakLabel peakLabel = new SmartPeakLabel(picking);
		// The label is built even when nothing was picked, but it is only added to the spectrum
		// and returned when at least one peak was found; otherwise the result is null.
		if (picking.getPeakCount() != 0) {
			sp.addEntity(peakLabel);
			peakLabel.checkSizeAndPosition();
			return peakLabel;
		}
		return null;
	}

	/**
	 * Collects every label whose region has an end within x ± the nucleus tolerance, or contains
	 * x, then returns the one whose weighted center lies closest to x; null when none qualifies.
	 */
	protected static SmartPeakLabel findNearestLabel(double x, Spectra sp) {

		double tolerance = sp.getNucleus().getTolerance();
		double xMin = x - tolerance;
		double xMax = x + tolerance;

		Vector neighbours = new Vector();
		for (int i = 0; i < sp.getEntitiesCount(); i++) {
			if (sp.getEntity(i) instanceof SmartPeakLabel) {
				
				SmartPeakLabel currentLabel = (SmartPeakLabel) sp.getEntity(i);
				double x1 = currentLabel.getNmrSignal1D().getStartX();
				double x2 = currentLabel.getNmrSignal1D().getStopX();
				
				// E.g. with x = 3.0 and tolerance 0.1, a label spanning 2.0 to 2.5 is skipped:
				// neither end lies in 2.9 to 3.1, and the span does not contain 3.0.
				if ((x1 >= xMin && x1 <= xMax) || (x2 >= xMin && x2 <= xMax)
						|| (Math.min(x1, x2) <= x && Math.max(x1, x2) >= x)) {
					
					neighbours.add(currentLabel);
				}
			}
		}

		if (neighbours.size() == 0)
			return null;

		// find the nearest label in the list of neighbours
		int pos = 0;
		double minRange = Math.abs(((SmartPeakLabel) neighbours.get(0))
				.getNmrSignal1D().computeWeightedCenter()
				- x);

		// The comparison is strict, so on equal distance the earliest neighbour in entity order
		// wins.
		for (int i = 1; i < neighbours.size(); i++) {
			double currRange;
			if ((currRange = Math.abs(((SmartPeakLabel) neighbours.get(i))
					.getNmrSignal1D().computeWeightedCenter()
					- x)) < minRange) {
				minRange = currRange;
				pos = i;
			}
		}

		return (SmartPeakLabel) neighbours.get(pos);
	}

	/**
	 * Returns the label whose region overlaps [x1, x2] in either order and whose weighted center
	 * is nearest the interval midpoint; null for a null spectrum or when nothing overlaps.
	 */
	protected static SmartPeakLabel findLabelOverlapping(double x1, double x2,
			Spectra sp) {
		if (sp == null)
			return null;
		double pmin, pmax;
		double xMin, xMax; // tmp
		double x = (x1 + x2) / 2.0;
		int maxi, i;
		maxi = sp.getEntitiesCount();

		Vector over = new Vector(8);

		pmin = Math
				.min(x1, x2);
		pmax = Math
				.max(x1, x2);
		for (i = 0; i < maxi; i++) {
			Entity object = sp.getEntity(i);
			if (object instanceof SmartPeakLabel) {
				SmartPeakLabel local_st = (SmartPeakLabel) object;

				xMin = Math.min(local_st.getNmrSignal1D()
						.getStartX(), local_st.getNmrSignal1D()
						.getStopX()); // get the min of the label region
				xMax = Math.max(local_st.getNmrSignal1D()
						.getStartX(), local_st.getNmrSignal1D()
						.getStopX()); // get the max of the label region

				// The two tests reject labels lying wholly below or wholly above the query, so
				// partial overlap and full enclosure both count; e.g. a query of 1.0 to 1.2 keeps
				// a label spanning 1.1 to 1.5.
				if ((pmin < xMin) && (pmax < xMin))
					continue; // not this peak

				if ((pmin > xMax) && (pmax > xMax))
					continue; // not this peak

				over.add(local_st); // yes, this one may be!
			}
		}
		if (over.size() > 0) {
			i = 0;
			int maxi_tmp = over.size();
			SmartPeakLabel here_tmp = (SmartPeakLabel) over.elementAt(i);
			// Strict > means a later candidate replaces the current one only when strictly closer,
			// so ties keep the earlier label.
			while (++i < maxi_tmp) {
				SmartPeakLabel cmp_tmp = (SmartPeakLabel) over.elementAt(i);

				if (Math.abs(here_tmp.getNmrSignal1D().computeWeightedCenter()
						- x) > Math.abs(cmp_tmp.getNmrSignal1D()
						.computeWeightedCenter()
						- x))
					here_tmp = cmp_tmp;
			}
			return here_tmp;
		}
		return null;
	}

	/*
	 * creates a peak label if no label already overlaps this range, otherwise
	 * returns the existing label
	 */
	protected static SmartPeakLabel createLabelInRange(final double x1,
			final double x2, Spectra sp, InteractiveSurface isurf,
			boolean aForceNewLabel) {

		SmartPeakLabel dummy;

		SpectraData sd = sp.getSpectraData();

		// x is the midpoint expressed as an array point, the scale against which detected peak
		// centers are compared below.
		double x = sd.unitsToArrayPoint((x1 + x2) / 2);

		// With aForceNewLabel set, any existing overlapping label is ignored and a new one is
		// always attempted.
		if (aForceNewLabel == false) {
			if ((dummy = findLabelOverlapping(x1, x2, sp)) != null) {

				return dummy;
			}
		}

		String s = sd.getTitle();
		// A spectrum titled "projected trace" never receives a label from this path.
		if (s.equals("projected trace")) {
			return null;
		}

		int f1, f2;
		// The bounds are ordered as array points, because x1 and x2 may arrive in either order.
		f1 = Math.min(sp.unitsToArrayPoint(x1), sp.unitsToArrayPoint(x2));
		f2 = Math.max(sp.unitsToArrayPoint(x1), sp.unitsToArrayPoint(x2));
		Nucleus nuc = sp.getNucleus();
		double nf = PeakDetector.getStepFactor(nuc);
		double wf = PeakDetector.getWindowFactor(nuc);
		sd.setActiveElement(sp.getActiveIndex());
		Peak thePeak;

		Peak[] smallList = PeakDetector.detectPeaks(sp.getSpectraData(),
				sd.getSubSpectraDataY(0), f1, f2, nf, wf);
		int size = smallList.length;
		// When detection finds nothing, a picking over the region gets a single peak at the unit
		// midpoint. It is labelled with aNoValidation true, so no integral is attached even for
		// 1H.
		if (size == 0) {
			double min = Math.min(sd.unitsToArrayPoint(x1), sd
					.unitsToArrayPoint(x2));
			double max = Math.max(sd.unitsToArrayPoint(x1), sd
					.unitsToArrayPoint(x2));
			SmartPeakPicking sPickStatusFromRegion = new SmartPeakPicking(min,
					max, sd.getParamDouble("observefrequency", 0.0), sd
							.getXUnits());
			sPickStatusFromRegion.addPeak((x1 + x2) / 2.0,
					1.0);
			sPickStatusFromRegion.finish();
			// We analyse the new nmrPeakBasedRegion for a new SmartPeakLabel
			System.out.println(sPickStatusFromRegion.toString());
			return addLabelForRange(isurf, sp, sPickStatusFromRegion, true);

		}
		Peak[] peaksToTest = smallList;
		int max = peaksToTest.length;
		// Picks the detected peak whose center is closest to the midpoint; ties keep the earlier
		// peak.
		thePeak = peaksToTest[0];
		for (int i = 1; i < max; i++) {
			Peak p = peaksToTest[i];

			if (Math.abs(p.getCenter() - x) < Math.abs(thePeak.getCenter() - x)) {
				thePeak = p;
			}
		}

		// Display
		peaksToTest = smallList;
		max = peaksToTest.length;
		for (int i = 0; i < max; i++)
			System.out.println(peaksToTest[i].toString());

		// Validation is on here, so a 1H spectrum also receives an integral for this label.
		return addLabelForPeak(isurf, sp, thePeak, false);
	}

	/**
	 * Public entry point that labels an already detected peak with validation on.
	 */
	public static SmartPeakLabel addPeakLabel(InteractiveSurface isurf, Spectra sp, Peak peak){
			 return addLabelForPeak(isurf, sp, peak, false);
		 
	 }
	/*
	 * creates a peak label
	 */
	private static SmartPeakLabel addLabelForPeak(InteractiveSurface isurf, Spectra sp,
			Peak peak, boolean aNoValidation) {
		// We create a new SmartPeakLabel based on the peak (withoutrange)
		SmartPeakPicking sPickStatus = new SmartPeakPicking(peak.getStart(),
				peak.getEnd(), sp.spectraData.getParamDouble(
						"observefrequency", 0.0), sp.spectraData
						.getXUnits());
		// The linewidth comes from the data point interval.
		sPickStatus.setLinewidth(sp.spectraData.getInterval());
		// The picking is finished before positions are added; addLabelForRange snaps peaks to
		// local maxima only when isFinished() reports true.
		sPickStatus.finish();
		// Peak positions are array points and are converted to spectrum units before being added.
		for (int j = 0; j < peak.getPositionCount(); j++) {
			sPickStatus.addPeak(sp.spectraData.arrayPointToUnits(peak.getPosition(j)), 1.0);
		}
		return addLabelForRange(isurf, sp, sPickStatus, false);
	}

	/*
	 * creates a label for each picking of the vector and returns the last one
	 */
	public static SmartPeakLabel addLabelsForPeaks(InteractiveSurface isurf,
			Spectra sp, Vector peaksep, boolean avalid) {
		// Each picking is labelled in vector order; the result is null for an empty vector, and
		// otherwise the label of the last picking, which may itself be null.
		SmartPeakLabel theLabel = null;
		Iterator iter = peaksep.iterator();
		while (iter.hasNext()) {
			SmartPeakPicking ptmp = (SmartPeakPicking) iter.next();
			theLabel = addLabelForRange(isurf, sp, ptmp, false);
		}
		return theLabel;
	}

	/*
	 * creates a peak label from a picking
	 */
	private static SmartPeakLabel addLabelForRange(InteractiveSurface isurf, Spectra sp,
			SmartPeakPicking sPickStatus, boolean aNoValidation) {
		// We create a new SmartPeakLabel based on the picking
		double min = sp.spectraData
		.arrayPointToUnits(sPickStatus.getStartX());
		double max = sp.spectraData
				.arrayPointToUnits(sPickStatus.getStopX());
		
		// a signal crossing zero is rejected
    	if( (min <= 0.0 && max >= 0.0) || (min >= 0.0 && max <=0.0) ) {
    		// Reached when the unit bounds lie on opposite sides of zero or either equals zero;
    		// e.g. -0.1 to 0.3 yields no label.
    		return null;
    	}
		SpectraData sd = sp.spectraData;
		Vector peaks = null;
		PickedPeak p;
		Iterator pitr;
		SmartPeakPicking sPickStatus2 = sPickStatus;
		
		// The body runs once per picked peak, and each pass refines every peak of the picking
		// again.
		for( int i=0;i<sPickStatus2.getPeakCount();i++){
			double ppfactor;
			peaks = sPickStatus2.getPeaks();
			sPickStatus2.setFrequency(sd.getParamDouble("observefrequency", 0.0));
			sPickStatus2.setLinewidth(sd.getInterval());
		
			pitr = peaks.iterator();
			while (pitr.hasNext()) {
				p = (PickedPeak) pitr.next();
				double x2 = p.getPosition();
				// f0 is the array point nearest the peak's unit position.
				int f0 = sd.unitsToArrayPoint(x2);

				// Hill-climbing: while the point is not at least as high as both neighbours, step
				// right if it rises from the left, otherwise step left.
				if (sPickStatus2.isFinished()) {
					int f1 = f0;
					// moves to the nearest local maximum
					while (!(sd.getY(f1) >= sd.getY(f1 - 1) && sd.getY(f1) >= sd.getY(f1 + 1))) {

						if ((sd.getY(f1) - sd.getY(f1 - 1)) > 0) {
							f1++;
						} else
							f1--;

					}
					f0 = f1;
				}
				// Fits a parabola to the dB values of the point and its two neighbours to get the
				// fractional offset ppfactor of the maximum. E.g. dB values 0, 6, 4 give
				// 0.5*(0-4)/(0-12+4) = 0.25.
				double y1 = 20 * Math.log10(sd.getY(f0 - 1));
				double y2 = 20 * Math.log10(sd.getY(f0));
				double y3 = 20 * Math.log10(sd.getY(f0 + 1));
				ppfactor = (0.5 * (y1 - y3)) / (y1 - 2 * y2 + y3);
				
				// The height is corrected on linear intensities with the same offset, y0 -
				// 0.25*(yLeft - yRight)*ppfactor.
				double ypeak = sd.getY(f0) - 0.25 * (sd.getY(f0 - 1) - sd.getY(f0 + 1)) * ppfactor;
				// The refined position, array point f0 plus the fractional offset, is stored in
				// units.
				p.setHigh(sd.arrayPointToUnits(f0 + ppfactor));
				p.setIntensity(ypeak);
			}
		}
		
		
		
		
		
		
		
		
		SmartPeakLabel peakLabel = new SmartPeakLabel(sPickStatus);

		// analyze() runs only when the picking holds at least one peak.
		if (sPickStatus.getPeakCount() > 0) {
			sPickStatus.analyze();
		}

		sp.addEntity(peakLabel);
		peakLabel.setInteractiveSurface(isurf);
		peakLabel.checkSizeAndPosition();
		// For 1H with validation, an integral over the same unit range, larger bound first, is
		// created and attached to the label.
		if (sp.getNucleus() == Nucleus.NUC_1H && !aNoValidation) {

			Integral integ = DisplayState.createIntegral(Math.max(min, max),
					Math.min(min, max), sp);
			integ.checkSizeAndPosition();
			isurf.attachLabel(peakLabel, integ);
		}
		return peakLabel;
	}

	/**
	 * Averages absolute intensities over an inclusive rectangle of array points and sub-spectra
	 * and reports true when the mean is at most 1.33 times the robust noise level; e.g. with noise
	 * 10, a mean of 13 is below noise but 14 is not.
	 */
	public static boolean isBelowNoise(Spectra spectrum, double x1, double x2,
			double ysub1, double ysub2) {
		int startX = spectrum.unitsToArrayPoint(x1);
		int stopX = spectrum.unitsToArrayPoint(x2);
		int subSpectra1 = spectrum.unitsToSubSpectra(ysub1);
		int subSpectra2 = spectrum.unitsToSubSpectra(ysub2);

		// Both ranges are swapped into ascending order so the inclusive loops run regardless of
		// argument order.
		if (startX > stopX) {
			int tmp = stopX;
			stopX = startX;
			startX = tmp;
		}

		if (subSpectra1 > subSpectra2) {
			int tmp = subSpectra2;
			subSpectra2 = subSpectra1;
			subSpectra1 = tmp;
		}
		double noise = spectrum.getRobustNoiseLevel();
		double instensityOnPeak = 0;
		double value;
		int count = 0;
		SpectraData sd = spectrum.spectraData;
		for (int i = subSpectra1; i <= subSpectra2; i++) {

			for (int j = startX; j <= stopX; j++) {

				value = sd.getYOfSubSpectrum(j, i);
				value = value < 0 ? -value : value;
				instensityOnPeak += value;
				count += 1;
			}
		}
		instensityOnPeak /= count;
		/* compares the mean absolute intensity with the noise level */
		if (instensityOnPeak <= noise * 1.33) {
			return true;
		}
		return false;
	}

	/**
	 * For each label, every later label with a similar signal (tolerance 1E-4) is removed and its
	 * atom ID appended to the first one's, so A, B, C with B similar to A leaves A and C.
	 */
	public static void mergeOverlappingLabels(Spectra sp) {
	
		for (int i = 0; i < sp.getEntitiesCount(); i++) {
			boolean process;
			Entity entity = sp.getEntity(i);
			process = true;
			if (entity instanceof SmartPeakLabel) {
				SmartPeakLabel sl = (SmartPeakLabel) entity;
				for (int j = i + 1; j < sp.getEntitiesCount(); j++) {
					if ((entity = sp.getEntity(j)) instanceof SmartPeakLabel) {
						SmartPeakLabel sl2 = (SmartPeakLabel) entity;
						if (sl.getNmrSignal1D().isSimilarTo(
								sl2.getNmrSignal1D(), 1E-4)) {
							// IDs are joined with a comma, e.g. "3" and "5" give "3,5".
							sl.getNmrSignal1D().setAtomID(
									sl.getNmrSignal1D().getAtomID() + ","
											+ sl2.getNmrSignal1D().getAtomID());
							// Decrementing j compensates for the removal shifting the following
							// entities left, so no entity is skipped.
							sp.remove(j--);
						} else {
							if (process) {
								// Set only at the first later label that is not merged, so after
								// i++ the outer loop resumes there; anything before it was removed
								// or is not a label.
								i = j - 1;
								process = false;
							}
						}
					}
				}
			}
		}
	}
}
