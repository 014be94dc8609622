package org.obvobex.hook.nemo.nmr.simulation;

import org.obvobex.hook.JsFunctionBase;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.obvobex.scripting.spectradata.SpectraDataExt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simulates a 2D spectrum using assigned peaks.
 */
public class Simulate2DNMRSpectrum extends JsFunctionBase {

	private int nbPoints = 512; // # of points in X
	private int nbSubSpectraData = 512; // # of points in Y
	private static double protonWidth = 0.125; // 1H default peak width
	private static double heteroWidth = 5.0; // default peak width for other nuclei
	private static double _scale = 1e6; // controls the intensity of the peaks
	private double spectrumWidth = 0.0; // Width of the peak in the
												// current simulated data (Dx)
	private double spectrumHeight = 0.0; // Height of the peak in the
												// current simulated data (Dy)

	/**
	 * Creates a spectraDataExt using the assigned peaks provided as a JSONArray
	 * 
	 * @param peaks
	 *            peaks with shiftX, shiftY, nucleusX and nucleusY.
	 * @param options
	 *            ( width, height, nbPoints, nbSubSpectraData)
	 * @return the simulated spectrum, or null if the peaks could not be read
	 */
	public SpectraDataExt getSpectraData(JSONArray peaks, JSONObject options) {
		JSONArray simpleTwoDPeaks = null;
		try {
			// Requires non-null peaks. The text round trip builds a separate array, so later reads
			// never touch the caller's array.
			simpleTwoDPeaks = new JSONArray(peaks.toString());
			// The defaults are restored first, so each option found applies to this call only.
			nbPoints = 512;
			nbSubSpectraData = 512;
			spectrumWidth = 0.0;
			spectrumHeight = 0.0;
			if (options != null) {
				if (options.has("width")) {
					spectrumWidth = options.getDouble("width");
				}
				if (options.has("height")) {
					spectrumHeight = options.getDouble("height");
				}
				if (options.has("nbPoints")) {
					nbPoints = options.getInt("nbPoints");
				}
				if (options.has("nbSubSpectraData")) {
					nbSubSpectraData = options.getInt("nbSubSpectraData");
				}
			}
		} catch (JSONException e) {
			appendError("SimulateNMRSpectrum.getSpectraData", e.toString());
			e.printStackTrace();
		}
		if (simpleTwoDPeaks == null)
			return null;
		double startX = 0.0, endX = 0.0, startY = 0.0, endY = 0.0;

		// determine the ranges for the x & y axis.
		try {
			// The first peak seeds the min and max. An empty array makes get(0) throw; the error
			// is recorded and null is returned.
			startX = endX = ((JSONObject) simpleTwoDPeaks.get(0))
					.getDouble("shiftX");
			startY = endY = ((JSONObject) simpleTwoDPeaks.get(0))
					.getDouble("shiftY");
			for (int i = 1; i < simpleTwoDPeaks.length(); ++i) {
				double tmpd = 0.0;
				tmpd = ((JSONObject) simpleTwoDPeaks.get(i)).getDouble("shiftX");
				if (tmpd < startX)
					startX = tmpd;
				if (tmpd > endX)
					endX = tmpd;

				tmpd = ((JSONObject) simpleTwoDPeaks.get(i)).getDouble("shiftY");
				if (tmpd < startY)
					startY = tmpd;
				if (tmpd > endY)
					endY = tmpd;
			}
		} catch (JSONException e) {
			appendError("SimulateNMRSpectrum.getSpectraData", e.toString());
			e.printStackTrace();
			return null;
		}
		SpectraDataExt sd = new SpectraDataExt();
		sd.createNewSubSpectraData();
		sd.setDataClass(1);
		sd.setDataType(10);
		sd.setFirstX(startX);
		sd.setLastX(endX);
		// The Y axis runs from high to low shift: firstY holds the largest shiftY and lastY the
		// smallest.
		sd.putParam("firstY", endY);
		sd.putParam("lastY", startY);
		sd.setXUnits("PPM");
		sd.setYUnits("PPM");

		try {
			// Nuclei come from the first peak only, and every peak is placed on these axes.
			String n1 = toNucleusName(((JSONObject) simpleTwoDPeaks.get(0))
					.get("nucleusX"));
			String n2 = toNucleusName(((JSONObject) simpleTwoDPeaks.get(0))
					.get("nucleusY"));
			sd.setNucleus(Nucleus.determineNucleus(n1));
			sd.putParam("2D_X_NUCLEUS", n1);
			sd.putParam("2D_Y_NUCLEUS", n2);
			/* Adjust focus */
			if (sd.getParamString("2D_X_NUCLEUS", "").contains("1H")) {
				sd.setFirstX(startX - 0.5);
				sd.setLastX(endX + 0.5);
			} else if (sd.getParamString("2D_X_NUCLEUS", "").contains("13C")) {
				sd.setFirstX(startX - 10.0);
				sd.setLastX(endX + 10.0);
			} else {
				sd.setFirstX(startX - 1.0);
				sd.setLastX(endX + 1.0);
			}
			/* 2D Y */
			if (sd.getParamString("2D_Y_NUCLEUS", "").contains("1H")) {
				// Y gets the same padding, kept high to low.
				sd.putParam("firstY", endY + 0.5);
				sd.putParam("lastY", startY - 0.5);
			} else if (sd.getParamString("2D_Y_NUCLEUS", "").contains("13C")) {
				sd.putParam("firstY", endY + 10.0);
				sd.putParam("lastY", startY - 10.0);
			} else {
				sd.putParam("firstY", endY + 1.0);
				sd.putParam("lastY", startY - 1.0);
			}
		} catch (JSONException e) {
			appendError("SimulateNMRSpectrum.getSpectraData", e.toString());
			e.printStackTrace();
		}
		/* 2D X */
		if (sd.getParamString("2D_X_NUCLEUS", "").contains("1H")) {
			// Only 1H (400) and 13C (100) axes get frequency parameters; any other nucleus leaves
			// them unset.
			sd.putParam("2D_X_FREQUENCY", 4e2);
			sd.putParam("observefrequency", 4e2);
			sd.putParam("$BF1", 4e2);
		}
		if (sd.getParamString("2D_X_NUCLEUS", "").contains("13C")) {
			sd.putParam("2D_X_FREQUENCY", 1e2);
			sd.putParam("observefrequency", 1e2);
			sd.putParam("$BF1", 1e2);
		}
		/* 2D Y */
		if (sd.getParamString("2D_Y_NUCLEUS", "").contains("1H")) {
			sd.putParam("2D_Y_FREQUENCY", 4e2);
			sd.putParam("$BF2", 4e2);
		}
		if (sd.getParamString("2D_Y_NUCLEUS", "").contains("13C")) {
			sd.putParam("2D_Y_FREQUENCY", 1e2);
			sd.putParam("$BF2", 1e2);
		}

		double[] tmpDoubles = new double[nbPoints];
		for (int i = 0; i < nbPoints; ++i) {
			tmpDoubles[i] = 0.0;
		}
		sd.setSubSpectraDataY(0, tmpDoubles);
		sd.setNbPoints(tmpDoubles.length);
		sd.putParam("$TD", sd.getNbPoints());
		sd.putParam("$SW", sd.getLastX() - sd.getFirstX());
		// The loop starts at 1 because row 0 already exists and is filled. Each duplicate adds a
		// row, which then gets its own zero array.
		for (int i = 1; i < nbSubSpectraData; ++i) {
			sd.duplicateSubSpectraData();
			double[] tmpd = new double[nbPoints];
			for (int j = 0; j < nbPoints; ++j) {
				tmpd[j] = 0.0;
			}
			sd.setSubSpectraDataY(i, tmpd);
		}
		sd.updateY();
		sd.updateDefaults();
		sd.resetMinMax();
		return applyPeakShapes(sd, simpleTwoDPeaks);
	}

