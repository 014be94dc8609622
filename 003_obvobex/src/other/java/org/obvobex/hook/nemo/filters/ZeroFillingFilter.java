/*
 * Zero-fills spectra. zeroFillingX lengthens each sub-spectrum's Y array, and zeroFillingY appends
 * twice that many all-zero sub-spectra. Trailing points counted by $$ZEROPADDING stay at the end,
 * with the new zeros placed before them. It is applicable only when getDataType returns 2, and its
 * prerequisites defer to BrukerSpectraFilter.applyBrukerIfNeeded.
 */
package org.obvobex.hook.nemo.filters;

import java.util.Arrays;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class ZeroFillingFilter extends AbstractSpectraFilter {

	private int zeroFillingX = 0;
	private int zeroFillingY = 0;

	public ZeroFillingFilter() {
		zeroFillingX = 0;
		zeroFillingY = 0;
	}
	
	public ZeroFillingFilter(int zeroFillingX) {
		this.zeroFillingX = zeroFillingX;
		zeroFillingY = 0;
	}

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
		int oldSize = spectraData.getNbPoints();
		int newSize = oldSize + zeroFillingX;
		int nbSpectra = spectraData.getNbSubSpectra();
		// Number of trailing points kept at the end, read as a double with a default of 0 and
		// truncated to an int.
		int zeroPadding = (int) spectraData.getParamDouble("$$ZEROPADDING", 0.0);
		System.out.println("Applying zero filling\n"
				+ "zeroPadding: " + zeroPadding);
		if (zeroFillingX != 0) {
			for (int k = 0; k < nbSpectra; k++) {
				double[] newSubSpectraData = new double[newSize];
				// For example, with oldSize 100, zeroPadding 4 and zeroFillingX 28: indexes 0-95
				// copy unchanged, old 96-99 move to 124-127, and 96-123 stay zero.
				System.arraycopy(spectraData.getSubSpectraDataY(k), 0,
						newSubSpectraData, 0, oldSize - zeroPadding);
				System.arraycopy(spectraData.getSubSpectraDataY(k), oldSize
						- zeroPadding, newSubSpectraData, newSize - zeroPadding,
						zeroPadding);
				spectraData.setActiveElement(k);
				spectraData.setNbPoints(newSize);
				spectraData.setSubSpectraDataY(k, newSubSpectraData);
			}
		}
		if (zeroFillingY != 0) {
			// Uses the length produced by zeroFillingX, and each added sub-spectrum gets its own
			// clone.
			double[] zerofilledData = new double[newSize];
			Arrays.fill(zerofilledData, 0.0);
			// Each pass duplicates once, then overwrites index nbSpectra + k. For example,
			// zeroFillingY 3 gives six passes.
			for (int k = 0; k < zeroFillingY << 1; k++) {
				spectraData.duplicateSubSpectraData();
				spectraData.setSubSpectraDataY(nbSpectra + k,
						zerofilledData.clone());
			}

		}
		if (jsonResult != null) {
			JSONObject actionReport = new JSONObject();
			try {
				actionReport.put("filter", getScriptingCommand());
				actionReport.put("status", "OK");
				actionReport.put("value", 0);
				jsonResult.put(jsonResult.length(), actionReport);
			} catch (JSONException e) {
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
		return getCommandName() + "(spectraData," + zeroFillingX + ","
				+ zeroFillingY + ");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		return (spectraData.getDataType() == 2);
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return BrukerSpectraFilter.applyBrukerIfNeeded(spectraData);
	}

}
