/*
 * Works out which carbons can be matched to which experimental HMBC columns, given a grouping of
 * protons per signal. allPosibleAssignments first combines the theoretical HMBC rows of each
 * signal's protons and transposes the experimental matrix, so both become one row per column and
 * one entry per signal. getAllPossibleAssigments then lists, for each experimental column, the
 * theoretical columns with an identical signal profile. exploreTree backtracks over those lists,
 * using complainRestrictions to keep the picks distinct. The HMBC matrices must be set through the
 * setters before the first call, and the HSQC matrices come only from the four-argument
 * constructor.
 */
package org.obvobex.hook.nemo.nmr;

import java.util.TreeMap;
import java.util.Vector;

import cern.colt.list.IntArrayList;
import org.json.JSONArray;
import org.json.JSONException;

public class AutoAssign13C {

	/**
	 * When hsqcE is left null, allPosibleAssignments skips the whole HSQC step and passes null
	 * matrices down to the search.
	 */
	byte hsqcT[][] = null;
	byte hsqcE[][] = null;
	/**
	 * hmbcT has one row per proton atom and hmbcE one row per signal; both must have the same
	 * number of columns.
	 */
	byte hmbcT[][] = null;
	byte hmbcE[][] = null;
	int signals[];
	int diaList[];
	TreeMap hsqcLines;
	TreeMap hmbcLines;
	/**
	 * When true, exploreTree returns only the solution count and the number of visited nodes, not
	 * the assignments themselves.
	 */
	boolean countSolutions = false;

	public AutoAssign13C(int diaList[], int signals[], byte hsqcT[][],
			byte hsqcE[][]) {
		super();
		this.diaList = diaList;
		this.signals = signals;
		this.hsqcE = hsqcE;
		this.hsqcT = hsqcT;
	}

	public AutoAssign13C(int diaList[], int signals[]) {
		super();
		this.diaList = diaList;
		this.signals = signals;
	}

