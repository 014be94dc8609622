/*
 * Builds a synthetic 1D NMR spectrum from a list of signals. simulate sets up an empty SpectraData
 * of nbPoints zero values, fixes the plot range, and passes each signal to addMultiplet.
 * addMultiplet turns the signal's multiplicity text into two-digit split codes and expands one
 * line into a peak list using the couplings and the weights in basicMultiplets. It then adds a
 * Gaussian for every peak onto the shared Y array and returns a new NMRSignal1D describing the
 * drawn peaks and integral range. The range, point count, resolution and frequency fields are
 * instance state that simulate reads, and simulate writes the widened range back into firstX and
 * lastX, so a later call on the same object starts from that range.
 */
package org.obvobex.hook.nemo.nmr;

import java.util.Iterator;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.signal.J;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.Peak1D;

public class NmrResurrector {
	/**
	 * Sentinel for a missing chemical shift in a signal's start or end value; it is compared by
	 * exact equality throughout.
	 */
	private static final double UNKNOWN = -99999;
	private static final boolean DEBUG = false;
	public static final double DEFAULT_FREQUENCY = 400;
	private static final double DEFAULT_RESOLUTION = 1;
	/**
	 * Weight tables indexed by multiplicity code 0 to 10; each simulate call fills them anew
	 * before any addMultiplet call reads them.
	 */
	private BinomialPattern[] basicMultiplets;
	
	/* Auxiliar Variables */
	private static final double DEFAUT_1H_FIRSTX = 11;
	private static final double DEFAUT_1H_LASTX = -1;
	private static final double DEFAUT_13C_FIRSTX = 200;
	private static final double DEFAUT_13C_LASTX = -20;
	
	/* Class variables */
	private double frequency = 400;
	/**
	 * Plot range in ppm; when both ends are 0 the range counts as unset and simulate picks a
	 * default from the nucleus.
	 */
	private double firstX = 0;
	private double lastX = 0;
	private int nbPoints = 32768;
	/**
	 * Linewidth in Hz; addMultiplet turns it into the Gaussian width in ppm.
	 */
	private double resolution = 1;

	
	public NmrResurrector() {
	}


	/** Simulate the given multiplets. These multiplets will be drawn on the given
	 * specData
	 * @param multiplets Array of multiplets
	 * @param specData output SpectraData
	 */
	
