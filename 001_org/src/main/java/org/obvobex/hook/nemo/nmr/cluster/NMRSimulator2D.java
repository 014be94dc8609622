/*
 * Turns a list of 2D signals, each with shiftX, shiftY and nuclei, into a simulated
 * two-dimensional spectrum of Gaussian peaks. getSpectraData reads the options into instance
 * fields, finds the shift range and widens it by a margin chosen from the first signal's nuclei.
 * It then sets axis and frequency parameters and creates nbSubSpectra rows of nbPoints zeros, and
 * addGaussians adds one peak per signal. Options live in fields, so calls on one instance share
 * them.
 */
package org.obvobex.hook.nemo.nmr.cluster;

import org.obvobex.function.Function;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.scripting.spectradata.SpectraDataExt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NMRSimulator2D extends Function {

	/**
	 * getSpectraData resets these on every call before it reads the options, so values from an
	 * earlier call do not carry over.
	 */
	private int nbPoints = 1024;
	private int nbSubSpectra = 1024;

	/**
	 * Default peak widths in ppm: 1H axes use protonWidth and any other nucleus carbonWidth,
	 * applied when width or height is 0.
	 */
	private static double protonWidth = 0.125;
	private static double carbonWidth = 2.5;
	/**
	 * Explicit peak widths from the options, in the units of the shifts; 0 selects the nucleus
	 * default.
	 */
	private double width = 0;
	private double height = 0;

	/**
	 * Fixed frequencies written for 1H and 13C axes; other nuclei get no frequency parameters.
	 */
	private static double carbonFrequency = 100.610239543256;
	private static double protonFrequency = 400.081772422646;

	
	public final SpectraDataExt getSpectraData(JSONArray jSignals2D,
			JSONObject jOptions) {
		JSONArray statistics = null;
		try {
			// Re-parsing the signals from text gives a separate array, so the caller's JSONArray
			// is left unchanged.
			statistics = new JSONArray(jSignals2D.toString());
			nbPoints = 1024;
			nbSubSpectra = 1024;
			width = 0;
			height = 0;
			if (jOptions != null) {
				if (jOptions.has("width"))
					width = jOptions.getDouble("width");
				if (jOptions.has("height"))
					height = jOptions.getDouble("height");
				if (jOptions.has("nbPoints"))
					nbPoints = jOptions.getInt("nbPoints");
				if (jOptions.has("nbSubSpectraData"))
					nbSubSpectra = jOptions.getInt("nbSubSpectraData");
			}

		} catch (JSONException jsone) {
			this.appendError("SimulateNMRSpectrum.getSpectraData", jsone
					.toString());
			jsone.printStackTrace();
		}

		// statistics is null only when that copy failed; an option error after the copy is logged,
		// and the call continues with the values read so far.
		if (statistics == null)
			return null;

		double maxY = 0;
		double minY = 0;
		double maxX = 0;
		double minX = 0;

		try {
			// The first signal seeds the range, so an empty array makes get(0) throw and the call
			// returns null.
			minX = maxX = ((JSONObject) statistics.get(0)).getDouble("shiftX");
			minY = maxY = ((JSONObject) statistics.get(0)).getDouble("shiftY");
			for (int i = 1; i < statistics.length(); i++) {
				double shiftX = ((JSONObject) statistics.get(i)).getDouble("shiftX");
				if (shiftX < minX)
					minX = shiftX;
				if (shiftX > maxX)
					maxX = shiftX;
				double shiftY = ((JSONObject) statistics.get(i)).getDouble("shiftY");
				if (shiftY < minY)
					minY = shiftY;
				if (shiftY > maxY)
					maxY = shiftY;
			}
		} catch (JSONException jsone) {
			this.appendError("SimulateNMRSpectrum.getSpectraData", jsone
					.toString());
			jsone.printStackTrace();
			return null;
		}

		// initialize SpectraDataExt
		
		SpectraDataExt spectrum = new SpectraDataExt();

		spectrum.createNewSubSpectraData();
		spectrum.setDataClass(1);
		spectrum.setDataType(10);
		spectrum.setFirstX(minX);
		spectrum.setLastX(maxX);
		// firstY holds the largest shift and lastY the smallest, so the Y axis runs from high to
		// low.
		spectrum.putParam("firstY", maxY);
		spectrum.putParam("lastY", minY);
		spectrum.setF2Units("PPM");
		spectrum.setF1Units("PPM");
		spectrum.setYUnits("ARBITRARY UNITS");

		try {

			String xNucleus = nucleusName(((JSONObject) statistics.get(0)).get("nucleusX"));
			String yNucleus = nucleusName(((JSONObject) statistics.get(0)).get("nucleusY"));

			spectrum.setNucleus(Nucleus.determineNucleus(xNucleus));

			spectrum.putParam("2D_X_NUCLEUS", xNucleus);
			spectrum.putParam("2D_Y_NUCLEUS", yNucleus);

			// The margin comes from the first signal's nuclei only: 0.5 for 1H, 10 for 13C and 1
			// otherwise. 1H shifts from 1 to 8 give an axis from 0.5 to 8.5.
			if (spectrum.getParamString("2D_X_NUCLEUS","").contains(
					"1H")) {
				spectrum.setFirstX(minX - 0.5);
				spectrum.setLastX(maxX + 0.5);
			} else
			if (spectrum.getParamString("2D_X_NUCLEUS","").contains(
					"13C")) {
				spectrum.setFirstX(minX - 10);
				spectrum.setLastX(maxX + 10);
			} else {
				spectrum.setFirstX(minX - 1);
				spectrum.setLastX(maxX + 1);
			}

			if (spectrum.getParamString("2D_Y_NUCLEUS","").contains(
					"1H")) {
				spectrum.putParam("firstY", maxY + 0.5);
				spectrum.putParam("lastY", minY - 0.5);
			} else
			if (spectrum.getParamString("2D_Y_NUCLEUS","").contains(
					"13C")) {
				spectrum.putParam("firstY", maxY + 10);
				spectrum.putParam("lastY", minY - 10);
			} else {
				spectrum.putParam("firstY", maxY + 1);
				spectrum.putParam("lastY", minY - 1);
			}
		} catch (JSONException jsone) {
			this.appendError("SimulateNMRSpectrum.getSpectraData", jsone
					.toString());
			jsone.printStackTrace();
		}

		if (spectrum.getParamString("2D_X_NUCLEUS","").contains("1H")) {
			spectrum.putParam("2D_X_FREQUENCY", protonFrequency);
			spectrum.putParam("observefrequency", protonFrequency);
			spectrum.putParam("$BF1", protonFrequency);
		}
		if (spectrum.getParamString("2D_X_NUCLEUS","").contains(
				"13C")) {
			spectrum.putParam("2D_X_FREQUENCY", carbonFrequency);
			spectrum.putParam("observefrequency", carbonFrequency);
			spectrum.putParam("$BF1", carbonFrequency);
		}
		if (spectrum.getParamString("2D_Y_NUCLEUS","").contains("1H")) {
			spectrum.putParam("2D_Y_FREQUENCY", protonFrequency);
			spectrum.putParam("$BF2", protonFrequency);
		}
		if (spectrum.getParamString("2D_Y_NUCLEUS","").contains(
				"13C")) {
			spectrum.putParam("2D_Y_FREQUENCY", carbonFrequency);
			spectrum.putParam("$BF2", carbonFrequency);
		}

		double[] noSignal = new double[nbPoints];
		for (int i = 0; i < nbPoints; i++)
			noSignal[i] = 0.0;
		spectrum.setSubSpectraDataY(0, noSignal);
		spectrum.setNbPoints(noSignal.length);
		spectrum.putParam("$TD", spectrum.getNbPoints()); 
		// $SW is the widened span, e.g. 8.0 for an axis from 0.5 to 8.5.
		spectrum.putParam("$SW", spectrum.getLastX()
				- spectrum.getFirstX());

		// Each duplicated row gets its own zero array, giving nbSubSpectra rows for addGaussians
		// to write into.
		for (int i = 1; i < nbSubSpectra; i++) {
			spectrum.duplicateSubSpectraData();
			double[] noSignal2 = new double[nbPoints];
			for (int ii = 0; ii < nbPoints; ii++)
				noSignal2[ii] = 0.0;
			spectrum.setSubSpectraDataY(i, noSignal2);
		}

		spectrum.updateY();
		spectrum.updateDefaults();
		spectrum.resetMinMax();

		return addGaussians(spectrum, statistics);

	}

	/**
	 * A JSONObject without atomicNo gives an empty string, and a value of any unlisted type gives
	 * null.
	 */
	private static String nucleusName(Object nucleus) {
		if (nucleus instanceof String)
			return (String)nucleus;
		if (nucleus instanceof JSONObject)
			try {
				return Nucleus.determineNucleus(((JSONObject)nucleus).getInt("atomicNo")).toString();
			} catch (JSONException jsone) {
				return "";
			}
		if (nucleus instanceof Nucleus)
			return ((Nucleus)nucleus).toString();
		return null;
	}
	
	
	/**
	 * Peaks that overlap add up. A JSON error stops the remaining peaks, but the spectrum is still
	 * returned.
	 */
	private SpectraDataExt addGaussians(SpectraDataExt spectrum,
			JSONArray statistics) {

		// extract range
		double maxX = spectrum.getFirstX();
		double minX = spectrum.getLastX();
		double maxY = spectrum.getParamDouble("firstY", 0);
		double minY = spectrum.getParamDouble("lastY", 0);

		int xPoints = nbPoints;
		int yPoints = nbSubSpectra;

		// dy is negative because lastY is below firstY; 10.5 to -0.5 over 1024 rows gives about
		// -0.01075 per row.
		double dx = (minX - maxX) / (xPoints - 1);
		double dy = (minY - maxY) / (yPoints - 1);

		String xNucleus = spectrum.getParamString("2D_X_NUCLEUS","");
		String yNucleus = spectrum.getParamString("2D_Y_NUCLEUS","");

		// Widths become point counts; 0.125 ppm at dx ≈ 0.0098 rounds to 13 points.
		int xWidthX;
		if (width == 0) {
			if (xNucleus.contains("1H"))
				xWidthX = Math.abs((int) Math.round((protonWidth / dx)));
			else
				xWidthX = Math.abs((int) Math.round((carbonWidth / dx)));
		} else {
			xWidthX = Math.abs((int) Math.round((width / dx)));
		}

		int xWidthY;
		if (height == 0) {
			if (yNucleus.contains("1H"))
				xWidthY = Math.abs((int) Math.round((protonWidth / dy)));
			else
				xWidthY = Math.abs((int) Math.round((carbonWidth / dy)));
		} else {
			xWidthY = Math.abs((int) Math.round((height / dy)));
		}

		// Two widths of 13 points give about 2.64, so one step off the centre on both axes keeps
		// exp(-2/2.64) ≈ 0.47 of the peak.
		double exponent = (xWidthX * xWidthY) / 64.0;

		try {
			for (int i = 0; i < statistics.length(); i++) {

				// calculate gaussian curve
				double gaussianX = (((spectrum.getFirstX() - ((JSONObject) statistics.get(i)).getDouble("shiftX")) * (-1.0 / spectrum.getInterval())));
				// gaussianY counts rows from maxY; shiftY 5 with maxY 10.5 and dy -0.01075 gives
				// about 511.6.
				double gaussianY = ((((JSONObject) statistics.get(i)).getDouble("shiftY") - maxY) / dy);

				// Each window spans its width around the centre and is clipped to the grid, so
				// peaks near an edge are cut off, not wrapped.
				int indexBegX = (int) (gaussianX - (xWidthX / 2.0));
				int indexEndX = indexBegX + xWidthX;

				int indexBegY = (int) (gaussianY - (xWidthY / 2.0));
				int indexEndY = indexBegY + xWidthY;

				for (int ii = Math.min(indexEndY, yPoints) - 1; ii >= Math.max(indexBegY, 0); ii--) {

					spectrum.setActiveElement(ii);
					double expSumY = ((gaussianY - ii) * (gaussianY - ii));

					for (int j = Math.min(indexEndX, xPoints) - 1; j >= Math.max(indexBegX, 0); j--) {

						// add
						double expSum = (((gaussianX - j) * (gaussianX - j)) + expSumY);
						// A peak reaches 1,000,000 at its centre and adds onto what the point
						// already holds.
						double value = Math.exp(-expSum / exponent) * 1000000.0;
						spectrum.setYPoint(j, spectrum.getY(j) + value);
					}
				}
			}
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		}

		spectrum.resetMinMax();
		return spectrum;
	}
	
	/**
	 * Builds the signals from the C, H and HSQC arrays and passes them through checkJSONArray
	 * before taking the same path as the other overload.
	 */
	public final SpectraDataExt getSpectraData(JSONArray C, JSONArray H,
			JSONArray HSQC, JSONObject options) {
		
		Signals2DBuilder builder = new Signals2DBuilder ();
		
		return getSpectraData(
				this.checkJSONArray (
						builder.buildSignals (
								C, H, HSQC)), 
				options);
	}
}
