/*
 * Runs one NMR proton-assignment search for a script caller: it turns six loosely typed inputs
 * into JSON arrays, builds constraints, configures a solver and returns its ranked solutions with
 * one statistics object appended last, so the final entry is metadata, not a solution.
 */
package org.obvobex.hook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NmrAssignmentFunction extends JsFunctionBase
{
    public final JSONArray runAssignment(Object xAtomElements,Object xNmrAtoms,Object xAtomDistances,Object xAtomCorrelations, Object xNmrAtomCorrelations, Object xNmrShiftCorrelations, double threshold, int maxSolutions, int evenRestarts, int oddRestarts, double shiftTolerance)
    {
        JSONArray atomElements=this.checkJSONArray(xAtomElements);
        JSONArray nmrAtoms=this.checkJSONArray(xNmrAtoms);
        JSONArray atomCorrelations=this.checkJSONArray(xAtomCorrelations);
        JSONArray atomDistances=this.checkJSONArray(xAtomDistances);
        JSONArray nmrAtomCorrelations=this.checkJSONArray(xNmrAtomCorrelations);
        JSONArray nmrShiftCorrelations=this.checkJSONArray(xNmrShiftCorrelations);

        // Argument order differs from this method's: atom correlations fill the H-H signal slot
        // and atom distances the NOE slot.
        NmrConstraints problem= new NmrConstraints(atomElements,nmrAtoms,atomCorrelations,atomDistances,nmrAtomCorrelations,nmrShiftCorrelations);
        AssignmentSolver solver=new AssignmentSolver(problem);

        // Settings must come before solve, which copies the initial restarts into its working
        // counters on entry.
        solver.setThreshold(threshold);
        solver.setInitialEvenRestarts(evenRestarts);
        solver.setInitialOddRestarts(oddRestarts);
        solver.setMaxSolutions(maxSolutions);
        solver.setShiftTolerance(shiftTolerance);

        JSONArray result=solver.solve();
        JSONObject stats=new JSONObject();
        try
        {
            // solve resets both counts on each widening pass, so they describe only the final
            // pass.
            stats.put("nSolutions",solver.getSolutionCount());
            stats.put("nSteps",solver.getStepCount());
            if(solver.isTimedOut())
            {
                stats.put("state","timeout");
            }
            else
            {
                stats.put("state","completed");
            }
            stats.put("time",System.currentTimeMillis()-solver.getStartTime());
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        result.put(stats);
        //append statistics to the solutions and return them to caller
        return result;
    }
}
