package org.obvobex.hook.nemo.signal;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attaches diaIDs to signals or peaks by mapping each atom number to the id of the group that
 * contains it.
 */
public class NMRSignal1DLinker {

	public void link(NMRSignal1D[] signals, JSONArray diaIDs) {
			Map map;
			try {
				// If the table cannot be built, no signal is changed.
				map=lookUpTable(diaIDs);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			for (NMRSignal1D signal:signals) {
				Vector atomIDs=signal.getAtomIDs();
				for (Iterator iterator = atomIDs.iterator();
					iterator .hasNext();) {
							// Keys are atom numbers in decimal string form, so atom IDs must be in
							// that form. An atom missing from the table passes null to addDiaID.
							signal.addDiaID(
								 (String)map.get(iterator.next()));
					}
				}
			}
	
	/**
	 * Link the diaIDs with the atom ids provided by the atomsTable
	 * @param peaks
	 * @param atomsTable
	 */
	public void link(JSONArray peaks, JSONArray atomsTable) {
			Map map;
			try {
				map=lookUpTable(atomsTable);	// build a look up table
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			try {
			// Peaks are walked from the end and atoms in order, so diaIDs holds the diaIDs in the
			// order of atomIDs.
			for (int i=peaks.length()-1; i >=0;i--) {
				JSONObject peak = peaks.getJSONObject(i);
				if (peak.has("atomIDs")) {
					JSONArray atoms=peak.getJSONArray("atomIDs");
					JSONArray diaIDs= new JSONArray();
					for (int j=0;j<atoms.length();j++) {
						Object diaID=map.get(atoms.getString(j));
						diaIDs.put(diaID);	// populate the diaIDs
					}
					// Replaces any diaIDs the peak already had.
					peak.put("diaIDs", diaIDs);
				}
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Returns a table allowing to get easily an
	 * id from an atom
	 * @param atomsData entries holding an "id" and its "atoms"
	 * @return the map from atom number to id
	 * @throws JSONException 
	 */
	public Map lookUpTable(JSONArray atomsData) throws JSONException {
		// Keys are strings and sort lexically, so "10" comes before "2". Entries are read from the
		// end, so an atom listed under several ids keeps the id of the entry with the lowest
		// index.
		Map list=new TreeMap();
		
		String id;
		JSONArray atoms;
		for (int i=atomsData.length()-1;i >=0; i--) {
			JSONObject atom=atomsData.getJSONObject(i);
			atoms = atom.getJSONArray("atoms");
			id = atom.getString("id");
			for (int j=atoms.length()-1;j>=0;j--) {
				list.put(atoms.getInt(j)+"", id);
			}
		}
		
		return list;
	}
}
