/*
 * Assigns NMR signals to groups of atoms by combining per-atom values into bitmask candidates,
 * then searching for disjoint combinations that fit the COSY and HMBC tables.
 * getAllPossibleAssigments builds, for each signal value, every set of atom positions whose values
 * add up to it, using decompositions into pairs of smaller sums. allPosibleAssignments copies
 * these candidates and prunes them by cross-peak counts through checkCrossPeaksCount.
 * checkCrossPeaksCount also fills cosyLines and hmbcLines, which complainRestrictions reads.
 * exploreTree then backtracks over one candidate per signal, scoring each partial choice, and
 * keeps the best Solution objects. The pass repeats with a larger error tolerance while no
 * solution is found.
 */
package org.obvobex.hook.nemo.nmr;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.obvobex.hook.IntList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoAssign {
	/**
	 * Per-atom values; an atom's index in this array is its bit position in every candidate int
	 * mask.
	 */
	int[] diaList;
	int[] signals;
	/**
	 * The T tables are indexed by atom position then column; the E tables are indexed by signal
	 * index, and cosyE is indexed by signal index on both axes.
	 */
	byte[][] cosyT = null;
	byte[][] cosyE = null;
	byte[][] hmbcT = null;
	byte[][] hmbcE = null;
	/**
	 * Map from a candidate mask to the merged cross-peak line of its atoms; rebuilt on each pass,
	 * and null when that spectrum was never set.
	 */
	TreeMap cosyLines;
	TreeMap hmbcLines;
	boolean countSolutions=false;
	double likelihood=0;
	/**
	 * Upper bound on how many Solution objects exploreTree keeps.
	 */
	int maxNumberRows=50;
	/**
	 * Fraction of the highest reachable score that a partial assignment's average must reach to be
	 * accepted.
	 */
	double minLikelihood=0.85;

	/**
	 * Working tolerance for the current pass; it starts at maxErrors and is raised by one after
	 * each pass that finds no solution.
	 */
	private int MAXERRORS = 0;
	private int maxErrors = 0;

	private static boolean DEBUG = false;

	public AutoAssign(int[] dias, int[] signals) {
		diaList = dias;
		this.signals = signals;
	}

	public AutoAssign(int[] dias, int[] signals, byte[][] cosyT, byte[][] cosyE) {
		diaList = dias;
		this.signals = signals;
		this.cosyE = cosyE;
		this.cosyT = cosyT;
	}

	/**
	 * Returns a JSONArray of Solution.toJson() objects, or an empty array if candidate building
	 * throws JSONException.
	 */
	public JSONArray allPosibleAssignments() {
		MAXERRORS = maxErrors;
		long t = System.currentTimeMillis();
		if (DEBUG) {
			System.out.println("Starting...");
			System.out.println("DiaIDs");
			for (int i = 0; i < diaList.length; i++)
				System.out.print(diaList[i] + " ");
			System.out.println("\nSignals");
			for (int i = 0; i < signals.length; i++)
				System.out.print(signals[i] + " ");
			if (cosyT != null) {
				System.out.println("\nCosyT");
				for (int i = 0; i < cosyT.length; i++) {
					for (int j = 0; j < cosyT[0].length; j++) {
						System.out.print(cosyT[i][j] + " ");
					}
					System.out.println();
				}
				System.out.println("\nCosyE");
				for (int i = 0; i < cosyE.length; i++) {
					for (int j = 0; j < cosyE[0].length; j++) {
						System.out.print(cosyE[i][j] + " ");
					}
					System.out.println();
				}
			}
			if (hmbcT != null) {
				System.out.println("\nHMBCT");
				for (int i = 0; i < hmbcT.length; i++) {
					for (int j = 0; j < hmbcT[0].length; j++) {
						System.out.print(hmbcT[i][j] + " ");
					}
					System.out.println();
				}
				System.out.println("\nHMBCE");
				for (int i = 0; i < hmbcE.length; i++) {
					for (int j = 0; j < hmbcE[0].length; j++) {
						System.out.print(hmbcE[i][j] + " ");
					}
					System.out.println();
				}
			}
		}
		JSONArray result = new JSONArray();
		Vector candidates = null;
		try {
			candidates = getAllPossibleAssigments(diaList, signals);
		} catch (JSONException e) {
			JSONException ex = e;
			e.printStackTrace();
			return result;
		}
		TreeSet solutions;
		// Retries with MAXERRORS one higher each time, at most until it reaches 10, so a strict
		// tolerance that leaves nothing is relaxed step by step.
		do {
			Vector pass = new Vector();
			// checkCrossPeaksCount removes entries in place, so each pass works on fresh copies of
			// the unfiltered candidate lists.
			for (int i = 0; i < candidates.size(); i++)
				pass.add(((IntList) candidates.get(i)).copy());
			if (hmbcE != null && hmbcT != null) {
				hmbcLines = new TreeMap();
				checkCrossPeaksCount(pass, hmbcT, hmbcE, hmbcLines, false);
			}
			if (cosyE != null && cosyT != null) {
				cosyLines = new TreeMap();
				checkCrossPeaksCount(pass, cosyT, cosyE, cosyLines, true);
			}
			solutions = exploreTree(pass);
			MAXERRORS++;
		} while (solutions.isEmpty() && MAXERRORS < 10);

		for (Iterator iter = solutions.iterator(); iter.hasNext();) {
			Solution solution = (Solution) iter.next();
			try {
				result.put(solution.toJson());
			} catch (JSONException e) {
				JSONException ex = e;
				e.printStackTrace();
			}
		}
		System.out.println("Time " + (System.currentTimeMillis() - t));

		return result;

	}

	/**
	 * Drops each candidate mask whose merged line from peakT has too few zero or non-zero columns
	 * compared with that signal's row in peakE.
	 */
	private void checkCrossPeaksCount(Vector candidates, byte[][] peakT,
			byte[][] peakE, TreeMap lines, boolean isCosy) {
		// Walks both lists backwards so that remove(i) does not shift entries that are still to be
		// visited.
		for (int s1 = candidates.size() - 1; s1 >= 0; s1--) {
			IntList assigments = (IntList) (candidates.get(s1));
			for (int i = assigments.size() - 1; i >= 0; i--) {
				if (!complainCount(s1, assigments.get(i), peakT, peakE, lines,
						isCosy))
					assigments.remove(i);
			}
		}

	}

	/**
	 * The index argument is the signal index into peakE; assigment is the atom mask being tested.
	 */
	private boolean complainCount(int index, int assigment, byte[][] peakT,
			byte[][] peakE, TreeMap lines, boolean isCosy) {
		int diaCount = peakT.length;
		int signalCount = peakT[0].length;
		byte assignedLine[] = new byte[signalCount];
		int complainLimit = MAXERRORS;
		// For HMBC, extra columns in the theoretical table beyond the experimental one raise the
		// tolerance by that difference.
		if (!isCosy)
			complainLimit += peakT[0].length - peakE[0].length;
		int p;
		for (int d = diaCount - 1; d >= 0; d--) {
			if ((((assigment) >>> d) & 1) != 0) {// bit set
				// tracking homonuclear
				if (isCosy) {
					assignedLine[d] = 2;
				}
				for (int s = signalCount - 1; s >= 0; s--) {
					assignedLine[s] |= peakT[d][s];
				}

			}
		}
		// evaluate number of 1,0
		int assignedZ = 0;
		int assignedNZ = 0;
		int realZ = 0;
		int realNZ = 0;
		for (p = signalCount- 1; p >= 0; p--) {
			if (assignedLine[p] != 0) {
				assignedNZ++;
			} else
				assignedZ++;
		}
		for (p = peakE[0].length - 1; p >= 0; p--) {
			if (peakE[index][p] == 1)
				realNZ++;
			else
				realZ++;
		}
		// Accepts when both counts reach the experimental counts minus the limit; for example 4
		// experimental ones, 2 merged non-zero columns and limit 1 give 2 >= 3, so the mask is
		// rejected.
		if ((assignedZ >= realZ - complainLimit)
				&& assignedNZ >= (realNZ - complainLimit)) {
			// The stored line depends only on the mask and peakT, so writing the same mask again
			// for another signal stores identical content.
			lines.put(assigment, assignedLine);
			return true;
		} else
			return false;
	}

	/**
	 * Iterative depth-first search: indexes[i] is the chosen candidate for signal i, -1 meaning
	 * none; assigments is the OR of the masks chosen so far.
	 */
	private TreeSet exploreTree(Vector signalAssigments) {
		TreeSet solutions = new TreeSet();
		int sCount = signals.length;
		int dCount = diaList.length;
		int[] last = new int[sCount];
		int[] indexes = new int[sCount];
		double[] cosyLike = new double[sCount];

		for (int i = 0; i < sCount; i++) {
			cosyLike[i] = -1;
			indexes[i] = -1;
			// An empty candidate list gives last of -1, which makes the search backtrack from that
			// signal at once.
			last[i] = ((IntList) (signalAssigments.get(i))).size() - 1;
		}

		int index = 0;
		int assigments = 0;
		int count = 0;
		int total = 0;
		double like=0;
		while (index >= 0) {
			if (index < sCount) {
				IntList assigment = (IntList) (signalAssigments.get(index));
				if (indexes[index] < last[index]) {
					indexes[index]++;
					total++;
					// Each tried candidate counts in total; a result of zero or less rejects it
					// and the next candidate of the same signal is tried.
					like =complainRestrictions(assigments, index, signalAssigments,indexes,cosyLike);
					if (like>0) {
						assigments |= assigment.get(indexes[index]);
						index++;
						continue;
					}
				} else {// backtrack
					// Resetting the index and the stored score keeps later signals out of the
					// averages and COSY checks of earlier ones.
					indexes[index] = -1;
					cosyLike[index] = -1;
					index--;
					if (index >= 0)
						assigments -= ((IntList) (signalAssigments.get(index))).get(indexes[index]);
					continue;
				}
			} else {// Final solution
				// All signals have a candidate; the score kept is the one computed for the last
				// signal.
				count++;
				if (!isCountSolutions()) {
					JSONArray solution = new JSONArray();
					for (int i = 0; i < sCount; i++) {
						JSONArray signalAssigment = new JSONArray();
						int row = ((IntList) (signalAssigments.get(i))).get(indexes[i]);
						for (int j = dCount - 1; j >= 0; j--) {
							// Each signal is written as the list of its atom positions, highest
							// position first.
							if ((((row) >>> j) & 1) == 1) {
								signalAssigment.put(j);
							}
						}
						solution.put(signalAssigment);
					}
					Solution s=new Solution(this,solution,like);
					// When full, the new solution replaces the TreeSet's last element only if it
					// scores higher than that element.
					if (solutions.size()>=maxNumberRows) {
						if (like> ((Solution)solutions.last()).score)  {
							solutions.pollLast();
							solutions.add(s);
						}
					} else {
						solutions.add(s);	
					}
				}
				// Steps back to the last signal and removes its mask, so the loop goes on to that
				// signal's next candidate.
				index--;
				assigments -= ((IntList) (signalAssigments.get(index))).get(indexes[index]);
			}
		}
		// In counting mode the single returned Solution carries [complete assignments, candidates
		// tried] and a score of 0.
		if (isCountSolutions()) {
			JSONArray solution = new JSONArray();
			solution.put(count);
			solution.put(total);
			solutions.add(new Solution(this,solution,0));
		}
		return solutions;

	}

	/**
	 * Returns -1 on atom overlap; otherwise it scores the candidate, stores the score in cosyLike
	 * and returns the average over the signals chosen so far, negated when that average is below
	 * the threshold.
	 */
	private double complainRestrictions(int assignedMask, int signalIdx,
			Vector signalAssigments, int[] indexes, double[] cosyLike) {
		double res = 0;
		IntList assigment = (IntList) (signalAssigments.get(signalIdx));
		int row = assigment.get(indexes[signalIdx]);
		if ((assignedMask & row) != 0) {
			return -1;
		}
		int hits = 0;
		int nhits = 0;
		double agreement = 0;
		if (cosyLines != null) {
			byte assLine[] = (byte[]) cosyLines.get(row);
			byte assLineOther[];
			// Only signals with a current choice are compared; in the search these are the ones
			// before signalIdx.
			for (int d2 = indexes.length - 1; d2 >= 0; d2--) {
				if (indexes[d2] != -1 && d2 != signalIdx) {
					IntList assigment2 = (IntList) (signalAssigments.get(d2));
					int row2 = assigment2.get(indexes[d2]);
					assLineOther = (byte[]) (cosyLines.get(row2));
					// look for homominuclear axis
					boolean commut = false;
					// The pair couples when any column marked 3 in this line (own atom with a
					// diagonal peak) is non-zero in the other line.
					for (int i = assLine.length - 1; i >= 0; i--) {
						if (assLine[i] == 3) {
							if (assLineOther[i] != 0) {
								commut = true;
							}
						}
					}
					if (commut) {
						hits++;
					} else {
						nhits++;
					}
					// we check if match is in accord with table
					if ((cosyE[signalIdx][d2] == 0) && (commut)) {
						agreement -= 0.5;
					}
					if ((cosyE[signalIdx][d2] == 1) && (!commut)) {
						agreement -= 0.5;
					}
					if ((cosyE[signalIdx][d2] == 1) && (commut)) {
						agreement += 1;
					}
					if ((cosyE[signalIdx][d2] == 0) && (!commut)) {
						agreement += 0.5;
					}

				}
			}
			// With one earlier signal: expected and coupled gives |1-1|=0, so exp(0)=1; expected
			// but not coupled gives |0.5+0.5|=1, so about 0.61.
			res += Math.exp(-Math.abs(hits + nhits / 2.0 - agreement) / 2.0);
		}
		// Each spectrum that is present adds 1 to the highest reachable score, since each term is
		// at most exp(0)=1.
		double maxScore=0;
		if (cosyLines!=null)
			maxScore=1;
		if (hmbcLines != null) {
			maxScore+=1;
			byte assLine[] = (byte[]) hmbcLines.get(row);
			int count = assLine.length - 1;
			int signalCount = hmbcE[0].length - 1;
			// The limit is the difference in column counts plus MAXERRORS.
			int limit = count - signalCount+MAXERRORS;
			int sum = 0;
			for (int p = count; p >= 0; p--) {
				if (assLine[p] == 1)
					sum++;
			}
			for (int p = signalCount; p >= 0; p--) {
				if (hmbcE[signalIdx][p] == 1)
					sum--;
			}
			// Having fewer merged ones than expected is clamped to the limit and costs nothing;
			// only excess ones lower the score.
			if (sum < limit)
				sum = limit;
			// Six columns and MAXERRORS 0 give limit 0; 4 merged ones against 3 expected give sum
			// 1 and exp(-1/6), about 0.85.
			res += Math.exp(-Math.abs(sum - limit) / (double) (count+1));
		}
		cosyLike[signalIdx] = res;
		double total = 0;
		int sums = 0;
		for (int i = cosyLike.length - 1; i >= 0; i--) {
			if (cosyLike[i] != -1) {
				total += cosyLike[i];
				sums++;
			}
		}
		// With both spectra and the default 0.85 the average must reach 1.7, otherwise the negated
		// value makes the caller reject the candidate.
		if (total / sums < maxScore * minLikelihood)
			return -total / sums;
		else
			return total / sums;

	}

	/**
	 * Returns, in the order of diaSignals, a list of atom bitmasks for each signal whose atom
	 * values sum to that signal's value.
	 */
	private Vector getAllPossibleAssigments(int[] diaIDs, int[] diaSignals)
			throws JSONException {
		int maxIndices = 0;

		Vector indices = new Vector();
		indices.add(diaIDs[0]);
		// Keeps one entry per run of equal consecutive values, so {3,2,2,2,1} gives the distinct
		// values {3,2,1}.
		for (int i = 1; i < diaIDs.length; i++) {
			indices.add(diaIDs[i]);
			if (indices.get(maxIndices) != indices.get(maxIndices + 1)) {
				maxIndices++;
			} else {
				indices.remove(maxIndices + 1);
			}
		}
		Integer[] numberIndices = (Integer[]) (indices
				.toArray(new Integer[indices.size()]));
		// The first signal value is used as the largest sum; the table has one slot per value from
		// 0 up to it.
		int signMax = diaSignals[0];
		Vector signal = new Vector(signMax + 1);
		// Slot 0 is already done so that no pairs are built for it.
		signal.add(new JSONObject("{done:true}"));
		for (int i = 1; i <= signMax; i++) {
			signal.add(null);
		}
		for (int i = diaSignals.length - 1; i >= 0; i--) {
			signal.set(diaSignals[i], new JSONObject("{done:false}"));
		}
		// trouve des couples
		for (int i = signMax; i > 0; i--) {
			// Going downward lets slots created below the current value be expanded later in the
			// same loop.
			JSONObject sequence = (JSONObject) signal.get(i);
			if (sequence != null && !sequence.getBoolean("done")) {
				// le signal doit etre completé
				int[] otherSequence = new int[numberIndices.length];
				for (int s = otherSequence.length - 1; s >= 0; s--) {
					// For value 5 and atom values {3,2,1} this gives 2, 3 and 4, so the pairs are
					// (2,3), (2,3) and (1,4).
					otherSequence[s] = i - numberIndices[s];
				}
				sequence.put("done", true);
				sequence.put("i", i);
				List couples = new Vector();
				for (int s = otherSequence.length - 1; s >= 0; s--) {
					if (otherSequence[s] >= 0) {
						int[] couple = new int[2];
						couple[0] = Math.min(numberIndices[s], otherSequence[s]);
						couple[1] = Math.max(numberIndices[s], otherSequence[s]);
						couples.add(couple);
						// Both parts of a pair get a slot so that they are expanded in turn.
						if (signal.get(numberIndices[s]) == null) {
							signal.set(numberIndices[s], new JSONObject(
									"{done:false}"));
						}
						if (signal.get(otherSequence[s]) == null) {
							signal.set(otherSequence[s], new JSONObject(
									"{done:false}"));
						}
					}

				}
				// Equal pairs must be next to each other after sorting for the duplicate pass
				// below to remove them.
				sortPairs(couples);
				// eliminate repeated couples
				for (int s = couples.size() - 1; s > 0; s--) {
					if ((((int[]) couples.get(s))[0] == ((int[]) couples
							.get(s - 1))[0])
							&& (((int[]) couples.get(s))[1] == ((int[]) couples
									.get(s - 1))[1])) {
						couples.remove(s);
					}
				}
				sequence.put("pairs", couples);

			}
		}
		// mettre a jour les singles nuclei
		for (int s = diaIDs.length - 1; s >= 0; s--) {
			// Each atom adds the mask with only its own bit set to the slot of its value, e.g. the
			// value-2 atoms at positions 1 to 3 give {2,4,8}.
			if (!((JSONObject) signal.get(diaIDs[s])).has("a")) {
				IntList isCosui = new IntList();
				isCosui.add((int) Math.pow(2.0, s));
				((JSONObject) signal.get(diaIDs[s])).put("a", isCosui);
			} else {
				((IntList) (((JSONObject) (signal.get(diaIDs[s]))).get("a")))
						.add((int) Math.pow(2.0, s));
			}
		}
		// make combinations of stated sequence
		for (int s = 1; s <= signMax; s++) {
			// Ascending order builds the masks for smaller sums before larger sums combine them.
			JSONObject sequence = (JSONObject) signal.get(s);
			if (sequence != null && sequence.has("pairs")) {
				JSONArray couples = (JSONArray) sequence.get("pairs");
				int max = couples.length();
				for (int c = max - 1; c >= 0; c--) {
					JSONArray singleCouple = (JSONArray) couples.get(c);
					// A pair starting with 0 is a value equal to an atom value, which the
					// single-atom step already covers.
					if (singleCouple.getInt(0) != 0) {
						IntList combinations = getCombinations(
								(JSONObject) signal.get(singleCouple.getInt(0)),
								(JSONObject) signal.get(singleCouple.getInt(
										1)), diaIDs.length);
						// For value 3, pair (1,2) joins {16} with {2,4,8}, so the slot holds
						// {1,18,20,24}; a pair with no disjoint union is dropped.
						if (combinations != null) {
							// Update Sequence
							if (sequence.has("a")) {
								IntList isCosui = (IntList) sequence.get("a");
								for (int i = combinations.size() - 1; i >= 0; i--) {
									if (!isCosui.contains(combinations.get(i))) {
										isCosui.add(combinations.get(i));
									}
								}
							} else {
								sequence.put("a", combinations);
							}
						} else {
							// eliminate incompatible
							couples.remove(c);
						}
					}

				}

			}

		}
		// update the vector of all possible isCosuis
		Vector allIsCosuis = new Vector();
		// Only the requested signal values are returned, each as a copy of its mask list.
		for (int i = 0; i < diaSignals.length; i++) {
			allIsCosuis.add(((IntList) (((JSONObject) signal
					.get(diaSignals[i])).get("a"))).copy());

		}

		return allIsCosuis;
	}

	/**
	 * Returns every distinct OR of one mask from each side that share no atom, or null if either
	 * side has no masks or no pair is disjoint.
	 */
	private IntList getCombinations(JSONObject sequence1,
			JSONObject sequence2, int ligNumber) throws JSONException {
		if (!sequence1.has("a") || !sequence2.has("a")) {
			return null;
		} else {
			IntList isCosui1 = ((IntList) (sequence1).get("a"));
			IntList isCosui2 = ((IntList) (sequence2).get("a"));
			int sequence1_Length = isCosui1.size();
			int sequence2_Length = isCosui2.size();
			IntList result = new IntList();
			for (int s1 = sequence1_Length - 1; s1 >= 0; s1--) {
				for (int s2 = sequence2_Length - 1; s2 >= 0; s2--) {
					if ((isCosui1.get(s1) & isCosui2.get(s2)) == 0) {
						int combination = isCosui1.get(s1)
								| isCosui2.get(s2);
						if (!result.contains(combination)) {
							result.add(combination);
						}
					}

				}
			}
			if (result.size() == 0)
				return null;
			else
				return result;

		}

	}

	/**
	 * Orders the pairs with PairComparator so that equal pairs end up adjacent.
	 */
	private void sortPairs(List couples) {
		Collections.sort(couples, new PairComparator(this));

	}

	public void setCosyT(byte[][] cosyT) {
		this.cosyT = cosyT;
	}

	public void setCosyE(byte[][] cosyE) {
		this.cosyE = cosyE;
	}

	public void setHmbcT(byte[][] hmbcT) {
		this.hmbcT = hmbcT;
	}

	public void setHmbcE(byte[][] hmbcE) {
		this.hmbcE = hmbcE;
	}
	/**
	 * When true, exploreTree counts complete assignments instead of building Solution objects.
	 */
	public boolean isCountSolutions() {
		return countSolutions;
	}

	public void setCountSolutions(boolean countSolutions) {
		this.countSolutions = countSolutions;
	}

	/**
	 * Runs a sample with five atom values, three signals and small COSY and HMBC tables, then
	 * prints the resulting JSON.
	 */
	public static void main(String[] args) {
		String[] molecules = {
				"did@`APDjU^nBBH@FHFP@", "did@`APDjUZnBBH@FHFP@",
				"did@`NPDjUfaBB`cJ@Xci@", "did@`JPDjYUaBH`@FHjP@",
				"did@`APLdbRQk``b@AbAd@"};
		String[] signals = new String[] {
				"daD@@LdRTIT@E@@q@Q@", "daD@@DieZXBB@Ab@b@",
				"daD@@DeeVz`@@Ab@b@", "daD@@DimVz`@@Ab@b@",
				"daD@@DjUZxHH@Ab@b@", "daD@@DiWRh@J@Ab@b@"};
		// Passed as the atom values; their positions 0 to 4 become mask bits 1 to 16.
		int[] signalIDs = new int[] { 3, 2, 2, 2, 1 };

		byte[][] cosyT = new byte[][] { { 1, 0, 1, 0, 0 },
				{ 0, 1, 0, 1, 1 }, { 1, 0, 1, 0, 0 },
				{ 0, 1, 0, 1, 0 }, { 0, 1, 0, 0, 1 } };
		// Passed as the signal values; the first, 5, is the largest sum considered.
		int[] cosyA = new int[] { 5, 3, 2 };
		byte[][] cosyE = new byte[][] { { 1, 0, 0 },
				{ 0, 1, 1 }, { 0, 1, 1 } };
		byte[][] hmbcT = new byte[][] { { 0, 0, 1, 1, 1, 0 },
				{ 1, 1, 0, 0, 1, 1 }, { 0, 1, 1, 1, 1, 0 },
				{ 1, 1, 0, 1, 1, 1 }, { 1, 1, 0, 0, 0, 1 } };
		byte[][] hmbcE = new byte[][] { { 0, 1, 1, 1, 1, 1 },
				{ 1, 1, 0, 0, 0, 1 }, { 1, 1, 0, 1, 0, 1 } };
		// The spectrum tables must be set before allPosibleAssignments runs; with a null table
		// that spectrum is skipped.
		AutoAssign assign = new AutoAssign(signalIDs, cosyA);
		assign.setCosyE(cosyE);
		assign.setCosyT(cosyT);
		assign.setHmbcE(hmbcE);
		assign.setHmbcT(hmbcT);
		assign.setCountSolutions(false);

		System.out.println("N: "
				+ " Result:" + assign.allPosibleAssignments());

	}
	public int getMaxNumberRows() {
		return maxNumberRows;
	}

	public void setMaxNumberRows(int maxNumberRows) {
		this.maxNumberRows = maxNumberRows;
	}

	public double getMinLikelihood() {
		return minLikelihood;
	}

	public void setMinLikelihood(double minLikelihood) {
		this.minLikelihood = minLikelihood;
	}

	/**
	 * Reads and writes the starting tolerance maxErrors, not the working MAXERRORS of the current
	 * pass.
	 */
	public int getMAXERRORS() {
		return maxErrors;
	}

	public void setMAXERRORS(int maxerrors) {
		this.maxErrors=maxerrors;
	}

}
