/*
 * Builds 2D NMR correlation signals from two lists of 1D signals and a list of atom pairs.
 * buildSignals first turns every entry of both lists into a JSONObject, whether it is an
 * NMRSignal1D, a JSONObject or a JSON string. It then drops repeated pairs and passes each
 * remaining pair to buildSignal. buildSignal finds the matching 1D entry in each list and places
 * one Peak2D at their two delta1 values. Pairs that match nothing in either list are left out of
 * the returned array.
 */
package org.obvobex.hook.nemo.nmr.cluster;

import java.util.Vector;

import org.obvobex.hook.JsFunctionBase;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.obvobex.hook.nemo.signal.Peak2D;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Signals2DBuilder extends JsFunctionBase{
	
	/**
	 * Looks up atom1 in s1 and atom2 in s2, returning null as soon as either lookup finds no
	 * entry; a missing "atom1" or "atom2" key throws JSONException to the caller.
	 */
	private static NMRSignal2D buildSignal(JSONArray s1, JSONArray s2, JSONObject p)
	throws JSONException{
		
		String h = "" + p.getInt("atom1");
		String v = "" + p.getInt("atom2");
		double lambdaV = -1;
		double lambdah = 0;
		String diaIDv = null;
		String diaIDh = null;

		// Matching by diaID is used only when the pair carries both diaIDs; otherwise both lookups
		// compare "assignment" with the atom numbers as strings.
		if(p.has("diaID1")&&p.has("diaID2")){
			diaIDv = p.getString("diaID1");
			diaIDh = p.getString("diaID2");
		}
		
		Nucleus nucleusv = null;
		Nucleus nucleush = null;
		boolean ok = false;
		// The scan runs from the end, and buildSignals passes each list reversed, so the match
		// taken is the earliest one in the caller's original order.
		for(int i = s1.length()-1;i>=0;i--){
			JSONObject obj = (JSONObject)s1.get(i);
			// An entry without "diaIDs" is compared by "assignment" even when diaIDs are given; if
			// "assignment" is also missing, JSONException aborts this pair only.
			if(diaIDv!=null&&obj.has("diaIDs")){
				if(obj.getJSONArray("diaIDs").getString(0).compareTo(diaIDv)==0){
					ok = true;
					lambdaV = obj.getDouble("delta1");
					nucleusv = Nucleus.determineNucleus(obj.getString("nucleus"));
					break;
				}
			}else{
				if(obj.getString("assignment").compareTo(h)==0){
					ok = true;
					lambdaV = obj.getDouble("delta1");
					nucleusv = Nucleus.determineNucleus(obj.getString("nucleus"));
					break;
				}
			}
		}
		if(!ok)
			return null;
		
		ok = false;
		for(int i = s2.length()-1;i>=0;i--){
			JSONObject obj = (JSONObject)s2.get(i);

			if(diaIDh!=null&&obj.has("diaIDs")){
				if(obj.getJSONArray("diaIDs").getString(0).compareTo(diaIDh)==0){
					ok = true;
					lambdah = obj.getDouble("delta1");
					nucleush = Nucleus.determineNucleus(obj.getString("nucleus"));
					break;
				}
			}else{
				if(obj.getString("assignment").compareTo(v)==0){
					ok = true;
					lambdah = obj.getDouble("delta1");
					nucleush = Nucleus.determineNucleus(obj.getString("nucleus"));
					break;
				}
			}
		}
		if(!ok)
			return null;
		
		// Intensity comes from the pair's "distance" and is 0 when that key is absent.
		NMRSignal2D s = new NMRSignal2D(new Peak2D(lambdaV,lambdah,1));
		s.addAtomID(h,true);
		s.addAtomID(v,false);
		s.addDiaID(p.optString("diaID1"));
		s.addDiaID(p.optString("diaID2"));
		s.setNucleusX(nucleusv);
		s.setNucleusY(nucleush);
		s.setIntensity(p.optDouble("distance",0));
		
		return s;
	}

	public final NMRSignal2D[] buildSignals(JSONArray s1, JSONArray s2, JSONArray pairs){
		
		// Entries of any other type are skipped, and because put appends while i counts down, tmpA
		// holds s1 in reverse order.
		JSONArray tmpA = new JSONArray();
		JSONArray tmpB = new JSONArray();
		try {
			// Convert NMR signals and JSON strings in the arrays to JSONObjects
			for(int i = s1.length()-1;i>=0;i--){
				Object tmp = s1.get(i);
				if(tmp instanceof NMRSignal1D){
					tmpA.put(((NMRSignal1D)tmp).toJSON());
				}
				else if(tmp instanceof JSONObject) {
					tmpA.put((JSONObject)tmp);
				}
				else if(tmp instanceof String){
					tmpA.put(new JSONObject((String)tmp));					
				}
				
			}
			for(int i = s2.length()-1;i>=0;i--){
				Object tmp = s2.get(i);
				if(tmp instanceof NMRSignal1D){
					tmpB.put(((NMRSignal1D)tmp).toJSON());
				}
				else if(tmp instanceof JSONObject) {
					tmpB.put((JSONObject)tmp);
				}
				else if(tmp instanceof String){
					tmpB.put(new JSONObject((String)tmp));					
				}

			}
		} catch (JSONException e2) {
			e2.printStackTrace();
			return null;
		}
		
		String nuclOne=null;
		String nuclTwo=null;
		try {
			// Index 0 of a reversed list is the last convertible entry of the original; an empty
			// list makes get throw, which leaves null and returns null below.
			nuclOne = ((JSONObject)tmpA.get(0)).getString("nucleus");
			nuclTwo = ((JSONObject)tmpB.get(0)).getString("nucleus");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(nuclOne==null || nuclTwo==null || nuclOne.length()==0 || nuclTwo.length()==0) return null;
		

		Vector signals = new Vector();		

		try {
			// Remove duplicate pairs
			for(int i=0;i<pairs.length();i++){
				JSONObject obj = (JSONObject)pairs.get(i);
				String diaid1 = obj.optString("diaID1", null);
				String diaid2 = obj.optString("diaID2", null);
				if(diaid1==null || diaid2==null) continue;
				
				for(int j=pairs.length()-1;j>i;j--){
					JSONObject nextobj = (JSONObject)pairs.get(j);
					if(diaid1.equals(nextobj.optString("diaID1", null))){
						if(diaid2.equals(nextobj.optString("diaID2", null))){
							pairs.remove(j);
						}
					}
				}
			}
			
				// For every signal pair
			for(int i = pairs.length()-1;i>=0;i--){
				try {
					NMRSignal2D s = buildSignal(tmpA, tmpB, (JSONObject) pairs.get(i));
					if(s!=null)
						signals.add(s);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return (NMRSignal2D[])signals.toArray(new NMRSignal2D[signals.size()]);
	}
	

}
