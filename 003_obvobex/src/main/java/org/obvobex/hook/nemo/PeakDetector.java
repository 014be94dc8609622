package org.obvobex.hook.nemo;

import java.awt.Point;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import org.obvobex.hook.ArrayMath;
import org.obvobex.hook.ComplexBuffer;
import org.obvobex.hook.ComplexFft;
import org.obvobex.hook.ImageRegion;
import org.obvobex.hook.LineSegment;
import org.obvobex.hook.QuadTree;
import org.obvobex.hook.RankedPoint;

/**
 * This class holds the line segments of one contour line level.<br>
 * It also detects peaks on a real 2D spectrum.  
 *
 */

public class PeakDetector {
	/**
	 * collectSegments and setOffset read renderer, not segments. setOffset does nothing while
	 * renderer is null.
	 */
	Vector segments;
	QuadTree renderer;
	double level;

	/**
	 * Creates a contour line detector for a level (e.g. isoline).
	 */
	public PeakDetector(double level) {
		segments = new Vector();
		this.level = level;
	}

	/**
	 * Adds a line segment to the contour line.
	 */
	public final void addSegment (double startX, double startY, double endX, double endY) {
		segments.add(new LineSegment ((float)startX, (float)startY, (float)endX, (float)endY));
	}

	/**
	 * Adds line segments that overlap with the specified rectangle to the specified vector. 
	 */
	public final void collectSegments (float minX, float maxX, float minY, float maxY, Vector segments) {
		renderer.collectOverlapping(minX, maxX, minY, maxY, segments);
	}

	public final void setOffset (double x, double y) {
		if (renderer != null) renderer.shift (x, y);
	}

