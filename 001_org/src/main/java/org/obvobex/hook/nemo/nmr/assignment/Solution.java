package org.obvobex.hook.nemo.nmr.assignment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Solution object, a solver output for a given complete signal assignment.
 * Contains the likelihood score and an array whose i-th entry lists the atoms
 * assigned to signal i.
 */
public final class Solution implements Comparable {

    /**
     * This is package-visible so the solver can compare a candidate against the weakest kept
     * solution.
     */
    double likelihood;
    private JSONArray assignment = null;

    public Solution(JSONArray assignment, double likelihood) {
        this.assignment = assignment;
        this.likelihood = likelihood;
    }

    public final JSONObject toJSON() throws JSONException {
        JSONObject solution = new JSONObject();
        solution.put("assignment", assignment);
        solution.put("likelihood", likelihood);
        return solution;
    }

    /**
     * 
     * @param assignment atoms assigned to each signal
     * @param likelihood score of the assignment
     */
    public final void update(JSONArray assignment, double likelihood) {
        this.assignment = assignment;
        this.likelihood = likelihood;
    }

    /**
     * Returns a string representation of this object.
     * @return string representation
     */
    @Override
    public final String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns null when the JSON cannot be built.
        return null;
    }

    /**
     * Compare two solutions by their likelihood.
     */
    @Override
    public final int compareTo(Object o) {
        Solution other = (Solution) o;
        // Comparing in reverse sorts by decreasing likelihood. Equal likelihoods are ordered by
        // the assignment text, so a TreeSet keeps distinct solutions that share a score.
        int result = Double.compare(other.likelihood, likelihood);
        return result != 0 ? result : String.valueOf(assignment).compareTo(String.valueOf(other.assignment));
    }
}
