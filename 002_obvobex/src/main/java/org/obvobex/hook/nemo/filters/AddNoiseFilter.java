/*
 * Adds uniform random noise to the Y arrays of a spectrum, taking sub-spectra two at a time and
 * sizing the noise from the first member's mean power and the signal2Noise setting. A stored seed
 * drives a base generator that hands out one seed per sub-spectrum, so the same seed and data give
 * the same noise. When the inherited jsonResult is present, apply appends an OK entry carrying the
 * scripting command.
 */
package org.obvobex.hook.nemo.filters;

import java.util.Random;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNoiseFilter extends SpectraFilter {
    private static final boolean isDebug = false;

    private long seed;
    private double signal2Noise;

    /**
     * Add white noise to the spectra data.
     */
    public AddNoiseFilter() {
	super();
	this.seed = (new Random()).nextLong();
	this.signal2Noise = 0.01;
    }

    public AddNoiseFilter(double signal2Noise) {
	super();
	this.seed = (new Random()).nextLong();
	this.signal2Noise = signal2Noise;
    }

    public AddNoiseFilter(double signal2Noise, long seed) {
	super();
	this.seed = seed;
	this.signal2Noise = signal2Noise;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.obvobex.hook.nemo.filters.SpectraFilter#apply(org.obvobex.hook.nemo.SpectraData)
     */
    @Override
    public void apply(SpectraData spectraData1) {
	int nbSubSpectra = spectraData1.getNbSubSpectra();
	Random baseRandom = new Random(seed);
	double[][] yVals = new double[2][];
	// Pairs are indexes 2i and 2i+1; with an odd count the last sub-spectrum gets no noise. Both
	// members use the first one's length and noise amplitude.
	for (int i = 0; i < nbSubSpectra / 2; i++) {
	    int index = i << 1;
	    yVals[0] = spectraData1.getSubSpectraDataY(index);
	    yVals[1] = spectraData1.getSubSpectraDataY(index + 1);
	    long seed0 = baseRandom.nextLong();
	    long seed1 = baseRandom.nextLong();

	    double averPower = signalAverPower(yVals[0]);
	    // Example: Y values all equal to 2 give power 4; with signal2Noise 0.01 the amplitude is
	    // sqrt(400) = 20, so each point moves by a value in [-10, 10).
	    double noiseAmplitude = Math.sqrt(averPower / signal2Noise);
	    Random r0 = new Random(seed0);
	    Random r1 = new Random(seed1);
	    for (int j = 0; j < yVals[0].length; j++) {
		yVals[0][j] += (r0.nextDouble() - 0.5) * noiseAmplitude;
		yVals[1][j] += (r1.nextDouble() - 0.5) * noiseAmplitude;

	    }
	}
	if (jsonResult != null) {
	    JSONObject jsonFilter = new JSONObject();
	    try {
		jsonFilter.put("filter", this.getScriptingCommand());
		jsonFilter.put("status", "OK");
		jsonFilter.put("value", 0);
		jsonResult.put(jsonResult.length(), jsonFilter);
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}

    }

    /**
     * Mean of the squared Y values; an empty array gives 0.0/0, which is NaN.
     */
    private double signalAverPower(double[] yVals) {
	double sum = 0;

	for (int i = 0; i < yVals.length; i++) {
	    sum += yVals[i] * yVals[i];
	}
	return sum / yVals.length;
    }

    public long getSeed() {
	return seed;
    }

    public void setSeed(long seed) {
	this.seed = seed;
    }

    public double getSignal2Noise() {
	return signal2Noise;
    }

    public void setSignal2Noise(double signal2Noise) {
	this.signal2Noise = signal2Noise;
    }

    @Override
    public FilterType getFilterType() {

	return FilterType.UNKNOWN;
    }

    @Override
    public String getScriptingCommand() {

	return getCommandName() + "(spectraData," + signal2Noise + ");\r\n";
    }

    @Override
    public boolean isApplicable(SpectraData data) {
	if (data.getDataType() == 1) {
	    return true;
	}
	return false;
    }

}