	public NMRSignal1D[] simulate(NMRSignal1D[] multiplets, SpectraData specData) {
		
		/* Plot range normalization */

		if (firstX < lastX) {
			// Orders the range high to low, the direction the later widening checks assume.
			double temp = firstX;
			firstX = lastX;
			lastX = temp;
		}

		/* Filling blank spectra with relevant information */
		specData.createNewSubSpectraData();
		specData.setActiveElement(0);
		specData.setDataType("NMR SPEC");
		specData.setDataClass(1);
		specData.setXUnits("PPM");
		specData.setYUnits("ARBITRARY UNITS");
		specData.updateDefaults();
		
		/* Making array of points */
		specData.setNbPoints(nbPoints);
		// Zero-fills the Y array; addMultiplet only adds to existing values, so every point must
		// exist first.
		for (int i = 0; i < nbPoints; i++)
			specData.addYPoint(0);
		Nucleus nuc = null;
		
		
		/* Generating Basic Multiplets */
		basicMultiplets = new BinomialPattern[11];
		generateBasicMultiplets(basicMultiplets);
		
		/* Getting Nucleus */
		if (multiplets.length > 0) {
			// Only the first signal's nucleus labels the spectrum and selects the default range.
			nuc = multiplets[0].getNucleus();
			specData.setNucleus(nuc);
		}
	
		NMRSignal1D[] newMultiplets = new NMRSignal1D[multiplets.length];
		
		/* Simulation */
		
		if (multiplets.length > 0) {	
			
			/* If no limits specified, a default plot range depending on the nucleus is applied */
			if (firstX == 0 && lastX == 0) {
				if (nuc == Nucleus.NUC_1H) {
					firstX = DEFAUT_1H_FIRSTX;
					lastX = DEFAUT_1H_LASTX;
				} else if (nuc == Nucleus.NUC_13C) {
					firstX = DEFAUT_13C_FIRSTX;
					lastX = DEFAUT_13C_LASTX;
				} else { // else the start of the first multiplet is used as firstX and lastX
					// Collapses the range to one point; the widening loop then stretches it 1 ppm
					// beyond each signal.
					firstX = multiplets[0].getStartX();
					lastX = firstX;
				}
			}
			
			/* Extending the plot range to cover all the multiplets */
			for (int m = multiplets.length-1; m >=0; m--) {
				// Widens the range so that firstX >= higher end + 1 and lastX <= lower end - 1 for
				// every multiplet.
				double first = multiplets[m].getStartX();
				double last = multiplets[m].getEndX();
				// With an unknown end no swap happens and last stays at the sentinel, so firstX is
				// not raised by that signal unless it lies below -99998.
				if (last != UNKNOWN && first > last) {
					double temp = first;
					first = last;
					last = temp;
				}

				// Example: a signal from 12.0 to 12.2 ppm against the 1H default of 11 raises
				// firstX to 13.2.
				if (firstX < last + 1)
					firstX = last + 1;

				if (lastX > first - 1)
					lastX = first - 1;
			}

			// The X axis is fixed before any peak is drawn because addMultiplet reads getFirstX
			// and getInterval to place points.
			specData.setFirstX(firstX);
			specData.setLastX(lastX);

			/* Adding multiplets */
			for (int m = multiplets.length-1; m >=0; m--) {
				// Results line up with the input index, and a slot stays null when addMultiplet
				// rejects a signal with no shift; an empty input returns an empty array and leaves
				// the spectrum range unset.
				newMultiplets[m]=addMultiplet(specData, multiplets[m]);
			}

			
		}
		
		return newMultiplets;
	}