	/**
	 * Leaves segments and renderer null and level 0.
	 */
	public PeakDetector() {}

	
	/* use a NxN kernel to detect significant peaks (for 2D) */
	public static RankedPoint[] detectPeaks (double a[], int oldWidth, int oldHeight, double sigmaCutOff) {
    	// to do a 2D convolution = multiplication in the Fourier space
    	// 1 - first transfer in the Fourier space
		double [] ai = new double [oldWidth*oldHeight];
    	
    	// transform2D gets the copy, so a keeps the original values that extractRegion later uses
    	// as weights.
    	for (int i =0; i < oldWidth*oldHeight; i++) ai[i] = a[i]; // save original values
    	
    	double b[] = ImageRegion.transform2D(ai,oldWidth,oldHeight);
    	
    	// 2 - create cross
    	// 0 0 3 2 2 2 3 0 0	
    	// 0 2 3 5 5 5 3 2 0
    	// 3 3 5 3 0 3 5 3 3
    	// 2 5 3 -12 -24 -12 3 5 2
    	// 2 5 0 -24 -40 -24 0 5 2
    	// 2 5 3 -12 -24 -12 3 5 2
    	// 3 3 5 3 0 3 5 3 3
    	// 0 2 3 5 5 5 3 2 0
    	// 0 0 3 2 2 2 3 0 0
    	
    	double [][] kernel = new double[][] {
    		{0,0,3,2,2,2,3,0,0},	
    		{0,2,3,5,5,5,3,2,0},
    		{3,3,5,3,0,3,5,3,3},
    		{2,5,3,-12,-24,-12,3,5,2},
    		{2,5,0,-24,-40,-24,0,5,2},
    		{2,5,3,-12,-24,-12,3,5,2},
    		{3,3,5,3,0,3,5,3,3},
    		{0,2,3,5,5,5,3,2,0},
    		{0,0,3,2,2,2,3,0,0}};
    	
    	// each point is a significant point
    	// 2 - fill the matrix with the kernel (NxN shifted array)
    	int nKChunk = kernel.length;
    	double[] mk = new double[oldWidth*oldHeight];
		Arrays.fill(mk,0);

		// The kernel centre goes to index (0,0), and negative offsets wrap to the far end so the
		// convolution does not shift the image. With cX 4, kernel row 0 lands on row oldWidth-4.
		// Both dimensions must be at least 9, or entries overlap and overwrite each other.
		int cX = (nKChunk-1)/2;
    	for (int i=0; i<nKChunk; i++)
    		for (int j=0; j<nKChunk; j++)
    	        mk[((i-cX+oldWidth)%oldWidth)*oldHeight+((j-cX+oldHeight)%oldHeight)] = kernel[i][j]; 
    	
    	// 3 - get the fft of the kernel 
    	double[] bi = ImageRegion.transform2D(mk,oldWidth,oldHeight);
    	
		// multiplication in the Fourier space
		int n2 = oldWidth<<1;
		// Spectrum layout: n2 = 2*oldWidth rows, with even rows real and odd rows imaginary, and
		// n2D = oldHeight/2+1 columns.
		int n2D = oldHeight/2+1;
		
		for (int i=0; i<n2/2; i++)
			for (int j=0; j<n2D; j++) {
				// (a+ib)(c+id) = (ac-bd) + i(ad+bc). Both parts are computed before b is
				// overwritten.
				double zr = b[((i<<1)*n2D)+j] * bi[((i<<1)*n2D)+j] 
					- b[(((i<<1)+1)*n2D)+j] * bi[(((i<<1)+1)*n2D)+j];
				double zi = b[((i<<1)*n2D)+j] * bi[(((i<<1)+1)*n2D)+j] 
					+ b[(((i<<1)+1)*n2D)+j] * bi[((i<<1)*n2D)+j];
				b[((i<<1)*n2D)+j] = zr;
				b[(((i<<1)+1)*n2D)+j] = zi;
			}
		
    	// retransform: first along the columns, then along the rows (real result)
		double[] columns = new double[n2*n2D];
		int halfRows = n2/2;
		// realCols is the full row length, oldHeight, for both even and odd heights.
		int realCols = oldHeight;
		ComplexFft columnFft = new ComplexFft(halfRows);
		ComplexBuffer columnBuffer = new ComplexBuffer();
		columnBuffer.re = new double[halfRows];
		columnBuffer.im = new double[halfRows];
		for (int j=0; j<n2D; j++) {
			for (int k=0; k<halfRows; k++) {
				columnBuffer.re[k] = b[((k<<1)*n2D)+j];
				columnBuffer.im[k] = b[(((k<<1)+1)*n2D)+j];
			}
			columnFft.inverse(columnBuffer);
			for (int k=0; k<halfRows; k++) {
				columns[((k<<1)*n2D)+j] = columnBuffer.re[k];
				columns[(((k<<1)+1)*n2D)+j] = columnBuffer.im[k];
			}
		}

		double[] real = new double[halfRows*realCols];
		ComplexFft rowFft = new ComplexFft(realCols);
		ComplexBuffer rowBuffer = new ComplexBuffer();
		rowBuffer.re = new double[realCols];
		rowBuffer.im = new double[realCols];
		// Each row pair k, k+1 holds one complex row. The mirrored half gets the conjugate, so the
		// inverse is real and only re is kept.
		for (int k=0; k<n2; k+=2) {
			rowBuffer.re[0] = columns[k*n2D];
			rowBuffer.im[0] = columns[(k+1)*n2D];
			// rebuild the full row from its hermitian half
			for (int j=1; j<n2D; j++) {
				rowBuffer.re[j] = columns[k*n2D+j];
				rowBuffer.im[j] = columns[(k+1)*n2D+j];
				rowBuffer.re[realCols-j] = columns[k*n2D+j];
				rowBuffer.im[realCols-j] = -columns[(k+1)*n2D+j];
			}
			rowFft.inverse(rowBuffer);
			System.arraycopy(rowBuffer.re, 0, real, k/2*realCols, realCols);
		}
		b = real;
    	
		// scale range with 1 / N
		ArrayMath.scaleRange(b, 0, realCols*halfRows, 1.0/(realCols*halfRows));

		// fill the peak detector
		// 1 - define a threshold based on average - sigmaCutOff * standard deviation
		double averageStdDev[] = ArrayMath.meanAndVariance (b,0, oldHeight*oldWidth);
		// With sigmaCutOff 3, only values more than three standard deviations below the mean are
		// flagged. The second value from meanAndVariance is used as a variance.
		double threshold = averageStdDev[0]-sigmaCutOff*Math.sqrt(averageStdDev[1]);

		// create an array with false everywhere except where the range is below this reference level
		boolean flaggedData[] = new boolean[oldWidth*oldHeight];
		Arrays.fill(flaggedData,false);
		
		int count = 0;
		for (int i = 0; i < b.length; i++) 
			if (b[i] < threshold) {
				flaggedData[i] = true;
				count++;
			}
		
		int startSeed = 0;
		LinkedList centroids = new LinkedList();
		// startSeed is never reset: flood fill only clears flags, so no flag before it can be set
		// again. The loop ends when all flagged points are consumed or the scan reaches the end.
		while (true) {
			if (count == 0) break;
			for (; startSeed < flaggedData.length; startSeed++) 
				if (flaggedData[startSeed]) break;
			if (startSeed == flaggedData.length) break;
			
			int nObjSize = extractRegion (a, flaggedData, startSeed, oldWidth, oldHeight, centroids);
			count-=nObjSize;	
	 	}
		
		RankedPoint [] pL = null;
		int s;
		// Returns null, not an empty array, when no peak is found.
		if ((s = centroids.size()) > 0) { // some peak were detected
			// transfer in undetermined peak list (will have to be resorted...)
			pL = new RankedPoint[s];
			for (int i = 0; i < s; i++)
				pL[i] = (RankedPoint)centroids.removeFirst();
		}

		return pL;
	}
	
