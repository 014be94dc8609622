/*
 * Adds uniform random noise, in place, to each real/imaginary pair of sub-spectra (indices 2i and
 * 2i+1). The noise amplitude comes from the mean square of the real channel and the stored
 * signal2Noise ratio. A master Random seeded from the stored seed draws one seed per channel, so
 * the same seed and data reproduce the same noise, while the no-seed constructors pick a random
 * seed. When jsonResult is set, apply appends one OK entry, and only data type 1 is accepted.
 */
package org.obvobex.hook.nemo.filters;

import java.util.Random;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNoiseFilter extends AbstractSpectraFilter {
	private long seed;
	private double signal2Noise;

	public AddNoiseFilter() {
		// Separate runs differ from each other unless setSeed is called before apply.
		this.seed = new Random().nextLong();
		this.signal2Noise = 0.01d;
	}

	public AddNoiseFilter(double signal2Noise) {
		this.seed = new Random().nextLong();
		this.signal2Noise = signal2Noise;
	}

	public AddNoiseFilter(double signal2Noise, long seed2) {
		this.seed = seed2;
		this.signal2Noise = signal2Noise;
	}

	@Override
	public void apply(SpectraData spectraData) {
		int nbSubSpectras = spectraData.getNbSubSpectra();
		double[][] data = new double[2][];
		double sigma = 0;
		double meanSquare = 0;
		int value = 0;
		// Generate the seed for the two channels
		Random rand = new Random(this.seed);
		// Integer division skips a trailing unpaired sub-spectrum; e.g. 5 sub-spectra give pairs
		// (0,1) and (2,3) only.
		for (int i = 0; i < (int) (nbSubSpectras / 2); i++) {
			value = i << 1;
			data[0] = spectraData.getSubSpectraDataY(value);
			data[1] = spectraData.getSubSpectraDataY(value + 1);
			long realSeed = rand.nextLong();
			long imagSeed = rand.nextLong();
			meanSquare = meanSquare(data[0]);
			// Both channels use the real channel's level. E.g. mean square 4 and ratio 0.01 give
			// sigma 20, so each point moves by a value in [-10, 10).
			sigma = Math.sqrt(meanSquare / signal2Noise);
			Random realRand = new Random(realSeed);
			Random imagRand = new Random(imagSeed);
			for (int j = 0; j < data[0].length; j++) {
				data[0][j] += (realRand.nextDouble() - 0.5d) * sigma;
				data[1][j] += (imagRand.nextDouble() - 0.5d) * sigma;
			}
		}
		if (jsonResult != null) {
			JSONObject tmpJson = new JSONObject();
			try {
				tmpJson.put("filter", this.getScriptingCommand());
				tmpJson.put("status", "OK");
				tmpJson.put("value", 0);
				jsonResult.put(jsonResult.length(), tmpJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private static double meanSquare(double[] data) {
		double mean = 0;
		for (int i = 0; i < data.length; i++) {
			mean += data[i] * data[i];
		}
		return mean / data.length;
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
		StringBuilder command = new StringBuilder();
		command.append(getCommandName());
		command.append("(spectraData,");
		command.append(this.signal2Noise);
		command.append(");\r\n");
		return command.toString();
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		if (spectraData.getDataType() == 1)
			return true;
		return false;
	}
}