	/** Set the Resolution of the NMR Graph
	 * @param resolution Resolution in Hertz
	 */
	public void setResolution(double resolution) {
		this.resolution = resolution;
	}
	
	
	/**
	 * Draws one signal into dest and returns its simulated description. After normalisation lastX
	 * always holds a known shift, and firstX is either the sentinel or the lower bound of a range.
	 * Code "00" (massif) takes the second branch; anything else, including an unconverted "s",
	 * takes the split-pattern branch.
	 */
	private NMRSignal1D addMultiplet(SpectraData dest, NMRSignal1D signal) {
		/* Reading the parameter of the multiplet */
		String sm = numerizeMultiplicity(signal.getMultiplicity());
		double firstX = signal.getStartX();
		double lastX = signal.getEndX();
		java.util.Vector listJ = signal.getJ();
		double integral = signal.getIntegral();
		String pa = signal.getPublicationAssignment();
		Iterator diastIDsIt = signal.getdiaIDIterator();

		if (firstX == UNKNOWN && lastX == UNKNOWN) {
			System.out.println("multiplet with no chemical shift");
			return null;
		}

		// A zero or missing integral is treated as 1 so the lines still have height.
		if (integral == 0 || integral == Double.NEGATIVE_INFINITY)
			integral = 1;

		
		// A single known shift is moved into lastX, so later code can treat lastX as the position
		// and firstX as the optional lower bound.
		if ((firstX != UNKNOWN) && (lastX == UNKNOWN)) {
			lastX = firstX;
			firstX = UNKNOWN;
		}

		if ((firstX != UNKNOWN) && (lastX != UNKNOWN)) {
			if (lastX < firstX) {
				double temp = firstX;
				firstX = lastX;
				lastX = temp;
			}
		}

		/* Getting some parameters */
		int nbPoints = dest.getNbPoints();

		double begin = dest.getFirstX();
		double dx = dest.getInterval();
		// Observe frequency in MHz taken from the spectrum, falling back to the frequency field;
		// dividing a value in Hz by it gives ppm.
		double FB = dest.getParamDouble("observeFrequency", frequency);

		/* Line shape parameters */
		double shiftFreq = (resolution / (FB * (double) 3));
		double sigma = shiftFreq / 2.355D;
		double norm = sigma * Math.sqrt(2D * Math.PI);
		// Caps each walk from a peak centre at one spectrum's worth of points.
		int npat = nbPoints;
		/* Margin added on both sides of the integrals */
		double margin = dx * 5D + shiftFreq * 5D;
		
		Vector peaks = new Vector();
		Vector newPeaks = new Vector();
		
		IntegralData id = null;

		
		
		if (sm.compareTo("00") != 0) {
			// A range becomes its midpoint, which is then used as the pattern centre.
			if (firstX != UNKNOWN)
				lastX = (firstX + lastX) / 2;

			/* Getting multiplicites */
			int mult[] = new int[sm.length() / 2];

			for (int i = 0; i < mult.length; i++) {
				try {
					// Reads the codes two characters at a time, so "0203" gives {2, 3}; a pair
					// that is not a number becomes 0, which later adds no split.
					mult[i] = Integer.parseInt(sm.substring(i << 1, (i << 1) + 2));
				} catch (NumberFormatException e) {
					mult[i] = 0;
				}
			}

			/* Multiplets calculation */
			double xPeak;
			double f;
			// The starting intensity is integral*10000; each split then divides it among the new
			// lines according to the weights.
			peaks.addElement(new Peak1D(lastX, integral * 10000.0D));
			 
			// If there are fewer couplings than codes, the exception ends splitting and peaks
			// keeps the list from the last finished stage.
			try {
				for (int i = 0; i < mult.length; i++) {

					// A code of 0 adds no split.
					if (mult[i] == 0)
						continue;

					// Centres the n lines around the parent peak: for n = 2, f = 0.5, so with J =
					// 7 Hz at 400 MHz the lines fall at x − 0.00875 and x + 0.00875 ppm.
					f = mult[i] / 2.0D - .5D;

					for (int k = 0; k < peaks.size(); k++) {

						Peak1D peak = (Peak1D) peaks.elementAt(k);

						// Coupling i pairs with code i, so the J values must be listed in the same
						// order as the multiplicity letters.
						xPeak = peak.getX() - (f * (((J) listJ
								.elementAt(i)).getCoupling() / FB));

						for (int j = 0; j < mult[i]; j++) {

							double factor = peak.getIntensity()
									* basicMultiplets[mult[i]].weights[j];

							newPeaks.addElement(new Peak1D(xPeak, factor));

							xPeak += (((J) listJ.elementAt(i))
									.getCoupling() / FB);
						}
					}

					// Each stage replaces the whole list, so a doublet of triplets ends with 2×3 =
					// 6 peaks.
					peaks = newPeaks;
					newPeaks = new Vector();
				}
			} catch (IndexOutOfBoundsException e) {

			}

			/* Drawing peaks */
			for (int k = 0; k < peaks.size(); k++) {

				Peak1D peak = (Peak1D) peaks.elementAt(k);

				// Index of the point for the peak position, truncated toward zero.
				int center = (int) ((peak.getX() - begin) / dx);

				/* Going up from the center point until the peak vanishes */
				for (int p = center; p < center + npat; p++) {
					// Indices outside the spectrum are skipped without ending the walk. The walk
					// stops once a value drops below a thousandth of the peak intensity, or after
					// npat steps.
					if (p >= 0 && p < nbPoints) {
						double xp = p * dx + begin;
						double v = peak.getIntensity() / norm
								* Math.pow(Math.E, -(xp - peak.getX()) * (xp - peak.getX())
										/ (sigma * 2 * sigma));
						if (v < peak.getIntensity() / 1000)
							break;
						dest.setYPoint(p, dest.getY(p) + v);
					}
				}

				/* Going down from the center point until the peak vanishes */
				for (int p = center - 1; p > center - npat; p--) {
					if (p >= 0 && p < nbPoints) {
						double xp = p * dx + begin;
						double v = peak.getIntensity() / norm
								* Math.pow(Math.E, -(xp - peak.getX()) * (xp - peak.getX())
										/ (sigma * 2 * sigma));
						if (v < peak.getIntensity() / 1000)
							break;
						dest.setYPoint(p, dest.getY(p) + v);
					}
				}

			}

			// Tests the original integral rather than the substituted 1, so a missing integral
			// yields no IntegralData.
			if (signal.getIntegral() != Double.NEGATIVE_INFINITY) {
				// With positive couplings the first and last list entries are the lowest and
				// highest lines, so the integral covers the whole pattern plus the margin on each
				// side.
				double begin2 = ((Peak1D) peaks.elementAt(0)).getX() - margin;
				double end2 = ((Peak1D) peaks.elementAt(peaks.size() - 1))
						.getX()
						+ margin;
				id = new IntegralData(begin2, end2, signal.getIntegral());
			}

			NMRSignal1D m1d = new NMRSignal1D(
					((Peak1D) peaks.elementAt(peaks.size() - 1)).getX(),
					((Peak1D) peaks.elementAt(0)).getX());

			m1d.setPublicationAssignment(pa);
			
			while (diastIDsIt.hasNext())
				m1d.addDiaID((String) diastIDsIt.next());
			m1d.setPublicationAssignment(pa);
			m1d.setIntegralData(id);

			m1d.setNucleus(signal.getNucleus());
			m1d.setObserve(FB);

			m1d.setJ(signal.getJ());

			m1d.setAtomIDs(signal.getAtomIDs());
			m1d.setReferenceAtomID(signal.getReferenceAtomID());


			// Eight-slot pattern type: the leading slots stay 1 and the codes are right-aligned,
			// so "0203" gives {1,1,1,1,1,1,2,3}.
			int fstr[] = new int[8];
			for (int k = 0; k < 8; k++)
				fstr[k] = 1;
			for (int k = 0; k < peaks.size(); k++) {
				m1d.addPeak(((Peak1D) peaks.elementAt(k)).getX(), ((Peak1D) peaks
						.elementAt(k)).getIntensity());
			}
			

			for (int k = 0; k < mult.length; k++)
				fstr[fstr.length - mult.length + k] = mult[k];
			m1d.setType(fstr);
			// A bare "s" is left unchanged by numerizeMultiplicity and yields no codes, so it
			// skips pattern verification.
			if (sm.compareTo("s") != 0)
				m1d.verifyPatternEx(fstr, true);
			return m1d;

		} else // Massif (m)
		{
			// A zero-width range is treated as a single shift.
			if (firstX == lastX && firstX != UNKNOWN)
				firstX = UNKNOWN;
			if (firstX != UNKNOWN) {

				peaks.addElement(new Peak1D((firstX + lastX) / 2,
						integral * 10000.0D));
				// The broad line's full width at half height is half the stated range: 1.0 to 1.4
				// ppm gives wd2 = 0.2 and wdSigma ≈ 0.085.
				double wd2 = (lastX - firstX) / 2;
				double wdSigma = wd2 / 2.355D;
				double wdNorm = wdSigma * Math.sqrt(2D * Math.PI);
				for (int k = 0; k < peaks.size(); k++) {
					Peak1D peak = (Peak1D) peaks.elementAt(k);

					int center = (int) ((peak.getX() - begin) / dx);

					/* Going up from the center point until the peak vanishes */
					for (int p = center; p < center + npat; p++) {
						if (p >= 0 && p < nbPoints) {
							double xp = p * dx + begin;
							double v = peak.getIntensity() / wdNorm
									* Math.pow(Math.E, -(xp - peak.getX()) * (xp - peak.getX())
											/ (wdSigma * 2 * wdSigma));
							if (v < peak.getIntensity() / 1000)
								break;
							dest.setYPoint(p, dest.getY(p) + v);
						}
					}

					/* Going down from the center point until the peak vanishes */
					for (int p = center - 1; p > center - npat; p--) {
						if (p >= 0 && p < nbPoints) {
							double xp = p * dx + begin;
							double v = peak.getIntensity() / wdNorm
									* Math.pow(Math.E, -(xp - peak.getX()) * (xp - peak.getX())
											/ (wdSigma * 2 * wdSigma));
							if (v < peak.getIntensity() / 1000)
								break;
							dest.setYPoint(p, dest.getY(p) + v);
						}
					}
				}

				if (signal.getIntegral() != Double.NEGATIVE_INFINITY) {
					double begin2 = firstX - margin;
					double end2 = lastX + margin;
					id = new IntegralData(begin2, end2, signal.getIntegral());
				}

			} else {
				// Without a range, a massif is seven narrow lines at ±10, ±7 and ±3 Hz plus the
				// centre, with weights 2, 2, 3, 3, 4, 4, 5. These sum to 23, so the total
				// intensity is integral*10000, as in the split branch.
				peaks.addElement(new Peak1D(lastX - (10D / FB),
						integral * 20000D / 23));
				peaks.addElement(new Peak1D(lastX + (10D / FB),
						integral * 20000D / 23));
				peaks.addElement(new Peak1D(lastX - (7D / FB),
						integral * 30000D / 23));
				peaks.addElement(new Peak1D(lastX + (7D / FB),
						integral * 30000D / 23));
				peaks.addElement(new Peak1D(lastX - (3D / FB),
						integral * 40000D / 23));
				peaks.addElement(new Peak1D(lastX + (3D / FB),
						integral * 40000D / 23));
				peaks.addElement(new Peak1D(lastX, integral * 50000D / 23));

				for (int k = 0; k < peaks.size(); k++) {
					Peak1D peak = (Peak1D) peaks.elementAt(k);

					int center = (int) ((peak.getX() - begin) / dx);

					/* Going up from the center point until the peak vanishes */
					for (int p = center; p < center + npat; p++) {
						if (p >= 0 && p < nbPoints) {
							double xp = p * dx + begin;
							double v = peak.getIntensity() / norm
									* Math.pow(Math.E, -(xp - peak.getX()) * (xp - peak.getX())
											/ (sigma * 2 * sigma));
							if (v < peak.getIntensity() / 1000)
								break;
							dest.setYPoint(p, dest.getY(p) + v);
						}
					}

					/* Going down from the center point until the peak vanishes */
					for (int p = center - 1; p > center - npat; p--) {
						if (p >= 0 && p < nbPoints) {
							double xp = p * dx + begin;
							double v = peak.getIntensity() / norm
									* Math.pow(Math.E, -(xp - peak.getX()) * (xp - peak.getX())
											/ (sigma * 2 * sigma));
							if (v < peak.getIntensity() / 1000)
								break;
							dest.setYPoint(p, dest.getY(p) + v);
						}
					}
				}

				double tempLastX = lastX;
				// The integral spans the outer ±10 Hz lines plus the margin.
				if (signal.getIntegral() != Double.NEGATIVE_INFINITY)
					id = new IntegralData(tempLastX - (10D / FB) - margin,
							tempLastX + (10D / FB) + margin, signal.getIntegral());
			}

			NMRSignal1D m1d;
			if (firstX == UNKNOWN) {
				// Built from the last list entry (the centre line) and the first (the −10 Hz
				// line).
				m1d = new NMRSignal1D(
						((Peak1D) peaks.elementAt(peaks.size() - 1)).getX(),
						((Peak1D) peaks.elementAt(0)).getX());

				m1d.setPublicationAssignment(pa);
				m1d.setIntegralData(id);

				m1d.setNucleus(signal.getNucleus());
				m1d.setObserve(FB);

				m1d.setJ(signal.getJ());

				m1d.setAtomIDs(signal.getAtomIDs());
				m1d.setReferenceAtomID(signal.getReferenceAtomID());


				// Java zero-fills a new array, so this massif type is all zeros.
				int fstr[] = new int[8];

				for (int k = 0; k < peaks.size(); k++) {
					m1d.addPeak((Peak1D) peaks.elementAt(k));
				}
				m1d.setType(fstr);

			} else {
				m1d = new NMRSignal1D(lastX, firstX);

				m1d.setPublicationAssignment(pa);
				m1d.setIntegralData(id);
				m1d.setNucleus(signal.getNucleus());
				m1d.setObserve(FB);

				m1d.setJ(signal.getJ());
				m1d.setAtomIDs(signal.getAtomIDs());
				m1d.setReferenceAtomID(signal.getReferenceAtomID());
				try {
					// When the publication assignment is a plain integer it replaces the reference
					// atom ID set just above; otherwise the earlier value stands.
					m1d.setReferenceAtomID(Integer.parseInt(pa.trim()));
				} catch (NumberFormatException exc) {
				}

				int fstr[] = new int[8];
				for (int k = 0; k < 8; k++)
					fstr[k] = 0;
				m1d.setType(fstr);
			}

			// Diastereotopic IDs are copied last, from the iterator taken at the start of the
			// method.
			while (diastIDsIt.hasNext())
				m1d.addDiaID((String) diastIDsIt.next());

			return m1d;
		}
	}

