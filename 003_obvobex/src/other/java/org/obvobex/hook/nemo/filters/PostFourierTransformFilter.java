/*
 * Applies a first-order phase ramp to the real/imaginary subspectrum pairs. The angle starts at
 * zero and falls by 2π·ph1corr across the nbPoints points. When ph1corr is zero and a
 * vendor-specific filter has been applied, ph1corr is taken from that filter, read as a
 * BrukerSpectraFilter, and stored in the field. Any scripting command written afterwards therefore
 * carries the borrowed value. The filter is accepted only for data type 1 with exactly two
 * subspectra and no applied baseline filter.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First order phase correction applied after the Fourier transform. When no
 * value is set, the ph1corr of an applied Bruker vendor filter is used.
 */

public class PostFourierTransformFilter extends AbstractSpectraFilter {
    /**
     * Zero means no value is set; apply then looks for one on the applied vendor-specific filter.
     */
    private double ph1corr;

    public PostFourierTransformFilter() {
	this.ph1corr = 0;
    }

    public PostFourierTransformFilter(double ph1corr) {
	this.ph1corr = ph1corr;
    }

    /**
     * could use the apply method of the generative phase correction
     * 
     */
    @Override
    public void apply(SpectraData spectraData) {
	double[] y;
	double[] yi;
	double phi1 = 0;
	int i, j;
	int nbPoints = spectraData.getNbPoints();
	int nbSubSpectra = spectraData.getNbSubSpectra();

	double cosPhiPrime;
	double sinPhiPrime;
	double cosDeltaPhiPrime;
	double sinDeltaPhiPrime;
	double dummyCos;
	double dummySin;

	// The cast requires the vendor-specific filter to be a BrukerSpectraFilter. A null lookup
	// result simply skips the borrowing.
	if ((ph1corr == 0)
		&& ((BrukerSpectraFilter) spectraData
			.getAppliedFilterByFilterType(FilterType.VENDOR_SPECIFIC)) != null) {
	    // Overwrites the field, so later apply calls and getScriptingCommand see the borrowed
	    // value instead of zero.
	    ph1corr = ((BrukerSpectraFilter) spectraData
		    .getAppliedFilterByFilterType(FilterType.VENDOR_SPECIFIC))
		    .getPh1corr();
	}
	// ph1corr counts full turns across the spectrum. For example, ph1corr = 0.25 with 512 points
	// gives −π/2 in total, about −0.00307 rad per point.
	phi1 = -ph1corr * 2 * Math.PI; 																		
	phi1 = phi1 / nbPoints; 																				
	cosDeltaPhiPrime = 2 * Math.pow(Math.sin(phi1 / 2), 2);
	sinDeltaPhiPrime = Math.sin(phi1);
	// The angle starts at zero, so the first point is left unchanged.
	cosPhiPrime = Math.cos(0);																			
	sinPhiPrime = Math.sin(0);																			

	
	// The cosine and sine are not reset between pairs. isApplicable demands exactly two
	// subspectra, however, so only one pair is processed.
	for (i = 0; i < nbSubSpectra; i += 2) {																	
		y = spectraData.getSubSpectraDataY(i);
		yi = spectraData.getSubSpectraDataY(i + 1);
		for (j = 0; j < nbPoints; j++) {
		    // Rotates each complex point in place, then advances the angle by the sin²-based
		    // recurrence, as in the 2D filter.
		    dummyCos = (y[j] * cosPhiPrime) - (yi[j] * sinPhiPrime);
		    dummySin = (y[j] * sinPhiPrime) + (yi[j] * cosPhiPrime);
		    y[j] = dummyCos;
		    yi[j] = dummySin;
		    // update one
		    dummyCos = cosPhiPrime
			    - (cosDeltaPhiPrime * cosPhiPrime + sinDeltaPhiPrime
				    * sinPhiPrime);
		    dummySin = sinPhiPrime
			    - (cosDeltaPhiPrime * sinPhiPrime - sinDeltaPhiPrime
				    * cosPhiPrime);
		    cosPhiPrime = dummyCos;
		    sinPhiPrime = dummySin;
		}
	   }
	if (jsonResult != null) {
	    JSONObject newMessage = new JSONObject();
	    try {
		newMessage.put("filter", getScriptingCommand());
		newMessage.put("status", "OK");
		newMessage.put("value", 0);
		jsonResult.put(jsonResult.length(), newMessage);
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
    }

    @Override
    public FilterType getFilterType() {
	return FilterType.UNKNOWN;
    }

    @Override
    public SpecificFilterType getSpecificFilterType() {
	return SpecificFilterType.UNDEF;
    }

    // getter and setter
    public double getPh1corr() {
	return ph1corr;
    }

    public void setPh1corr(double ph1corr) {
	this.ph1corr = ph1corr;
    }

    @Override
    public String getScriptingCommand() {
	// For example, ph1corr 0.25 writes (spectraData,0.25); followed by a CRLF line end.
	return getCommandName() + "(spectraData," + ph1corr + ");\r\n";
    }

    @Override
    public boolean isApplicable(SpectraData spectraData) {
	// All three conditions must hold; any other data type or subspectrum count is rejected.
	if ((spectraData.getDataType() == 1)
		&& (spectraData.getNbSubSpectra() == 2)
		&& (spectraData.getAppliedFilterByFilterType(FilterType.BASELINE) == null)) {
	    return true;
	} else {
	    return false;
	}
    }

    @Override
    public boolean satisfyPrerequisites(SpectraData spectraData) {
	return true;
    }
}
