package org.obvobex.hook.nemo.filters;

import java.util.Arrays;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends zeroFillingX zero points to every sub spectrum and, when zeroFillingY is non-zero,
 * appends 2 * zeroFillingY all-zero sub spectra.
 */
public class ZeroFillingFilter extends SpectraFilter {
	private int zeroFillingX = 0;
	private int zeroFillingY = 0;

	/**
	 * Create a filter that adds no points
	 */
	public ZeroFillingFilter() {
	}

	/**
	 * Create a filter with the specified zero X filling
	 * @param zeroFillingX number of points added in X
	 */
	public ZeroFillingFilter(int zeroFillingX) {
		this.zeroFillingX = zeroFillingX;
	}

	/**
	 * Create a filter with the specified zero X and Y filling
	 * @param zeroFillingX number of points added in X
	 * @param zeroFillingY number of sub spectra pairs added in Y
	 */
	public ZeroFillingFilter(int zeroFillingX, int zeroFillingY) {
		this.zeroFillingX = zeroFillingX;
		this.zeroFillingY = zeroFillingY;
	}

	public int getZeroFillingX() {
		return zeroFillingX;
	}

	public void setZeroFillingX(int zeroFillingX) {
		this.zeroFillingX = zeroFillingX;
	}

	public int getZeroFillingY() {
		return zeroFillingY;
	}

	public void setZeroFillingY(int zeroFillingY) {
		this.zeroFillingY = zeroFillingY;
	}

	@Override
	public void apply(SpectraData spectraData) {
		// detect current number of points and final number of points
		final int actSize = spectraData.getNbPoints();
		final int newSize = (actSize + zeroFillingX);
		final int nbElements = spectraData.getNbSubSpectra();
		// Number of trailing points kept at the very end, and it must not exceed actSize. Example:
		// actSize 1000, zeroPadding 24, zeroFillingX 1000 gives newSize 2000. Points 0..975 stay
		// in place, the last 24 move to 1976..1999, and zeros fill 976..1975.
		final int zeroPadding = (int) spectraData.getParamDouble("$$ZEROPADDING", 0d);

		System.out.println("Applying zero filling\nzeroPadding: " + zeroPadding);
		if (zeroFillingX != 0) {
			for (int k = 0; k < nbElements; k++) {
				double[] newData = new double[newSize];

				// the padded points of the original data are moved to the end of the new array
				System.arraycopy(spectraData.getSubSpectraDataY(k), 0, newData, 0, actSize - zeroPadding);
				System.arraycopy(spectraData.getSubSpectraDataY(k), actSize - zeroPadding, newData, newSize - zeroPadding, zeroPadding);

				// Element k is made active before setNbPoints, so the new count is set for each
				// sub spectrum in turn.
				spectraData.setActiveElement(k);
				spectraData.setNbPoints(newSize);
				spectraData.setSubSpectraDataY(k, newData);
			}
		}

		if (zeroFillingY != 0) {
			// create array filled with zeros
			double[] zeroFill = new double[newSize];
			Arrays.fill(zeroFill, 0d);

			// fill at the bottom
			for (int k = 0; k < zeroFillingY << 1; k++) {
				spectraData.duplicateSubSpectraData();
				spectraData.setSubSpectraDataY(nbElements + k, zeroFill.clone());
			}
		}


		// A result entry is added only when a result array was set, and its value is always 0.
		if (jsonResult != null) {
			JSONObject jsonRes = new JSONObject();
			try {
				jsonRes.put("filter", getScriptingCommand());
				jsonRes.put("status", "OK");
				jsonRes.put("value", 0);
				jsonResult.put(jsonResult.length(), jsonRes);
			} catch (JSONException e) {
				// pas de resultat en cas de pb.
				e.printStackTrace();
			}
		}
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.ZERO_FILLING;
	}

	@Override
	public String getScriptingCommand() {
		final StringBuilder sB = new StringBuilder(getCommandName());
		// Example: zeroFillingX 1024 and zeroFillingY 0 give "zeroFilling(spectraData,1024,0);"
		// followed by CR LF.
		sB.append("(spectraData,").append(zeroFillingX).append(",").append(zeroFillingY).append(");").append("\r\n");
		return sB.toString();
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		System.out.println("Data type: " + spectraData.getDataType());
		if (spectraData.getDataType() == 2)
			return true;
		else
			return false;

	}

	/**
	 * Applies the Bruker filter first if the input data needs it
	 */
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return BrukerSpectraFilter.applyBrukerIfNeeded(spectraData);
	}
}
