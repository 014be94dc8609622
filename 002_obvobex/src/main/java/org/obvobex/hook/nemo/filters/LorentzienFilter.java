/*
 * Turns a list of peaks into a continuous spectrum by spreading each peak's height as a Lorentzian
 * curve over an evenly spaced grid. The grid is either built from a SpectraData in the constructor
 * or rebuilt in apply from the input's first and last X with nbPoints points. apply copies the
 * peak positions and heights, replaces the spectrum's X and Y arrays with the grid, then adds each
 * Lorentzian into the new Y values. When jsonResult is set, it appends a status record, and
 * isApplicable admits only peak data.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class LorentzienFilter extends SpectraFilter {

	/**
	 * Full width of each Lorentzian; apply halves it to get the half width gamma.
	 */
	private double peakWidth;

	private int nbPoints;

	private double firstX;
	private double lastX;
	/**
	 * Grid spacing, (lastX - firstX) / (nbPoints - 1), so both ends fall on grid points; for
	 * example, 0 to 10 with 11 points gives 1.0.
	 */
	private double xDelta;
	/**
	 * Set to 1 or 2 by the constructors. Being static, it is shared by all instances.
	 */
	static int key = 0;

	/**
	 * When true, apply keeps the grid built by the constructor instead of rebuilding it from the
	 * input.
	 */
	private boolean gridFromSpectrum = false;

	private double[] yData, xData;

	public LorentzienFilter(int nbPoints, double peakWidth) {
		key = 1;
		this.nbPoints = nbPoints;
		this.peakWidth = peakWidth;
	}

	public LorentzienFilter(SpectraData spectraData, double peakWidth) {
		key = 2;
		gridFromSpectrum = true;
		nbPoints = spectraData.getNbPoints();
		firstX = spectraData.getFirstX();
		lastX = spectraData.getLastX();
		xDelta = (lastX - firstX) / (nbPoints - 1);
		yData = new double[nbPoints];
		xData = new double[nbPoints];
		for (int i = 0; i < nbPoints; i++) {
			yData[i] = 0;
			xData[i] = spectraData.getX(i);
		}

		this.peakWidth = peakWidth;
	}

	/**
	 * Defaults of width 0.1 and 16384 points stay for any absent key; a read error is printed and
	 * leaves the remaining defaults in place.
	 */
	public LorentzienFilter(JSONObject parameters) {
		peakWidth = 0.1;
		nbPoints = 16384;
		try {
			if (parameters.has("nbPoints"))
				nbPoints = parameters.getInt("nbPoints");
			if (parameters.has("peakWidth"))
				peakWidth = parameters.getDouble("peakWidth");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void apply(SpectraData spectraData) {

		// The grid is rebuilt on every call from the current input's X range, so one instance can
		// serve spectra of different extents.
		if (!gridFromSpectrum) {

			firstX = spectraData.getFirstX();
			lastX = spectraData.getLastX();
			yData = new double[nbPoints];
			xData = new double[nbPoints];
			xDelta = (lastX - firstX) / (nbPoints - 1);
			double x = firstX;
			for (int i = 0; i < nbPoints; i++) {
				yData[i] = 0;
				xData[i] = x;
				x += xDelta;
			}
		}

		// Example: a peakWidth of 0.1 gives a gamma of 0.05.
		double gamma = peakWidth / 2;
		// Each input point is one peak; positions and heights are copied out because the next
		// steps replace the spectrum's arrays.
		int nbPeaks = spectraData.getNbPoints();
		double[] inputX = new double[nbPeaks];
		double[] inputY = new double[nbPeaks];

		for (int i = 0; i < nbPeaks; i++) {
			inputX[i] = spectraData.getX(i);
			inputY[i] = spectraData.getY(i);
		}

		// From here on, getX, getY and setYPoint address the new grid, not the peaks.
		spectraData.setFirstX(firstX);
		spectraData.setLastX(lastX);
		spectraData.setNbPoints(nbPoints);
		spectraData.setSubSpectraDataX(0, xData);
		spectraData.setSubSpectraDataY(0, yData);
		spectraData.setDataClass(1);

		// interval is read back after the new grid is installed; the peak index and grid X below
		// both derive from it.
		double interval = spectraData.getInterval();

		int windowSize = nbPoints; // in points
		double value;

		// Spread each peak as a Lorentzian on both sides until it drops below 1% of the peak height
		for (int i = 0; i < nbPeaks; i++) {
			// Truncates to the grid index at or just below the peak; for example, firstX 0,
			// interval 0.5 and a peak at 1.3 give index 2.
			int indexOfx = (int) ((inputX[i] - firstX) / interval);
			// Walks right from the peak's own index and stops once the curve falls under 1% of the
			// peak height; windowSize caps the steps at nbPoints.
			for (int j = indexOfx; j < indexOfx + windowSize; j++) {
				if (j < 0 || j >= nbPoints)
					continue;
				double x = j * interval + firstX;
				// At x equal to the peak position this is height / (pi * gamma); for example,
				// height 1 and gamma 0.05 give about 6.37.
				value = inputY[i] * gamma / Math.PI
						/ ((x - inputX[i]) * (x - inputX[i]) + gamma * gamma);
				if (value < inputY[i] / 100.0)
					break;
				spectraData.setYPoint(j, spectraData.getY(j) + value);
			}
			// The left walk starts one below the peak index so that point is not added twice.
			for (int j = indexOfx - 1; j > indexOfx - windowSize; j--) {
				if (j < 0 || j >= nbPoints)
					continue;
				double x = j * interval + firstX;
				value = inputY[i] * gamma / Math.PI
						/ ((x - inputX[i]) * (x - inputX[i]) + gamma * gamma);
				if (value < inputY[i] / 100.0)
					break;
				spectraData.setYPoint(j, spectraData.getY(j) + value);
			}
		}
		if (jsonResult != null) {
			JSONObject tmp = new JSONObject();
			try {
				tmp.put("filter", getScriptingCommand());
				tmp.put("status", "OK");
				tmp.put("value", 0);
				jsonResult.put(jsonResult.length(), tmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public double getPeakWidth() {
		return peakWidth;
	}

	public void setPeakWidth(double peakWidth) {
		this.peakWidth = peakWidth;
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
		return getCommandName() + "(spectraData," + nbPoints + "," + peakWidth
				+ ");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		if (spectraData.isDataClassPeak())
			return true;
		else
			return false;
	}
}
