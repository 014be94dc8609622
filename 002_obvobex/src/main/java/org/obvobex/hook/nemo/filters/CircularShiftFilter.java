/*
 * Rotates the Y array of every sub-spectrum by circularShift points: left for a positive value,
 * right for a negative one. It then appends a scripting entry to jsonResult when that list exists.
 * Unlike the Bruker filter, it changes no parameters and works nothing out from the data.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class CircularShiftFilter extends SpectraFilter {

	private int circularShift = 0;

	public CircularShiftFilter(int zeroPadding) {
		this.circularShift = zeroPadding;
	}

	@Override
	public void apply(SpectraData spectraData) {
		// A left rotation by 1 turns [a,b,c] into [b,c,a]. The shift must not exceed nbPoints, or
		// arraycopy throws. tmp2 is reused by every sub-spectrum and copied back into each one's
		// array.
		if (circularShift > 0) {
			final int nbPoints = spectraData.getNbPoints();
			final double[] tmp2 = new double[nbPoints];

			final int nbSubSpectra = spectraData.getNbSubSpectra();

			double[] tmp;
			/**
			 * shifts the array for circularShift points to the left
			 */

			for (int elt = 0; elt < nbSubSpectra; elt++) {
				tmp = spectraData.getSubSpectraDataY(elt);
				System.arraycopy(tmp, circularShift, tmp2, 0, nbPoints
						- circularShift);
				System.arraycopy(tmp, 0, tmp2, nbPoints - circularShift,
						circularShift);
				System.arraycopy(tmp2, 0, tmp, 0, nbPoints);
			}

		} else if ((circularShift < 0)
				&& (spectraData.getNbPoints() + circularShift > 0)) {
			// The right rotation runs only when -circularShift is below nbPoints. A shift of -1
			// turns [a,b,c] into [c,a,b]. A shift of zero, or of -nbPoints or less, leaves the
			// data unchanged.
			final int nbPoints = spectraData.getNbPoints();
			final double[] tmp2 = new double[nbPoints];
			final int nbSubSpectra = spectraData.getNbSubSpectra();

			double[] tmp;
			/**
			 * the last -circularShift points will be placed to the left
			 */

			for (int elt = 0; elt < nbSubSpectra; elt++) {
				tmp = spectraData.getSubSpectraDataY(elt);
				System.arraycopy(tmp, nbPoints + circularShift, tmp2, 0,
						-circularShift);
				System.arraycopy(tmp, 0, tmp2, -circularShift, nbPoints
						+ circularShift);
				System.arraycopy(tmp2, 0, tmp, 0, nbPoints);
			}
		}

		if (jsonResult != null) {
			final JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("filter", getScriptingCommand());
				jsonObj.put("status", "OK");
				jsonObj.put("value", 0);
				jsonResult.put(jsonResult.length(), jsonObj);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getScriptingCommand() {
		return getCommandName() + "(spectraData," + circularShift + ");\r\n";
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.UNKNOWN;
	}

	public int getCircularShift() {
		return circularShift;
	}

	public void setCircularShift(int circularShift) {
		this.circularShift = circularShift;
	}

}
