package org.obvobex.hook.nemo.nmr.assignment;

import org.obvobex.hook.JsFunctionBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function that computes and returns the shortlist of compliant assignments.
 * <p>
 * The solver proceeds by a depth-first search over the atoms and signals.
 */
public final class AssignmentFunction extends JsFunctionBase {
    /**
     * 
     * @param spectrum
     *            atoms of the molecule
     * @param signals
     *            1D signals
     * @param nOes
     *            nOe pairs of atoms
     * @param shiftPairs
     *            2D peaks between H signals
     * @param hcPairs
     *            H-C pairs of atoms
     * @param cShifts
     *            2D H-C peaks
     * @param limitScore
     *            starting value of the score threshold
     * @param limitSolutions
     *            max number of solution to be saved
     * @param maxShifts
     *            tolerance for the first correlation mask
     * @param maxLicences
     *            tolerance for the second correlation mask
     * @param penalty
     *            penalty width for shift matching
     * @return JSON array containing the assignment solutions followed by statistics
     */
    public final JSONArray computeAssignments(Object spectrum, Object signals, Object nOes, Object shiftPairs, Object hcPairs, Object cShifts, double limitScore, int limitSolutions, int maxShifts, int maxLicences, double penalty) {
        JSONArray molecule = checkJSONArray(spectrum);
        JSONArray signal1d = checkJSONArray(signals);
        JSONArray signal2dShift = checkJSONArray(shiftPairs);
        JSONArray noeSignal2d = checkJSONArray(nOes);
        JSONArray hshifts = checkJSONArray(hcPairs);
        JSONArray cshifts = checkJSONArray(cShifts);

        AssignmentProblem problem = new AssignmentProblem(molecule, signal1d, signal2dShift, noeSignal2d, hshifts, cshifts);
        AssignmentSolver solver = new AssignmentSolver(problem);

        // solve() copies these settings when it starts, so they must be set before it is called.
        solver.setScale(limitScore);
        solver.setShiftRank(maxShifts);
        solver.setShiftOffset(maxLicences);
        solver.setMaxSolutions(limitSolutions);
        solver.setPenaltyWidth(penalty);
        JSONArray solutions = solver.solve();
        JSONObject stats = new JSONObject();
        try {
            // Both counters cover only the last threshold pass. nSolutions also counts solutions
            // beyond the limit.
            stats.put("nSolutions", solver.getSolutionCount());
            stats.put("nSteps", solver.getStepCount());
            if (solver.isTimedOut()) {
                stats.put("state", "timeout");
            } else {
                stats.put("state", "completed");
            }
            // The elapsed time runs from the solver's start and includes formatting the solutions.
            stats.put("time", System.currentTimeMillis() - solver.getStartTime());
        } catch (JSONException e) {

            e.printStackTrace();
        }
        // The stats object is always the last element, after the solutions.
        solutions.put(stats);
        return solutions;
    }
}
