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
        // Comparing other to this sorts by descending likelihood. Equal likelihoods are ordered by
        // their assignment text, so candidates with different assignments are never treated as equal.
        int result = Double.compare(other.likelihood, this.likelihood);
        return result != 0 ? result : String.valueOf(this.assignment).compareTo(String.valueOf(other.assignment));
    }

}
