/*
 * Combines a second spectrum into the given one, sub-spectrum by sub-spectrum and in place,
 * weighting the two by factor1 and factor2. With no second spectrum, each sub-spectrum is only
 * multiplied by factor1. Two peak lists are merged by x, and a peak list over an XY spectrum gets
 * the second spectrum's y added at each peak inside its x range. Two XY spectra are added over
 * their shared x range, optionally after rescaling factor2 so both have the same height range. One
 * JSON entry collects the status, and an out-of-range index stops apply early.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.ClusterRange;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSpectraDatasFilter extends AbstractSpectraFilter {
	private SpectraData spectraData2;
	private double factor1;
	private double factor2;
	private boolean autoscale;

	public AddSpectraDatasFilter(SpectraData oSpectraData2) {
		this.spectraData2 = oSpectraData2;
		this.factor1 = 1;
		this.factor2 = 1;
		// Only this constructor turns autoscale on; the two-factor constructor leaves it false.
		this.autoscale = true;
	}

	public AddSpectraDatasFilter(SpectraData oSpectraData2, double iFactor1,
			double iFactor2) {
		this.spectraData2 = oSpectraData2;
		this.factor1 = iFactor1;
		this.factor2 = iFactor2;
	}

	public AddSpectraDatasFilter(SpectraData oSpectraData2, double iFactor1,
			double iFactor2, boolean oAutoscale) {
		this.spectraData2 = oSpectraData2;
		this.factor1 = iFactor1;
		this.factor2 = iFactor2;
		this.autoscale = oAutoscale;
	}

	@Override
	public void apply(SpectraData spectraData) {
		// Built before the loop so any branch can set a status; the closing block adds OK only
		// when none was set.
		JSONObject tmpJson = new JSONObject();
		try {
			tmpJson.put("filter", this.getScriptingCommand());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < spectraData.getNbSubSpectra(); i++) {
			try {
				// Scales each sub-spectrum by factor1 alone.
				if (this.spectraData2 == null) {
					spectraData.setActiveElement(i);
					double[] fid = spectraData.getSubSpectraDataY(i);
					for (int j = 0; j < fid.length; j++)
						fid[j] *= this.factor1;
					continue;
				}

				if (spectraData.isDataClassPeak()) {
					if (spectraData2.isDataClassPeak()) {
						spectraData.setActiveElement(i);
						this.spectraData2.setActiveElement(i);
						double[] xS1 = spectraData.getSubSpectraDataX(i);
						double[] zS1 = spectraData.getSubSpectraDataY(i);
						double[] xS2 = this.spectraData2.getSubSpectraDataX(i);
						double[] zS2 = this.spectraData2.getSubSpectraDataY(i);
						double minX = Math.min(spectraData.getFirstX(), this.spectraData2.getFirstX());
						double maxX = Math.max(spectraData.getLastX(), this.spectraData2.getLastX());
						ClusterRange aux1 = new ClusterRange();
						ClusterRange aux2 = new ClusterRange();
						int index1 = 0;
						int index2 = 0;
						// Merges two x lists that must both be ascending. The smaller x is taken
						// with its own weight, and equal x values become one point with both
						// weighted heights summed. E.g. x [1,3] and [2,3] give 1, 2, 3 with the
						// sum at 3. The loop ends when either list runs out, and j is not used.
						for (int j=0;index1 < xS1.length && index2 < xS2.length;j++) {
							if (xS1[index1] < xS2[index2]) {
								aux1.add(xS1[index1]);
								aux2.add(zS1[index1++] * this.factor1);
							}else if (xS1[index1] > xS2[index2]){
								aux1.add(xS2[index2]);
								aux2.add(zS2[index2++] * this.factor2);
							}else{
								aux1.add(xS2[index2]);
								aux2.add(zS1[index1++] * this.factor1 + zS2[index2++] * this.factor2);
							}
						}
						
						// Appends the peaks left over in either list.
						for (int j = index1; j < xS1.length; j++){
							aux1.add(xS1[index1]);
							aux2.add(zS1[index1++] * this.factor1);
						}
						for (int j = index2; j < xS2.length; j++){
							aux1.add(xS2[index2]);
							aux2.add(zS2[index2++] * this.factor2);
						}
						
						// The result spans the union of both x ranges, and its point count becomes
						// the merged length.
						spectraData.setFirstX(minX);
						spectraData.setLastX(maxX);
						spectraData.setNbPoints(aux1.size());
						spectraData.setSubSpectraDataX(i, aux1.toArray());
						spectraData.setSubSpectraDataY(i, aux2.toArray());
					} else {
						// Peaks outside the second spectrum's x range keep their height unscaled.
						// Those inside are weighted by factor1 and get the second spectrum's y at
						// the array point unitsToArrayPoint returns for that x.
						double[] xS = spectraData.getSubSpectraDataX(i);
						double[] zS = spectraData.getSubSpectraDataY(i);
						for (int j = 0; j < xS.length; j++) {
							double currentX = xS[j];
							if (currentX >= this.spectraData2.getFirstX()
									&& currentX <= this.spectraData2.getLastX()) {
								zS[j] = zS[j] * this.factor1
										+ this.spectraData2.getY(this.spectraData2
												.unitsToArrayPoint(currentX)) * this.factor2;
							}
						}
					}
				}

				if (spectraData.isDataClassXY()) {
					if (this.spectraData2.isDataClassXY()) {
						// The sum is computed only over the overlap, from the larger first x to
						// the smaller last x.
						double fX = Math.max(spectraData.getFirstX(),
								spectraData2.getFirstX());
						double lX = Math.min(spectraData.getLastX(),
								spectraData2.getLastX());

						double mY = -Double.MAX_VALUE;
						double mY2 = -Double.MAX_VALUE;
						double low = Double.MAX_VALUE;
						double phNew1 = 1;
						double scale2 = this.factor2;
						double x1;
						double x2;
						int iX;
						int fiX;
						int iYp = 0;
						int fYp = 0;

						x1 = fX;
						x2 = lX;
						iYp = spectraData.unitsToArrayPoint(x1);
						// An out-of-range start falls back to the first point, and an end past the
						// data is clamped to the last point.
						if (iYp > spectraData.getNbPoints())
							iYp = 0;
						fYp = spectraData.unitsToArrayPoint(x2);
						if (fYp >= spectraData.getNbPoints())
							fYp = spectraData.getNbPoints() - 1;

						// Autoscaling: height range of the first spectrum
						if (this.autoscale) {
							// The upper bound is exclusive, so point fYp takes no part in the
							// height range. When autoscale is off, phNew1 stays 1 and is not used.
							for (int i1 = iYp; i1 < fYp; i1++) {
								if (spectraData.getY(i1) > mY)
									mY = spectraData.getY(i1);

								if (spectraData.getY(i1) < low)
									low = spectraData.getY(i1);

							}

							phNew1 = mY - low;
						}

						// Second spectrum
						iX = spectraData2.unitsToArrayPoint(x1);
						if (iX < 0)
							iX = 0;
						fiX = spectraData2.unitsToArrayPoint(x2);
						if (fiX >= spectraData2.getNbPoints())
							fiX = spectraData2.getNbPoints() - 1;

						// scale factor2 so that the second spectrum gets the height range of the first
						if (this.autoscale) {
							low = Double.MAX_VALUE;

							for (int i2 = iX; i2 < fiX; i2++) {
								if (spectraData2.getY(i2) > mY2)
									mY2 = spectraData2.getY(i2);

								if (spectraData2.getY(i2) < low)
									low = spectraData2.getY(i2);

							}

							// scale2 starts from factor2 for each sub-spectrum, so the stored
							// factor is kept. E.g. ranges 10 and 5 double it.
							if (mY2 > low)
								scale2 *= phNew1 / (mY2 - low);
						}

						// set X scale in function of number of channels of this
						// and spectraData2
						int count1 = Math.abs(iYp - fYp) + 1;
						// Counts are inclusive point spans in the overlap; mDX is the x step per
						// point of the first spectrum, used to walk x1 through it.
						int count2 = Math.abs(iX - fiX) + 1;
						double mDX = (x2 - x1) / (count1 - 1);

						x1 = fX;
						double ph1v = 0;
						int ph2 = 0;
						double[] data = spectraData.getSubSpectraDataY(i);
						double[] data2 = spectraData2.getSubSpectraDataY(i);

						// When the first spectrum has fewer points than the second in the overlap,
						// each of its points takes data2 at the index unitsToArrayPoint gives for
						// the running x1.
						if (count1 < count2) {
							for (int j = iYp; j <= fYp; j++) {
								int pos = spectraData2.unitsToArrayPoint(x1);

								data[j] = (data[j] * this.factor1)
										+ data2[pos] * scale2;
								x1 += mDX;
								// FIXME data2 is taken at the nearest point of x1,
								// without interpolation
							}
						} else {
							// average the points of spectraData2 that fall into each point of spectraData
							double ph1 = 0;
							// iaux carries over between values of j, so each point of the second
							// spectrum enters one average. E.g. second-spectrum points at x 0, 0.5
							// and 1, with the next first-spectrum x at 1, give the mean of all
							// three, and the next j starts at the fourth point.
							int iaux = spectraData2.unitsToArrayPoint(fX);
							for (int j = iYp; j <= fYp; j++) {
								double dataX = spectraData.getX(j + 1);
								int y1i = 1;
								ph1 = spectraData2.getY(iaux);
								double x2aux = spectraData2.getX(iaux++);
								while (x2aux < dataX) {
									ph1 += spectraData2.getY(iaux);
									x2aux = spectraData2.getX(iaux++);
									y1i++;
								}

								data[j] = (data[j] * this.factor1 + (ph1 * scale2 / y1i));
							}
						}
					} else {
						// not implemented yet
						try {
							// Setting a status here keeps the closing block from overwriting it
							// with OK.
							tmpJson.put("status", "Addition not posible. Non compatible dataclass");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						System.out.println("Addition not posible. Non compatible dataclass");
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// The entry is appended here because apply returns at once and skips the closing
				// block; sub-spectra already processed keep their changes.
				try {
					tmpJson.put("status", "Out of Bound");
					tmpJson.put("value", 0);
					if (jsonResult != null) {
						jsonResult.put(tmpJson);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				System.out.println("Out of Bound");
				return;
			}
		}

		// One entry is added per call, however many sub-spectra were combined, and value is always
		// 0.
		if (jsonResult != null) {
			try {
				if (!tmpJson.has("status")) {
					tmpJson.put("status", "OK");
				}
				tmpJson.put("value", 0);
				jsonResult.put(jsonResult.length(), tmpJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.ADDITION;
	}

	@Override
	public String getScriptingCommand() {
		// The second spectrum is written as the literal name spectraData2, followed by both
		// factors and the autoscale flag.
		StringBuilder command = new StringBuilder();
		command.append(this.getCommandName());
		command.append("(spectraData,spectraData2,");
		command.append(this.factor1);
		command.append(",");
		command.append(this.factor2);
		command.append(",");
		command.append(this.autoscale);
		command.append(");\r\n");
		return command.toString();
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// Without a second spectrum only scaling is done, so any input passes. Otherwise
		// sub-spectrum counts must match, and an XY first spectrum with a peak-class second one is
		// refused.
		if (spectraData2 == null)
			return true;
		if (spectraData.getNbSubSpectra() == spectraData2.getNbSubSpectra()) {
			if (spectraData.isDataClassPeak()
					&& spectraData2.isDataClassPeak())
				return true;
			if (spectraData.isDataClassXY() && spectraData2.isDataClassXY())
				return true;
			if (spectraData.isDataClassPeak() && spectraData2.isDataClassXY())
				return true;
		}
		return false;
	}

	public SpectraData getSpectraData2() {
		return spectraData2;
	}

	public void setSpectraData2(SpectraData spectraData2) {
		this.spectraData2 = spectraData2;
	}

	public double getFactor1() {
		return factor1;
	}

	public void setFactor1(double factor1) {
		this.factor1 = factor1;
	}

	public double getFactor2() {
		return factor2;
	}

	public void setFactor2(double factor2) {
		this.factor2 = factor2;
	}

	public boolean isAutoscale() {
		return autoscale;
	}

	public void setAutoscale(boolean autoscale) {
		this.autoscale = autoscale;
	}
}
