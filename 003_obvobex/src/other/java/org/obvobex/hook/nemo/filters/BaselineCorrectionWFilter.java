/*
 * Subtracts a Whittaker baseline from sub-spectrum 0 in place. Index ranges chosen by the caller
 * mark which points the TridiagonalSolver fit must follow. Ranges are kept as Points whose x is
 * the first index and y the last, both inclusive. getScriptingCommand writes them back as the
 * comma list that the string constructor parses, so a command rebuilds the same filter.
 */
package org.obvobex.hook.nemo.filters;

import java.awt.Point;
import java.util.Arrays;
import java.util.Vector;

import org.obvobex.hook.TridiagonalSolver;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class BaselineCorrectionWFilter extends AbstractSpectraFilter {

	private Vector ranges=null;
	private double whittakerLambda=10000;

	public BaselineCorrectionWFilter() {
		super();
		ranges=new Vector();
	}

	public BaselineCorrectionWFilter(double lambda) {
		super();
		ranges=new Vector();
		whittakerLambda=lambda;
	}

	/**
	 * @param rangeString must be a comma separated string of values [from1,to1,from2,to2....]
	 */
	public BaselineCorrectionWFilter(double lambda,String rangeString) {
		super();
		whittakerLambda=lambda;
		// A blank string gives no ranges. Otherwise the list needs an even number of integer
		// entries, so "10,20,50,60" becomes (10,20) and (50,60).
		String []rangesAsString=rangeString.trim().length()==0?new String[0]:rangeString.split(",");
		// converting in a vector
		ranges=new Vector(rangesAsString.length/2);
		for (int i=0;i<rangesAsString.length;i+=2) {
			Point p=new Point(Integer.parseInt(rangesAsString[i].trim()),Integer.parseInt(rangesAsString[i+1].trim()));
			ranges.add(p);
		}

	}
	
	@Override
	public void apply(SpectraData sd) {
		int nbPoints=sd.getNbPoints();
		int[] m=new int[nbPoints];
		Arrays.fill(m,0);
		for (int i=0;i<ranges.size();i++) {
			// Each range is clamped to the spectrum and made inclusive: with 100 points, (90,120)
			// sets indices 90 to 99 and (-5,3) sets 0 to 3.
			Arrays.fill(m,Math.max(((Point)ranges.elementAt(i)).x,0), Math.min(((Point)ranges.elementAt(i)).y+1,nbPoints),1);
		}

		double[] spectra= sd.getSubSpectraDataY(0);
		// In the mask, 1 marks points the baseline is fitted to and 0 marks points it ignores.
		double[] baseline=TridiagonalSolver.solveTridiagonal(spectra, m, whittakerLambda );
		for (int i=0;i<nbPoints;i++) {
			spectra[i]-=baseline[i];
		}

		// Appends the scripting command with status OK and value 0 to jsonResult when one exists.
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

	@Override
	public String getFilterName() {
		return null;
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.BASELINE;
	}

	@Override
	public String getScriptingCommand() {
		String rangeString="";
		for (int i=0;i<ranges.size();i++) {
			if (i>0) rangeString+=",";
			rangeString+=((Point)ranges.elementAt(i)).x;
			rangeString+=",";
			rangeString+=((Point)ranges.elementAt(i)).y;
		}
		return getCommandName()+"(spectraData,"+whittakerLambda+",'"+rangeString+"');\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData sd) {
		// Only one-dimensional data (type 1) qualifies.
		if (sd.getDataType()==1) {
			return true;
		} else {
			return false;
		}
	}
	
	public double getWhittakerLambda() {
		return whittakerLambda;
	}

	public void setWhittakerLambda(double whittakerLambda) {
		this.whittakerLambda = whittakerLambda;
	}

	public void addRange(int x1, int x2) {
		Point p=new Point(x1,x2);
		ranges.add(p);		
	}
	
	public void addRanges(int []xy) {
		// Pairs are read consecutively; with an odd length the last element is dropped, so {1,5,9}
		// adds only (1,5).
		int nbRanges=xy.length/2;
		for (int i=0;i<nbRanges;i++) {
			Point p=new Point(xy[i*2],xy[i*2+1]);
			ranges.add(p);	
		}		
	}
	
	@Override
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.BASELINE_WHITTAKER;
	}
	

}
