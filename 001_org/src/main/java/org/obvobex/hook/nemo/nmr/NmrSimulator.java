/*
 * Builds a synthetic 1D NMR spectrum inside a SpectraData. simulate creates a new sub-spectrum of
 * nbPoints zeros and picks an x range around the multiplets. It then calls simulateMultiplet for
 * each multiplet, which adds Gaussian lines to the shared y array and returns a new NMRSignal1D
 * describing the lines it drew. The multiplicity text is turned into two-digit line counts, and
 * splitting uses the normalized Pascal weights held in the BinomialPattern table. Setters must run
 * before simulate, and upperX and lowerX are widened in place, so a later call starts from the
 * previous range.
 */
package org.obvobex.hook.nemo.nmr;

import java.util.Iterator;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.signal.J;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.Peak1D;

public final class NmrSimulator {

	/**
	 * Indexed by line count from 0 to 10; each entry holds the normalized binomial weights for
	 * that many lines, and the table is rebuilt on each simulate call.
	 */
	private BinomialPattern[] patterns;

	/**
	 * Both bounds at 0 means the range is chosen from the nucleus; in every case it is then
	 * widened to keep 1 x unit around each multiplet.
	 */
	private double upperX = 0;

	private double lowerX = 0;

	private int nbPoints = 32768;

	/**
	 * Converted to x units in simulateMultiplet by dividing by observeFrequency * 3.
	 */
	private double lineWidth = 1; // line width in Hertz

	public final NMRSignal1D[] simulate(NMRSignal1D[] multiplets,
			SpectraData data) {
		int i;

		// The widening below assumes upperX is the larger bound.
		if (upperX < lowerX) {
			double temp = upperX;
			upperX = lowerX;
			lowerX = temp;
		}

		data.createNewSubSpectraData();
		data.setActiveElement(0);
		data.setDataType("NMR SPEC");
		data.setDataClass(1);
		data.setXUnits("PPM");
		data.setYUnits("ARBITRARY UNITS");
		data.updateDefaults();
		data.setNbPoints(nbPoints);

		// Simulated lines are summed into these zeros, so each call starts from a flat baseline in
		// a new sub-spectrum.
		for (i = 0; i < nbPoints; i++) {
			data.addYPoint(0);
		}

		patterns = new BinomialPattern[11];
		for (i = 0; i < patterns.length; i++) {
			patterns[i] = new BinomialPattern(this, i);
		}

		// The first multiplet's nucleus labels the whole spectrum and chooses the default range.
		Nucleus nucleus = multiplets[0].getNucleus();
		data.setNucleus(nucleus);

		NMRSignal1D[] assignedMultiplets = new NMRSignal1D[multiplets.length];

		if (multiplets.length > 0) {
			if (upperX == 0 && lowerX == 0) {
				if (nucleus == Nucleus.NUC_1H) {
					upperX = 11;
					lowerX = -1;
				} else if (nucleus == Nucleus.NUC_13C) {
					upperX = 200;
					lowerX = -20;
				} else {
					// For other nuclei the range starts as a single point at the first multiplet's
					// shift, where -99999.0 marks an absent bound; the loop below widens it.
					upperX = multiplets[0].getStartX() != -99999.0 ? multiplets[0].getStartX() : multiplets[0].getEndX();
					lowerX = upperX;
				}
			}

			// Example: a proton multiplet from 11.5 to 11.8 raises upperX from 11 to 12.8 and
			// leaves lowerX at -1.
			for (int m = multiplets.length - 1; m >= 0; m--) {
				double multipletSX = multiplets[m].getStartX();
				double multipletEX = multiplets[m].getEndX();
				if (multipletSX == -99999.0) {
					multipletSX = multipletEX;
				}
				if (multipletEX == -99999.0) {
					multipletEX = multipletSX;
				}

				if (upperX < multipletEX + 1) {
					upperX = multipletEX + 1;
				}
				if (lowerX > multipletSX - 1) {
					lowerX = multipletSX - 1;
				}
			}

			// The larger value becomes firstX, so the axis runs from high shift to low.
			data.setFirstX(upperX);
			data.setLastX(lowerX);

			// Each result keeps the index of its input, and is null where the multiplet had no
			// shift.
			for (int m = multiplets.length - 1; m >= 0; m--) {
				assignedMultiplets[m] = simulateMultiplet(data, multiplets[m]);
			}
			return assignedMultiplets;
		}

		return assignedMultiplets;
	}

