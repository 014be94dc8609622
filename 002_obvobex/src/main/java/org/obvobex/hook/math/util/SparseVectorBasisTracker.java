package org.obvobex.hook.math.util;

import java.util.TreeMap;

/**
 * Holds a list of keys that represent unique elements in sparse vectors.  These key values are 
 * just mappings of the nonZero data sets in vectors onto processable integers. The Strings
 * may be what ever you like, so long as they are both VALID (keys have a unique spot, which never changes)
 * and CONSISTANT (the index of the key doesn't get permuted when data is reordered).
 */
public class SparseVectorBasisTracker {
	/**
	 * The current index that we are on.
	 */
	private int counter;
	
	/**
	 * A treemap that associates each String key with its basis index.
	 */
	private TreeMap basis = null;
	
	/**
	 * Starts up a new basis tracker.  This basis tracker will track a rows of
	 * sparse vectors
	 */
	public SparseVectorBasisTracker(){
		counter = 0;
		basis = new TreeMap();
	}
	
	/**
	 * Returns the index of the element that has a id of theId
	 * 
	 * @param theId
	 * @return the index of theID, or -1 if such an element was not found
	 */
	public int getBasisId(String theId){
		// The map uses natural String order, so a null id throws NullPointerException.
		Integer cache = (Integer)basis.get(theId);
		if(cache == null)
			return -1;
		else
			return cache.intValue();
	}
	
	/**
	 * Will add basisId, if it is not already in the data basis.
	 * @param basisId The name to use
	 * @return basis id successfully added... if the basis is already in the basis thing,
	 * it is not added---then in this case the id that is returned is the same as the id of 
	 * the other basis, and the index is not incremented.  If the id is novel,
	 * then this method returns "counter", after that counter has been incremented.
	 */
	public int addBasisItem(String basisId){
		//check for novelty
		Integer cache = (Integer)basis.get(basisId);
		if(cache == null){ //if a novel basis item
			// Incrementing before storing makes ids start at 1, so getDim equals both the number
			// of distinct keys and the highest id.
			counter++;
			basis.put(basisId, Integer.valueOf(counter));
			return counter;
		}
		else //if an non-novel id
			return cache.intValue();
	}
	
	/**
	 * Gets the dimention of the data basis
	 */
	public int getDim(){
		// This never decreases, because keys are never removed.
		return counter;
	}
}