	private static int extractRegion (double y[], boolean flag[], int i, int oldWidth, int oldHeight, LinkedList l) {
		// localize the coordinates from index 
		int startX = i/oldHeight, startY = i%oldHeight;
		LinkedList nl = new LinkedList();
		
		floodFill (flag, oldWidth, oldHeight, startX, startY, nl);
		
		// unpack data to fill temp arrays
		double xCoord[] = new double[nl.size()];
		double yCoord[] = new double[nl.size()];
		double weights[] = new double[nl.size()];
		
		Point p;
		int nObjSize = nl.size();
		
		// too small shapes are not considered
		if (nObjSize < 9) return nObjSize;

		double meanX = 0;
		double meanY = 0;
		// Double.MIN_VALUE is the smallest positive double. A region with no positive weight
		// leaves nIndex at -1 and is dropped.
		double maxV = Double.MIN_VALUE;
		double totalMass = 0;
		int nIndex = -1;
		// compute centroid
		for (int j = 0; j < nObjSize; j++) {
			p = (Point)nl.removeFirst();
			xCoord[j] = p.x;
			yCoord[j] = p.y;
			// floodFill stores Point(y, x). So p.y is the x index and p.x the y index, and this
			// index matches the x*oldHeight+y layout of flag.
			weights[j] = y[p.y*oldHeight+p.x];
			
			meanX += xCoord[j]*weights[j];
			meanY += yCoord[j]*weights[j];
			totalMass += weights[j];
			
			if (weights[j] > maxV) {
				maxV = weights[j];
				nIndex = j;
			}			
		}
		
		if (nIndex == -1) return nObjSize;
		
		// compute centroid
		RankedPoint rp = new RankedPoint(meanX/totalMass, meanY/totalMass, weights[nIndex]);
		// compute min and max
		double [] minMax = ArrayMath.minMax(xCoord);
		rp.setMinX(minMax[0]);
		rp.setMaxX(minMax[1]);
		minMax = ArrayMath.minMax(yCoord);
		rp.setMinY(minMax[0]);
		rp.setMaxY(minMax[1]);
		
		l.add(rp); // that's all
		return nObjSize;		
	}
	
	/**
	 * 4-connected fill inside [0,oldWidth) x [0,oldHeight). Recursion depth grows with the
	 * region's extent.
	 */
	private static void floodFill (boolean flag[], int oldWidth, int oldHeight, int x, int y, LinkedList l) {
		// the y-1 neighbour is visited by the loop instead of a recursive call
		for (; x >= 0 && y >= 0 && y != oldHeight && x != oldWidth; y--) {
			if (!flag[x*oldHeight+y])	return;			
			flag[x*oldHeight+y] = false; // all visited are removed	
			l.add(new Point(y, x));
			floodFill(flag, oldWidth, oldHeight, x+1, y, l);
			floodFill(flag, oldWidth, oldHeight, x-1, y, l);
			floodFill(flag, oldWidth, oldHeight, x, y+1, l);
		}
	}

}
