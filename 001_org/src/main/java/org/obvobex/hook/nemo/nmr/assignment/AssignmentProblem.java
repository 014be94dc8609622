package org.obvobex.hook.nemo.nmr.assignment;

import cern.colt.list.DoubleArrayList;

import java.util.ArrayList;
import java.util.TreeMap;

import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A problem gathers relevant information to be used in a particular assignment
 * problem. Such a problem can be solved using an AssignmentSolver instance.
 * <p>
 * The datastructures of problem represent an assignment problem by byte
 * arrays. For example, nOe-constraints are byte matrices which contain a
 * non-zero value if there is an nOe-correlation between the two diastereotopic
 * atoms, otherwise 0.
 */
public final class AssignmentProblem {

	/**
	 * equivalences[i] is the nbEquivalent count of the i-th H atom in input order. The solver
	 * needs the counts assigned to signal s to sum exactly to integrals[s].
	 */
	int[] equivalences; // nbEquivalences
	int[] integrals;

	// Constraint matrices. NULL if no input given.
	byte[][] nOeDistances = null; // nOeDistances[i][j] is 4, or 2 for distance 4, if H atoms i and j are nOe-correlated
	byte[][] shiftCorrelation = null; // shiftCorrelation[i][j] takes the value 1 if there is a correlation peak between signals i and j
	byte[][] hCorrelations = null; // hCorrelations[i][c] takes the value 1 if exists an H-C link between i and c
	byte[][] cCorrelations = null; // cCorrelations[i][c] takes the value 1 if a 2D peak links signal i and C shift c

	// Shift information if the shift is specified:
	double[] centers = null;
	double[] widths = null;

	double[] deltaH = null; // expected H shifts, -9999999 if unknown
	double[] errors = null; // shift errors of the H atoms, 0 if not given
	
	TreeMap patternsA; // cache of the first correlation masks by atom bit pattern
	TreeMap patternsB; // cache of the second correlation masks by atom bit pattern

	private static boolean enabled = false;

