/*
 * Holds a complex matrix as two real DoubleMatrix2D parts, with the shape taken from the real
 * part. It adds helpers for identity, squared magnitude and a merged nonzero listing. Parts are
 * kept by reference, so changes made through real() or imaginary() alter this matrix.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import org.obvobex.hook.math.util.MyMatrix;

/*
 * Complex matrix stored as separate real and imaginary parts.
 */

public class DoubleComplexMatrix2D  {

	private DoubleMatrix2D realPart;
	private DoubleMatrix2D imagPart;
	
	public DoubleComplexMatrix2D(DoubleMatrix2D Rea,DoubleMatrix2D Ima) {
		this.realPart=Rea;
		this.imagPart=Ima;
	}
	
	public DoubleComplexMatrix2D(int rows, int columns) {
		this.realPart=DoubleFactory2D.sparse.make(rows, columns);
		this.imagPart=DoubleFactory2D.sparse.make(rows, columns);
	}

	
	public int cardinality(){
		return realPart.cardinality()+imagPart.cardinality()- MyMatrix.times( realPart, imagPart).cardinality();
	}
	
	
	public int rows(){
		return this.realPart.rows();
	}
	
	public int columns(){
		return this.realPart.columns();
	}
	
	/**
	 * Returns re² + im², the squared modulus, so 3 + 4i gives 25, not 5.
	 */
	public double abs(int row, int column) {
		return Math.pow(realPart.get( row, column), 2)
				+ Math.pow( imagPart.get( row, column), 2);
	}
	
	/*
	 * getters and setters
	 */
	
	public DoubleMatrix2D real(){
		return this.realPart;
	}
	public void  setReal(DoubleMatrix2D a ){
		this.realPart=a;
	}
	public DoubleMatrix2D imaginary(){
		return this.imagPart;
	}
	public void  setImaginary(DoubleMatrix2D a ){
		this.imagPart=a;
	}
	
	/**
	 * The real part is a sparse identity and the imaginary part an all-zero sparse matrix.
	 */
	public static DoubleComplexMatrix2D identity(int number) {
		DoubleComplexMatrix2D P= new DoubleComplexMatrix2D(DoubleFactory2D.sparse.identity(number), DoubleFactory2D.sparse.make(number, number) );
	    return P;	    
	}
	
	/**
	 * Fills the caller's lists with each position nonzero in either part: real entries first with
	 * real values, then imaginary-only positions with imaginary values. For example, real nonzeros
	 * at (0,0),(1,2) and imaginary ones at (0,0),(2,1) give (0,0),(1,2),(2,1).
	 */
	public void getNonZeros(IntArrayList rows,IntArrayList columns,DoubleArrayList values){
		 
		IntArrayList rows2= new IntArrayList() ;
		IntArrayList columns2= new IntArrayList();
		DoubleArrayList values2=new DoubleArrayList();
		this.realPart.getNonZeros(rows, columns, values);
		this.imagPart.getNonZeros(rows2, columns2, values2);
		
		int diff=0;
		// The scan restarts at diff and stops once an imaginary entry lies past the real one, so
		// matching expects both lists ordered by row, then column.
		for (int zz=0;zz<rows.size();zz++){
			for(int ww=diff;ww<rows2.size();ww++){
				if(rows.get(zz)==rows2.get(ww)){
					if(columns.get(zz)==columns2.get(ww)){
						rows2.remove(ww);columns2.remove(ww);values2.remove(ww);diff=ww;
						break;
					}else if(columns.get(zz) < columns2.get(ww)){diff=ww;break;}
				}else if(rows.get(zz) < rows2.get(ww)){diff=ww;break;}
			}
		}
		rows.addAllOf(rows2);
		columns.addAllOf(columns2);
		values.addAllOf(values2);
		
	}
	
	
	
}
