package org.obvobex.hook.nemo.nmr.assignment;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Solves exact atom-signal assignments.
 * <p>
 * This solver uses a depth-first search to assign atoms to spectrum signals so
 * that each signal is covered by the right number of atoms. When a signal is
 * fully covered, the assignment is checked against the correlation masks and
 * scored from the agreement of atom shifts with signal shifts and from the 2D
 * correlations. Unless the time limit is reached, the solver returns the best
 * solutions found, up to a maximum number, in order of decreasing likelihood.
 */
public final class AssignmentSolver {
    private AssignmentProblem problem;

    
    /*
     * Score of the most recently evaluated assignment.
     */
    private double score = 0.0;
    
    /*
     * Maximum number of solutions to be returned.
     */
    private int maxSolutions = 50;
    
    

    /*
     * Value from which the score threshold starts.
     * Default value is 1.
     */
    private double scale = 1;
    
    /*
     * A double value defining the threshold used to compare the average signal score with a generic score.
     */
    private double threshold = 1;
    /*
     * Tolerance used when checking the first correlation mask. 
     */
    private int savedRank = 0;
    
    /*
     * Tolerance used when checking the second correlation mask. 
     */
    private int savedOffset = 1;
    
    /*
     * Tolerance added to the signal width when matching shifts.
     */
    private double penaltyWidth = 1;
    
    /**
     * Tolerance for the first correlation mask, copied when the solver starts.
     */
    private int shiftRank = 0;
    
    /**
     * Tolerance for the second correlation mask, copied when the solver starts.
     */
    private int shiftOffset = 0;

    /**
     * If true, show a summary of each assignment solution score.
     */
    private static boolean debugEnabled = false;

    /**
     * List of each solution calculated.
     */
    private TreeSet solutions = new TreeSet();
    
    /**
     * Stores the score of each signal.
     */
    private double[] signalScores;

    /**
     * Time limit of the solver computation in ms.
     */
    private static long timeLimitMs = 20000;
    
    /**
     * Time when the solver started.
     */
    private long startTime;
    
    /**
     * Time is up :(
     */
    private boolean timedOut = false;
    
    private long lastTimeA = 0;
    
    private long lastTimeB = 0;
    
    private int pendingA = 0;
    
    private int pendingB = 0;
    
    private int solutionCount;

    private int stepCount;
    
    public AssignmentSolver(AssignmentProblem problem) {
        this.problem = problem; // problem atoms and signals
    }

