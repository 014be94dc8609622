/*
 * Adds a second spectrum into the first, sub-spectrum by sub-spectrum, writing results into the
 * first spectrum's arrays with factor1 on the first and factor2 on the second. With no second
 * spectrum it only scales the first by factor1. Two peak tables are merged by X, and a peak table
 * takes values sampled from a continuous second spectrum. Two continuous spectra are combined over
 * their shared X range, optionally rescaling the second to the first's Y range. One JSON entry
 * describing the outcome goes into the inherited jsonResult when that is present.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

import cern.colt.list.DoubleArrayList;

public class AddSpectraDatasFilter extends SpectraFilter {

	private SpectraData spectraData2;

	private double factor1;

	private double factor2;

	private boolean autoscale;

	public AddSpectraDatasFilter(SpectraData spectraData2) {
		super();
		this.spectraData2 = spectraData2;
		factor1 = 1.0;
		factor2 = 1.0;
		autoscale = true;
	}

	/**
	 * autoscale is not set here, so it keeps the Java default of false, unlike the other two
	 * constructors.
	 */
	public AddSpectraDatasFilter(SpectraData spectraData2,
			double factor1, double factor2) {
		super();
		this.spectraData2 = spectraData2;
		this.factor1 = factor1;
		this.factor2 = factor2;
	}

	public AddSpectraDatasFilter(SpectraData spectraData2,
			double factor1, double factor2, boolean autoscale) {
		super();
		this.spectraData2 = spectraData2;
		this.factor1 = factor1;
		this.factor2 = factor2;
		this.autoscale = autoscale;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.obvobex.hook.nemo.filters.SpectraFilter#apply(org
	 * .obvobex.hook.nemo.SpectraData)
	 */
	@Override
	public void apply(SpectraData spectraData1) {
		// The entry is created before the loop so that the branches can set a status, which the
		// closing block keeps instead of writing OK.
		JSONObject jsonFilter = new JSONObject();
		try {
			jsonFilter.put("filter", this.getScriptingCommand());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		for (int i = 0; i < spectraData1.getNbSubSpectra(); i++) {
			try {
				if (spectraData2 == null) {
					spectraData1.setActiveElement(i);

					double[] vars1 = spectraData1.getSubSpectraDataY(i);

					for (int j = 0; j < vars1.length; j++) {

						vars1[j] = vars1[j] * factor1;

					}

					// Each sub-spectrum is scaled in turn; the result entry is appended after the
					// loop.
					continue;
				}
				if (spectraData1.isDataClassPeak()) {
					if (spectraData2.isDataClassPeak()) {
						spectraData1.setActiveElement(i);
						spectraData2.setActiveElement(i);
						
						double[] vars1 = spectraData1.getSubSpectraDataX(i);
						double[] vars2 = spectraData1.getSubSpectraDataY(i);

						double[] varsZ1 = spectraData2.getSubSpectraDataX(i);
						double[] varsZ2 = spectraData2.getSubSpectraDataY(i);

						double minX = Math.min(spectraData1.getFirstX(), spectraData2.getFirstX());
						double maxX = Math.max(spectraData1.getLastX(), spectraData2.getLastX());

						DoubleArrayList list1 = new DoubleArrayList();
						DoubleArrayList list2 = new DoubleArrayList();

						// This merges two peak lists sorted by X, taking the smaller X first and
						// summing Y where the X values are equal. The merge stops when either list
						// runs out; any remaining peaks of either list are appended afterwards.
						int sIndex1 = 0;
						int sIndex2 = 0;
						// limit bounds the loop by the total peak count; each pass consumes at
						// least one peak, so the break is reached first. Example: X lists [1, 3]
						// and [2, 3] yield 1, 2 and 3, with the Y at 3 being the two scaled values
						// summed.
						int limit = vars1.length + varsZ1.length;
						
						for (int j = 0; j < limit; j++) {
							if (sIndex2 >= varsZ1.length || sIndex1 >= vars1.length)
								break;
							if (vars1[sIndex1] < varsZ1[sIndex2]) {
								
								list1.add(vars1[sIndex1]);
								list2.add(vars2[sIndex1] * factor1);

								sIndex1++;
							} else if (vars1[sIndex1] > varsZ1[sIndex2]) {
								list1.add(varsZ1[sIndex2]);
								list2.add(varsZ2[sIndex2] * factor2);

								sIndex2++;
							} else {
								list1.add(varsZ1[sIndex2]);
								list2.add(vars2[sIndex1] * factor1 + varsZ2[sIndex2]
										* factor2);
								sIndex1++;
								sIndex2++;
							}
						}

						for (int j = sIndex1; j < vars1.length; j++) {
							list1.add(vars1[sIndex1]);
							list2.add(vars2[sIndex1] * factor1);
							sIndex1++;
						}

						for (int j = sIndex2; j < varsZ1.length; j++) {
							list1.add(varsZ1[sIndex2]);
							list2.add(varsZ2[sIndex2] * factor2);
							sIndex2++;
						}

						spectraData1.setFirstX(minX);
						spectraData1.setLastX(maxX);
						spectraData1.setNbPoints(list1.size());
						// trimToSize makes the backing array exactly as long as the list, so
						// elements() hands over arrays with no unused tail.
						list1.trimToSize();
						list2.trimToSize();
						spectraData1.setSubSpectraDataX(i, list1.elements());
						spectraData1.setSubSpectraDataY(i, list2.elements());

					} else {
						// The second spectrum is not a peak table and the current is peak
						double[] vars1 = spectraData1.getSubSpectraDataX(i);
						double[] vars2 = spectraData1.getSubSpectraDataY(i);
						for (int j = 0; j < vars1.length; j++) {

							// Peaks outside the second spectrum's X range keep their Y. Peaks
							// inside get the continuous Y at the matching array point added,
							// scaled by factor2.
							if (vars1[j] >= spectraData2.getFirstX()
									&& vars1[j] <= spectraData2.getLastX()) {
								double xValue = vars1[j];
								int xIndex = spectraData2.unitsToArrayPoint(xValue);
								double yValue = spectraData2.getY(xIndex);
								vars2[j] = vars2[j] * factor1 + yValue * factor2;
							}
							
						}
					}
				}

				if (spectraData1.isDataClassXY()) {

					if (spectraData2.isDataClassXY()) {
						// The overlap runs from the larger first X to the smaller last X.
						double minX = Math.max(spectraData1.getFirstX(), spectraData2.getFirstX());
						double maxX = Math.min(spectraData1.getLastX(), spectraData2.getLastX());

						double vmax = -Double.MAX_VALUE;
						double vmin = Double.MAX_VALUE;
						double range1 = 1;
						double scaledFactor2 = factor2;
						// xindex and lastindex locate the overlap among the first spectrum's
						// points, with lastindex capped at the last point; the autoscale scan
						// below covers xindex up to but not including lastindex.
						int xindex = spectraData1.unitsToArrayPoint(minX);
						if (xindex > spectraData1.getNbPoints()) {
							xindex = 0;
						}
						int lastindex = spectraData1.unitsToArrayPoint(maxX);
						if (lastindex >= spectraData1.getNbPoints()) {
							lastindex = spectraData1.getNbPoints() - 1;
						}
						if (autoscale) {
							for (int j = xindex; j < lastindex; j++) {
								if (spectraData1.getY(j) > vmax)
									vmax = spectraData1.getY(j);
								if (spectraData1.getY(j) < vmin)
									vmin = spectraData1.getY(j);
							}

							range1 = (vmax - vmin);

						}
						int xindex2 = spectraData2.unitsToArrayPoint(minX);
						if (xindex2 < 0) {
							xindex2 = 0;
						}
						int lastindex2 = spectraData2.unitsToArrayPoint(maxX);
						if (lastindex2 >= spectraData2.getNbPoints()) {
							lastindex2 = spectraData2.getNbPoints() - 1;
						}
						if (autoscale) {
							vmax = -Double.MAX_VALUE;
							vmin = Double.MAX_VALUE;
							for (int j = xindex2; j < lastindex2; j++) {
								if (spectraData2.getY(j) > vmax)
									vmax = spectraData2.getY(j);
								if (spectraData2.getY(j) < vmin)
									vmin = spectraData2.getY(j);
							}

							// Autoscale matches the second spectrum's Y range in the overlap to
							// the first's. Example: ranges 10 and 2 multiply factor2 by 5. A local
							// copy is scaled, so the field keeps its value.
							if (vmax > vmin)
								scaledFactor2 = factor2 * range1 / (vmax - vmin);

						}

						// Point counts include both ends. Example: xindex 10 and lastindex 19 give
						// 10 points, so size_row is a ninth of the overlap width.
						int pointCount1 = Math.abs(xindex - lastindex) + 1;

						int pointCount2 = Math.abs(xindex2 - lastindex2) + 1;

						// The step through the overlap is one first-spectrum point width.
						double size_row = (maxX - minX) / (pointCount1 - 1);

						double x = minX;

						double[] sbP1 = spectraData1.getSubSpectraDataY(i);
						double[] sbP2 = spectraData2.getSubSpectraDataY(i);
						
						// When the first spectrum has fewer overlap points, each of its points
						// gets the second spectrum's Y at the index that unitsToArrayPoint gives
						// for x, as x advances by size_row.
						if (pointCount1 < pointCount2) {

							for (int j = xindex; j <= lastindex; j++) {
								int textPointer = spectraData2.unitsToArrayPoint(x);

								sbP1[j] = sbP1[j] * factor1 + sbP2[textPointer]
										* scaledFactor2;
								x += size_row;
							}

						} else {
							// Otherwise index1 walks forward through the second spectrum and is
							// not reset between first-spectrum points. For each first point it
							// sums second-spectrum Y from index1 while the next second X is below
							// the first spectrum's next X, then adds the mean. Example: with first
							// X at 1 and 2 and second X at 1, 1.5 and 2, the first point averages
							// the Y at 1 and 1.5 (countdiv 2), and index1 then sits at X 2.
							int index1 = spectraData2
									.unitsToArrayPoint(minX);
							int countdiv = 1;

							for (int j = xindex; j <= lastindex; j++) {
								double sum = spectraData2.getY(index1 );
								double fv = spectraData1.getX(j+1);
								
								double value = spectraData2.getX(++index1);
								countdiv = 1;
								
								// average the points of the second spectrum up to the next X
								while (value < fv) {
									sum = sum + spectraData2.getY(index1);
									value = spectraData2.getX(++index1);
									countdiv++;
								}
								
								sbP1[j] = sbP1[j] * factor1 + sum * scaledFactor2 / countdiv;
							}

						}
						
					} else {
						// not compatible
						try {
							// The status is set but the loop goes on, so later sub-spectra are
							// tried the same way.
							jsonFilter.put("status","Addition not posible. Non compatible dataclass");
							} catch (JSONException e) {
								e.printStackTrace();
								}
						System.out
								.println("Addition not posible. Non compatible dataclass");
					}

				}

			} catch (ArrayIndexOutOfBoundsException e) {
				// An out-of-range index ends the whole filter: the entry gets status Out of Bound
				// and is added, and sub-spectra already handled keep their changes.
				try {
					jsonFilter.put("status", "Out of Bound");
					jsonFilter.put("value", 0);
					if (jsonResult != null)
						jsonResult.put(jsonFilter);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				System.out.println("Out of Bound");
				return;
			}
		}
		if (jsonResult != null) {
			
			try {
				if( ! jsonFilter.has("status") )
					jsonFilter.put("status", "OK");
				jsonFilter.put("value", 0);
				jsonResult.put(jsonResult.length(), jsonFilter);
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

		// The command lists factor1, factor2 and autoscale in the order the four-argument
		// constructor takes them.
		return getCommandName() + "(spectraData,spectraData2," + factor1 + ","
				+ factor2 + "," + autoscale + ");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData data) {
		// With no second spectrum any data qualifies. Otherwise the sub-spectrum counts must
		// match, and the classes must be peak with peak, XY with XY, or peak with an XY second
		// spectrum; XY first with a peak second is refused.
		if (spectraData2 == null)
			return true;
		if (data.getNbSubSpectra() == spectraData2.getNbSubSpectra()) {
			if (data.isDataClassPeak() && spectraData2.isDataClassPeak())
				return true;
			if (data.isDataClassXY() && spectraData2.isDataClassXY())
				return true;
			if (data.isDataClassPeak() && spectraData2.isDataClassXY())
				return true;
			return false;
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