	/**
	 * Slot i holds the pattern for multiplicity code i; the array length sets the highest code
	 * that can be split.
	 */
	private void generateBasicMultiplets(BinomialPattern[] result) {

		for (int i = 0; i < result.length; i++)
			result[i] = new BinomialPattern(this, i);
	}
	
	/**
	 * Turns multiplicity text into two-digit codes, for example "dt" → "0203" and "br m" → "00".
	 * Whole words are replaced before single letters so that "quintet" becomes "05" rather than
	 * having its t and n mapped separately. Spaces are removed last, so "d d" → "0202", and
	 * unmapped letters such as "s" stay as they are.
	 */
	private String numerizeMultiplicity(String mult) {

		mult = mult.replaceAll("br", "");
		mult = mult.replaceAll("deca", "10");
		mult = mult.replaceAll("nonet", "09");
		mult = mult.replaceAll("nona", "09");
		mult = mult.replaceAll("non", "09");
		mult = mult.replaceAll("octet", "08");
		mult = mult.replaceAll("oct", "08");
		mult = mult.replaceAll("heptet", "07");
		mult = mult.replaceAll("hept", "07");
		mult = mult.replaceAll("septet", "07");
		mult = mult.replaceAll("sept", "07");
		mult = mult.replaceAll("hex", "06");
		mult = mult.replaceAll("quintet", "05");
		mult = mult.replaceAll("quint", "05");
		mult = mult.replaceAll("pent", "05");
		mult = mult.replaceAll("sextet", "06");
		mult = mult.replaceAll("singulet", "01");
		mult = mult.replaceAll("d", "02");
		mult = mult.replaceAll("t", "03");
		mult = mult.replaceAll("q", "04");
		mult = mult.replaceAll("h", "06");
		mult = mult.replaceAll("o", "08");
		mult = mult.replaceAll("n", "09");
		mult = mult.replaceAll("m", "00");
		mult = mult.replaceAll(" ", "");

		return mult;
	}


	/**
	 * @return Returns the frequency.
	 */
	public double getFrequency() {
		return frequency;
	}
	/**
	 * @param frequency The frequency to set. 
	 */
	public void setFrequency(double frequency) {
		this.frequency = frequency;
	}
	/**
	 * @return Returns the firstX.
	 */
	public double getFirstX() {
		return firstX;
	}
	/**
	 * @param firstX The firstX to set. 
	 */
	public void setFirstX(double firstX) {
		this.firstX = firstX;
	}	/**
	 * @return Returns the lastX.
	 */
	public double getLastX() {
		return lastX;
	}
	/**
	 * @param lastX The lastX to set. 
	 */
	public void setLastX(double lastX) {
		this.lastX = lastX;
	}
	/**
	 * @return Returns the nbPoints.
	 */
	public int getNbPoints() {
		return nbPoints;
	}
	/**
	 * @param nbPoints The nbPoints to set. 
	 */
	public void setNbPoints(int nbPoints) {
		// simulate reads this as the length of the new Y array.
		this.nbPoints = nbPoints;
	}
}
