package org.obvobex.hook.math.util;

public class PascalsTriangle {
	/** 
	 * An array of data pointing to each row.  The array used in the actual
	 * row is a standard int array.  The first row represents the 0th row
	 * in Pascal's triangle, which contains a single element of 1.
	 */
	int[][] rows;
	
	/**
	 * The number of rows in this data set.
	 */
	int nRows;
	
	/** 
	 * The highest row that is computed when the table is constructed.
	 */
	private final static int defaultMaxRow = 3;
	
	/** 
	 * Constructs a new pascal's triangle, and pre-computes a couple rows
	 */
	public PascalsTriangle(){
		nRows = defaultMaxRow+1;
		rows = new int[nRows][];
		
		//we can explicitly construct rows 0,1,2,3 with a constant scheme
		int i;
		for(i=0;i<nRows;i++)
			rows[i] = MathUtils.getPascalsTriangleRow(i);
	}
	
	/**
	 * Get the nth row of Pascals triangle.
	 * 
	 * @param n is the 0 indexed row that we are looking for.
	 * @return the corresponding row
	 */
	public int[] getRow(int n){
		// A negative n skips the expansion and fails on the array index.
		if(n>=nRows){ 
			//if we need to expand these data objects
			expandTo(n);
		}
		
		// The cached array itself is returned, so changes made by the caller alter later results.
		return rows[n];
	}
	
	/** 
	 * Expands the pascal's triangle table to contain the rows up to maxRow.
	 * @param maxRow is the 0 indexed row that we are looking for.
	 */
	private void expandTo(int maxRow){
		int newNRows = maxRow + 1;
		int[][] newRows = new int[newNRows][];
		
		//create a new set of data objects
		int i;
		// Existing rows are reused, not recomputed. Only rows from nRows up to maxRow are built.
		for(i=0;i<nRows;i++)
			newRows[i] = rows[i];
		for(i=nRows;i<newNRows;i++){
			newRows[i] = MathUtils.getPascalsTriangleRow(i);
		}
		rows = newRows;
		nRows = newNRows;
	}

	public int getnRows() {
		return nRows;
	}
}
