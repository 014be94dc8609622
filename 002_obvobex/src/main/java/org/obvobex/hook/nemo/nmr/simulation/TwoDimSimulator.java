/*
 * Turns tab-separated peak tables into simulated 2D spectra. Each table is split into rows on line
 * breaks and into columns on tabs, and rows with too few columns are skipped. The bitmap HSQC
 * method looks up each row's linked index in the carbon table and adds a sine-shaped peak to a
 * 1024x1024 int grid. TOCSY builds a symmetric sparse matrix keyed by label and adds one peak per
 * non-zero entry. The two-argument HSQC returns the same lookup as a peak list instead of a
 * bitmap.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import java.util.Vector;

import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.list.IntArrayList;
import org.obvobex.hook.JsFunctionBase;
import cern.colt.matrix.DoubleFactory2D;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;

public class TwoDimSimulator extends JsFunctionBase {

	private static boolean debug = false;

	
	public static SpectraData fromMolFile(String molFile) {
		return null;
	}
	
	/***************************************************************************
	 * Simulates an HSQC spectrum as a 1024x1024 bitmap
	 * 
	 * @param hsqc the HSQC peak table
	 * @param hnmr the carbon peak table giving the vertical shifts
	 * @param peakWidthHNMR the horizontal peak width
	 * @param peakWidthC13 the vertical peak width
	 * @return the bitmap
	 **************************************************************************/

	public static int[][] HSQC(String hsqc, String hnmr, double peakWidthHNMR,
			double peakWidthC13) {
		String[] hsqcLines = hsqc.split("[\r\n]+");
		String[] hnmrLines = hnmr.split("[\r\n]+");
		// j counts only the filled slots, so the slots left over from skipped rows keep index 0
		// and shift 0.
		int[] indexes = new int[hnmrLines.length];
		double[] shifts = new double[indexes.length];
		int j = 0;
		for (String curLine : hnmrLines) {
			String[] podata = curLine.split("[\t]", -1);
			if (podata.length > 3) {
				indexes[j] = Integer.parseInt(podata[0]);
				shifts[j++] = Double.parseDouble(podata[2]);
			}
		}
		// Rows span 200 ppm and columns span 10 ppm over 1024 pixels. For example, peakWidthC13 =
		// 2 gives vz = 10 pixels, and peakWidthHNMR = 0.05 gives hz = (int) 5.12 = 5.
		int res = 1024;
		int[][] m = new int[res][res];
		int vz = (int) ((peakWidthC13 * res) / 200.0);
		int hz = (int) ((peakWidthHNMR * res) / 10.0);
		int[][] p = new int[vz][hz];
		// The kernel is a product of two half sine waves, so it is 0 on its edges and close to 255
		// at its centre.
		for (int k = vz - 1; k >= 0; k--) {
			for (int l = hz - 1; l >= 0; l--) {
				p[k][l] = (int) (255.0 * Math.sin(Math.PI * k / (vz - 1)) * Math
						.sin(Math.PI * l / (hz - 1)));
			}
		}
		for (String curLine : hsqcLines) {
			String[] podata = curLine.split("[\t]", -1);
			if (podata.length > 3) {
				double shifth = 0;
				int idx = Integer.parseInt(podata[1]);
				// This is a linear search; when no carbon row has this index, shifth stays 0.
				for (int i = 0; i < indexes.length; i++) {
					if (idx == indexes[i]) {
						shifth = shifts[i];
						break;
					}
				}
				double shiftv = Double.parseDouble(podata[2]);
				// The carbon-table shift sets the row and column 2 sets the column, each offset by
				// half the kernel so the peak is centred. For example, shifth = 100 gives 512 -
				// vz/2.
				int fv = (int) (shifth * res / 200.0) - vz / 2;
				int fh = (int) (shiftv * res / 10.0) - hz / 2;
				for (int k = vz - 1; k >= 0; k--) {
					for (int l = hz - 1; l >= 0; l--) {
						// Kernel cells falling outside the grid are dropped, and overlapping peaks
						// add up, so a cell can exceed 255.
						if ((fv + k >= 0) && (fv + k < res) && (fh + l >= 0)
								&& (fh + l < res)) {
							m[fv + k][fh + l] += p[k][l];
						}
					}
				}
			}
		}
		return m;
	}


	/***************************************************************************
	 * Simulates a TOCSY spectrum as a 1024x1024 bitmap
	 * 
	 * @param tocsy the proton peak table with its couplings
	 * @param peakWidthHNMR the peak width
	 * @return the bitmap
	 **************************************************************************/
	public static int[][] TOCSY(String tocsy, double peakWidthHNMR) {

		String[] tocsyLines = tocsy.split("[\r\n]+");
		// Shifts are indexed by label number, and there can never be more distinct labels than
		// lines.
		double shifts[] = new double[tocsyLines.length];

		int res = 1024;
		int[][] m = new int[res][res];
		int s = (int) ((peakWidthHNMR * res) / 10.0);
		int[][] p = new int[s][s];
		for (int k = s - 1; k >= 0; k--) {
			for (int l = s - 1; l >= 0; l--) {
				p[k][l] = (int) (255.0 * Math.sin(Math.PI * k / (s - 1)) * Math
						.sin(Math.PI * l / (s - 1)));
			}
		}


		boolean hasShifts = false;
		boolean hasLabels = false;
		Nucleus dimX = Nucleus.NUC_1H;

		// the first line tells whether the table has shifts and labels
		String[] podata = tocsyLines[0].split("[\t]", -1);
		try {
			if (podata[1].toUpperCase().contains("13C")
					|| (podata[1].toUpperCase().contains("C13"))) {
				dimX = Nucleus.NUC_13C;
			}
			// A non-numeric second column throws NumberFormatException, which is caught, so
			// hasShifts and hasLabels stay false.
			if (Integer.parseInt(podata[1]) > 0) {
				hasShifts = true;
			}
			if (hasShifts && !podata[3].isEmpty()) {
				hasLabels = true;
			}
		} catch (NumberFormatException e) {
		}


		DoubleMatrix2D coeffs = DoubleFactory2D.sparse.make(shifts.length, shifts.length);

		Vector labelsV = new Vector();

		// In this first pass each distinct label gets the next index in order of first appearance.
		// A repeated label overwrites its earlier shift.
		for (String curLine : tocsyLines) {
			podata = curLine.trim().split("[\t]", -1);
			if (podata.length > 2) {
				String label = podata[0];
				int labelNb = labelsV.indexOf(label);
				if (labelNb == -1) {
					labelNb = labelsV.size();
					labelsV.add(labelNb, label);
				}
				shifts[labelNb] = Double.valueOf(podata[2]);
			}
		}

		for (String curLine : tocsyLines) {
			podata = curLine.replaceAll("^\\s+", "").split("[\t]", -1);
			if (podata.length > 3) {
				int x = labelsV.indexOf(podata[0]);
				// Setting the diagonal to 7.0 makes every spin with couplings produce a diagonal
				// peak.
				coeffs.set(x, x, 7.0);
				int tot = podata.length;

				// each coupling takes three columns: label, skipped column, value
				for (int i = 6 - ((hasLabels ? 1 : 0) << 1); i < tot - 2;) {
					int idx = labelsV.indexOf(podata[i++]);
					i++;
					double value = Double.parseDouble(podata[i++]);
					if (idx != -1) {
						coeffs.set(x, idx, value);
					}
				}

			}
		}

		IntArrayList cx = new IntArrayList();
		IntArrayList cy = new IntArrayList();
		DoubleArrayList cc = new DoubleArrayList();
		coeffs.getNonZeros(cx, cy, cc);

		// This makes the matrix symmetric. A one-sided entry is copied across, and two differing
		// entries are both replaced by their mean; for example, 7.0 and 5.0 both become 6.0. Once
		// the pair is equal, its mirror entry is skipped.
		for (int i = 0; i < cx.size(); i++) {
			if (coeffs.get(cx.get(i), cy.get(i)) != coeffs.get(
					cy.get(i), cx.get(i))) {
				if (coeffs.get(
						cy.get(i), cx.get(i)) == 0.0) {
					coeffs.set(cy.get(i),
							cx.get(i), cc.get(i));
				} else {
					coeffs.set(cy.get(i),
							cx.get(i), (cc.get(i)
									+ coeffs.get(
											cy.get(i), cx.get(i))) / 2.0);
					coeffs.set(cx.get(i),
							cy.get(i), coeffs.get(
									cy.get(i), cx.get(i)));

				}
			}
		}


		// rebuild the coordinates vectors
		cx = new IntArrayList();
		// The list is gathered again so that the mirrored entries added above are included.
		cy = new IntArrayList();
		cc = new DoubleArrayList();
		coeffs.getNonZeros(cx, cy, cc);

		// Every non-zero (i, j) adds the same kernel at row shift i and column shift j, both on
		// the 10 ppm scale. The coupling value does not change the intensity.
		for (int i = 0; i < cx.size(); i++) {
			double shifth = shifts[cx.get(i)];
			double shifth2 = shifts[cy.get(i)];
			int fh = (int) (shifth * res / 10.0) - s / 2;
			int fh2 = (int) (shifth2 * res / 10.0) - s / 2;
			for (int k = s - 1; k >= 0; k--) {
				for (int l = s - 1; l >= 0; l--) {
					if ((fh + k >= 0) && (fh + k < res) && (fh2 + l >= 0)
							&& (fh2 + l < res)) {
						m[fh + k][fh2 + l] += p[k][l];
					}
				}
			}
		}

		return m;
	}
	/***************************************************************************
	 * Builds the HSQC peak list
	 * 
	 * @param hsqc the HSQC peak table
	 * @param hnmr the carbon peak table giving the vertical shifts
	 * @return one row per peak: id, horizontal shift, linked index, vertical shift
	 **************************************************************************/

	public static double[][] HSQC(String hsqc, String hnmr) {
		String[] hsqcLines = hsqc.split("[\r\n]+");
		String[] hnmrLines = hnmr.split("[\r\n]+");
		// Rows are allocated one per line, so rows past k for skipped lines stay all zero.
		double[][] m = new double[hsqcLines.length][4];
		int[] indexes = new int[hnmrLines.length];
		double[] shifts = new double[indexes.length];
		int l = 0;
		for (String curLine : hnmrLines) {
			String[] podata = curLine.split("[\t]", -1);
			if (podata.length > 3) {
				indexes[l] = Integer.parseInt(podata[0]);
				shifts[l] = Double.parseDouble(podata[2]);
				l++;
			}
		}
		int k = 0;
		for (String curLine : hsqcLines) {
			String[] podata = curLine.split("[\t]", -1);
			if (podata.length > 3) {
				double shifth = 0;
				int idx = Integer.parseInt(podata[1]);
				for (int i = 0; i < indexes.length; i++) {
					if (idx == indexes[i]) {
						shifth = shifts[i];
						break;
					}
				}
				// Columns hold the id, column 2's shift, the linked index, and the looked-up
				// carbon shift, which is 0 when that index is not found.
				m[k][0] = Integer.parseInt(podata[0]);
				m[k][1] = Double.parseDouble(podata[2]);
				m[k][2] = Integer.parseInt(podata[1]);
				m[k++][3] = shifth;
			}
		}
		return m;
	}
}
