package org.obvobex.hook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Solution node for the solver's TreeSet, ordered by descending likelihood.
 */
public final class Assignment implements Comparable
{
    double likelihood;
    private JSONArray assignment=null;

    /**
     * Prepare tree node for insertion into global solution treeset
     * @param hydVector unused
     * @param likelihood initial score
     */
    public Assignment (JSONArray hydVector,double likelihood)
    {
        this.likelihood=likelihood;
    }

    /**
     * Convert node into JSON representation
     * @return JSON hash of assignment
     */
    public final JSONObject toJSON() throws JSONException
    {
        JSONObject value=new JSONObject();
        value.put("assignment",this.assignment);
        value.put("likelihood",this.likelihood);

        return value;
    }
    /**
     * Update properties of current node
     * @param assignment JSON array of solution vector
     * @param likelihood score of the solution
     */
    public final void update(JSONArray assignment,double likelihood)
    {
        this.assignment=assignment;
        this.likelihood=likelihood;
    }

    @Override
    public final String toString()
    {
        try
        {
            return this.toJSON().toString();
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    @Override
    public final int compareTo(Object arg0)
    {
        Assignment value=(Assignment) arg0;
        // Comparing the other score against this one puts high scores first. The |1 turns 0 into
        // 1, so equal scores never compare as equal and both stay in the set.
        return new Double(value.likelihood).compareTo(Double.valueOf(this.likelihood))|1;
    }
}
