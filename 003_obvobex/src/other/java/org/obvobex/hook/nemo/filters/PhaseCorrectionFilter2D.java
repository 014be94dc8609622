/*
 * Applies zero- and first-order phase correction to pairs of real and imaginary subspectra. Each
 * point is rotated by an angle that starts at phi0 and grows by phi1/nbPoints per point.
 * Corrections for the two dimensions are kept as histories of (phi0, phi1) points. apply uses only
 * the last F1 point, while the scripting command reports the sum of every point in each history.
 * The add methods extend the histories. isApplicable requires data type 2 or 10, more than two
 * subspectra and no applied baseline filter.
 */
package org.obvobex.hook.nemo.filters;

import java.awt.geom.Point2D;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 2D Phase Correction filter.
 */

public class PhaseCorrectionFilter2D extends AbstractSpectraFilter {
	/**
	 * Each element is a Point2D.Double with x as phi0 and y as phi1. Every constructor adds one
	 * entry to each history, so lastElement never meets an empty vector.
	 */
	private Vector phaseCorrectionsF1 = new Vector();
	private Vector phaseCorrectionsF2 ;
	
	public PhaseCorrectionFilter2D() {
		this.phaseCorrectionsF1.add(new Point2D.Double(0,0)); // phi0 and phi1 are kept together as one point
		this.phaseCorrectionsF2 = new Vector();
		this.phaseCorrectionsF2.add(new Point2D.Double(0,0)); // phi0 and phi1 are kept together as one point
	}
	
	public PhaseCorrectionFilter2D(double phi0, double phi1) {
		this.phaseCorrectionsF1.add(new Point2D.Double(phi0,phi1));
		this.phaseCorrectionsF2 = new Vector();
		this.phaseCorrectionsF2.add(new Point2D.Double(0,0)); // phi0 and phi1 are kept together as one point
	}


	public PhaseCorrectionFilter2D(double phi0, double phi1,double phi0F2, double phi1F2) {
		this.phaseCorrectionsF1.add(new Point2D.Double(phi0,phi1));
		this.phaseCorrectionsF2 = new Vector();
		this.phaseCorrectionsF2.add(new Point2D.Double(phi0F2,phi1F2));
	}


