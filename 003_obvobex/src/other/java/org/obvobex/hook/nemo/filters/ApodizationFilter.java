/*
 * Multiplies each real/imaginary pair of sub-spectra point by point by a window chosen by
 * apodizationFunction and writes the results back in place. Dwell time comes from the $SW and
 * $SFO1 parameters and acquisition time from $TD, while the window shape is picked through a
 * lazily built ordinal map. Besides the weighting, each point is rewritten as w·(re−im) in the
 * real channel and w·(re+im) in the imaginary one. The window from the last pair is kept in
 * apodizationVector, and only data type 2 is accepted.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs a multiplication in the free induction decays data by an apodization
 * function.
 */
public class ApodizationFilter extends AbstractSpectraFilter {
	private ApodizationFunction apodizationFunction;
	private double lineBroadening = 1.0d;
	private double[] apodizationVector;

	public ApodizationFilter(String functionName, double iLineBroadening) {
		// The name is trimmed before fromName looks it up.
		this.setApodizationFunction(functionName.trim());
		this.setLineBroadening(iLineBroadening);
	}
	
	public ApodizationFilter(){
		// NONE makes apply return at once without touching the data or jsonResult.
		this.apodizationFunction = ApodizationFunction.NONE;
		lineBroadening = 1.0d;
	}
	
	public ApodizationFunction getApodizationFunction() {
		return apodizationFunction;
	}

	public void setApodizationFunction(ApodizationFunction apodizationFunction) {
		this.apodizationFunction = apodizationFunction;
	}

	public void setApodizationFunction(String apodizationFunction) {
		this.apodizationFunction = ApodizationFunction.fromName(apodizationFunction);
	}

