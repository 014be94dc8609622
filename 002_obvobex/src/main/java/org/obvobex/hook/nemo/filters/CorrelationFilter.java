/*
 * Replaces the Y values of each sub-spectrum with a sliding weighted sum against the filter
 * kernel, without reversing the kernel. Without keepNbPoints, only full windows are kept, so the
 * spectrum shrinks. firstX, lastX, nbPoints and any stored X array are then trimmed to match. With
 * keepNbPoints, the window starts half a kernel before the data, and edge samples stand in for
 * points outside it. A kernel of even length also moves firstX and lastX back by half a step.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationFilter extends SpectraFilter {
	private double[] filter;
	private boolean keepNbPoints = false;

	public CorrelationFilter(double[] filter) {
		this.filter = filter;
	}

	public CorrelationFilter(double[] filter, boolean keepNbPoints) {
		this.filter = filter;
		this.keepNbPoints = keepNbPoints;
	}

	@Override
	public void apply(SpectraData spectraData) {
		int nbSubSpectra = spectraData.getNbSubSpectra();
		int filterLength = filter.length;

		for (int spectra = 0; spectra < nbSubSpectra; spectra++) {
			spectraData.setActiveElement(spectra);

			double array[] = spectraData.getSubSpectraDataY(spectra);
			double currentY, result[], newArray[];

			int nbPoints = array.length;
			int startIndex = 0;

			if (keepNbPoints) {
				result = new double[nbPoints];
				// This centres the window: a 5-point kernel starts at -2. result[0] therefore
				// counts array[0] three times, through clamping, plus array[1] and array[2].
				startIndex = -filterLength / 2;
			} else {
				// This is the number of full windows: 10 points and a 3-point kernel give 8
				// results. Because of abs, a kernel longer than the data still gives a positive
				// length, and clamping fills in the missing samples.
				result = new double[Math.abs(array.length - filter.length) + 1];
			}

			for (int k = 0; k < result.length; k++) {
				double ysum = 0.0;
				for (int l = 0; l < filterLength; l++) {
					// Indices outside the array reuse the first or last sample.
					if (startIndex + l < 0) {
						currentY = array[0];
					} else if (startIndex + l >= nbPoints) {
						currentY = array[nbPoints - 1];
					} else {
						currentY = array[startIndex + l];
					}

					ysum += currentY * filter[l];
				}

				result[k] = ysum;
				startIndex++;
			}

			spectraData.setSubSpectraDataY(spectra, result);
			// The X spacing comes from the current first and last X and point count, before the
			// range is trimmed.
			double stepX = (spectraData.getLastX() - spectraData.getFirstX())
					/ (spectraData.getNbPoints() - 1);

			if (result.length != nbPoints) {
				// c is the number of steps dropped at the start. A 3-point kernel drops 1 step at
				// each end. A 4-point kernel gives c = 2: 2 steps at the start and 1 at the end.
				// The half-step correction below then makes it 1.5 steps at each end.
				double c = Math.ceil((double) (filter.length - 1) / 2);
				spectraData.setFirstX(spectraData.getFirstX() + stepX * c);

				if (filterLength % 2 == 0) {
					spectraData.setLastX(spectraData.getLastX() - stepX
							* (c - 1));
				} else {
					spectraData.setLastX(spectraData.getLastX() - stepX * c);
				}

				spectraData.setNbPoints(result.length);
			}

			// (2f - step) / 2 equals f - step / 2. This also runs when keepNbPoints is set and no
			// trimming happened.
			if (filterLength % 2 == 0) {
				spectraData
						.setFirstX((spectraData.getFirstX() * 2 - stepX) / 2);
				spectraData
						.setLastX((spectraData.getLastX() * 2 - stepX) / 2);
			}

			// apply X stuff: a stored X array is cut like the Y array, each kept x at the centre of
			// its window, so peaks keep their own positions.
			double[] oldX = spectraData.getSubSpectraDataX(spectra);
			if (oldX != null && result.length != nbPoints && nbPoints >= filterLength) {
				newArray = new double[result.length];
				for (int i = newArray.length - 1; i >= 0; i--) {
					// Each result takes the mean of the one or two middle X values of its window.
					// A 4-point kernel averages oldX[i+1] and oldX[i+2]; a 3-point kernel uses
					// oldX[i+1] twice.
					newArray[i] = (oldX[i + (filterLength - 1) / 2] + oldX[i + filterLength / 2]) / 2;
				}

				spectraData.setSubSpectraDataX(spectra, newArray);
			}

			spectraData.resetMinMax();
			spectraData.updateDefaults();
			spectraData.updateY();
		}

		if (jsonResult != null) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("filter", getScriptingCommand());
				jsonObj.put("status", "OK");
				jsonObj.put("value", 0);
				jsonResult.put(jsonResult.length(), jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.UNKNOWN;
	}

	@Override
	public String getScriptingCommand() {
		// If JSONArray cannot be built, tmp stays null and the command text contains "null".
		JSONArray tmp = null;
		try {
			tmp = new JSONArray(filter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getCommandName() + "(spectraData," + tmp + ");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		return true;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData nmrData) {
		return true;
	}

	public double[] getFilter() {
		return filter;
	}

	public void setFilter(double[] filter) {
		this.filter = filter;
	}
}
