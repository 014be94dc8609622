package org.obvobex.hook.math.util;

import java.util.Arrays;

import org.netlib.util.intW;
import org.netlib.blas.Dgemm;
import org.netlib.blas.Dtrsm;
import org.netlib.blas.Lsame;
import org.netlib.err.Xerbla;
import org.netlib.lapack.Dgetf2;
import org.netlib.lapack.Dlaswp;
import org.netlib.lapack.Ilaenv;

public class LapackUtilities {
	/**
	 * Inverts a square matrix in place. The inverse is obtained by solving
	 * A * X = I using an LU factorization with partial pivoting.
	 * 
	 * @param matrix The matrix to invert, overwritten with its inverse
	 * @throws ArithmeticException if the factorization or the solve reports an error
	 */
	@SuppressWarnings("unused")
	public static void LUinvert(double[][] matrix){
		// The LAPACK-style routines read the packed arrays as column-major, so they factor the
		// transpose of matrix. Solving that system and copying the result back row by row yields
		// the inverse of matrix itself. The input is not written until the final copy, so after an
		// exception it keeps its original values.
		int n = matrix.length;
		double[] inverse = new double[n*n];
		Arrays.fill(inverse, 0.0);
		
		//get eye matrix and the original matrix packed
		double[] original = new double[n*n];
		for(int i=0;i<n;i++){
			// Stride n+1 walks the diagonal: for n=3, indices 0, 4 and 8 are set to 1.
			inverse[i*(n+1)] = 1.0;
			for(int j=0;j<n;j++)
				original[i*n + j] = matrix[i][j];
		}
		
		//code to solve linear equation using LU substitution
		intW info = new intW(0);
		int[] ipiv = new int[n];
		int m = n;
		int nrhs = n;
		int lda = n;
		int ldb = n;
		int offsetA = 0;
		int offsetB = 0;
		int offsetIPIV = 0;
		
		//parameter checking of the linear system
		info.val = 0;
		// Every dimension equals n = matrix.length, which is never negative, so none of these
		// checks can fail.
		if(n<0) 
			info.val = -1;
		else if(nrhs<0)
			info.val = -2;
		else if(lda<Math.max(1,n)) 
			info.val = -4;
		else if(ldb<Math.max(1,n)) 
			info.val = -7;
		if(info.val!=0){ 
			Xerbla.xerbla("DGESV ", -info.val);
		}
		else{
			//LU factorization of the original matrix
			intW iinfo = new intW(0);
			info.val = 0;
			if(m < 0)
				info.val = -1;
			else if( n < 0)
				info.val = -2;
			else if( lda < Math.max(1, m))
				info.val = -4;
			if(info.val!=0){ 
				Xerbla.xerbla("DGETRF", -info.val);
			}
			else if(!((m==0)||(n==0))){
				// Determine the block size for this environment.
				int nb = Ilaenv.ilaenv(1, "DGETRF", " ", m, n, -1, -1);
				if((nb > 1) && (nb < Math.min(m,n))){
					//Use blocked code.
					int j = 1;
					// This is the number of column blocks, rounded up: n=10 and nb=4 give 3 blocks
					// of widths 4, 4 and 2. j is a 1-based column index.
					for(int blocks=(Math.min(m,n)-1+nb)/nb; blocks>0; blocks--){
						int jb = Math.min(Math.min(m,n)-j+1,nb);
						
						//Factor diagonal and subdiagonal blocks and test for exact
						//singularity.
						Dgetf2.dgetf2(m-j+1, jb, original, j-1+(j-1)*lda+offsetA, lda,
								ipiv, j-1+offsetIPIV, iinfo);
						
						//Adjust INFO and the pivot indices 
						if(info.val==0 && iinfo.val>0) info.val = iinfo.val+j-1;
						int k = j;
						for(int count=Math.min(m,j+jb-1)-j+1; count>0; count--){
							// Pivot rows come back relative to the block, and adding j-1 makes
							// them global row numbers.
							ipiv[k-1+offsetIPIV] = j-1 + ipiv[k-1+offsetIPIV];
							k++;
						}
						
						//Apply interchanges to columns 1:J-1.
						Dlaswp.dlaswp(j-1,original,offsetA,lda,j,j+jb-1,ipiv,offsetIPIV,1);
						
						if((j+jb)<=n){
							//Apply interchanges to columns J+JB:N.
							Dlaswp.dlaswp(n-j-jb+1,original,0+(j+jb-1)*lda+offsetA,lda,
									j,j+jb-1,ipiv,offsetIPIV,1);
							
							//Compute block row of U.
							Dtrsm.dtrsm("Left", "Lower", "No transpose", "Unit", jb,n-j-jb+1,1.0,
									original, j-1+(j-1)*lda+offsetA,lda,original,j-1+(j+jb-1)*lda+offsetA,
									lda);
							
							if((j+jb)<= m)
								//Update trailing submatrix.
								Dgemm.dgemm("No transpose", "No transpose", m-j-jb+1, n-j-jb+1, jb,
										-1.0, original, j+jb-1+(j-1)*lda+offsetA, lda,
										original, j-1+(j+jb-1)*lda+offsetA, lda, 1.0,
										original, j+jb-1+(j+jb-1)*lda+offsetA, lda);
						}
						j+=nb;
					}
				}
				else{
					// Use unblocked code.
					Dgetf2.dgetf2(m, n, original, offsetA, lda, ipiv, offsetIPIV, info);
				}
			}
			
			// A positive info from the factorization means an exactly singular factor. The solve
			// is then skipped and the exception below reports it.
			if(info.val==0){
				//solve the system with the factored matrix
				String trans = "No transpose";
				info.val = 0;
				boolean notran = Lsame.lsame(trans, "N");
				if(!notran && !Lsame.lsame(trans, "T") && !Lsame.lsame(trans, "C"))
					info.val = -1;
				else if(n<0) 
					info.val = -2;
				else if(nrhs<0)
					info.val = -3;
				else if(lda<Math.max(1, n))
					info.val = -5;
				else if(ldb<Math.max(1,n))
					info.val = -8;
				if(info.val!=0){
					Xerbla.xerbla("DGETRS", -info.val);
				}
				else if(!((n==0)||(nrhs==0))){
					if(notran){
						//solve A*X=B
						//apply row interchanges to the right hand sides
						Dlaswp.dlaswp(nrhs, inverse, offsetB, ldb, 1, n, ipiv, offsetIPIV, 1);
						
						//solve L*x=B, overwriting B with X
						Dtrsm.dtrsm("Left","Lower","No transpose","Unit",
							n,nrhs,1.0,original,offsetA,lda,inverse,offsetB,ldb);
						
						//solve U*x=B, overwriting B with X
						Dtrsm.dtrsm("Left", "Upper", "No transpose",
							"Non-unit", n, nrhs, 1.0, original, offsetA, lda, inverse, offsetB,ldb);
					}
					else{
						//solve u'*x=b overwriting b with x
						Dtrsm.dtrsm("Left", "Upper", "Transpose",
							"Non-unit", n, nrhs, 1.0, original, offsetA,lda, inverse, offsetB, ldb);
						
						//solve l'*x = b
						Dtrsm.dtrsm("Left", "Lower", "Transpose",
							"Unit", n, nrhs, 1.0, original, offsetA, lda, inverse, offsetB, ldb);
						
						//apply row interchanges to the solution vector
						Dlaswp.dlaswp(nrhs, inverse, offsetB, ldb, 1, n, ipiv, offsetIPIV, -1);
					}
				}
			}
		}
		
		// An empty matrix never sets info, so it returns here without change.
		if(info.val!=0) throw new ArithmeticException("LAPACK ERROR: info="+info.val);
		
		for(int i=0;i<n;i++)
			System.arraycopy(inverse, i*n, matrix[i], 0, n);
	}
}