	/**
	 * Create a new Problem from the given data.
	 *
	 * @param atoms atoms of the molecule
	 * @param signals 1D signals
	 * @param shiftPairs 2D peaks between H signals
	 * @param nOePairs nOe pairs of atoms
	 * @param hcPairs H-C pairs of atoms
	 * @param cShifts 2D H-C peaks
	 */
	public AssignmentProblem(JSONArray atoms, JSONArray signals, JSONArray shiftPairs, JSONArray nOePairs, JSONArray hcPairs, JSONArray cShifts) {
		int nAtoms = atoms.length();
		ArrayList hAtoms = new ArrayList(); // list of H ids to compile sub-matrices
		ArrayList cAtoms = new ArrayList(); // list of C ids to compile sub-matrices
		
		DoubleArrayList vshPeaks = new DoubleArrayList(); // list of the 1D signal centers
		DoubleArrayList peakWidth = new DoubleArrayList(); // list of the 1D signal widths
		DoubleArrayList cshPeaks = new DoubleArrayList(); // list to compile  C peaks positions


		// extract 1D signals
		NMRSignal1D[] signal1d = new NMRSignal1D[signals.length()];
		for (int i = 0; i < signal1d.length; i++) {
			try {
				signal1d[i] = new NMRSignal1D(signals.getJSONObject(i));

			} catch (JSONException ex) {

				ex.printStackTrace();
			}
		}

		// count valid atoms and keep only valid ones
		int hFound = 0, cFound = 0;
		// Any JSONException, such as an H atom without delta1, ends setup here. Matrices not yet
		// built stay null, and the solver skips their scores.
		try {
			int[] shs = new int[nAtoms];
			double[] dv = new double[nAtoms];
			double[] errorh = new double[nAtoms];
			
			// Only H and C atoms are kept. H indices follow input order and are the atom ids the
			// solver uses.
			for (int i = 0; i < nAtoms; i++) { // check for hydrogen atoms
				JSONObject thisAtom = (JSONObject) atoms.get(i);
				if (thisAtom.getString("element").compareTo("H") == 0) {
					
					hAtoms.add(thisAtom.getString("id"));
					shs[hFound] = thisAtom.getInt("nbEquivalent"); // counts the number of H atoms in this atom
					dv[hFound] = thisAtom.getDouble("delta1"); // expected delta
					// An error of 0 makes the solver use its penalty width instead.
					errorh[hFound++] = thisAtom.optDouble("error", 0.); // default value 0
				} else if (thisAtom.getString("element").compareTo("C") == 0) {
					cAtoms.add(thisAtom.getString("id"));
					cFound++; // counts the number of c atoms
				}
			}

			// reduce all atom and signal variables for faster calculation
			this.integrals = new int[signal1d.length];
			this.centers = new double[signal1d.length];
			this.widths = new double[signal1d.length];
			this.equivalences = new int[hFound];
			this.deltaH = new double[hFound];
			this.errors = new double[hFound];
			for (int i = hFound - 1; i >= 0; i--) {
				this.equivalences[i] = shs[i];
				this.deltaH[i] = dv[i];
				this.errors[i] = errorh[i];

			}
			for (int i = 0; i < signal1d.length; i++) {
				if (signal1d[i] == null) { // unparsable signal: integral 0, so no assignment covers it and solve() finds none
					vshPeaks.add(Double.NaN);
					peakWidth.add(Double.NaN);
					continue;
				}

				// transfer signal properties and compile shift matrix
				double from1d = signal1d[i].getStartX();
				double to1d = signal1d[i].getEndX();
				this.centers[i] = (from1d + to1d) / 2.;
				// The value is rounded, so 2.8 becomes 3, and the solver needs exact sums of atom
				// counts.
				this.integrals[i] = (int) Math.round(signal1d[i].getIntegralData().getValue());
				vshPeaks.add((from1d + to1d) / 2.);
				peakWidth.add(Math.abs(from1d - to1d));
				this.widths[i] = Math.abs(from1d - to1d);

			}

			// extract 2d signals and build constraint matrices
			if (shiftPairs.length() > 0 && nOePairs.length() > 0) { //NOESY correlation, compile matrix

				this.nOeDistances = new byte[hAtoms.size()][hAtoms.size()];
				for (int i = nOePairs.length() - 1; i >= 0; i--) { // extract non-zero elements only
					JSONObject e = (JSONObject) nOePairs.get(i);
					int r = hAtoms.indexOf(e.getString("diaID1"));
					int c = hAtoms.indexOf(e.getString("diaID2"));
					if (r >= 0 && c >= 0) {
						// Only [r][c] is set, so a symmetric link needs both orders in the input.
						// Distance 4 stores 2; any other distance stores 4.
						this.nOeDistances[r][c] = 4;
						if (e.getInt("distance") == 4) {
							this.nOeDistances[r][c] = 2;
						}
					}
				}
				this.shiftCorrelation = new byte[signal1d.length][signal1d.length];
				// If the first peak has no resolutionX, this large default makes the
				// four-times-resolution test in findIndex accept the nearest signal.
				double deltaFull = 2.9961552247705263E307; // default resolution
				JSONObject first = shiftPairs.get(0) instanceof NMRSignal2D ? ((NMRSignal2D) shiftPairs.get(0)).toJSON() : shiftPairs.optJSONObject(0);
				if (first != null && first.has("resolutionX"))
					deltaFull = first.getDouble("resolutionX"); // currently takes the very first line to figure out resolutionX
				for (int i = shiftPairs.length() - 1; i >= 0; i--) {
					double shiftX = 0, shiftY = 0;
					if (shiftPairs.get(i) instanceof JSONObject) {
						shiftX = ((JSONObject) shiftPairs.get(i)).getDouble("shiftX");
						shiftY = ((JSONObject) shiftPairs.get(i)).getDouble("shiftY");
					} else if (shiftPairs.get(i) instanceof NMRSignal2D) {
						shiftX = ((NMRSignal2D) shiftPairs.get(i)).toJSON().getDouble("shiftX");
						shiftY = ((NMRSignal2D) shiftPairs.get(i)).toJSON().getDouble("shiftY");
					}
					int vshIndex = findIndex(shiftX, vshPeaks, peakWidth, deltaFull);
					int vshIndex2 = findIndex(shiftY, vshPeaks, peakWidth, deltaFull);
					// A peak whose X or Y matches no signal is dropped.
					if (vshIndex >= 0 && vshIndex2 >= 0)
						this.shiftCorrelation[vshIndex][vshIndex2] = 1;
				}
				for (int i = 0; i < this.shiftCorrelation.length; i++) { // each signal correlates with itself
					this.shiftCorrelation[i][i] = 1;
				}
			}
			if (cShifts.length() > 0 && hcPairs.length() > 0) { // we need both H and C shifts to build matrix

				// Without both lists, hCorrelations and cCorrelations stay null and the second
				// mask is skipped.
				this.hCorrelations = new byte[hAtoms.size()][cAtoms.size()];
				for (int i = hcPairs.length() - 1; i >= 0; i--) { // extract non-zero elements only
					JSONObject e = (JSONObject) hcPairs.get(i);
					int r = hAtoms.indexOf(e.getString("diaID1"));
					int c = cAtoms.indexOf(e.getString("diaID2"));
					// Rows are H atoms and columns are C atoms. Pairs with an unknown id are
					// dropped.
					if (r >= 0 && c >= 0)
						this.hCorrelations[r][c] = 1;
				}

				for (int i = cShifts.length() - 1; i >= 0; i--) {
					double cShiftY = 0;
					if (cShifts.get(i) instanceof JSONObject) {
						cShiftY = ((JSONObject) cShifts.get(i)).getDouble("shiftY");
					} else if (cShifts.get(i) instanceof NMRSignal2D) {
						cShiftY = ((NMRSignal2D) cShifts.get(i)).toJSON().getDouble("shiftY");
					}
					if (cshPeaks.size() == 0) { // first one
						cshPeaks.add(cShiftY);
					} else {// check for duplicates
						int shIndex = cshPeaks.binarySearch(cShiftY); // negative if not present yet
						if (shIndex < 0) {
							cshPeaks.beforeInsert(-(shIndex + 1), cShiftY); // insert at its sorted position
						}
					}
				}
				// reduce the two arrays by looking at gaps
				cshPeaks = reduceSignals(cAtoms, cshPeaks);

				this.cCorrelations = new byte[signal1d.length][cshPeaks.size()];
				double deltaFullH = 2.9961552247705263E307, deltaFullC = 2.9961552247705263E307; // reset default

				// HSQC spectrum dimension, take the first line
				JSONObject firstC = cShifts.get(0) instanceof NMRSignal2D ? ((NMRSignal2D) cShifts.get(0)).toJSON() : cShifts.optJSONObject(0);
				if (firstC != null && firstC.has("resolutionX"))
					deltaFullH = firstC.getDouble("resolutionX");;
				if (firstC != null && firstC.has("resolutionY"))
					deltaFullC = firstC.getDouble("resolutionY");;

				for (int i = cShifts.length() - 1; i >= 0; i--) {
					double cShiftX = 0, cShiftY = 0;
					if (cShifts.get(i) instanceof JSONObject) {
						cShiftX = ((JSONObject) cShifts.get(i)).getDouble("shiftX");
						cShiftY = ((JSONObject) cShifts.get(i)).getDouble("shiftY");
					} else if (cShifts.get(i) instanceof NMRSignal2D) {
						cShiftX = ((NMRSignal2D) cShifts.get(i)).toJSON().getDouble("shiftX");
						cShiftY = ((NMRSignal2D) cShifts.get(i)).toJSON().getDouble("shiftY");
					}
					int vshIndex = findIndex(cShiftX, vshPeaks, peakWidth, deltaFullH);
					// C positions carry no widths, so only the four-times-resolutionY test
					// applies.
					int vshIndex2 = findIndex(cShiftY, cshPeaks, null, deltaFullC);
					if (vshIndex >= 0 && vshIndex2 >= 0) {
						cCorrelations[vshIndex][vshIndex2] = 1;
					}
				}
			}
		} catch (JSONException ex) {

			throw new IllegalArgumentException(ex);
		}


	}

