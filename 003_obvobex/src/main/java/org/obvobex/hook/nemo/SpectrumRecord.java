package org.obvobex.hook.nemo;

import java.io.Serializable;

import org.obvobex.hook.DoubleParameters;
import org.obvobex.hook.TypedHashtable;

/*
 * raw storage for the parts of a nemo spectrum
 */
final class SpectrumRecord implements Serializable {

    double[] realData;  /* spectral real data */

    double[] imagData;

    @SuppressWarnings("unused")
	String xVariable, yVariable; /* variables used for x and y axes */

    int pointCount, segmentCount; /* number of points and segments */

    double firstX, lastX;            /* values for X var. at beginning and end */
    double interval; /* x-interval between subsequent points */

    double minX; /* minimum value for X var. observed in data */

    double maxX; /* maximum value for X var. observed in data */

    /**
     * Starts at the largest double so any real value is lower.
     */
    double minY = Double.MAX_VALUE;  /* minimum value for Y var. observed in data */

    double maxY = -Double.MAX_VALUE;  /* maximum value for Y var. observed in data */

    double baseline = 0.0;

    double scale = 0.0;

    String xUnits;                    /* current X axis units */

    String yUnits;    /* current Y axis units */

    int dataType = 0;
    String title;    /* a title */

    int dataClass; /* 1:XY, 2:peaks */
    boolean isUniform;

    /**
     * Replaced by SpectrumType(dataType) in normalizeOrientation.
     */
    SpectrumType transform = new SpectrumType(13);

    DoubleParameters metadata;

    String comment = "";

    String notes = "";

    private TypedHashtable parameters = new TypedHashtable();

    /* Create a new empty spectrum record ready to get data */
    protected SpectrumRecord() {
    	pointCount = 0;

        segmentCount = 0;

        lastX = 0.0f;

        firstX = 0.0f;
        
        metadata = new DoubleParameters();
    }

    protected final void setParameter(String key, String value){
		parameters.put(key, value);
	}
    protected final void setParameter(String key, double value){
		parameters.putDouble(key, value);
	}
    
    protected final String getParameter(String key, String defValue){
		return parameters.getStringOrDefault(key, defValue);
	}
    
    protected final int getIntParameter(String key, int defValue){
		return parameters.getInt(key, defValue);
	}
    
    protected final double getDoubleParameter(String key, double defValue){
		return parameters.getDoubleOrDefault(key, defValue);
	}
    /**
     * Marks peak data as uniform only with at least 50 points and steps within 5% of the first
     * step; fewer points count as non-uniform. For example, a first step of 0.01 allows steps from
     * 0.0095 to 0.0105. imagData holds the x values in this check.
     */
    protected final void normalizeOrientation() {
        boolean tf; /* temp flag variable */

        /* test if file is continuous */
        if (dataClass == 2) {
            double xStep;

            tf = true;
            if (pointCount >= 50) {
                xStep = imagData[1] - imagData[0];

                for (int i = 0; i < pointCount - 1; i++) {
                    if (((imagData[i + 1] - imagData[i]) > Math.max(xStep * 1.05, xStep * 0.95))
                            || ((imagData[i + 1] - imagData[i]) < Math.min(xStep * 1.05, xStep * 0.95))) {
                        tf = false;
                        break;
                    }
                }
            } else {
                tf = false;
            }
            this.isUniform = tf;
        }

        transform = new SpectrumType(dataType);
        // For mode 1 with ascending x, the data are reversed in place over the whole array length,
        // firstX and lastX are swapped, and interval is negated, so the data run from high x to
        // low x.
        if (transform.mode == 1) {
            if (this.firstX < this.lastX) {
                this.interval = -interval;

                // inverts x values
                SpectrumRecord sd = this;
                int half;
                if (sd.imagData != null) {
                    half = sd.imagData.length / 2;
                    for (int i = 0, high = sd.imagData.length - 1; i < half; i++) {
                        double tmp = sd.imagData[i];
                        sd.imagData[i] = sd.imagData[high - i];
                        sd.imagData[high - i] = tmp;
                    }
                }
                if (sd.realData != null) {
                    half = sd.realData.length / 2;
                    for (int i = 0, high = sd.realData.length - 1; i < half; i++) {
                        double tmp = sd.realData[i];
                        sd.realData[i] = sd.realData[high - i];
                        sd.realData[high - i] = tmp;
                    }
                }

                double tmpVal = sd.firstX;
                sd.firstX = sd.lastX;
                sd.lastX = tmpVal;

            }
        }
    }

    @Override
    public final String toString() {
	          // Observed frequency and NMR reference come from parameters and default to 0.0.
	          String rc = "";
        
	          rc += "Number of points : " + pointCount + "\n";
	          rc += "first X : " + firstX + "\n";
	          rc += "last X : " + lastX + "\n";
	          rc += "observed Frequency : " + getDoubleParameter("observeFrequency",
	                  0.0f) + "\n";
	          rc += "NMR reference : " + getDoubleParameter("nmrReference", 0.0f) + "\n";

                        rc += "interval : " + interval + "\n";
	        
	          rc += "min X : " + minX + "\n";
	          rc += "max X : " + maxX + "\n";
	          rc += "min Y : " + minY + "\n";
	          rc += "max Y : " + maxY + "\n";
	          rc += "X Units : " + xUnits + "\n";
	          rc += "Y Units : " + yUnits + "\n";
	          rc += "dataType : " + dataType + "\n";
	          rc += "dataClass (1:XY, 2:peaks): " + dataClass + "\n";
	          rc += "title : " + title + "\n";
                        rc += "xVariable : " + xVariable + "\n";
	          rc += "yVariable : " + yVariable + "\n";
	        
	          return rc;
    }
}
