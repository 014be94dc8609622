/*
 * Renders a peak list as a continuous spectrum. Each input point spreads a Lorentzian with half
 * width peakWidth/2 onto a fresh uniform grid that replaces sub-spectrum 0, and the data class is
 * set to 1. In mode 1, apply builds the grid from the spectrum's X limits and nbPoints. In mode 2
 * the grid comes from the spectrum passed to the constructor. Only peak data is accepted.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class LorentzienFilter extends AbstractSpectraFilter{

	private double peakWidth;
	private int nbPoints;
	private double firstX;
	private double lastX;
	private double interval;
	/**
	 * Set by the constructor; decides whether apply rebuilds the output grid.
	 */
	private int mode = 0;
	private double yValues[];
	private double xValues[];

	/**
	 * Mode 1: the grid is computed from the target spectrum on each apply.
	 */
	public LorentzienFilter(int nbPoint, double peakWidth) {
		mode = 1;
		this.nbPoints = nbPoint;
		this.peakWidth = peakWidth;
	}

	/**
	 * Mode 2 copies nbPoints, the X limits and the X positions from spectraData2. Positions in
	 * apply are still computed from the index and step, not read from the copied X values.
	 */
	public LorentzienFilter(SpectraData spectraData2, double peakWidth) {
		mode = 2;
		nbPoints = spectraData2.getNbPoints();
		firstX = spectraData2.getFirstX();
		lastX = spectraData2.getLastX();
		interval = (lastX - firstX) / (nbPoints - 1);
		yValues =  new double[nbPoints];
		xValues =  new double[nbPoints];
		for (int i = 0; i < nbPoints; i++) {
			yValues[i] = 0;
			xValues[i] = spectraData2.getX(i);			
		}
		this.peakWidth = peakWidth;
	}

	/**
	 * Without keys, nbPoints is 16384 and peakWidth is 0.1. The output grid is built from the
	 * spectrum at apply.
	 */
	public LorentzienFilter(JSONObject jsonObject) {
		mode = 1;
		peakWidth = 0.1;
		nbPoints = 16384;
		try {
			if (jsonObject.has("nbPoints")) nbPoints = jsonObject.getInt("nbPoints");
			if (jsonObject.has("peakWidth")) peakWidth = jsonObject.getDouble("peakWidth");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void apply(SpectraData spectraData) {
		// For firstX 0, lastX 10 and nbPoints 11, the step is 1 and X runs 0..10.
		if (mode == 1) {
			firstX = spectraData.getFirstX();
			lastX = spectraData.getLastX();
			yValues =  new double[nbPoints];
			xValues =  new double[nbPoints];
			interval = (lastX - firstX) / (nbPoints - 1);
			double tempX = firstX;
			for (int i = 0; i < nbPoints; i++) {
				yValues[i] = 0;
				xValues[i] = tempX;
				tempX += interval;
			}
		}

		// Gamma is half the width: 0.1 gives 0.05.
		double gamma = peakWidth/2;

		// The peaks are copied before sub-spectrum 0 is replaced by the empty grid.
		double[] x = new double[spectraData.getNbPoints()];
		double[] y = new double[spectraData.getNbPoints()];

		for (int i = 0; i < x.length; i++) {
			x[i] = spectraData.getX(i);
			y[i] = spectraData.getY(i);
		}

		spectraData.setFirstX(firstX);
		spectraData.setLastX(lastX);
		spectraData.setNbPoints(nbPoints);
		spectraData.setSubSpectraDataX(0, xValues);
		spectraData.setSubSpectraDataY(0, yValues);
		spectraData.setDataClass(1);

		double intervalRef = spectraData.getInterval();

		double intensity = 0, position = 0, put = 0;
		int i, j, index = 0;
		int maxInterval = nbPoints;

		for (j = 0; j < x.length ; j++) {
			// The cast truncates toward zero, so a peak at x 2.7 with step 1 starts at index 2.
			index = (int) ( (x[j] - firstX) / (intervalRef));
			for (i = index; i < (index + maxInterval); i++) {
				if ((i >= 0) && (i < nbPoints)){
					position = (i * intervalRef) + firstX;
					// The height at the center is y/(pi*gamma). For y 1 and gamma 0.05, that is
					// about 6.37.
					intensity = (y[j] * gamma / Math.PI) * (1 / ((position - x[j]) * (position - x[j]) + gamma * gamma));
					// The walk stops at the first point below 1% of y. With gamma 0.05, the
					// distance d satisfies d² > 100*gamma/pi - gamma², so each side reaches about
					// 1.26 X units.
					if (intensity < y[j] /100) break;
					put = spectraData.getY(i);
					spectraData.setYPoint(i, put + intensity);
				}
			}
			// The walk left starts one below index, so the start point is not added twice.
			for (i = index - 1; i > (index - maxInterval); i--) {
				if ((i >= 0) && (i < nbPoints)){
					position = (i * intervalRef) + firstX;
					intensity = (y[j] * gamma / Math.PI) * (1 / ((position - x[j]) * (position - x[j]) + gamma * gamma));
					if (intensity < y[j] /100) break;
					put = spectraData.getY(i);
					spectraData.setYPoint(i, put + intensity);			
				}
			}
		}

		// When a result list is attached, each apply appends one OK entry holding the scripting
		// command.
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
		}	}

	public double getPeakWidth() {
		return peakWidth;
	}

	public void setPeakWidth(double fOriginale) {
		this.peakWidth = fOriginale;
	}

	public int getNbPoints() {
		return nbPoints;
	}

	public void setNbPoints(int nbPoints) {
		this.nbPoints = nbPoints;
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.LORENTZIEN;
	}

	@Override
	public String getScriptingCommand() {
		StringBuilder scriptingCommand = new StringBuilder();
		scriptingCommand.append(getCommandName()).append("(");
		scriptingCommand.append("spectraData,");
		scriptingCommand.append(nbPoints).append(",");
		scriptingCommand.append(peakWidth);
		scriptingCommand.append(");\r\n");
		return scriptingCommand.toString();
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		if (spectraData.isDataClassPeak()) return true;
		return false;
	}
}
