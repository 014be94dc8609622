/*
 * Subtracts a baseline from spectra. One-dimensional data goes through QuadTree.removeBaseline
 * with a wavelet scale and a Whittaker smoothing weight. Other data types are treated as a matrix
 * of sub-spectra and corrected first along each line and then along each column. In each matrix
 * pass a circular filter from ArrayMath feeds PeakDetector's threshold mask, and TridiagonalSolver
 * fits the baseline through the masked points. Both parameters persist on the instance, and
 * getScriptingCommand reports whatever values the last apply left there.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.ArrayMath;
import org.obvobex.hook.PeakDetector;
import org.obvobex.hook.QuadTree;
import org.obvobex.hook.TridiagonalSolver;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class BaselineCorrectionHWFilter extends AbstractSpectraFilter {
	
	/**
	 * Negative infinity here and -1 for the scale mean "not chosen yet"; apply tests only
	 * waveletScale, and when it is -1 it replaces both values from the spectrum.
	 */
	private double whittakerLambda=Double.NEGATIVE_INFINITY;
	private int waveletScale = -1;
	
	public BaselineCorrectionHWFilter() {
		super();
	}
	public BaselineCorrectionHWFilter(int waveletScale,double whittakerLambda) {
		super();
		this.whittakerLambda=whittakerLambda;
		this.waveletScale=waveletScale;
		System.out.println("whittakerLambda="+this.whittakerLambda+"waveletScale="+this.waveletScale);
	}

	/**
	 * Returns the fixed weight 10000 whatever the spectrum holds.
	 */
	public static double getOptimalLambda(SpectraData spectra) {
		return 10000;
	}
	/**
	 * Compute the optimal waveletScale that we should use
	 */
	public static int getOptimalWaveletScale(SpectraData spectra) {
		// Grows with the point count: 1000 points gives round(2.0)+1 = 3, 16384 points gives
		// round(32.77)+1 = 34, 30000 points gives 61, and anything above 30000 returns 60.
		int nbPoints=spectra.getNbPoints();
		if (nbPoints>30000) return 60;
		return (int)Math.round(60*nbPoints/30000.0)+1;
	}
	
	@Override
	public void apply(SpectraData sd) {
		// The choice happens only on the first apply; later calls reuse the stored values.
		if (waveletScale==-1) {
			waveletScale=getOptimalWaveletScale(sd);
			whittakerLambda=getOptimalLambda(sd);
		}
		if (sd.getDataType()==1) {
			int nbPoints=sd.getNbPoints();
			// The result is written into this array and never stored back, so the correction
			// depends on it being the sub-spectrum's own data.
			double []spectra=sd.getSubSpectraDataY(0);
			// removeBaseline works on a copy, so the original values are still available for the
			// subtraction below.
			double []baseline=QuadTree.removeBaseline((double [])spectra.clone(),waveletScale,whittakerLambda);
			for (int i=0;i<nbPoints;i++) {
				spectra[i]=spectra[i]-baseline[i];	
			}
			// Makes sub-spectrum 0 active and calls resetMinMax now that its values changed.
			sd.setActiveElement(0);
			sd.resetMinMax();
		} else {
			// we will perform a first filtration in the x direction, then a second one in the other direction
			waveletScale=2;
			// The matrix branch always overrides the fields with scale 2 and weight 100, and these
			// values stay on the instance afterwards.
			whittakerLambda=100;
			// 2D
			
			// 1- we will create a matrix
			SpectraData matData=sd;
			BaselineCorrectionHWFilter baselineCorrectionHWFilter=this;				
			int nbSpectra=matData.getNbSubSpectra();
			int nbPoints=matData.getNbPoints();
			// Row-major copy: sub-spectrum i occupies mat[i*nbPoints] onward. With 3 spectra of 4
			// points, point 2 of spectrum 1 sits at index 6.
			double []mat=new double[nbPoints*nbSpectra];
			for (int i=0;i<nbSpectra;i++) {
				matData.setActiveElement(i);
				for (int j=0;j<nbPoints;j++){
					mat[i*nbPoints+j]=matData.getY(j);
				}
			}			
			// 2- execute the filtration on the matrix
			int wtLevel=baselineCorrectionHWFilter.waveletScale;
			double threshold=baselineCorrectionHWFilter.whittakerLambda;
			
			// signal is the same array as mat, not a copy.
			double []signal=mat;
			int nbColumns=nbPoints;
			int nbLines=nbSpectra;
							
				
			/* X filter */

			System.currentTimeMillis();
				
			// Holds each line minus its line baseline, then also loses the column baselines in the
			// second pass.
			double tempPlus[]=new double[signal.length];
			// allocates memory for the temporary line
			double column[]=new double[nbColumns];
			// filters the matrix line by line
			for (int i=0;i<nbLines;i++) {

				System.arraycopy(signal,i*nbColumns,column,0,nbColumns);
				
				// filter the line
				double []baseline=ArrayMath.filterCircular(column, wtLevel);

				// compute the threshold
				int []threshVector=PeakDetector.computeThresholdMask(baseline);

				int m=threshVector.length-1;
				
				// Marks the trailing run of unmasked points as baseline points so the fit is
				// anchored at the right end; a mask ending 1,0,0 ends 1,1,1.
				while (threshVector[m]==0) {
					threshVector[m--]=1;
				}

				// compute the baseline of this line
				column=TridiagonalSolver.solveTridiagonal(column,threshVector,threshold);

				// performs the subtraction 
				for (int j=0;j<nbColumns;j++) {
					// column now holds the baseline returned by the solver, and that array also
					// becomes the buffer the next line is copied into.
					tempPlus[i*nbColumns+j]=signal[i*nbColumns+j]-column[j];
				}
			}
				
			double colY[]=new double[nbSpectra];
			for (int j=0;j<nbPoints;j++) {
				int a=j;
				for (int k=0;k<nbSpectra;k++) {
					// Gathers column j across all sub-spectra by stepping nbPoints through the
					// row-major array.
					colY[k]=tempPlus[a];
					a+=nbPoints;
				}
				double []baseline=ArrayMath.filterCircular(colY, wtLevel);
				int []threshVector=PeakDetector.computeThresholdMask(baseline);

				int m=threshVector.length-1;

				// Same trailing-zero handling as in the line pass.
				while (threshVector[m]==0) {
					threshVector[m--]=1;
				}
				colY=TridiagonalSolver.solveTridiagonal(colY,threshVector,threshold);
					
				// tempPlus is stored line by line, so the column is read with a stride of nbPoints
				int b=j;
				for (int k=0;k<nbSpectra;k++) {
					tempPlus[b]-=colY[k];
					b+=nbPoints;
				}
					
			}
			// converts tempPlus into the baseline to subtract
			for (int j=0;j<tempPlus.length;j++) {				
				// Since signal minus (signal minus both baselines) leaves the baselines, tempPlus
				// becomes the summed line and column baseline.
				tempPlus[j]=signal[j]-tempPlus[j];
			}
			
			System.currentTimeMillis();
				
			for (int i=0;i<nbSpectra;i++) {
				sd.setActiveElement(i);
				sd.resetMinMax();
				for (int j=0;j<nbPoints;j++){
					// mat minus the total baseline gives the doubly corrected values.
					sd.setYPoint(j,mat[i*nbPoints+j]-tempPlus[i*nbPoints+j]);
				}				
			}
		}
		// Appends a record with the scripting command, status OK and value 0 at the end of
		// jsonResult; a JSONException is only printed.
		if (jsonResult!=null) {
			JSONObject res=new JSONObject();
			try {
				res.put("filter", getScriptingCommand());
				res.put("status","OK");
				res.put("value", 0);
				jsonResult.put(jsonResult.length(),res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setWhittakerLambda(double whittakerLambda) {
		this.whittakerLambda = whittakerLambda;
	}


	public void setWaveletScale(int waveletScale) {
		this.waveletScale = waveletScale;
	}

	@Override
	public String getScriptingCommand() {
		return getCommandName()+"(spectraData,"+waveletScale+","+whittakerLambda+");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData sd) {
		// Offered only for non-null one-dimensional data (type 1).
		if ((sd==null)||(sd.getDataType()!=1)) return false;
		return true;
	}
	
	@Override
	public FilterType getFilterType() {
		return FilterType.BASELINE;
	}
	@Override
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.BASELINE_HAAR_WHITTAKER;	}
}
