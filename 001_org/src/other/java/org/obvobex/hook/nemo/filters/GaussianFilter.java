package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * for data class XY, replace the existing data with a new grid using an
 * interpolation based on gaussian function (nbPoints and peakWidth will be
 * used). for data class Peak, use existing xData with a gaussian function
 * centered at the peaks position.
 * 
 */
public class GaussianFilter extends SpectraFilter {
	private int nbPoints;
	private double peakWidth;
	private double firstX, lastX, stepX;
	private int dataClass; // 1: xy, 2: peak
	private double[] xValues;
	private double[] yValues;
	/**
	 * The mode belongs to each instance and is set by its constructor to decide which branch
	 * apply takes. The JSON constructor uses the general mode.
	 */
	private int mode = 0; // 1: general, 2: filterSpectra

	/**
	 * 
	 * @param nbPoints
	 *            int
	 * @param peakWidth
	 *            Double
	 */
	public GaussianFilter(int nbPoints, double peakWidth) {
		super();
		mode = 1;
		this.nbPoints = nbPoints;
		this.peakWidth = peakWidth;
		dataClass = 1;
	}

	/**
	 * 
	 * @param spectrum
	 *            SpectraData
	 * @param peakWidth
	 *            Double
	 */
	public GaussianFilter(SpectraData spectrum, double peakWidth) {
		super();
		mode = 2;
		nbPoints = spectrum.getNbPoints();
		firstX = spectrum.getFirstX();
		lastX = spectrum.getLastX();
		stepX = (lastX - firstX) / (nbPoints - 1);
		yValues = new double[nbPoints];
		xValues = new double[nbPoints];
		int i;
		for (i = 0; i < nbPoints; i++) {
			yValues[i] = 0;
			xValues[i] = spectrum.getX(i);
		}
		dataClass = 1;
		if (spectrum.isDataClassPeak()) {
			dataClass = 2;
		}
		this.peakWidth = peakWidth;
	}

	public GaussianFilter(JSONObject filterDatas) {
		// These defaults apply when a key is absent.
		mode = 1;
		dataClass = 1;
		nbPoints = 16384;
		peakWidth = 0.1;
		try {
			if (filterDatas.has("nbPoints")) {
				nbPoints = filterDatas.getInt("nbPoints");
			}
			if (filterDatas.has("peakWidth")) {
				peakWidth = filterDatas.getDouble("peakWidth");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void apply(SpectraData spectraData) {
		int i, p;
		// Mode 1 builds an evenly spaced grid of nbPoints from the current firstX to lastX.
		if (mode == 1) {
			firstX = spectraData.getFirstX();
			lastX = spectraData.getLastX();
			yValues = new double[nbPoints];
			xValues = new double[nbPoints];

			stepX = (lastX - firstX) / (nbPoints - 1);
			double xx = firstX;
			for (i = 0; i < nbPoints; i++) {
				yValues[i] = 0;
				xValues[i] = xx;
				xx += stepX;
			}
		}
		// Converts full width at half height to sigma (2.355 is about 2*sqrt(2 ln 2)). A peakWidth
		// of 0.1 gives about 0.0425.
		double sigma = peakWidth / 2.355;
		// The input is read as peaks, one per point of the input spectrum. It must be
		// read before the new grid replaces sub-spectrum 0 below.
		int nbPeaks = spectraData.getNbPoints();
		double[] xPeaks = new double[nbPeaks];
		double[] yPeaks = new double[nbPeaks];
		for (i = 0; i < nbPeaks; i++) {
			xPeaks[i] = spectraData.getX(i);
			yPeaks[i] = spectraData.getY(i);
		}
		spectraData.setFirstX(firstX);
		spectraData.setLastX(lastX);
		spectraData.setNbPoints(nbPoints);
		spectraData.setSubSpectraDataX(0, xValues);
		spectraData.setSubSpectraDataY(0, yValues);
		spectraData.setDataClass(dataClass);
		double x, w;
		int start;
		double interval = spectraData.getInterval();
		// Dividing by sigma*sqrt(2*pi) makes each gaussian's area equal to the peak's y value
		// rather than its height.
		double div = sigma * Math.sqrt(2 * Math.PI);
		double div2 = 2 * sigma * sigma;
		int maxLength = nbPoints;
		for (i = 0; i < nbPeaks; i++) {
			// Each peak is spread outward from its grid index, first to the right and then to the
			// left. Each walk stops once a contribution falls below 1% of the peak's y value.
			start = (int) ((xPeaks[i] - firstX) / interval);
			for (p = start; p < (start + maxLength); p++) {
				if ((p >= 0) && (p < nbPoints)) {
					x = firstX + p * interval;
					// For peak data the existing x values are used instead of the regular grid.
					if (dataClass == 2) {
						x = spectraData.getX(p);
					}
					w = yPeaks[i] / div
							* Math.pow(Math.E, -(x - xPeaks[i])
									* (x - xPeaks[i]) / div2);
					if (w < yPeaks[i] / 100) {
						break;
					}
					spectraData.setYPoint(p, spectraData.getY(p) + w);
				}
			}
			for (p = start - 1; p > (start - maxLength); p--) {
				if ((p >= 0) && (p < nbPoints)) {
					x = firstX + p * interval;
					if (dataClass == 2) {
						x = spectraData.getX(p);
					}
					w = yPeaks[i] / div
							* Math.pow(Math.E, -(x - xPeaks[i])
									* (x - xPeaks[i]) / div2);
					if (w < yPeaks[i] / 100) {
						break;
					}
					spectraData.setYPoint(p, spectraData.getY(p) + w);
				}
			}
		}
        if (jsonResult!=null) {
			JSONObject newResult = new JSONObject();
			try {
				newResult.put("filter", this.getScriptingCommand());
				newResult.put("status", "OK");
				newResult.put("value", 0);
				jsonResult.put(jsonResult.length(), newResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * @return the peakWidth
	 */
	public double getPeakWidth() {
		return peakWidth;
	}

	/**
	 * @param peakWidth
	 *            the peakWidth to set
	 */
	public void setPeakWidth(double peakWidth) {
		this.peakWidth = peakWidth;
	}

	/**
	 * @return the nbPoints
	 */
	public int getNbPoints() {
		return nbPoints;
	}

	/**
	 * @param nbPoints
	 *            the nbPoints to set
	 */
	public void setNbPoints(int nbPoints) {
		this.nbPoints = nbPoints;
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.GAUSSIAN;
	}

	@Override
	public String getScriptingCommand() {
		String res = this.getCommandName() + "(spectraData," + nbPoints + ","
				+ peakWidth + ");\r\n";
		return res;
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		if (spectraData.isDataClassPeak()) {
			return true;
		}
		return false;
	}

}
