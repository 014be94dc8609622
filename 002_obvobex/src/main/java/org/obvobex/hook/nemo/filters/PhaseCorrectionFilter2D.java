/*
 * Phase-corrects a 2D complex data set stored as alternating real and imaginary sub-spectra, using
 * the same rotating-phasor recurrence on every pair. Two lists hold (phi0, phi1) pairs, one per
 * dimension. Each constructor seeds both lists with one pair, zero where not given, so lastElement
 * and the sums always have an entry. apply uses only the last F1 pair; the F2 list feeds only the
 * getters and the scripting command, which reports each list's sum.
 */
package org.obvobex.hook.nemo.filters;

import java.awt.geom.Point2D;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class PhaseCorrectionFilter2D extends SpectraFilter {

	/**
	 * Entries are Point2D.Double with x as phi0 and y as phi1.
	 */
	Vector corrections1D;
	Vector corrections2D;

	public PhaseCorrectionFilter2D() {
		corrections1D = new Vector();
		corrections1D.add(new Point2D.Double(0, 0));
		corrections2D = new Vector();
		corrections2D.add(new Point2D.Double(0, 0));

	}

	public PhaseCorrectionFilter2D(double phi0F1, double phi1F1) {

		corrections1D = new Vector();
		corrections1D.add(new Point2D.Double(phi0F1, phi1F1));
		corrections2D = new Vector();
		corrections2D.add(new Point2D.Double(0, 0));

	}

	public PhaseCorrectionFilter2D(double phi0F1, double phi1F1, double phi0F2,
			double phi1F2) {
		corrections1D = new Vector();
		corrections1D.add(new Point2D.Double(phi0F1, phi1F1));

		corrections2D = new Vector();
		corrections2D.add(new Point2D.Double(phi0F2, phi1F2));
	}

	public void apply(SpectraData spectraData) {

		int nbSubSpectra, nbPoints;
		nbSubSpectra = spectraData.getNbSubSpectra();

		nbPoints = spectraData.getNbPoints();
		double ph0;
		double ph1;

		ph0 = ((Point2D.Double) corrections1D.lastElement()).x;
		ph1 = ((Point2D.Double) corrections1D.lastElement()).y;
		// Per-point phase step; for example, ph1 = 0.5 over 512 points gives about 0.000977 rad.
		double theta = ph1 / nbPoints;
		double omega = 2 * Math.pow(Math.sin(theta / 2), 2);
		double tau = Math.sin(theta);;
		double c = Math.cos(ph0);
		double s = Math.sin(ph0);
		double cptr, cpti;
		double r, im;

		double[] real, imag;

		// Real and imaginary parts are stored as consecutive sub-spectra
		for (int i = 0; i < nbSubSpectra; i += 2) {
			real = spectraData.getSubSpectraDataY(i);
			imag = spectraData.getSubSpectraDataY(i + 1);
			// The phasor resets to ph0 for each pair, so every row starts at the same phase
			// instead of continuing from the previous row's end.
			c = Math.cos(ph0);
			s = Math.sin(ph0);

			for (int j = 0; j < nbPoints; j++) {
				r = c * real[j] - s * imag[j];
				im = s * real[j] + c * imag[j];
				real[j] = r;
				imag[j] = im;
				// As in the 1D filter, omega = 1 - cos(theta) and tau = sin(theta), so this
				// rotates (c, s) by theta.
				cptr = c - (omega * c + tau * s);
				cpti = s - (omega * s - tau * c);
				c = cptr;
				s = cpti;

			}
		}

		if (jsonResult != null) {
			JSONObject tmp = new JSONObject();
			try {
				tmp.put("filter", getScriptingCommand());
				tmp.put("status", "OK");
				tmp.put("value", 0);
				jsonResult.put(jsonResult.length(), tmp);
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
		// Reports the sums of all corrections added in each dimension.
		return getCommandName() + "(spectraData," + getPhi0F1() + ","
				+ getPhi1F1() + "," + getPhi0F2() + "," + getPhi1F2() + ");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// Requires data type 10 or 2, more than two sub-spectra and no baseline filter applied.
		if ((spectraData.getDataType() == 10 || spectraData.getDataType() == 2)
				&& spectraData.getNbSubSpectra() > 2
				&& spectraData.getAppliedFilterByFilterType(FilterType.BASELINE) == null)
			return true;
		else
			return false;

	}

	/**
	 * Appends only; apply reads just the newest F1 pair, so earlier entries count only toward the
	 * sums.
	 */
	public void addCorrectionF1(double ph0, double ph1) {
		corrections1D.add(new Point2D.Double(ph0, ph1));

	}

	public void addCorrectionF2(double ph0, double ph1) {
		corrections2D.add(new Point2D.Double(ph0, ph1));

	}

	public double getLastPhi0F1() {
		return ((Point2D.Double) corrections1D.lastElement()).x;
	}

	public double getLastPhi1F1() {
		return ((Point2D.Double) corrections1D.lastElement()).y;
	}

	public double getLastPhi0F2() {
		return ((Point2D.Double) corrections2D.lastElement()).x;
	}

	public double getLastPhi1F2() {
		return ((Point2D.Double) corrections2D.lastElement()).y;
	}

	public double getPhi0F1() {
		double phi0 = 0;
		for (int i = 0; i < corrections1D.size(); i++)
			phi0 += ((Point2D.Double) corrections1D.elementAt(i)).x;
		return phi0;
	}

	public double getPhi1F1() {
		double phi1 = 0;
		for (int i = 0; i < corrections1D.size(); i++)
			phi1 += ((Point2D.Double) corrections1D.elementAt(i)).y;
		return phi1;
	}

	public double getPhi0F2() {
		double phi0 = 0;
		for (int i = 0; i < corrections2D.size(); i++)
			phi0 += ((Point2D.Double) corrections2D.elementAt(i)).x;
		return phi0;
	}

	public double getPhi1F2() {
		double phi1 = 0;
		for (int i = 0; i < corrections2D.size(); i++)
			phi1 += ((Point2D.Double) corrections2D.elementAt(i)).y;
		return phi1;
	}

}
