/*
 * Turns a peak list into a sampled spectrum by adding one Gaussian per peak, with peakWidth as the
 * full width at half maximum. The key field chooses where the grid comes from. It is either built
 * at apply time from nbPoints and the data's first and last X, or taken from another spectrum by
 * the constructor. apply copies the peaks and puts the grid with zero Y into sub-spectrum 0. It
 * then adds each peak's curve, walking right and left from the peak's index until the curve drops
 * below one hundredth of the peak height.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class GaussianFilter extends SpectraFilter {
	private double peakWidth;
	private int nbPoints;
	
	/**
	 * Holds 1 or 2. It is 2 only when the source spectrum is a peak list, and apply then reads
	 * grid X values from the data instead of computing them.
	 */
	private int dataClass;
    private double firstX;
    private double lastX;
    private double xDelta;
	private double xData[];
	private double yData[];

	/**
	 * Set by the constructor; decides which branch this instance takes in apply. The JSON
	 * constructor builds the grid like the (nbPoints, peakWidth) one.
	 */
	private int key = 0;
    
	public GaussianFilter(int nbPoints, double peakWidth) {
		key = 1;
		this.nbPoints = nbPoints;
		this.peakWidth = peakWidth;	
		dataClass = 1;
	}

	public GaussianFilter(SpectraData sd, double peakWidth) {
        key = 2;
		nbPoints = (int) sd.getNbPoints();
		firstX = (double) sd.getFirstX();
		lastX = (double) sd.getLastX();
		xDelta = (lastX - firstX) / (nbPoints - 1);
		yData = new double[nbPoints];
		xData = new double[nbPoints];
		for (int i = 0; i < nbPoints; i++) {
			yData[i] = 0;
			xData[i] = sd.getX(i);
		}
		dataClass = 1;
		if (sd.isDataClassPeak())
			dataClass = 2;
		this.peakWidth = peakWidth;
	}

	/**
	 * Defaults are 16384 points and width 0.1. A missing peakWidth returns early, and a JSON error
	 * is printed with the defaults kept.
	 */
	public GaussianFilter(JSONObject params) {
		key = 1;
		dataClass = 1;
		this.peakWidth = 0.1;
		this.nbPoints = 16384;
		try {

			if (params.has("nbPoints")) {
				this.nbPoints = params.getInt("nbPoints");
			}

			if (!params.has("peakWidth"))
				return;
			this.peakWidth = params.getDouble("peakWidth");
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void apply(SpectraData sdata) {
        if (key == 1)
        { 
		this.firstX = sdata.getFirstX();
		this.lastX = sdata.getLastX();
		this.yData = new double[this.nbPoints];
		this.xData = new double[this.nbPoints];
		// Builds a uniform grid: firstX 0, lastX 10 and 11 points give xDelta 1 and X values 0
		// through 10.
		this.xDelta = (lastX - firstX) / (nbPoints - 1);

		double xd = this.firstX;
		for (int i = 0; i < this.nbPoints; i++) {
			this.yData[i] = 0;
			this.xData[i] = xd;
			xd = xd + this.xDelta;
		}
        }
		// 2.355 is the Gaussian width-to-sigma factor, so width 0.1 gives a sigma of about 0.0425.
		double sigma = peakWidth / 2.355;

		// The input peaks are copied before sub-spectrum 0 is replaced.
		int nbPeaks = sdata.getNbPoints();
		double[] xPeaks = new double[nbPeaks];
		double[] yPeaks = new double[nbPeaks];

		for (int i = 0; i < nbPeaks; i++) {
			xPeaks[i] = sdata.getX(i);
			yPeaks[i] = sdata.getY(i);
		}
		// put in sdata only after finishing
		sdata.setFirstX(this.firstX);
		sdata.setLastX(this.lastX);
		sdata.setNbPoints(this.nbPoints);
		
		sdata.setSubSpectraDataX(0,this.xData);
		
		sdata.setSubSpectraDataY(0,this.yData);
		sdata.setDataClass(dataClass);

		double interval = sdata.getInterval();
		double gaussianLeft;
		double gaussianRight;
		// Dividing by norm makes each curve's area equal the peak's intensity, so its center value
		// is the intensity divided by norm.
		double norm = sigma * Math.sqrt(2.0 * Math.PI);
		int rightEffect;
		double twoSigmaSquare = 2.0 * sigma * sigma;
		// Caps each walk at nbPoints steps in either direction.
		int leftEffect = this.nbPoints;

		for (int i = 0; i < nbPeaks; i++) {
			// The start index is truncated: firstX 0, interval 0.5 and a peak at 2.3 give 4, so
			// the right walk begins at 4 and the left walk at 3.
			int shift = (int) ((xPeaks[i] - this.firstX) / interval);
			rightEffect = shift;
			while (rightEffect < shift + leftEffect) {
				// Off-grid indices are skipped but still counted, so a peak outside the range can
				// still spread inward.
				if (rightEffect < 0 || rightEffect >= this.nbPoints) {
					rightEffect++;
					continue;
				}
				double xdata = (rightEffect * interval) + this.firstX;// depends on data class
				if (this.dataClass == 2)
					xdata = sdata.getX(rightEffect);
				gaussianRight = yPeaks[i] / norm * Math.pow(Math.E, (-(xdata - xPeaks[i]) * (xdata - xPeaks[i]) / twoSigmaSquare));
				// With width 0.1, norm is about 0.1065, so the walk stops once the distance from
				// the peak exceeds about 3.7 sigma, roughly 0.157.
				if (gaussianRight < yPeaks[i] / 100.0)
					break;
				sdata.setYPoint(rightEffect, sdata.getY(rightEffect) + gaussianRight);
				rightEffect++;
			}
			rightEffect = shift - 1;
			while (rightEffect > shift - leftEffect) {
				if (rightEffect < 0 || rightEffect >= this.nbPoints) {
					rightEffect--;
					continue;
				}
				double xdata = (rightEffect * interval) + this.firstX;
				if (this.dataClass == 2)
					xdata = sdata.getX(rightEffect);
				gaussianLeft = yPeaks[i] / norm * Math.pow(Math.E, (-(xdata - xPeaks[i]) * (xdata - xPeaks[i]) / twoSigmaSquare));

				if (gaussianLeft < yPeaks[i] / 100.0)
					break;
				sdata.setYPoint(rightEffect, sdata.getY(rightEffect) + gaussianLeft);
				rightEffect--;
			}

		}
		if (this.jsonResult != null) {
			JSONObject jo = new JSONObject();
			try {

				jo.put("filter", this.getScriptingCommand());
				jo.put("status", "OK");
				jo.put("value", 0);

				this.jsonResult.put(this.jsonResult.length(), jo);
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
	 * @param peakWidth the peakWidth to set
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
	 * @param nbPoints the nbPoints to set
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
		return this.getCommandName() + "(" + "spectraData," +nbPoints +"," + peakWidth + ");\r\n";
	}

	@Override
    public boolean isApplicable(SpectraData sdata) {
		//it apply only for PeakList
		if (sdata.isDataClassPeak()) {
			return true;
		}
		return false;
	}

	
}