	/**
	 * This method takes as an input an array of equivalent diastereotopics per
	 * proton and uses the HMBC correlations to find the carbon assignments
	 * 
	 * @param degenByHAssigment
	 * @return
	 */
	public JSONArray allPosibleAssignments(JSONArray degenByHAssigment) {
		// Only the column counts are compared; the row counts may differ, because
		// degenByHAssigment links signals to proton rows.
		if (hmbcT[0].length != hmbcE[0].length) {
			System.out.println("Not equal size");
			return new JSONArray();
		}
		int i, j, m;
		int mult = hmbcE.length;
		int nC = hmbcT[0].length;
		// Indexed [column][signal], so each row is one column's profile across all signals.
		byte cAssignedT[][] = new byte[nC][mult];
		byte cAssignedE[][] = new byte[nC][mult];
		try {
			for (i = mult - 1; i >= 0; i--) {
				JSONArray candidates = degenByHAssigment.getJSONArray(i);
				for (j = candidates.length() - 1; j >= 0; j--) {
					int iProton = candidates.getInt(j);
					for (m = nC - 1; m >= 0; m--) {
						// A column is set for a signal if any proton grouped under it correlates
						// there, e.g. protons 1 and 3 with rows {0,1,4,5} and {0,1,3,4,5} give
						// columns 0,1,3,4,5.
						cAssignedT[m][i] |= hmbcT[iProton][m];
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Transposes hmbcE into the same [column][signal] layout, so its rows can be compared
		// directly with those of cAssignedT.
		for (i = mult - 1; i >= 0; i--) {
			for (j = cAssignedE.length - 1; j >= 0; j--) {
				cAssignedE[j][i] = hmbcE[i][j];
			}
		}

		byte cAssignedH2T[][] = null;
		byte cAssignedH2E[][] = null;
		// Builds the same kind of matrices from the HSQC data, reading only the first multH proton
		// groups.
		if (hsqcE != null) {
			int multH = hsqcE.length;
			int nCH = hsqcT[0].length;
			cAssignedH2T = new byte[nCH][multH];
			cAssignedH2E = new byte[nCH][multH];
			try {
				for (i = multH - 1; i >= 0; i--) {
					JSONArray candidates = degenByHAssigment.getJSONArray(i);
					for (j = candidates.length() - 1; j >= 0; j--) {
						int iProton = candidates.getInt(j);
						for (m = nCH - 1; m >= 0; m--) {
							cAssignedH2T[m][i] |= hsqcT[iProton][m];
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			for (i = multH - 1; i >= 0; i--) {
				for (j = cAssignedH2E.length - 1; j >= 0; j--) {
					cAssignedH2E[j][i] = hsqcE[i][j];
				}
			}

		}

		// Element j is the list of theoretical columns whose profile equals experimental column j.
		Vector candidates = getAllPossibleAssigments(cAssignedT, cAssignedE);

		return exploreTree(candidates, cAssignedE.length, cAssignedH2T,
				cAssignedH2E);
	}

	private JSONArray exploreTree(Vector candidates, int nC,
			byte asignedH2T[][], byte asignedH2E[][]) {
		int i, k, nAssigmentsFound = 0, nodes = 0;
		int start[] = new int[nC];
		int end[] = new int[nC];
		JSONArray assignments = new JSONArray();

		for (i = 0; i < nC; i++) {
			start[i] = -1;
			// An empty candidate list gives end = -1, so position 0 can never advance and the
			// search yields no assignment.
			end[i] = ((IntArrayList) candidates.get(i)).size() - 1;
		}

		// Depth-first search: start[p] is the candidate index picked at position p, and -1 means
		// not yet picked. Every position after pos stays at -1, because backtracking resets it.
		int pos = 0;
		while (pos >= 0) {
			nodes++;
			if (pos < nC) {
				if (start[pos] < end[pos]) {
					start[pos]++;
					// Failing the check leaves pos unchanged, so the next loop pass tries that
					// position's next candidate.
					if (complainRestrictions(pos, candidates, start, asignedH2T,
							asignedH2E)) {
						pos++;
					} else {
						continue;
					}
				} else {
					start[pos] = -1;
					pos--;
					continue;
				}
			} else {
				if (!this.isCountSolutions()) {
					JSONArray cAssignment = new JSONArray();
					for (k = 0; k < nC; k++) {
						JSONArray cSignal = new JSONArray();
						// Candidate indexes are offset by the number of proton rows. With 5 rows,
						// theoretical column 2 is reported as 7.
						cSignal.put((((IntArrayList) candidates.get(k))
								.get(start[k]) + hmbcT.length));
						cAssignment.put(cSignal);
					}

					assignments.put(cAssignment);

				}
				nAssigmentsFound++;
				// Stepping back after a full solution makes the last position try its next
				// candidate, so every solution is enumerated.
				pos--;
				continue;
			}
		}

		if (this.isCountSolutions()) {
			// In counting mode the returned array holds exactly these two numbers.
			assignments.put(nAssigmentsFound);
			assignments.put(nodes);
		}
		return assignments;
	}

	private boolean complainRestrictions(int pos, Vector candidates, int start[],
			byte directM[][], byte hmbc[][]) {
		int i;
		int cCandidate = ((IntArrayList) candidates.get(pos)).get(start[pos]);

		// Because unset positions are -1 and are skipped, only the earlier picks are compared; the
		// HSQC matrices are not read here.
		for (i = start.length - 1; i >= 0; i--) {
			if (start[i] != -1) {
				if (i != pos) {
					int cCandidate2 = ((IntArrayList) candidates.get(i))
							.get(start[i]);
					if (cCandidate2 == cCandidate) {
						return false;
					}

				}
			}
		}
		return true;
	}

	/**
	 * Get all possible assigments
	 * 
	 * @param hmbcT
	 * @param hmbcE
	 * @return
	 */
	private Vector getAllPossibleAssigments(byte[][] hmbcT, byte[][] hmbcE) {
		// Rows are columns and entries are signals, so nC here is the signal count. A match needs
		// every entry to be equal, not just an overlap.
		int mult = hmbcT.length;
		int mult2 = hmbcE.length;
		int nC = hmbcT[0].length;

		int i, j, k;
		Vector signalMols = new Vector();
		for (j = 0; j < mult2; j++) {
			IntArrayList molecules = new IntArrayList();
			for (i = 0; i < mult; i++) {
				boolean equal = true;
				for (k = nC - 1; k >= 0; k--) {
					if (hmbcT[i][k] != hmbcE[j][k]) {
						equal = false;
						break;
					}
				}
				if (equal != false) {
					molecules.add(i);
				}
			}
			signalMols.add(molecules);
		}
		return signalMols;

	}

	/**
	 * @param hmbcT
	 *            the hmbcT to set
	 */
	public void setHmbcT(byte[][] hmbcT) {
		this.hmbcT = hmbcT;
	}

	/**
	 * @param hmbcE
	 *            the hmbcE to set
	 */
	public void setHmbcE(byte[][] hmbcE) {
		this.hmbcE = hmbcE;
	}

	/**
	 * @return the countSolutions
	 */
	public boolean isCountSolutions() {
		return countSolutions;
	}

	/**
	 * @param countSolutions
	 *            the countSolutions to set
	 */
	public void setCountSolutions(boolean countSolutions) {
		this.countSolutions = countSolutions;
	}

	/**
	 * Builds a small example with five proton atoms and three signals. Each proton grouping
	 * returned by AutoAssign is fed to this class, and the carbon assignments for it are printed.
	 */
	public static void main(String args[]) {
		String atoms[] = { "did@`APDjU^nBBH@FHFP@",
				"did@`APDjUZnBBH@FHFP@", "did@`NPDjUfaBB`cJ@Xci@",
				"did@`JPDjYUaBH`@FHjP@", "did@`APLdbRQk``b@AbAd@" };

		String parent[] = { "daD@@LdRTIT@E@@q@Q@", "daD@@DieZXBB@Ab@b@",
				"daD@@DeeVz`@@Ab@b@", "daD@@DimVz`@@Ab@b@",
				"daD@@DjUZxHH@Ab@b@", "daD@@DiWRh@J@Ab@b@" };

		int diaList[] = { 3, 2, 2, 2, 1 };

		byte cosyT[][] = new byte[atoms.length][atoms.length];
		cosyT[0][0] = 1;
		cosyT[0][2] = 1;
		cosyT[1][1] = 1;
		cosyT[1][3] = 1;
		cosyT[1][4] = 1;
		cosyT[2][0] = 1;
		cosyT[2][2] = 1;
		cosyT[3][1] = 1;
		cosyT[3][3] = 1;
		cosyT[4][1] = 1;
		cosyT[4][4] = 1;
		byte t[][] = cosyT;

		int diaSignals[] = { 5, 3, 2 };
		byte cosyE[][] = new byte[diaSignals.length][diaSignals.length];
		cosyE[0][0] = 1;
		cosyE[1][1] = 1;
		cosyE[1][2] = 1;
		cosyE[2][1] = 1;
		cosyE[2][2] = 1;
		byte e[][] = cosyE;

		byte hmbcT[][] = new byte[atoms.length][atoms.length + 1];
		hmbcT[0][2] = 1;
		hmbcT[0][3] = 1;
		hmbcT[0][4] = 1;
		hmbcT[1][0] = 1;
		hmbcT[1][1] = 1;
		hmbcT[1][4] = 1;
		hmbcT[1][5] = 1;
		hmbcT[2][1] = 1;
		hmbcT[2][2] = 1;
		hmbcT[2][3] = 1;
		hmbcT[2][4] = 1;
		hmbcT[3][0] = 1;
		hmbcT[3][1] = 1;
		hmbcT[3][3] = 1;
		hmbcT[3][4] = 1;
		hmbcT[3][5] = 1;
		hmbcT[4][0] = 1;
		hmbcT[4][1] = 1;
		hmbcT[4][5] = 1;
		byte hT[][] = hmbcT;

		byte hmbcE[][] = new byte[diaSignals.length][atoms.length + 1];
		hmbcE[0][1] = 1;
		hmbcE[0][2] = 1;
		hmbcE[0][3] = 1;
		hmbcE[0][4] = 1;
		hmbcE[0][5] = 1;
		hmbcE[1][0] = 1;
		hmbcE[1][1] = 1;
		hmbcE[1][5] = 1;
		hmbcE[2][0] = 1;
		hmbcE[2][1] = 1;
		hmbcE[2][3] = 1;
		hmbcE[2][5] = 1;
		byte h[][] = hmbcE;

		try {
			// The degeneracy list and signal list are passed unchanged to both classes.
			AutoAssign implementation = new AutoAssign(diaList, diaSignals);
			implementation.setCosyE(e);
			implementation.setCosyT(t);
			implementation.setHmbcE(h);
			implementation.setHmbcT(hT);
			implementation.setCountSolutions(false);
			JSONArray assignmentsByHs = implementation.allPosibleAssignments();

			AutoAssign13C implementation2 = new AutoAssign13C(diaList,
					diaSignals);
			implementation2.setHmbcE(h);
			implementation2.setHmbcT(hT);
			for (int i = 0; i < assignmentsByHs.length(); i++) {
				System.out.println(implementation2
						.allPosibleAssignments(assignmentsByHs
								.getJSONArray(i)));
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

}
