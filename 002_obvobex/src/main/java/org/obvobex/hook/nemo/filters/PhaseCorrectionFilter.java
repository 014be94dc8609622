/*
 * Applies zero- and first-order phase corrections to a complex spectrum held as real and imaginary
 * sub-spectra 0 and 1. Corrections accumulate as (phi0, phi1) pairs. toApply counts the pending
 * pairs at the end of the list, and apply works through just those, decrementing it. The getters
 * sum all pairs into a total phase, and getScriptingCommand writes either those sums or
 * comma-separated lists so the call can be replayed.
 */
package org.obvobex.hook.nemo.filters;

import java.awt.geom.Point2D;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class PhaseCorrectionFilter extends SpectraFilter {

	/**
	 * Each element is a Point2D.Double with x as phi0 and y as phi1, in radians, as fed to cos and
	 * sin.
	 */
	Vector corrections;
	/**
	 * Number of trailing corrections not yet applied; apply starts at size() - toApply.
	 */
	private int toApply = 0;
	private static boolean DEBUG = false;

	public PhaseCorrectionFilter() {
		corrections = new Vector();
	}

	public PhaseCorrectionFilter(double phi0, double phi1) {
		corrections = new Vector();
		corrections.add(new Point2D.Double(phi0, phi1));
		toApply = 1;
	}

	/**
	 * Spaces are stripped, and entries beyond the shorter list are ignored; for example, "0.1,
	 * 0.2" and "0.3" give one pair (0.1, 0.3). All parsed pairs start pending.
	 */
	public PhaseCorrectionFilter(String phi0, String phi1) {
		corrections = new Vector();
		phi0 = phi0.replaceAll(" ", "");
		phi1 = phi1.replaceAll(" ", "");
		String[] phi0s = phi0.split(",");
		String[] phi1s  = phi1.split(",");
		int nb = Math.min(phi0s.length, phi1s.length);
		for (int i=0; i<nb; i++)
			corrections.add(new Point2D.Double(Double.parseDouble(phi0s[i]), Double.parseDouble(phi1s[i])));
		
		toApply = nb;
	}
	
	public void apply(SpectraData spectraData) {

		int i;
		Point2D p;
		double ph0, ph1;

		int nbPoints = spectraData.getNbPoints();

		// Both arrays are rotated in place, so the spectrum itself changes.
		double[] real = spectraData.getSubSpectraDataY(0);
		double[] imag = spectraData.getSubSpectraDataY(1);

		double theta;

		// Only the corrections not yet applied are applied
		for (i = corrections.size() - toApply; i < corrections.size(); i++) {
			p = (Point2D) corrections.elementAt(i);
			ph0 = p.getX();
			ph1 = p.getY();
			if (DEBUG)
				System.out.println(" ph0 = " + ph0);
			if (DEBUG)
				System.out.println(" ph1 = " + ph1);
			// Per-point phase step; the phase runs from ph0 at point 0 by ph1/nbPoints per point,
			// for example pi/1024 for ph1 = pi over 1024 points.
			theta = ph1 / (double) nbPoints;
			// omega equals 1 - cos(theta) and tau equals sin(theta), so the update below rotates
			// (cos, sin) by theta each point by angle addition, with no trig call per point.
			double omega = 2 * Math.pow(Math.sin(theta / 2), 2);
			double tau = Math.sin(theta);;
			double cos = Math.cos(ph0);
			double sin = Math.sin(ph0);
			for (int j = 0; j < nbPoints; j++) {
				// Multiplies each complex point by cos + i·sin of the current phase.
				double r = cos * real[j] - sin * imag[j];
				double s = sin * real[j] + cos * imag[j];
				real[j] = r;
				imag[j] = s;
				double cptr = cos - (omega * cos + tau * sin);
				double cpti = sin - (omega * sin - tau * cos);
				cos = cptr;
				sin = cpti;
			}
			// Counting down keeps this pair from being applied again on the next call.
			toApply--;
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
		return FilterType.PHASE_CORRECTION;
	}

	@Override
	public String getScriptingCommand() {
		System.out.println(getPhi0() + "," + getPhi1());
		  // With more than one pair, phases are written as quoted lists so each step can be
		  // replayed; with one pair, the plain numbers are written.
		  if (corrections.size()>1)
		  return getCommandName() + "(spectraData,'" + getPhi0asString() + "','"
			+ getPhi1asString() + "');\r\n";
		  else
		return getCommandName() + "(spectraData," + getPhi0() + ","
			+ getPhi1() + ");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// Requires data type 1, exactly two sub-spectra and no baseline filter applied yet.
		if (spectraData.getDataType() == 1
				&& spectraData.getNbSubSpectra() == 2
				&& spectraData.getAppliedFilterByFilterType(FilterType.BASELINE) == null)
			return true;
		else
			return false;
	}


	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return true;
	}

	@Override
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.UNDEF;
	}

	/**
	 * The new pair becomes pending, so the next apply rotates by it alone.
	 */
	public void addCorrection(double phi0, double phi1) {
		corrections.add(new Point2D.Double(phi0, phi1));
		toApply++;
	}

	public double getLastPhi0() {
		return ((Point2D.Double) corrections.lastElement()).x;
	}

	public double getLastPhi1() {
		return ((Point2D.Double) corrections.lastElement()).y;
	}

	public double getPhi0() {
		double phi0 = 0;
		for (int i = 0; i < corrections.size(); i++)
			phi0+=((Point2D.Double) corrections.elementAt(i)).x;
		return phi0;
	}

	/**
	 * Needs at least one correction, since the last element is read directly; two pairs give, for
	 * example, "0.1,0.2".
	 */
	public String getPhi0asString() {
		String result = "";
		for (int i = 0; i < corrections.size() - 1; i++)
			result+=((Point2D.Double) corrections.elementAt(i)).x + ",";
		result+=((Point2D.Double) corrections.elementAt(corrections.size() - 1)).x;
		return result;
	}

	public double getPhi1() {
		double phi1 = 0;
		for (int i = 0; i < corrections.size(); i++)
			phi1+=((Point2D.Double) corrections.elementAt(i)).y;
		return phi1;
	}

	public String getPhi1asString() {
		String result = "";
		for (int i = 0; i < corrections.size() - 1; i++)
			result+=((Point2D.Double) corrections.elementAt(i)).y + ",";
		result+=((Point2D.Double) corrections.elementAt(corrections.size() - 1)).y;
		return result;
	}
}
