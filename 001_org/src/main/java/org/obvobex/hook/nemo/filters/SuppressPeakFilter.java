/*
 * Removes from each peak-type sub-spectrum every point whose x lies inside a closed interval. XY
 * sub-spectra are first given explicit x arrays, so they can be filtered the same way. apply
 * visits the sub-spectra by index and makes each one active before touching it. It then orders the
 * interval so startX is the lower bound, pulls the spectrum's first or last x inward when the
 * interval covers that end, and compacts the x and y arrays. A status entry is appended to
 * jsonResult when one is set.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class SuppressPeakFilter extends SpectraFilter {
	/**
	 * Interval bounds; apply reorders them in place so that afterwards startX <= stopX, and
	 * getScriptingCommand reports them in that order.
	 */
	private double startX, stopX;

	public SuppressPeakFilter(double min, double max) {
		super();
		startX = min;
		stopX = max;
	}

	public SuppressPeakFilter(double min, double max, double actualX) {
		super();
		startX = min;
		stopX = max;
	}

	@Override
	public void apply(SpectraData spectra) {
		JSONObject o1 = new JSONObject();
		for (int j = 0; j < spectra.getNbSubSpectra(); j++) {
			spectra.setActiveElement(j);
			if (spectra.isDataClassXY()) {
				System.out.println("Is XY");
				double dx[] = new double[spectra.getNbPoints()];
				// Each point index is converted to its x value, giving XY data an explicit x
				// array; the data class is then set to 2 before the peak check below.
				for (int i = spectra.getNbPoints() - 1; i >= 0; i--) {
					dx[i] = spectra.arrayPointToUnits(i);
				}
				spectra.setSubSpectraDataX(j, dx);
				spectra.setDataClass(2);
			}
			if (spectra.isDataClassPeak()) {
				try {
					o1.put("info", "Filling with zeroes");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				double min = Math.min(startX, stopX);
				stopX = Math.max(startX, stopX);
				startX = min;
				double dx[] = spectra.getSubSpectraDataX(j);
				double dy[] = spectra.getSubSpectraDataY(j);
				boolean include[] = new boolean[dx.length];
				int i;
				int end2 = 0;
				// Points inside [startX, stopX], ends included, are dropped, and end2 counts those
				// kept to size the new arrays; for example x = {1,2,3,4} with interval 2..3 keeps
				// 1 and 4, so end2 = 2.
				for (i = dx.length - 1; i >= 0; i--) {
					if ((dx[i] >= startX) && (dx[i] <= stopX)) {
						include[i] = false;
					} else {
						include[i] = true;
						end2++;
					}
				}
				System.out.println(dx[dx.length - 1] + " " + dx[0]);
				double dx2[] = new double[end2];
				double dy2[] = new double[end2];

				int end3 = 0;

				// Descending axes are swapped for the bound checks below and swapped back after
				boolean descending = spectra.getFirstX() > spectra.getLastX();
				if (descending) {
					double t = spectra.getFirstX();
					spectra.setFirstX(spectra.getLastX());
					spectra.setLastX(t);
				}
				// An interval reaching past an end moves that end inward: with first x 0, last x
				// 10 and interval 8..12, lastX becomes 8.
				if ((startX < spectra.getLastX()) && (stopX >= spectra.getLastX())) {
					spectra.setLastX(startX);
				}
				if ((stopX > spectra.getFirstX()) && (startX <= spectra.getFirstX())) {
					spectra.setFirstX(stopX);
				}
				if (descending) {
					double t = spectra.getFirstX();
					spectra.setFirstX(spectra.getLastX());
					spectra.setLastX(t);
				}

				// The source is walked from its first index, so the kept points keep their order.
				for (i = 0; i < dx.length; i++) {
					if (include[i]) {

						dx2[end3] = dx[i];
						dy2[end3] = dy[i];
						end3++;
					}
				}

				spectra.setSubSpectraDataX(j, dx2);
				spectra.setSubSpectraDataY(j, dy2);
				spectra.setNbPoints(end2);

				spectra.updateY();
			}
		}
		if (jsonResult != null) {
			try {
				o1.put("filter", getScriptingCommand());
				o1.put("status", "OK");
				jsonResult.put(jsonResult.length(), o1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public String getScriptingCommand() {
		StringBuilder sb = new StringBuilder();
		sb.append(getCommandName());
		sb.append("(");
		sb.append("spectraData");
		sb.append(",");
		sb.append(startX);
		sb.append(",");
		sb.append(stopX);
		sb.append(");\r\n");
		return sb.toString();
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.UNKNOWN;
	}

	public double getStartX() {
		return startX;
	}

	public void setStartX(double min) {
		this.startX = min;
	}

	public double getStopX() {
		return stopX;
	}

	public void setStopX(double max) {
		this.stopX = max;
	}

}