	/**
	 * Remember to check for the limits
	 */
	@Override
	public void apply(SpectraData spectraData) {
		double[] y;
		double[] yi;
		double phi0 = 0, phi1 = 0;
		int i, j;
		int nbSubSpectra = spectraData.getNbSubSpectra();
		int nbPoints = spectraData.getNbPoints();

		double cosPhiPrime;
		double sinPhiPrime;
		double cosDeltaPhiPrime;
		double sinDeltaPhiPrime;
		double dummyCos;
		double dummySin;
		
		// Only the most recent F1 entry is applied, not the sum that getPhi0F1 and getPhi1F1
		// report.
		phi0 = ((Point2D.Double)this.phaseCorrectionsF1.lastElement()).x; // x holds phi0
		phi1 = ((Point2D.Double)this.phaseCorrectionsF1.lastElement()).y; // y holds phi1
		double phi0F2 = ((Point2D.Double)this.phaseCorrectionsF2.lastElement()).x;
		double phi1F2 = ((Point2D.Double)this.phaseCorrectionsF2.lastElement()).y;
		// Spreads the first-order phase over the points. For example, phi1 = π with 1024 points
		// gives about 0.00307 rad per point.
		phi1 =  phi1/nbPoints; // phase increment per point
		// 2·sin²(δ/2) equals 1 − cos δ. Together with sin δ, it lets the loop advance the angle by
		// δ per point through the recurrence below.
		cosDeltaPhiPrime= 2*Math.pow(Math.sin(phi1/2),2);
		sinDeltaPhiPrime = Math.sin(phi1);
		cosPhiPrime = Math.cos(phi0);
		sinPhiPrime = Math.sin(phi0);


		for (i = 0; i < nbSubSpectra; i += 2) { // for every pair of real and imaginary subspectra
			y = spectraData.getSubSpectraDataY(i);
			yi = spectraData.getSubSpectraDataY(i+1);
			// The angle restarts at phi0 for every pair, so each real/imaginary pair gets the same
			// phase ramp.
			cosPhiPrime = Math.cos(phi0);
			sinPhiPrime = Math.sin(phi0);
			for (j = 0; j < nbPoints; j++) {
				// Rotates the complex value y + i·yi by the current angle, writing the result in
				// place into both subspectrum arrays.
				dummyCos = (y[j]*cosPhiPrime) -(yi[j]*sinPhiPrime);
				dummySin = (y[j]*sinPhiPrime)+(yi[j]*cosPhiPrime);
				y[j] = dummyCos;
				yi[j] = dummySin;
				// update one
				dummyCos = cosPhiPrime - (cosDeltaPhiPrime*cosPhiPrime + sinDeltaPhiPrime*sinPhiPrime);
				dummySin = sinPhiPrime - (cosDeltaPhiPrime*sinPhiPrime - sinDeltaPhiPrime*cosPhiPrime);
				cosPhiPrime = dummyCos;
				sinPhiPrime = dummySin;
			}
		}
		if (jsonResult != null) {
			JSONObject newMessage = new JSONObject();
			try {
				newMessage.put("filter", getScriptingCommand());
				newMessage.put("status", "OK");
				newMessage.put("value",0);
				jsonResult.put(jsonResult.length(),newMessage);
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
		// Writes summed totals. For example, F1 entries (0,0) and (0.5,1.0) write 0.5 and 1.0 for
		// F1.
		return getCommandName()+"(spectraData,"+getPhi0F1()+","+getPhi1F1()+","+getPhi0F2()+","+getPhi1F2()+");\r\n";
	}

	/*
	 * IsApplicable return true if: 1) dataType is 2 or 10; 2)
	 * more than two subspectra; 3) have not been applied yet a baseline correction filter;
	 * 
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.obvobex.hook.nemo.filters.AbstractSpectraFilter#isApplicable(org.obvobex.hook.nemo.SpectraData)
	 */
	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// Data type is compared as a raw number; only 2 and 10 pass this check.
		if ((spectraData.getDataType() == 2)
				|| (spectraData.getDataType() == 10)) {
			if (spectraData.getNbSubSpectra() > 2) {
				// Once any baseline filter is recorded on the data, this filter is no longer
				// offered.
				if (spectraData.getAppliedFilterByFilterType(FilterType.BASELINE) == null) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Appends rather than replaces, so the next apply uses this entry and the reported totals
	 * include it.
	 */
	public void addCorrectionF1(double phi0, double phi1) {
		this.phaseCorrectionsF1.add(new Point2D.Double(phi0,phi1));
	}
	
	public void addCorrectionF2(double phi0, double phi1) {
		this.phaseCorrectionsF2.add(new Point2D.Double(phi0,phi1));
	}
	
	/**
	 * These method are to be used for updating the value of the phasecorrection
	 * 
	 */
	
	public double getLastPhi0F1() {
		// Reads only the latest entry, unlike getPhi0F1, which sums the whole history.
		return ((Point2D.Double)this.phaseCorrectionsF1.lastElement()).x; 
	}

	public double getLastPhi1F1() {
		return ((Point2D.Double)this.phaseCorrectionsF1.lastElement()).y; 
	}
	
	public double getLastPhi0F2() {
		return ((Point2D.Double)this.phaseCorrectionsF2.lastElement()).x; 
	}

	public double getLastPhi1F2() {
		return ((Point2D.Double)this.phaseCorrectionsF2.lastElement()).y; 
	}
	
	/**
	 * Sums x over every F1 entry; with a single entry, the result equals getLastPhi0F1.
	 */
	public double getPhi0F1() {
		Double totPhi0F1 = new Double(0);
		for (int i = 0; i < this.phaseCorrectionsF1.size(); i++) {		
			totPhi0F1 += ((Point2D.Double)this.phaseCorrectionsF1.elementAt(i)).x;
			}
		return totPhi0F1;
	}

	public double getPhi1F1() {
		Double totPhi1F1 = new Double(0);
		for (int i = 0; i < this.phaseCorrectionsF1.size(); i++) {		
			totPhi1F1 += ((Point2D.Double)this.phaseCorrectionsF1.elementAt(i)).y;
			}
		return totPhi1F1;	
		}
	
	public double getPhi0F2() {
		Double totPhi0F2 = new Double(0);
		for (int i = 0; i < this.phaseCorrectionsF2.size(); i++) {		
			totPhi0F2 += ((Point2D.Double)this.phaseCorrectionsF2.elementAt(i)).x;
			}
		return totPhi0F2;
	}

	public double getPhi1F2() {
		Double totPhi1F2 = new Double(0);
		for (int i = 0; i < this.phaseCorrectionsF2.size(); i++) {		
			totPhi1F2 += ((Point2D.Double)this.phaseCorrectionsF2.elementAt(i)).y;
			}
		return totPhi1F2;
		}
}