    /**
     * Central function of the solver.
     *
     * @return A list containing each solution and score found
     */
    public final JSONArray solve() {

        // startTime is set once before the passes, so the time limit covers all of them.
        startTime = System.currentTimeMillis();
        timedOut = false;
        savedRank = shiftRank;
        savedOffset = shiftOffset; // backup the tolerances
        
        
        // Each pass that finds nothing lowers the threshold by 0.1. With scale 1 the passes use
        // 1.0, 0.9 and so on down to about 0.4, seven passes in all.
        threshold = scale;
        do {
            // The counters and the solution set are reset on each pass, so the getters report only
            // the last pass.
            solutionCount = 0;
            stepCount = 0;

            solutions = new TreeSet();
            
            // A cache is created only when its correlation matrix exists. search treats a non-null
            // cache as the sign that its score applies.
            if (problem.cCorrelations != null) {
                problem.patternsB = new TreeMap(); // reset list for storing binary patterns
            }
            if (problem.shiftCorrelation != null) {
                problem.patternsA = new TreeMap(); // reset list for storing binary patterns
            }
            signalScores = new double[problem.integrals.length];

            // An unscored signal counts as 1, the best score, so partial assignments are judged
            // optimistically.
            for (int i = 0; i < problem.integrals.length; i++) {
                signalScores[i] = 1;
            }

            // initialize array of availability
            boolean[] available = new boolean[problem.equivalences.length];
            for (int j = available.length - 1; j >= 0; j--) {
                available[j] = true;
            }
            // prepare new array
            JSONArray assignment = new JSONArray();
            // There is one empty atom list per signal, and the list index is the signal id.
            for (int i = problem.integrals.length; i > 0; i--) {
                assignment.put(new JSONArray());
            }

            //do search
            try {
                // Signals are filled from the last index down to 0, and atoms are tried from the
                // last index down.
                search(problem.integrals, problem.equivalences, problem.integrals.length - 1, problem.equivalences.length - 1, available, assignment);
            } catch (JSONException e) {

                e.printStackTrace();
            }
            //if nothing was found lower the score threshold
            threshold -= 0.1;
        } while (solutions.isEmpty() && threshold >= 0.4);

        // format solution array
        JSONArray JSONsolutions = new JSONArray();
        for (Iterator it = solutions.iterator(); it.hasNext();) {
            Solution sol = (Solution) it.next();
            try {
                JSONsolutions.put(sol.toJSON());
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        return JSONsolutions;
    }

    /**
     * Build, or take from the cache, the correlation mask of the atoms assigned
     * to a signal.
     *
     * @param signalID index of checked signal
     * @param molecule atoms assigned to the signal
     * @param direct correlation matrix between atoms
     * @param indirect correlation matrix of the signals
     * @param indirectMap cache of masks by atom bit pattern
     * @param strict mark the assigned atoms themselves in the mask
     * @param maxLicences tolerance for the comparison
     * @return The bit pattern of the atoms assigned to the signal, or 0 when rejected
     */
    private long computeMask(int signalID, JSONArray molecule, byte[][] direct, byte[][] indirect, TreeMap indirectMap, boolean strict, int maxLicences) {

        long mol = 0;
        try {
            for (int i = molecule.length() - 1; i >= 0; i--) {
                // Keys are distinct only for atom indices 0 to 63, because Java uses only the low
                // six bits of a long shift count.
                mol = mol | (1l << molecule.getInt(i)); // convert atom list to a bit pattern
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        byte[] cv;
        int excess = maxLicences;
        int nAtoms = direct[0].length;
        if (!strict) {
            excess += (nAtoms - indirect[0].length);
        }
        long T1 = System.currentTimeMillis();
        // The mask depends only on the atom set and direct, so one entry serves any signal.
        // Callers use the returned key to fetch it again.
        if (indirectMap.containsKey(mol)) { // a cv mask has been calculated before
            cv = (byte[]) indirectMap.get(mol); // reuse it
            } else {
            cv = new byte[nAtoms];
            try {
                for (int i = molecule.length() - 1; i >= 0; i--) {
                    if (strict) {
                        // Self links get 2 before the OR. Together with the nOe values 2 and 4, a
                        // position can end up as 2, 4 or 6.
                        cv[molecule.getInt(i)] = 2; // self link
                        }
                    for (int j = nAtoms - 1; j >= 0; j--) {
                        cv[j] = (byte) (cv[j] | (direct[molecule.getInt(i)][j]));
                        }
                    }
            } catch (JSONException e) {

                e.printStackTrace();
                }
            indirectMap.put(mol, cv); // save if new
            }
        int nOnes = 0, nZeros = 0, nOnes2 = 0, nZeros2 = 0;
        for (int j = nAtoms - 1; j >= 0; j--) {
            if (cv[j] != 0) {
                    nOnes++;
                } else {
                    nZeros++;
                }
            }
        for (int j = indirect[0].length - 1; j >= 0; j--) {
            if (indirect[signalID][j] == 1) {
                    nOnes2++;
                } else {
                    nZeros2++;
                }
            }

        if (nZeros < nZeros2 - excess || nOnes < nOnes2 - excess) {
            return 0;
        }

        return mol;
    }

    /**
     * Recursive depth-first backward search of valid combinations of atoms and
     * signal linkages.
     *
     * @param sizes array of decreasing signal sizes
     * @param nbAtoms array of decreasing atom multiplicities
     * @param s signal id
     * @param atom atom id
     * @param used array that keeps track of available atoms
     * @param molecule array used to write assignments
     * @throws JSONException
     */
    private void search(int[] sizes, int[] nbAtoms, int s, int atom, boolean[] used, JSONArray molecule) throws JSONException {
        // The loop stops at the first atom whose count exceeds what the signal still needs, so no
        // lower-index atom is tried after it.
        J:
        for (; atom >= 0 && sizes[s] >= nbAtoms[atom]; atom--) {

            long currentTime = System.currentTimeMillis();
            if ((currentTime - startTime) > timeLimitMs) {
                timedOut = true;
                return;
            }

            // used[atom] true means the atom is still free.
            if (!used[atom]) {
                continue J;
            }
            if (problem.centers != null && problem.deltaH != null && penaltyWidth != 0) { // is correlated
                // Atoms carrying the -9999999 unknown-shift marker skip the range test.
                if (problem.deltaH[atom] != -9999999.) { // shift is known
                    // check if the shift is within the signal range widened by the atom error or the penalty width
                    if ( ! ( Math.abs(problem.centers[s] - problem.deltaH[atom])  <=  Math.abs( problem.widths[s] / 2. + Math.abs(problem.errors[atom] == 0 ? penaltyWidth : problem.errors[atom]) ) )) {
                        continue J;
                    }

                }
            }
            stepCount++;


            int solSize = molecule.getJSONArray(s).length();
            // The lock, the record and the subtraction are undone in reverse at the end of this
            // iteration.
            used[atom] = false; // lock
            molecule.getJSONArray(s).put(solSize, atom); // record
            sizes[s] -= nbAtoms[atom]; // reduce test size

            if (sizes[s] == 0) { // signal fully covered

                long cv = -1; // no correlation mask
                if (problem.shiftCorrelation != null) {
                    cv = computeMask(s, molecule.getJSONArray(s), problem.nOeDistances, problem.shiftCorrelation, problem.patternsA, true, savedRank);
                }
                // cv stays -1 when no first mask was built, so the second mask still runs. A zero
                // key skips scoring.
                if (cv != 0 && problem.cCorrelations != null) {
                    cv = computeMask(s, molecule.getJSONArray(s), problem.hCorrelations, problem.cCorrelations, problem.patternsB, false, savedOffset);
                }

                if (cv != 0) { // grandchampion
                    double hsqcScore = 0;
                    int hsqcCount = 0;
                    double hmbcScore = 0;
                    int hmbcCount = 0;
                    double shiftScore = 0;
                    int shiftCount = 0;

                    // patternsA is non-null only when shiftCorrelation is, so cv here is the key
                    // computeMask just cached.
                    if (problem.patternsA != null) {
                        hsqcCount = 1;
                        hsqcScore = computeCouplingScore(molecule, s, cv);
                    }

                    if (problem.patternsB != null) {
                        hmbcCount = 1;

                        byte[] signalLink = (byte[]) problem.patternsB.get(cv);
                        int n = signalLink.length - 1;
                        // diff is the mask length minus the number of C shift columns, plus the
                        // offset tolerance.
                        int diff = n - (problem.cCorrelations[0].length - 1) + savedOffset;
                        int observed = 0;
                        for (int i = n; i >= 0; i--) {
                            if (signalLink[i] == 1) { // count number of correlated atoms
                                observed++;
                            }
                        }
                        for (int j = problem.cCorrelations[0].length - 1; j >= 0; j--) {
                            if (problem.cCorrelations[s][j] == 1) {
                                observed--; // remove the correlations expected for the signal
                            }
                        }
                        // A count below diff is raised to diff, so only an excess lowers
                        // hmbcScore.
                        if (observed < diff) {
                            observed = diff;
                        }
                        hmbcScore += Math.exp(-Math.abs(observed - diff) / (n + 1.));


                    }
                    if (problem.deltaH != null && penaltyWidth > 0) {
                        shiftCount = 1;
                        shiftScore = computeShiftScore(molecule, s);
                    }
                    // The ratio 3/3 gives a neutral 1 when no evidence is available.
                    if (hsqcCount == 0 && hmbcCount == 0 && shiftCount == 0) { // no score available
                        hsqcCount = 3;
                        hsqcScore = 3;
                    }
                    signalScores[s] = (hsqcScore + hmbcScore + shiftScore) / (hsqcCount + hmbcCount + shiftCount);


                    double finalScore = 0;
                    int nValid = 0;
                    // fast check for previously scored signals
                    for (int i = signalScores.length - 1; i >= 0; i--) {
                        if (signalScores[i] != -1.) { // valid score
                            finalScore += signalScores[i];
                            nValid++;
                        }
                    }
                    // treshold check

                    if (finalScore < threshold * signalScores.length) {
                        finalScore = -finalScore / nValid;
                    } else {
                        finalScore /= nValid;
                    }
                    score = finalScore;
                    if (score > 0) {
                        Solution currentSol = new Solution(null, score);
                        if (s == 0) { // terminal
                            // This is counted before the size cap, so solutionCount includes
                            // solutions that are not kept.
                            solutionCount++;
                            // molecule keeps changing during backtracking, so the terminal state
                            // is copied by serializing and re-parsing it.
                            currentSol.update(new JSONArray(molecule.toString()), score);
                            // The set orders by decreasing likelihood, so last() is the weakest
                            // kept solution. A full set only accepts a strictly better one.
                            if (solutions.size() >= maxSolutions) {
                                if (score > ((Solution) solutions.last()).likelihood) {
                                    solutions.pollLast();
                                    solutions.add(currentSol);
                                }
                            } else {
                                solutions.add(currentSol);
                            }

                        } else {
                            // continue with the next signal from the last available atom
                            int nextAtom = nbAtoms.length;
                            do {
                                nextAtom--;
                            } while (nextAtom > 0 && !used[nextAtom]);
                            search(sizes, nbAtoms, s - 1, nextAtom, used, molecule);
                        }
                    }
                }
            } else {
                // move to the next available atom for the same signal
                while (atom > 0) {
                    atom--;
                    if (used[atom]) {
                        break;
                    }
                }
                if (atom >= 0) {
                    search(sizes, nbAtoms, s, atom, used, molecule);
                }
            }
            // atom is restored from the record because the branch above may have moved it. The
            // loop then continues below the atom just removed.
            atom = (Integer) molecule.getJSONArray(s).remove(solSize);
            used[atom] = true; // unlock
            sizes[s] += nbAtoms[atom]; // reset test size
            // The score goes back to the neutral 1 so that later branches see no score for this
            // signal.
            signalScores[s] = 1;
        }
    }

    /**
     * Compute a score of how many shifts for the selected molecules are inside
     * the shift range of the selected signal.
     *
     * @param molecule1d selected molecules array, see search()
     * @param signalID selected signal array, see search()
     * @return A score between 0 and 1
     */
    private double computeShiftScore(JSONArray molecule1d, int signalID) {
        if (penaltyWidth <= 0) {
            return 1;
        }
        double peakCenter = problem.centers[signalID];
        double peakWidth = problem.widths[signalID] / 2.;
        double ret = 0.;
        int count = 0;
        try {
            JSONArray mol = molecule1d.getJSONArray(signalID);
            for (int a = mol.length() - 1; a >= 0; a--) {
                double thisShift = problem.deltaH[mol.getInt(a)];
                if (thisShift != -9999999.) {
                    count++;
                    if (Math.abs(peakCenter - thisShift) <= peakWidth) {
                        ret += 1.;
                    } else {
                        double diff = Math.abs(Math.abs(peakCenter - thisShift) - peakWidth); // distance outside the signal
                        // Example: with penalty 1, a shift 0.4 outside the half-width scores 1 -
                        // 0.25 × 0.4 = 0.9, and one 4 outside scores 0.
                        ret += 1. - (1 / 4.) / penaltyWidth * diff;
                    }
                }
            }
            // With no known shifts the score is a neutral 1.
            if (count == 0) {
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }
        return ret / count;
    }

    /**
     * Calculate a score for the correlation mask of a signal.
     *
     * @param molecule1d selected molecules array, see search()
     * @param signalID selected signal array, see search()
     * @param similarMask correlation mask to be checked
     * @return A score between 0 and 1
     */
    private double computeCouplingScore(JSONArray molecule1d, int signalID, long similarMask) {

        double score = 0.;
        // Only signals filled earlier (higher index) have non-empty lists. Their masks were cached
        // under the same bit key when they were completed.
        byte[] hsqc = (byte[]) problem.patternsA.get(similarMask);

        int nOC = 0, nONC = 0, nC = hsqc.length - 1;
        for (int j = molecule1d.length() - 1; j >= 0; j--) { // count CxD consistency
            try {
                JSONArray nextMol = molecule1d.getJSONArray(j);
                if (j != signalID && nextMol.length() > 0) {
                    // reconstruct hashCode
                    long mol = 0;
                    try {
                        for (int k = nextMol.length() - 1; k >= 0; k--) {
                            mol = mol | (1l << nextMol.getInt(k));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    byte[] nextLink = (byte[]) problem.patternsA.get((mol));
                    boolean isCoup = false;
                    for (int i = nC; i >= 0; i--) {
                        // 6 equals 2|4. The pair counts as coupled when this signal's mask has a 6
                        // where the other signal's mask is non-zero.
                        if (hsqc[i] == 6 && nextLink[i] != 0) {
                            isCoup = true;
                        }
                    }
                    if (isCoup) {
                        nOC++;
                    } else {
                        nONC++;
                    }
                    // Agreements add 1 (coupled and correlated) or 0.5 (neither). Each
                    // disagreement subtracts 0.5.
                    if (problem.shiftCorrelation[signalID][j] == 0 && isCoup) {
                        score -= 0.5;
                    }
                    if (problem.shiftCorrelation[signalID][j] == 1 && !isCoup) {
                        score -= 0.5;
                    }
                    if (problem.shiftCorrelation[signalID][j] == 1 && isCoup) {
                        score += 1.;
                    }
                    if (problem.shiftCorrelation[signalID][j] == 0 && !isCoup) {
                        score += 0.5;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // nOC + nONC/2 is the score under full agreement, which gives exp(0) = 1. One mismatch of
        // each kind gives exp(-2.5/2) ≈ 0.29.
        return Math.exp(-Math.abs(nOC + nONC / 2. - score) / 2);
    }

    /**
     * Limit the number of solutions returned by the solve() function.
     *
     * @param l maximum number of solutions to be returned
     */
    public final void setMaxSolutions(int l) {
        this.maxSolutions = l;
    }

    /**
     * Set a scale for the solver threshold comparison.
     *
     * @param l scale for treshold
     */
    public final void setScale(double l) {
        this.scale = l;
    }

    /**
     * Set the tolerance used when comparing a new signal correlation to the
     * first correlation mask.
     *
     * @param r tolerance
     */
    public final void setShiftRank(int r) {
        this.shiftRank = r;
    }

    /**
     * Set the tolerance used when comparing a new signal correlation to the
     * second correlation mask.
     *
     * @param r tolerance
     */
    public final void setShiftOffset(int r) {
        this.shiftOffset = r;
    }

    /**
     * Get the number of calculated solutions
     *
     * @return nSolutions
     */
    public final int getSolutionCount() {
        return solutionCount;
    }

    /**
     * Get the number of steps the solver calculated.
     *
     * @return nSteps
     */
    public final int getStepCount() {
        return stepCount;
    }

    /**
     * Applies a penalty factor to the shift calculated width of signals. Can be
     * used to account for over / under estimates.
     *
     * @param l shift penalty
     */
    public final void setPenaltyWidth(double l) {
        this.penaltyWidth = l;
    }

    /**
     * Give the starting time of the solver calculation
     *
     * @return startTime
     */
    public final long getStartTime() {
        return startTime;
    }

    /**
     * Check if the solver has reached the time limit. Can be used to take
     * alternative decisions for the assignment process.
     *
     * @return timedOut
     */
    public final boolean isTimedOut() {
        return timedOut;
    }
}
