/*
 * Builds a lookup from atom index to id out of a JSON array of entries that each carry an "id" and
 * an "atoms" list, then attaches ids to signals through it. One public method works on signal
 * objects and the other on JSON signal records. Both build the whole lookup before touching any
 * signal, so a malformed entry leaves every signal unchanged.
 */
package org.obvobex.hook.nemo.signal;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiaIdMapper {

    /**
     * For each signal, appends one id per atom ID in the order getAtomIDs returns them. An atom ID
     * absent from the lookup yields null.
     */
    public final void assignDiaIDsToSignals(NMRSignal1D[] sortedSignals, JSONArray diaIDs) {      
        Map atomToID;
        try {
            atomToID = buildAtomToIdMap(diaIDs);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        
        for (NMRSignal1D signal : sortedSignals) {
            Vector atomIDs = signal.getAtomIDs();
            for (Iterator it = atomIDs.iterator(); it.hasNext();) {
                String atomID = (String) it.next();
                signal.addDiaID((String) atomToID.get(atomID));
            }
        }
    }

    /**
     * Adds a fresh "diaIDs" array to each record that has "atomIDs". Records without that key are
     * skipped.
     */
    public final void assignDiaIDsToJson(JSONArray jsonData, JSONArray diaIDs) {
        Map atomToID;
        
        try {
            atomToID = buildAtomToIdMap(diaIDs);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        
        try {
            // Overwrites any existing "diaIDs" key. The ids are written in the
            // atomIDs order.
            for (int i = jsonData.length() -1; i >= 0; i--) {
                JSONObject signal = jsonData.getJSONObject(i);
                if( signal.has("atomIDs") ){
                    JSONArray atomIDs = signal.getJSONArray("atomIDs");
                    JSONArray signalDiaIDs = new JSONArray();
                    // Lookup keys come from getInt, so an atom ID matches only when its string
                    // form is a plain integer such as "3". Any other form gets null from the map.
                    for (int j = 0; j < atomIDs.length(); j++)  
                        signalDiaIDs.put(atomToID.get(atomIDs.get(j)+""));
                    signal.put("diaIDs", signalDiaIDs);  
                }
            }
        } catch (JSONException e) {
            // The loop runs downward, so records at higher indices than the failing one already
            // hold their new diaIDs and lower ones stay unchanged.
            e.printStackTrace();
        }
        
    }
    
    // Maps each atom index (as a string) to the id of the entry listing it
    private static Map buildAtomToIdMap(JSONArray diaIDs) throws JSONException{
        
        Map map = new TreeMap();
        
        // Entries are read last to first, so when two entries list the same atom the earlier entry
        // is written last and wins. With [{id:"A",atoms:[1]},{id:"B",atoms:[1]}], "1" maps to "A".
        for (int i = diaIDs.length() - 1; i >= 0; i--) {
            JSONObject diaID = diaIDs.getJSONObject(i);
            JSONArray atoms = diaID.getJSONArray("atoms");
            String string = diaID.getString("id");
            for (int j = atoms.length()-1; j >= 0; j--) 
                map.put(atoms.getInt(j)+"", string);
        }
        
        return map;
    }

}
