/*
 * Applies a phase rotation to every real/imaginary pair of rows in a 2D spectrum. Two lists of
 * (phi0, phi1) pairs are kept, one per dimension, and each constructor seeds both with one pair.
 * apply uses only the last F1 pair. The F2 list and the sums over both lists appear only in the
 * scripting command and the getters. An OK status record is appended to jsonResult when that list
 * is set.
 */
package org.obvobex.hook.nemo.filters;

import java.awt.geom.Point2D;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class PhaseCorrectionFilter2D extends SpectraFilter {
	/**
	 * Seeded by every constructor, so lastElement never meets an empty list.
	 */
	private Vector correctionsF1 = new Vector();
	private Vector correctionsF2;

	public PhaseCorrectionFilter2D() {
		correctionsF1.add(new Point2D.Double(0, 0));
		correctionsF2 = new Vector();
		this.correctionsF2.add(new Point2D.Double(0, 0));
	}

	public PhaseCorrectionFilter2D(double iPh0, double iPh1) {
		// Only F1 is set here. correctionsF2 starts with (0, 0), as in the default constructor.
		correctionsF1.add(new Point2D.Double(iPh0, iPh1));
		correctionsF2 = new Vector();
		this.correctionsF2.add(new Point2D.Double(0, 0));
	}

	public PhaseCorrectionFilter2D(double iPh0F1, double iPh1F1, double iPh0F2,
			double iPh1F2) {
		correctionsF1.add(new Point2D.Double(iPh0F1, iPh1F1));
		correctionsF2 = new Vector();
		this.correctionsF2.add(new Point2D.Double(iPh0F2, iPh1F2));
	}

	@Override
	public void apply(org.obvobex.hook.nemo.SpectraData spectraData) {
		int nbSubSpectra = spectraData.getNbSubSpectra();
		int nbPoints = spectraData.getNbPoints();
		double sq, x, y;

		x = ((Point2D.Double) correctionsF1.lastElement()).x;
		y = ((Point2D.Double) correctionsF1.lastElement()).y;
		// The per-point step is phi1/nbPoints, advanced by recurrence with sq = 1 - cos(step) and
		// y = sin(step); for example, nbPoints 1024 and phi1 pi give a step of about 0.00307 rad.
		y /= nbPoints;
		sq = 2.0 * Math.pow(Math.sin(y / 2.0), 2.0);
		y = Math.sin(y);

		double xre = Math.cos(x);
		double xim = Math.sin(x);
		double re, im;
		double[] sp, sp2;
		// Rows are taken two at a time, j as the real part and j+1 as the imaginary part, so
		// nbSubSpectra is expected to be even.
		for (int j = 0; j < nbSubSpectra; j += 2) {
			sp = spectraData.getSubSpectraDataY(j);
			sp2 = spectraData.getSubSpectraDataY(j + 1);
			// xre and xim are reset for each pair, so every pair starts at phi0.
			xre = Math.cos(x);
			xim = Math.sin(x);
			for (int i = 0; i < nbPoints; i++) {
				// directly in place modifications
				re = sp[i] * xre - sp2[i] * xim;
				im = sp[i] * xim + sp2[i] * xre;
				sp[i] = re;
				sp2[i] = im;

				re = xre - (sq * xre + y * xim);
				im = xim - (sq * xim - y * xre);
				xre = re;
				xim = im;
				if ((j == 501 || j == 502) && i == 430) {
					System.out.println("point " + sp[i]);
				}
			}
		}

		if (jsonResult != null) {
			JSONObject filterResult = new JSONObject();
			try {
				filterResult.put("filter", getScriptingCommand());
				filterResult.put("status", "OK");
				filterResult.put("value", 0);
				jsonResult.put(jsonResult.length(), filterResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.PHASE_CORRECTION2D;
	}

	@Override
	public String getScriptingCommand() {
		// Writes the sums over each list, not only the last F1 pair that apply uses.
		return getCommandName() + "(spectraData," + this.getPhi0F1() + ","
				+ this.getPhi1F1() + "," + this.getPhi0F2() + ","
				+ this.getPhi1F2() + ");\r\n";
	}

	// *********************
	// GETTERS AND SETTERS
	// *********************

	public void addCorrectionF1(double phi0, double phi1) {
		correctionsF1.add(new Point2D.Double(phi0, phi1));
	}

	public void addCorrectionF2(double phi0, double phi1) {
		correctionsF2.add(new Point2D.Double(phi0, phi1));
	}

	public double getLastPhi0F1() {
		return ((Point2D.Double) correctionsF1.lastElement()).x;
	}

	public double getLastPhi1F1() {
		return ((Point2D.Double) correctionsF1.lastElement()).y;
	}

	public double getLastPhi0F2() {
		return ((Point2D.Double) correctionsF2.lastElement()).x;
	}

	public double getLastPhi1F2() {
		return ((Point2D.Double) correctionsF2.lastElement()).y;
	}

	/**
	 * Each sum adds every pair, including the seeded one: a default (0, 0) plus an added (0.5, 1)
	 * gives phi0F1 0.5.
	 */
	public double getPhi0F1() {
		double phi0 = 0;
		for (int i = 0; i < correctionsF1.size(); i++) {
			phi0 += ((Point2D.Double) correctionsF1.elementAt(i)).x;
		}
		return phi0;
	}

	public double getPhi1F1() {
		double phi1 = 0;
		for (int i = 0; i < correctionsF1.size(); i++) {
			phi1 += ((Point2D.Double) correctionsF1.elementAt(i)).y;
		}
		return phi1;
	}

	public double getPhi0F2() {
		double phi0 = 0;
		for (int i = 0; i < correctionsF2.size(); i++) {
			phi0 += ((Point2D.Double) correctionsF2.elementAt(i)).x;
		}
		return phi0;
	}

	public double getPhi1F2() {
		double phi1 = 0;
		for (int i = 0; i < correctionsF2.size(); i++) {
			phi1 += ((Point2D.Double) correctionsF2.elementAt(i)).y;
		}
		return phi1;
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// True only for data type 10 or 2 with more than two sub-spectra and no baseline filter
		// already applied.
		if (spectraData.getDataType() == 10
				|| spectraData.getDataType() == 2) {
			if (spectraData.getNbSubSpectra() > 2
					&& spectraData
							.getAppliedFilterByFilterType(FilterType.BASELINE) == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