	@Override
	public void apply(SpectraData spectraData) {
		if (this.apodizationFunction == ApodizationFunction.NONE)
			return;
		// E.g. $SW 10 and $SFO1 400 give dw = 1 / 8000 = 0.000125 s; at multiplies dw by $TD, with
		// the point count as getParamInt's default.
		double dw = 1.0d / (spectraData.getParamDouble("$SW", 0) * 2.0d * spectraData.getParamDouble("$SFO1", 0)); // Dwell in seconds
		double at = dw * (double) spectraData.getParamInt("$TD", spectraData.getNbPoints()); // Aquisition time in seconds
		int nbSubSpectra = spectraData.getNbSubSpectra();
		double[][] data = new double[2][];
		// A trailing unpaired sub-spectrum is skipped, and apodizationVector ends up holding the
		// last pair's window.
		for (int i = 0; i < (int) (nbSubSpectra / 2); i++) {
			int value = i << 1;
			data[0] = spectraData.getSubSpectraDataY(value);  //Real
			data[1] = spectraData.getSubSpectraDataY(value + 1); //Imaginary
			switch (getOrdinalMap()[this.apodizationFunction.ordinal()]) {
			case 2: // EXPONENTIAL
				double lDS, rDS, lEDS;
				int nData = data[0].length;
				this.apodizationVector = new double[nData];
				// The weight is exp(-lb·dw·j); e.g. lb 1 and dw 0.001 give e^-1 at j = 1000.
				double exponentialLbDwell = this.lineBroadening * dw;
				for (int j = 0; j < nData; j++) {
					lEDS = (double) Math.exp(-exponentialLbDwell * j);
					apodizationVector[j] = lEDS;
					// Both outputs are computed from the old values before either is stored;
					// writing data[0][j] first would corrupt the second sum.
					rDS = lEDS * (data[0][j] - data[1][j]);
					lDS = lEDS * (data[0][j] + data[1][j]);
					data[0][j] = rDS;
					data[1][j] = lDS;
				}
				break;

			case 3: // GAUSSIAN
				double gaussLBDwel = getLineBroadening() * dw;
				nData = data[0].length;
				// After this line gaussLBDwel is (lb·dw)², so the weight is exp(-(lb·dw·j)²).
				gaussLBDwel *= getLineBroadening() * dw;
				this.apodizationVector = new double[nData];
				for (int j = 0; j < nData; j++) {
					lEDS = (double) Math.exp(-gaussLBDwel * j * j);
					apodizationVector[j] = lEDS;
					rDS = lEDS * (data[0][j] - data[1][j]);
					lDS = lEDS * (data[0][j] + data[1][j]);
					data[0][j] = rDS;
					data[1][j] = lDS;
				}

				break;
			case 4: // TRAF
				double abLb1 = 0.0;
				double abLb2 = 0.0;
				abLb1 = (-1.0 * Math.abs(getLineBroadening() * dw));
				abLb2 = (-1.0 * Math.abs(getLineBroadening() * at));
				double DS1, DS2, DS3;
				// abLb2 becomes the constant exp(-|lb·at|)³. The weight is e²/(e³ + abLb2) with e
				// = exp(-|lb·dw|·j), and apodizationVector stores e, not that weight.
				abLb2 = Math.pow(Math.exp(abLb2), 3.0d);
				int t = data[0].length;
				this.apodizationVector = new double[t];

				for (int j = 0; j < t; j++) {
					double expo1 = Math.exp(j * abLb1);
					this.apodizationVector[j] = expo1;
					DS1 = Math.pow(expo1, 2.0f)
							/ (Math.pow(expo1, 3.0f) + abLb2);
					DS2 = DS1 * (data[0][j] - data[1][j]);
					DS3 = DS1 * (data[0][j] + data[1][j]);
					data[0][j] = DS2;
					data[1][j] = DS3;
				}
				break;
			case 5: // Sine Bell

				int nPointActual = data[0].length;
				// step between elements of sin wavex
				double step = Math.PI / 2 / (nPointActual - 1);
				double dPhase = 0.0;
				double lB = getLineBroadening() / 360.0;
				double phGradien = lB * 2.0
						* Math.PI;
				this.apodizationVector = new double[nPointActual];

				for (int j = 0; j < (nPointActual); j++) {
					double dPhi = phGradien + (Math.PI - phGradien)
							* dPhase;
					double s1 = (1.0 + Math.sin(dPhi)) / 2; // get the value
																// of apodizid
																// function
					this.apodizationVector[j] = s1;
					DS1 = s1 * (data[0][j] - data[1][j]);
					DS2 = s1 * (data[0][j] + data[1][j]);

					data[0][j] = DS1;
					data[1][j] = DS2;
					dPhase += step;
				}
				break;
			case 6: // Sine Bell squared
				int nPoint = data[0].length;
				// step between elements of sin wavex
				step = Math.PI / (nPoint - 1);
				dPhase = 0.0;
				phGradien = getLineBroadening() / 360.0 * 2.0
						* Math.PI;
				this.apodizationVector = new double[nPoint];

				for (int j = 0; j < nPoint; j++) {
					double dPhi = phGradien + (Math.PI - phGradien)
							* dPhase;
					double s1 = Math.pow(Math.sin(dPhi), 2.0d);
					apodizationVector[j] = s1;

					DS2 = (s1 * (data[0][j] - data[1][j]));
					DS3 = (s1 * (data[0][j] + data[1][j]));
					data[0][j] = DS2;
					data[1][j] = DS3;
					dPhase += step;
				}
				break;
			default:
				break;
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

	@Override
	public FilterType getFilterType() {
		return FilterType.APODIZATION;
	}

	@Override
	public String getScriptingCommand() {
		StringBuilder command = new StringBuilder();
		command.append(getCommandName());
		command.append("(spectraData,'");
		// The function name is quoted in the command, followed by the line broadening.
		command.append(this.apodizationFunction.toString());
		command.append("',");
		command.append(this.lineBroadening);
		command.append(");\r\n");
		return command.toString();
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		if (spectraData.getDataType() == 2)
			return true;
		return false;
	}

	@Override
	public boolean isUndoable() {
		return false;
	}

	@Override
	public void undo(SpectraData spectraData) {
	}

	public static String[] getAvailableFunctions() {
		return ApodizationFunction.getNames();
	}

	public double getLineBroadening() {
		return lineBroadening;
	}

	public void setLineBroadening(double lineBroadening) {
		this.lineBroadening = lineBroadening;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return BrukerSpectraFilter.applyBrukerIfNeeded(spectraData);
	}
	
	public void setApodizationVector(double[] apodVector){
		apodizationVector = apodVector;
	}
	
	/**
	 * Returns the stored array itself; apply replaces it with a new one for each pair.
	 */
	public double[] getApodizationVector(){
		return this.apodizationVector;
	}
	
	// maps each function's ordinal to its case in apply()
	private static int[] ordinalMap;
	/**
	 * The map is built on first use and cached in a static field. Each constant's slot is filled
	 * in its own try, so one that cannot be resolved leaves 0, which apply's switch sends to
	 * default. NONE maps to 1, which also reaches default.
	 */
	private static int[] getOrdinalMap(){
		int[] map = ordinalMap;
		if (map != null)
			return map;
		map = new int[ApodizationFunction.values().length];
		try {
			map[ApodizationFunction.EXPONENTIAL.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[ApodizationFunction.GAUSSIAN.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[ApodizationFunction.NONE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[ApodizationFunction.SINE_BELL.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[ApodizationFunction.SINE_BELL_SQUARED.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[ApodizationFunction.TRAF.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		ordinalMap = map;
		return map;
	}
}