	/**
	 * Return the index of the most similar shift position to the specified one.
	 *
	 * @param t shift to look for
	 * @param signals shift positions
	 * @param w widths of the positions, or null
	 * @param th resolution
	 * @return the index, or -1 if no position is near enough
	 */
	private static int findIndex(double t, DoubleArrayList signals, DoubleArrayList w, double th) {
		// The scan runs downward with a strict <, so on a tie the higher index is kept.
		double diff = Double.MAX_VALUE;
		int i = signals.size() - 1;
		for (int j = i; j >= 0; j--) {
			if (Math.abs(t - signals.get(j)) < diff) {
				i = j;
				diff = Math.abs(t - signals.get(j));
			}
		}
		// Example: a width of 0.2 accepts up to 0.1 away. Failing that, a resolution of 0.01
		// accepts up to 0.04.
		if (w != null && diff <= w.get(i) / 2.) { // check for initialized widths and overlap
			return i;
		} else if (diff <= Math.abs(th * 4)) { // within four times the resolution
			return i;
		}
		return -1;
	}

	/**
	 * Merges close shifts while there are more shifts than atoms.
	 *
	 * @param atoms array of atoms.
	 * @param shifts array of shifts.
	 */
	private static DoubleArrayList reduceSignals(ArrayList atoms, DoubleArrayList shifts) {
		if (shifts.size() > atoms.size()) { // need to be reduced
			DoubleArrayList deltas = new DoubleArrayList();
			for (int i = 0; i < shifts.size() - 1; i++) { // last is up to numel-1
				deltas.add(shifts.get(i + 1) - shifts.get(i));
			}
			DoubleArrayList sortedData = deltas.copy(); // Sorting the differences
			sortedData.sort();
			int index = 0; // sorted!
			double cutOff;
			// cutOff is 1.5 times the next sortedData entry. Merging stops once it reaches 5 or no
			// reduction is needed.
			while (shifts.size() > atoms.size() && (cutOff = sortedData.get(index++) * 1.5) < 5) {
				// This marks every gap that is at most cutOff.
				boolean[] filter = new boolean[deltas.size()]; // mark gaps not larger than the cut-off
				for (int i = deltas.size() - 1; i >= 0; i--) { // all the differences, indeed
					if (deltas.get(i) <= cutOff) {
						filter[i] = true;
					} else {
						filter[i] = false;
					}
				}
				for (int i = deltas.size() - 1; i >= 0; i--) {
					if (filter[i]) {
						double theSum = shifts.get(i + 1);
						int cnt = 1;
						// A run of consecutive marks collects cnt values, and theSum / cnt is
						// their mean.
						while (i >= 0 && filter[i]) { // intertwined gaps
							theSum += shifts.get(i);
							cnt++;
							shifts.remove(i + 1);
							deltas.remove(i);
							i--;
						}
						shifts.set(i + 1, theSum / cnt);
					}
				}
			}
		}
		return shifts;
	}
}
