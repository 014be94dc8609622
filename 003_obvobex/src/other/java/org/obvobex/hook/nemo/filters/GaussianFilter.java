/*
 * Renders a peak list as a continuous spectrum. Each input point spreads a Gaussian, with full
 * width at half height peakWidth, onto a fresh uniform grid that replaces sub-spectrum 0. In mode
 * 1 (grid-size and JSON constructors), apply builds the grid from the spectrum's first and last X
 * and nbPoints. In mode 2 the grid is taken from the spectrum passed to the constructor.
 * isApplicable accepts peak data only.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class GaussianFilter extends AbstractSpectraFilter{

	private double peakWidth;
	private int nbPoints;
	private int dataClass;
	private double firstX;
	private double lastX;
	private double interval;
	/**
	 * Set by the constructor; decides how this instance's apply behaves.
	 */
	private int mode = 0;
	private double yValues[];
	private double xValues[];

	/**
	 * Mode 1 with output data class 1. The grid is computed on each apply.
	 */
	public GaussianFilter(int nbPoint, double peakWidth) {
		mode = 1;
		this.nbPoints = nbPoint;
		this.peakWidth = peakWidth;
		this.dataClass = 1;
	}

	/**
	 * Mode 2 copies nbPoints, the X limits and each X position from spectraData2. When that
	 * spectrum is peak data, dataClass 2 makes apply read grid positions with getX instead of
	 * computing them.
	 */
	public GaussianFilter(SpectraData spectraData2, double peakWidth) {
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
		dataClass = 1;
		if (spectraData2.isDataClassPeak()) dataClass = 2;
		this.peakWidth = peakWidth;
	}

	/**
	 * Without keys, nbPoints is 16384 and peakWidth is 0.1. The output grid is built as with the
	 * grid-size constructor.
	 */
	public GaussianFilter(JSONObject jsonObject) {
		mode = 1;
		dataClass = 1;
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
		// The grid is rebuilt on every apply, so a reused instance follows the current spectrum's
		// range. For firstX 0, lastX 10 and nbPoints 11, the step is 1 and X runs 0..10.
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
		// Dividing by 2.355 turns full width at half height into sigma, so 0.1 gives about 0.0425.
		double ftwfhm = peakWidth/2.355; 

		// The peaks are copied out first because the next steps replace sub-spectrum 0 with the
		// empty grid.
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
		spectraData.setDataClass(dataClass);

		double intervalRef = spectraData.getInterval();
		// Dividing by sigma*sqrt(2*pi) makes each peak's area about its y value.
		double coeff = ftwfhm * Math.sqrt(2*Math.PI);
		double deltaLn = 2 * ftwfhm * ftwfhm;
		double intensity = 0, position = 0, put = 0;
		int i, j, index = 0;
		int maxInterval = nbPoints;

		for (j = 0; j < x.length ; j++) {
			// The cast truncates toward zero. For x 2.7, firstX 0 and step 1, the walk starts at
			// index 2.
			index = (int) ( (x[j] - firstX) / (intervalRef));
			for (i = index; i < (index + maxInterval); i++) {
				// Out-of-grid indices are skipped without ending the walk, so a peak left of the
				// grid can still reach it.
				if ((i >= 0) && (i < nbPoints)){
					position = (i * intervalRef) + firstX;
					if (dataClass == 2)
						position = spectraData.getX(i);
					intensity = (y[j] / coeff) * Math.pow(Math.E, -1 * (position - x[j]) * ((position - x[j])) / deltaLn);
					// The walk right stops at the first point below 1% of y. With peakWidth 0.1,
					// that is about 0.157 X units from the peak.
					if (intensity < y[j]/100) break;
					put = spectraData.getY(i);
					spectraData.setYPoint(i, put + intensity);	
				}
			}
			// The walk left starts one below index, so the start point is added only once.
			for (i = index - 1; i > (index - maxInterval); i--) {
				if ((i >= 0) && (i < nbPoints)){
					position = (i * intervalRef) + firstX;
					if (dataClass == 2)
						position = spectraData.getX(i);
					intensity = (y[j] / coeff) * Math.pow(Math.E, -1 * (position - x[j]) * ((position - x[j])) / deltaLn);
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
		}
	}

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
		return FilterType.GAUSSIAN;
	}

	/**
	 * For example, this gives the command name followed by "(spectraData,16384,0.1);" and CRLF.
	 */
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