	public final void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	private NMRSignal1D simulateMultiplet(SpectraData data,
			NMRSignal1D multiplet) {
		String type = multiplet.getMultiplicity();

		// Word replacements run longest first so the single-letter codes below can't break the
		// longer names; "quint" becomes 05 before "q" or "t" can match. "dt" ends as "0203", "m"
		// as "00", and a plain "s" is left unchanged.
		type = type.replaceAll("br", "");
		type = type.replaceAll("deca", "10");
		type = type.replaceAll("nona", "09");
		type = type.replaceAll("non", "09");
		type = type.replaceAll("oct", "08");
		type = type.replaceAll("hept", "07");
		type = type.replaceAll("sept", "07");
		type = type.replaceAll("hex", "06");
		type = type.replaceAll("quintet", "05");
		type = type.replaceAll("quint", "05");
		type = type.replaceAll("pent", "05");
		type = type.replaceAll("sextet", "06");
		type = type.replaceAll("singulet", "01");
		type = type.replaceAll("d", "02");
		type = type.replaceAll("t", "03");
		type = type.replaceAll("q", "04");
		type = type.replaceAll("h", "06");
		type = type.replaceAll("o", "08");
		type = type.replaceAll("n", "09");
		type = type.replaceAll("m", "00");
		type = type.replaceAll(" ", "");

		double startX = multiplet.getStartX();
		double endX = multiplet.getEndX();
		Vector js = multiplet.getJ();
		double integral = multiplet.getIntegral();
		String publicationAssignment = multiplet.getPublicationAssignment();

		Iterator iterator = multiplet.getdiaIDIterator();

		// With neither bound there is nothing to draw, so the caller gets null in this slot.
		if (startX == -99999.0 && endX == -99999.0) {
			System.out.println("multiplet with no chemical shift");
			return null;
		}

		if (integral == 0) {
			integral = 1;
		}

		// From here on, endX holds the position whenever only one bound exists.
		if (startX != -99999.0 && endX == -99999.0) {
			endX = startX;
			startX = -99999.0;
		}

		// With both bounds present, startX is made the smaller one.
		if (startX != -99999.0 && endX != -99999.0
				&& endX < startX) {
			double swap = startX;
			startX = endX;
			endX = swap;
		}

		int nbPoints = data.getNbPoints();
		double firstX = data.getFirstX();
		double interval = data.getInterval();
		// observeFrequency, 400 when unset, converts Hz to x units throughout.
		double observeFrequency = data.getParamDouble("observeFrequency", 400.0);

		// y = y0/(sigma*sqrt(2*pi))*e^(-(x-x0)^2)/(2*sigma^2));

		double linewidthH = lineWidth / (observeFrequency * 3.0); // line width in ppm

		// 2.355 is the Gaussian FWHM-to-sigma ratio; with lineWidth 1 and 400, linewidthH is about
		// 0.000833 and sigma about 0.000354. Dividing by the normalization factor makes each
		// line's area equal its intensity.
		double sigma = linewidthH / 2.355;
		double normalizationFactor = sigma * Math.sqrt(2 * Math.PI);

		int endFactor = nbPoints; // maximum number of points drawn on each side of a line
		// Padding added on both sides of the integral region: five points plus five line widths.
		double extendedRange = Math.abs(interval) * 5.0 + linewidthH * 5.0;

		Vector peaks = new Vector();
		Vector nextPeaks = new Vector();

		IntegralData integralData = null;

		NMRSignal1D peak;

		if (type.compareTo("00") != 0) {
			if (startX != -99999.0) {
				// A multiplet given as a range is placed at its midpoint.
				endX = (startX + endX) / 2.0;
			}

			// Each coupling takes two characters, so an odd trailing character is ignored and "s"
			// gives no couplings. A non-numeric pair or a zero code becomes 1 (no splitting).
			int[] patterns = new int[type.length() / 2];
			for (int p = 0; p < patterns.length; p++) {
				try {
					patterns[p] = Integer.parseInt(type.substring((p << 1),
							(p << 1) + 2));
				} catch (NumberFormatException e) {
					patterns[p] = 0;
				}
				if (patterns[p] == 0) {
					patterns[p] = 1;
				}
			}

			// The starting single line carries integral * 10000; splitting only divides this,
			// because each weight set sums to 1.
			peaks.addElement(new Peak1D(endX, integral * 10000));

			// If there are fewer couplings than codes, js.elementAt throws on the first parent of
			// that code, and the lines from the previous level are kept.
			try {

				for (int p = 0; p < patterns.length; p++) {
					// Each split puts n lines J/observeFrequency apart, centred on the parent; for
					// a triplet a = 1, giving lines at x - J', x and x + J' with weights 1/4, 1/2
					// and 1/4.
					double a = patterns[p] / 2.0 - 0.5;
					for (int m = 0; m < peaks.size(); m++) {

						Peak1D line = (Peak1D) peaks.elementAt(m);
						double thisX = line.getX()
								- a
								* (((J) js.elementAt(p)).getCoupling() / observeFrequency);
						for (int s = 0; s < patterns[p]; s++) {

							nextPeaks.addElement(new Peak1D(thisX, line
									.getIntensity()
									* this.patterns[patterns[p]].weights[s]));
							thisX = thisX
									+ ((J) js.elementAt(p)).getCoupling()
									/ observeFrequency;
						}
					}

					// Swapping levels lets the next coupling split every line made by this one.
					peaks = nextPeaks;
					nextPeaks = new Vector();
				}
			} catch (IndexOutOfBoundsException ipe) {

			}

			// Each line is drawn by walking out from its nearest point, first up and then down,
			// and each walk stops once the added value falls below intensity/1000; points outside
			// 0..nbPoints-1 are skipped but the walk continues, bounded by endFactor.
			for (int m = 0; m < peaks.size(); m++) {

				Peak1D line = (Peak1D) peaks.elementAt(m);

				// go up
				int centralPoint = (int) ((line.getX() - firstX) / interval);
				double x, a;

				for (int p = centralPoint; p < centralPoint + endFactor; p++) {
					if (p >= 0 && p < nbPoints) {
						x = (p * interval) + firstX;
						a = (line.getIntensity()
								/ normalizationFactor * Math
								.pow(Math.E, -(x - line.getX())
										* (x - line.getX()) / (2.0 * sigma * sigma)));
						if (a < line.getIntensity() / 1000.0) {
							break;
						}
						data.setYPoint(p, data.getY(p) + a);
					}
				}

				// go down

				for (int p = centralPoint - 1; p > centralPoint - endFactor; p--) {
					if (p >= 0 && p < nbPoints) {
						x = (p * interval) + firstX;
						a = (line.getIntensity()
								/ normalizationFactor * Math
								.pow(Math.E, -(x - line.getX())
										* (x - line.getX()) / (2.0 * sigma * sigma)));
						if (a < line.getIntensity() / 1000.0) {
							break;
						}
						data.setYPoint(p, data.getY(p) + a);
					}
				}
			}

			// Uses the caller's integral, not the 1 substituted for 0; NEGATIVE_INFINITY means no
			// integral region. The lines run from lowest to highest x, so the region spans the
			// outer lines plus padding.
			if (multiplet.getIntegral() != Double.NEGATIVE_INFINITY)
				integralData = new IntegralData(
						((Peak1D) peaks.elementAt(0)).getX()
								- extendedRange,
						((Peak1D) peaks.elementAt(peaks.size() - 1)).getX()
								+ extendedRange, multiplet.getIntegral());

			// The larger shift comes first, the same order as the range branch below.
			peak = new NMRSignal1D(
					((Peak1D) peaks.elementAt(peaks.size() - 1)).getX(),
					((Peak1D) peaks.elementAt(0)).getX());

			peak.setPublicationAssignment(publicationAssignment);
			while (iterator.hasNext()) {
				peak.addDiaID((String) iterator.next());
			}
			peak.setPublicationAssignment(publicationAssignment);

			peak.setIntegralData(integralData);
			peak.setNucleus(multiplet.getNucleus());
			peak.setObserve(observeFrequency);
			peak.setJ(multiplet.getJ());
			peak.setAtomIDs(multiplet.getAtomIDs());
			peak.setReferenceAtomID(multiplet.getReferenceAtomID());

			// Codes are right-aligned in eight slots, with 1 in unused ones: "dt" gives
			// {1,1,1,1,1,1,2,3}.
			int[] patternType = new int[] { 1, 1, 1, 1, 1, 1, 1, 1 };
			for (int m = 0; m < peaks.size(); m++) {
				peak.addPeak(((Peak1D) peaks.elementAt(m)).getX(),
						((Peak1D) peaks.elementAt(m)).getIntensity());
			}

			for (int p = 0; p < patterns.length; p++) {
				patternType[patternType.length - patterns.length + p] = patterns[p];
			}
			peak.setType(patternType);

			// A plain "s" skips the pattern check.
			if (type.compareTo("s") != 0) {
				peak.verifyPatternEx(patternType, true);
			}

			return peak;
		} else { // type = 00, multiples lines on the multiplet : either a range
					// or compound multiplet
			if (startX == endX && startX != -99999.0) {
				startX = -99999.0;
			}

			if (startX != -99999.0) { // range
				peaks.addElement(new Peak1D((startX + endX) / 2.0,
						integral * 10000));
				// The range is drawn as one broad Gaussian whose FWHM is half the range width:
				// from 1.0 to 2.0 it sits at 1.5 with FWHM 0.5 and sigma about 0.212.
				double w = (endX - startX) / 2.0;
				sigma = w / 2.355;
				normalizationFactor = sigma * Math.sqrt(2 * Math.PI);
				for (int m = 0; m < peaks.size(); m++) {

					Peak1D line = (Peak1D) peaks.elementAt(m);

					// go up
					int centralPoint = (int) ((line.getX() - firstX) / interval);
					double x, a;

					for (int p = centralPoint; p < centralPoint + endFactor; p++) {
						if (p >= 0 && p < nbPoints) {
							x = (p * interval) + firstX;
							a = (line.getIntensity()
									/ normalizationFactor * Math
									.pow(Math.E, -(x - line.getX())
											* (x - line.getX())
											/ (2.0 * sigma * sigma)));
							if (a < line.getIntensity() / 1000.0) {
								break;
							}
							data.setYPoint(p, data.getY(p) + a);
						}
					}

					// go down

					for (int p = centralPoint - 1; p > centralPoint - endFactor; p--) {
						if (p >= 0 && p < nbPoints) {
							x = (p * interval) + firstX;
							a = (line.getIntensity()
									/ normalizationFactor * Math
									.pow(Math.E, -(x - line.getX())
											* (x - line.getX())
											/ (2.0 * sigma * sigma)));
							if (a < line.getIntensity() / 1000.0) {
								break;
							}
							data.setYPoint(p, data.getY(p) + a);
						}
					}
				}

				if (multiplet.getIntegral() != Double.NEGATIVE_INFINITY)
					integralData = new IntegralData(startX - extendedRange,
							endX + extendedRange, multiplet.getIntegral());

				peak = new NMRSignal1D(endX, startX);

				peak.setPublicationAssignment(publicationAssignment);

				peak.setIntegralData(integralData);
				peak.setNucleus(multiplet.getNucleus());
				peak.setObserve(observeFrequency);
				peak.setJ(multiplet.getJ());
				peak.setAtomIDs(multiplet.getAtomIDs());
				peak.setReferenceAtomID(multiplet.getReferenceAtomID());
				// A publication assignment that parses as an integer replaces the reference atom
				// id that was just set.
				try {
					peak.setReferenceAtomID(Integer.parseInt(publicationAssignment
							.trim()));
				} catch (NumberFormatException nfe) {
				}

				// Unlike the coupled branch, the type here is left all zeros.
				int[] patternType = new int[8];
				peak.setType(patternType);

				return peak;
			} else {
				// Seven lines at 0, ±3, ±7 and ±10 Hz with weights 5, 4, 3 and 2 out of 23, so
				// their intensities again total integral * 10000; they use the narrow line-width
				// sigma.
				peaks.addElement(new Peak1D(endX - 10.0 / observeFrequency, integral * 20000.0 / 23.0));
				peaks.addElement(new Peak1D(endX + 10.0 / observeFrequency, integral * 20000.0 / 23.0));
				peaks.addElement(new Peak1D(endX - 7.0 / observeFrequency, integral * 30000.0 / 23.0));
				peaks.addElement(new Peak1D(endX + 7.0 / observeFrequency, integral * 30000.0 / 23.0));
				peaks.addElement(new Peak1D(endX - 3.0 / observeFrequency, integral * 40000.0 / 23.0));
				peaks.addElement(new Peak1D(endX + 3.0 / observeFrequency, integral * 40000.0 / 23.0));
				peaks.addElement(new Peak1D(endX, integral * 50000.0 / 23.0));

				for (int m = 0; m < peaks.size(); m++) {

					Peak1D line = (Peak1D) peaks.elementAt(m);

					// go up
					int centralPoint = (int) ((line.getX() - firstX) / interval);
					double x, a;

					for (int p = centralPoint; p < centralPoint + endFactor; p++) {
						if (p >= 0 && p < nbPoints) {
							x = (p * interval) + firstX;
							a = (line.getIntensity()
									/ normalizationFactor * Math
									.pow(Math.E, -(x - line.getX())
											* (x - line.getX())
											/ (2.0 * sigma * sigma)));
							if (a < line.getIntensity() / 1000.0) {
								break;
							}
							data.setYPoint(p, data.getY(p) + a);
						}
					}

					// go down

					for (int p = centralPoint - 1; p > centralPoint - endFactor; p--) {
						if (p >= 0 && p < nbPoints) {
							x = (p * interval) + firstX;
							a = (line.getIntensity()
									/ normalizationFactor * Math
									.pow(Math.E, -(x - line.getX())
											* (x - line.getX())
											/ (2.0 * sigma * sigma)));
							if (a < line.getIntensity() / 1000.0) {
								break;
							}
							data.setYPoint(p, data.getY(p) + a);
						}
					}
				}

				// The integral region spans the outer ±10 Hz lines plus padding.
				integralData = new IntegralData(endX - 10.0
						/ observeFrequency - extendedRange, endX + 10.0
						/ observeFrequency + extendedRange,
						multiplet.getIntegral());

				// Elements 1 and 0 are the +10 Hz and -10 Hz lines, so the larger shift comes
				// first.
				peak = new NMRSignal1D(
						((Peak1D) peaks.elementAt(1)).getX(),
						((Peak1D) peaks.elementAt(0)).getX());

				peak.setPublicationAssignment(publicationAssignment);
				peak.setIntegralData(integralData);
				peak.setNucleus(multiplet.getNucleus());
				peak.setObserve(observeFrequency);
				peak.setJ(multiplet.getJ());
				peak.setAtomIDs(multiplet.getAtomIDs());
				peak.setReferenceAtomID(multiplet.getReferenceAtomID());

				int[] patternType = new int[8];
				for (int m = 0; m < peaks.size(); m++) {
					peak.addPeak(((Peak1D) peaks.elementAt(m)));
				}
				peak.setType(patternType);
				return peak;
			}
		}
	}

	/**
	 * Leaving both bounds at 0 keeps the nucleus-based default range.
	 */
	public final void setUpperX(double upperX) {
		this.upperX = upperX;
	}

	public final void setLowerX(double lowerX) {
		this.lowerX = lowerX;
	}

	/**
	 * Takes effect on the next simulate call, which sizes the new sub-spectrum with it.
	 */
	public final void setNbPoints(int nbPoints) {
		this.nbPoints = nbPoints;
	}
}
