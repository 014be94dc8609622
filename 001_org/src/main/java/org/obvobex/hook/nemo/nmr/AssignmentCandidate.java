package org.obvobex.hook.nemo.nmr;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssignmentCandidate implements Comparable {

    private JSONArray assignment;
    double likelihood;

    /**
     * Constructor
     * @param signalsArray
     * @param likelihood
     */
    public AssignmentCandidate(AutoAssign AutoAssign, JSONArray signalsArray, double likelihood) {
        this.assignment = signalsArray;
        this.likelihood = likelihood;
    }

    public final JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put("assignment", this.assignment);
        result.put("likelihood", this.likelihood);
        return result;
    }

    @Override
    public final int compareTo(Object o) {
        AssignmentCandidate other = (AssignmentCandidate) o;
        // Comparing other to this sorts by descending likelihood. OR-ing with 1 turns 0 into 1, so
        // the result is never 0 and equal likelihoods are never treated as equal.
        return new Double(other.likelihood).compareTo(this.likelihood) | 1;
    }

}
