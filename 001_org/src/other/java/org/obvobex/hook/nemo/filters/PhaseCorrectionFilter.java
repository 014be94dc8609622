/*
 * Applies zero- and first-order phase correction to a complex 1D spectrum whose real part is
 * sub-spectrum 0 and imaginary part sub-spectrum 1. Corrections build up as (phi0, phi1) pairs.
 * correctionCount counts the pairs not yet applied, so each apply rotates the data by only the
 * pairs added since the last one. The scripting command and the PHC0/PHC1 parameters report the
 * sums over all pairs.
 */
package org.obvobex.hook.nemo.filters;

import java.awt.geom.Point2D;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class PhaseCorrectionFilter extends SpectraFilter {

	/**
	 * Pairs held as Point2D with x = phi0 and y = phi1, in radians since apply passes them to sin
	 * and cos.
	 */
	private Vector corrections;
	/**
	 * Number of trailing pairs still to apply; apply counts it down to zero.
	 */
	private int correctionCount = 0;
	private static boolean verbose = false;

	public PhaseCorrectionFilter() {
		corrections = new Vector();
	}

	public PhaseCorrectionFilter(double iPh0, double iPh1) {
		corrections = new Vector();
		corrections.add(new Point2D.Double(iPh0, iPh1));
		correctionCount = 1;
	}

	/**
	 * Spaces are removed and pairs are formed index by index, dropping the longer list's extras:
	 * "1,2,3" and "4,5" give (1,4) and (2,5). A non-number makes Double.parseDouble throw
	 * NumberFormatException.
	 */
	public PhaseCorrectionFilter(String iPh0, String iPh1) {
		corrections = new Vector();
		iPh0 = iPh0.replaceAll(" ", "");
		iPh1 = iPh1.replaceAll(" ", "");
		String[] ph0 = iPh0.split(",");
		String[] ph1 = iPh1.split(",");
		int minLenght = Math.min(ph0.length, ph1.length);
		for (int i = 0; i < minLenght; i++) {
			corrections.add(new Point2D.Double(Double.parseDouble(ph0[i]),
					Double.parseDouble(ph1[i])));
		}
		correctionCount = minLenght;
	}

	@Override
	public void apply(org.obvobex.hook.nemo.SpectraData spectraData) {
		int nbPoints = spectraData.getNbPoints();
		double sq, x, y;

		double[] sp = spectraData.getSubSpectraDataY(0);
		double[] sp2 = spectraData.getSubSpectraDataY(1);
		for (int j = corrections.size() - correctionCount; j < corrections
				.size(); j++) {
			x = ((Point2D) corrections.elementAt(j)).getX();
			y = ((Point2D) corrections.elementAt(j)).getY();
			// Point i is turned by phi0 + i*phi1/nbPoints; the phasor advances by recurrence with
			// sq = 1 - cos(step) and y = sin(step), instead of calling sin and cos per point.
			// Example: nbPoints 4 and phi1 pi give step pi/4, so point 3 gets phi0 + 3pi/4.
			y /= nbPoints;
			sq = 2.0 * Math.pow(Math.sin(y / 2.0), 2.0);
			y = Math.sin(y);

			double xre = Math.cos(x);
			double xim = Math.sin(x);
			double re, im;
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
			}
			correctionCount--;
		}
		spectraData.resetMinMax();
		spectraData.updateDefaults();
		spectraData.updateY();

		spectraData.putParam("PHC0", this.getPhi0());
		spectraData.putParam("PHC1", this.getPhi1());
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
		return FilterType.PHASE_CORRECTION;
	}

	@Override
	public String getScriptingCommand() {
		// Several pairs are written as quoted comma lists, the form the String constructor parses;
		// a single pair as two plain sums.
		if (corrections.size() > 1)
			return getCommandName() + "(spectraData,'" + this.getPhi0asString()
					+ "','" + this.getPhi1asString() + "');\r\n";
		else
			return getCommandName() + "(spectraData," + this.getPhi0() + ","
					+ this.getPhi1() + ");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		if (spectraData.getDataType() == 1
				&& spectraData.getNbSubSpectra() == 2
				&& spectraData
						.getAppliedFilterByFilterType(FilterType.BASELINE) == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.UNDEF;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return true;
	}

	public void addCorrection(double phi0, double phi1) {
		corrections.add(new Point2D.Double(phi0, phi1));
		correctionCount++;
	}

	public double getLastPhi0() {
		return ((Point2D.Double) corrections.lastElement()).x;
	}

	public double getLastPhi1() {
		return ((Point2D.Double) corrections.lastElement()).y;
	}

	public double getPhi0() {
		double phi0 = 0;
		for (int i = 0; i < corrections.size(); i++) {
			phi0 += ((Point2D.Double) corrections.elementAt(i)).x;
		}
		return phi0;
	}

	public String getPhi0asString() {
		String s = "";
		// An empty list makes the final elementAt(-1) throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < corrections.size() - 1; i++) {
			s += ((Point2D.Double) corrections.elementAt(i)).x + ",";
		}
		s += ((Point2D.Double) corrections.elementAt(corrections.size() - 1)).x;
		return s;
	}

	public double getPhi1() {
		double phi1 = 0;
		for (int i = 0; i < corrections.size(); i++) {
			phi1 += ((Point2D.Double) corrections.elementAt(i)).y;
		}
		return phi1;
	}

	public String getPhi1asString() {
		String s = "";
		for (int i = 0; i < corrections.size() - 1; i++) {
			s += ((Point2D.Double) corrections.elementAt(i)).y + ",";
		}
		s += ((Point2D.Double) corrections.elementAt(corrections.size() - 1)).y;
		return s;
	}
}