	/**
	 * Retrieves a string where the atomic symbol of a nucleus should be.
	 * 
	 * @param o
	 *            Can be a String, JSONObject or Nucleus.
	 * @return the nucleus name, or null for any other type
	 */
	private static String toNucleusName(Object o) {
		// Returns "" when a JSONObject has no integer atomicNo, and null for any other type.
		if (o instanceof String)
			return (String) o;
		if (o instanceof JSONObject) {
			try {
				Nucleus n = Nucleus.determineNucleus(((JSONObject) o)
						.getInt("atomicNo"));
				return n.toString();
			} catch (JSONException e) {
				return "";
			}
		}
		if (o instanceof Nucleus)
			return ((Nucleus) o).toString();
		return null;
	}

	/**
	 * Adds each individual peak to the simulated data
	 */
	private SpectraDataExt applyPeakShapes(SpectraDataExt sd,
			JSONArray simpleTwoDPeaks) {
		// startY is the high end and endY the low end, so deltaY comes out negative on a normal
		// axis.
		double startX = sd.getFirstX();
		double endX = sd.getLastX();
		double startY = sd.getParamDouble("firstY", 0.0);
		double endY = sd.getParamDouble("lastY", 0.0);
		// Using nbPoints - 1 intervals puts the first and last points exactly on firstX and lastX.
		// Example: 6.1380 ppm / 511 = 0.012012 ppm per point.
		double deltaX = (double) ((endX - startX) / (nbPoints - 1));
		double deltaY = (double) ((endY - startY) / (nbSubSpectraData - 1));

		String nuc2Dx = sd.getParamString("2D_X_NUCLEUS", "");
		String nuc2Dy = sd.getParamString("2D_Y_NUCLEUS", "");
		// horizontal width
		int DX = 0;
		// A width of 0 means none was given, so 0.125 ppm is used for 1H and 5.0 otherwise,
		// converted to points. Example: 0.125 / 0.012012 rounds to DX = 10.
		if (spectrumWidth == 0.0) {
			if (nuc2Dx.contains("1H")) {
				DX = Math.abs((int) Math.round((protonWidth / deltaX)));
			} else {
				DX = Math.abs((int) Math.round((heteroWidth / deltaX)));
			}
		} else {
			DX = Math.abs((int) Math.round((spectrumWidth / deltaX)));
		}
		// vertical height
		int DY = 0;
		// The same rule applies on Y. Math.abs turns the count from the negative deltaY positive,
		// e.g. 0.125 / -0.012012 gives DY = 10.
		if (spectrumHeight == 0.0) {
			if (nuc2Dy.contains("1H")) {
				DY = Math.abs((int) Math.round((protonWidth / deltaY)));
			} else {
				DY = Math.abs((int) Math.round((heteroWidth / deltaY)));
			}
		} else {
			DY = Math.abs((int) Math.round((spectrumHeight / deltaY)));
		}
		double[][] spatialProfile = new double[DY][DX];

		// Build the profile for the overall peak(all individual peaks will be
		// added to this matrix)
		// For this, cone-shaped peaks are used
		double radius = Math.sqrt(Math.pow((DX) / 2.0, 2.0));

		// This is a cone profile: each cell holds the radius minus its distance from the centre
		// cell (DY/2, DX/2), clipped at 0. The radius is half of DX, so with DX = DY = 10 the
		// centre holds 5e6 and the corners 0.
		for (int y = 0; y < DY; ++y) { // element
			for (int x = 0; x < DX; ++x) { // unit
				spatialProfile[y][x] = (radius - (Math.sqrt(Math.pow((y - (DY / 2)), 2.0) + Math.pow((x - (DX / 2)), 2.0))));
				spatialProfile[y][x] *= _scale;  // Does not change integral ratios
				if (spatialProfile[y][x] < 0.0) {
					spatialProfile[y][x] = 0.0;
				}
			}
		}
		try {
			for (int k = 0; k < simpleTwoDPeaks.length(); ++k) {
				double shiftY = ((JSONObject) simpleTwoDPeaks.get(k)).getDouble("shiftY");
				// X uses the spectrum's own ppm-to-index mapping, then shifts left by half the
				// profile so the peak centre lands on the shift.
				int X0 = sd.unitsToArrayPoint(((JSONObject) simpleTwoDPeaks.get(k)).getDouble("shiftX"));
				X0 -= (int) (DX / 2);
				// The Y index comes from the firstY and deltaY params, and the cast truncates.
				// Example: (7.2873 - 7.8469) / -0.012012 = 46.6, so row 46, minus 5 gives a first
				// row of 41.
				int Y0 = (int) ((shiftY - startY) / deltaY);
				Y0 -= (int) (DY / 2);
				for (int y = 0; y < DY; ++y) { // element
					if (Y0 + y < 0 || Y0 + y >= nbSubSpectraData)
						continue;
					// Profiles are added, not assigned, so overlapping peaks sum.
					sd.setActiveElement(Y0 + y);
					for (int x = 0; x < DX; ++x) { // unit
						if (X0 + x < 0 || X0 + x >= nbPoints)
							continue;
						sd.setYPoint((X0 + x), sd.getY(X0 + x) + spatialProfile[y][x]);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Min and max were reset on empty data, so they must be recomputed after the peaks are
		// added.
		sd.resetMinMax();
		return sd;
	}


	/**
	 * Builds 2D signals from the 1D signals and their correlations and
	 * simulates the resulting spectrum.
	 */
	public SpectraDataExt getSpectraData(JSONArray xS, JSONArray yS, JSONArray d2, JSONObject options) {
		Simulate2DSignals sim = new Simulate2DSignals();
		NMRSignal2D[] x = sim.getSignals(xS, yS, d2);
		if (x == null)
			return null;
		JSONArray y = checkJSONArray(x);
		return getSpectraData(y, options);
	}

	public static void main(String[] args) {
		// Demo: nine 1H/1H peaks with null options, so the defaults apply; the result is
		// printed as DIFDUP JCAMP.
		Simulate2DNMRSpectrum s = new Simulate2DNMRSpectrum();
		try {
			JSONObject opt = new JSONObject(
					"{encode:'DIFDUP',yfactor:1,type:'NTUPLES'}");
			JSONArray a2d = null;

			a2d = new JSONArray(
					"[{'shiftY':7.28726735828954,'shiftX':7.28726735828954,'startX':7.285890364674298,'startY':7.290021345520021,'resolutionX':-0.011722193431460281,'nucleusX':'1H','endX':7.285890364674298,'resolutionY':-0.02342154808044433,'nucleusY':'1H','endY':7.290021345520021,'peaks':[{'z':11351670.144984743,'y':7.28726735828954,'x':7.28726735828954}]},{'shiftY':7.346911992861625,'shiftX':7.346911992861625,'startX':7.331286928693582,'startY':7.3461650594951164,'resolutionX':-0.011722193431460281,'nucleusX':'1H','endX':7.331286928693582,'resolutionY':-0.02342154808044433,'nucleusY':'1H','endY':7.3461650594951164,'peaks':[{'z':723388854.4541112,'y':7.346911992861625,'x':7.346911992861625}]},{'shiftY':3.599315191290471,'shiftX':3.599315191290471,'startX':3.596865826092154,'startY':3.602522331139639,'resolutionX':-0.011722193431460281,'nucleusX':'1H','endX':3.596865826092154,'resolutionY':-0.02342154808044433,'nucleusY':'1H','endY':3.602522331139639,'peaks':[{'z':960351928.3786205,'y':3.599315191290471,'x':3.599315191290471}]},{'shiftY':3.334655561786052,'shiftX':3.334655561786052,'startX':3.3321180780486372,'startY':3.340895138149742,'resolutionX':-0.011722193431460281,'nucleusX':'1H','endX':3.3321180780486372,'resolutionY':-0.02342154808044433,'nucleusY':'1H','endY':3.340895138149742,'peaks':[{'z':937155149.505877,'y':3.334655561786052,'x':3.334655561786052}]},{'shiftY':3.3341344523616048,'shiftX':2.295150572590683,'startX':2.2980651823091467,'startY':3.3377264214974325,'resolutionX':-0.011722193431460281,'nucleusX':'1H','endX':2.2980651823091467,'resolutionY':-0.02342154808044433,'nucleusY':'1H','endY':3.3377264214974325,'peaks':[{'z':167795578.73975438,'y':3.3341344523616048,'x':2.295150572590683}]},{'shiftY':2.37223658515634,'shiftX':2.37223658515634,'startX':2.3710634634128294,'startY':2.379654643552856,'resolutionX':-0.011722193431460281,'nucleusX':'1H','endX':2.3710634634128294,'resolutionY':-0.02342154808044433,'nucleusY':'1H','endY':2.379654643552856,'peaks':[{'z':917193738.3255157,'y':2.37223658515634,'x':2.37223658515634}]},{'shiftY':2.296911592967973,'shiftX':2.296911592967973,'startX':2.2947337538658115,'startY':2.3062985199464006,'resolutionX':-0.011722193431460281,'nucleusX':'1H','endX':2.2947337538658115,'resolutionY':-0.02342154808044433,'nucleusY':'1H','endY':2.3062985199464006,'peaks':[{'z':200484546.02481228,'y':2.296911592967973,'x':2.296911592967973}]},{'shiftY':2.295150572590683,'shiftX':3.3341344523616048,'startX':3.3327577264510264,'startY':2.3090297417325516,'resolutionX':-0.011722193431460281,'nucleusX':'1H','endX':3.3327577264510264,'resolutionY':-0.02342154808044433,'nucleusY':'1H','endY':2.3090297417325516,'peaks':[{'z':22511347.487661794,'y':2.295150572590683,'x':3.3341344523616048}]},{'shiftY':2.2089454858537376,'shiftX':2.2089454858537376,'startX':2.2059469133366445,'startY':2.213872458681543,'resolutionX':-0.011722193431460281,'nucleusX':'1H','endX':2.2059469133366445,'resolutionY':-0.02342154808044433,'nucleusY':'1H','endY':2.213872458681543,'peaks':[{'z':38263730.05567293,'y':2.2089454858537376,'x':2.2089454858537376}]}]");

			SpectraDataExt sd = s.getSpectraData(a2d, null);
			System.out.println(sd.toJcamp(opt));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
