/*
 * Applies zero- and first-order phase correction to a spectrum with its real part in sub-spectrum
 * 0 and its imaginary part in sub-spectrum 1. Point i is rotated by p0 + i*p1/nbPoints radians.
 * apply takes the angles from the last pair in corrections, while getPhi0/getPhi1, and so the
 * scripting command, use the sums of all pairs.
 */
package org.obvobex.hook.nemo.filters;

import java.awt.geom.Point2D;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class PhaseCorrectionFilter extends AbstractSpectraFilter {

	/**
	 * Holds Point2D.Double entries with x as phi0 and y as phi1. Both constructors add one entry,
	 * so lastElement has something to return.
	 */
	private Vector corrections;

	public PhaseCorrectionFilter() {
		super();
		corrections = new Vector();
		corrections.add( new Point2D.Double(0., 0.) );

	}


	public PhaseCorrectionFilter(double phi0, double phi1) {
		super();
		corrections = new Vector();
		corrections.add( new Point2D.Double(phi0, phi1) );

	}


	@Override
	public void apply(SpectraData spectraData) {

		double angle_l;
		double s,c;
		double val_rp, val_ip, valr, vali;
		int i;
		int nbPoints = spectraData.getNbPoints();
		double val_r[] = spectraData.getSubSpectraDataY(0);
		double val_i[] = spectraData.getSubSpectraDataY(1);

		double p0 = ((Point2D.Double) corrections.lastElement()).x;
		double p1 = ((Point2D.Double) corrections.lastElement()).y;



		// angle_l is the step per point. s equals 1-cos(angle_l) and c equals sin(angle_l), which
		// lets the loop rotate by angle_l without calling cos and sin for each point. For p1 pi
		// and 1024 points, the step is about 0.00307.
		angle_l = p1/nbPoints;
		s       = 2.0*Math.pow(Math.sin(angle_l/2.0),2); 
		c       = Math.sin(angle_l);

		// The rotation starts at p0 for point 0.
		valr = Math.cos(p0);
		vali = Math.sin(p0);
		for (i = 0; i < nbPoints; i++) {
			// Multiplies (real + i*imag) by (valr + i*vali), and the result is written into the
			// arrays read above.
			val_rp = val_r[i]*valr - val_i[i]*vali;
			val_ip = val_r[i]*vali + val_i[i]*valr;

			val_r[i] = val_rp;
			val_i[i] = val_ip;
			// advance the rotation angle by angle_l for the next point
			val_rp = valr - (s*valr + c*vali);
			val_ip = vali - (s*vali - c*valr);
			valr = val_rp;
			vali = val_ip;
		}

		if (jsonResult != null) {
			JSONObject result = new JSONObject();
			try {
				result.put("filter", getScriptingCommand());
				result.put("status", "OK");
				result.put("value", 0);
				jsonResult.put(jsonResult.length(), result);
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
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.UNDEF;
	}

	@Override
	public String getScriptingCommand() {
		StringBuilder scriptingCommand = new StringBuilder();
		scriptingCommand.append(getCommandName()).append("(");
		scriptingCommand.append("spectraData,");
		scriptingCommand.append(getPhi0()).append(",");
		scriptingCommand.append(getPhi1());
		scriptingCommand.append(");\r\n");
		return scriptingCommand.toString();	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// Requires data type 1, exactly two sub-spectra and no applied baseline filter.
		if (spectraData.getDataType() != 1) return false;
		if (spectraData.getNbSubSpectra() != 2) return false;
		if (spectraData.getAppliedFilterByFilterType(FilterType.BASELINE) != null) return false;
		return true;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return true;
	}

	/**
	 * The new pair becomes the one apply uses, and it is added into the getPhi0/getPhi1 totals.
	 */
	public void addCorrection( double phi0, double phi1 ) {
		corrections.add( new Point2D.Double(phi0, phi1) );
	}

	public double getLastPhi0() {
		return ((Point2D.Double) corrections.lastElement()).x;
	}

	public double getLastPhi1() {
		return ((Point2D.Double) corrections.lastElement()).y;
	}

	/**
	 * For entries (0,0), (0.5,1) and (0.2,-0.3), getPhi0 returns 0.7 and getPhi1 returns 0.7.
	 */
	public double getPhi0() {
		double sum = 0.0;
		for ( int i=0; i<corrections.size(); ++i) {
			sum += ((Point2D.Double) corrections.elementAt(i)).x;
		}
		return sum;
	}

	public double getPhi1() {
		double sum = 0.0;
		for ( int i=0; i<corrections.size(); ++i) {
			sum += ((Point2D.Double) corrections.elementAt(i)).y;
		}		
		return sum;
	}
}
