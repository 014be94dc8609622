package org.obvobex.hook.math.peakdetection;

import java.util.ArrayList;
import java.util.LinkedList;

import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.obvobex.hook.nemo.signal.Peak2D;
import org.json.JSONArray;
import org.json.JSONException;

public class HeteroNuclearPeakOptimizer {

	private static double toleranceX=0.025;
	private static double toleranceY=0.5;
	
	private static boolean DEBUG=false;
	
	
	public HeteroNuclearPeakOptimizer(){
		
	}
	
	/**
	 * Parses the JSON signals, merges them and returns the merged signals as JSON
	 * 
	 * @param JSONHeteroNuclear
	 * @param JSONHer
	 * @param jSONArray the 1D signals, may be null
	 * @return the merged signals, or null if the JSON could not be parsed
	 */
	public static JSONArray merge(JSONArray JSONHeteroNuclear, JSONArray JSONHer, JSONArray jSONArray) {
		
		// Both arrays must be non-null because their lengths are read before the try. Only a parse
		// failure inside the try leads to the null return.
		NMRSignal2D[] heteroNuclear2D= new NMRSignal2D[JSONHeteroNuclear.length()];
		NMRSignal2D[] heteroNuclear= new NMRSignal2D[JSONHer.length()];
		NMRSignal1D[] heteroNuclear1D= null;
		if(jSONArray!=null){
			heteroNuclear1D=new NMRSignal1D[jSONArray.length()];
		}
		try {  
			for(int i=heteroNuclear.length-1;i>=0;i--){
				heteroNuclear[i]=new NMRSignal2D(JSONHer.getJSONObject(i));
			}
			
			for(int i=heteroNuclear2D.length-1;i>=0;i--){
				heteroNuclear2D[i]=new NMRSignal2D(JSONHeteroNuclear.getJSONObject(i));
			}
			
			if(heteroNuclear1D!=null){
				for(int i=heteroNuclear1D.length-1;i>=0;i--){
					heteroNuclear1D[i]=new NMRSignal1D(jSONArray.getJSONObject(i));
				}
			}
			NMRSignal2D[] heteroNuclearOpti=merge(heteroNuclear2D,heteroNuclear, heteroNuclear1D);
			JSONArray heteroNuclearOptiJSON=new JSONArray();
			for(int i=0;i<heteroNuclearOpti.length;i++){
				heteroNuclearOptiJSON.put(heteroNuclearOpti[i].toJSON());
			}
			return heteroNuclearOptiJSON;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * 
	 * Merge the heteronuclear signals with the help of 
	 * the HER signals and/or the 1D data
	 * 
	 * @param JSONHeteroNuclear
	 * @param JSONHer
	 * @param heteroNuclear1D may be null
	 * @return the merged signals
	 */
	public static NMRSignal2D[] merge(NMRSignal2D[] JSONHeteroNuclear,
			NMRSignal2D[] JSONHer, NMRSignal1D[] heteroNuclear1D) {
		LinkedList<NMRSignal2D> result=new LinkedList<NMRSignal2D>();
		if(DEBUG)System.out.println("Size list1: "+(JSONHer.length)+", size list2: "+JSONHeteroNuclear.length);
		// HER signals go in first, in reverse order, with intensity 1. The caller's objects are
		// changed and stored as they are, not copied.
		for(int i=JSONHer.length-1;i>=0;i--){
			JSONHer[i].setIntensity(1);
			result.add(JSONHer[i]);
		}
		for(NMRSignal2D signal:JSONHeteroNuclear){						
			insertIfNeeded(result,JSONHer,heteroNuclear1D,signal);
		}
		
		NMRSignal2D[] mlR=new NMRSignal2D[result.size()];
		for(int i=result.size()-1;i>=0;i--){
			mlR[i]=result.get(i);
		}
		return mlR;
	}


	/**
	 * Appends the signal when a HER or 1D signal confirms its X shift and no merged signal lies
	 * within both tolerances. Intensity counts the evidence: 2 to start, +1 for a HER match on X,
	 * +1 for one on Y, so 2 to 4.
	 */
	private static boolean insertIfNeeded(LinkedList<NMRSignal2D> mergedList,
			NMRSignal2D[] JSONHer, NMRSignal1D[] heteroNuclear1D, NMRSignal2D signal) {
		boolean exist=false;
		int intensity=2;
		NMRSignal2D nodeHer=null,nodeHer2=null;
		//Check in the HER Spectra
		for(NMRSignal2D signalHer:JSONHer){
			if((Math.abs(signal.getShiftX()-signalHer.getShiftX())<toleranceX)){
				exist=true;
				nodeHer2=signalHer;
				intensity++;
				break;
			}
		}
		//Check in the 1D spectra
		if(heteroNuclear1D!=null){
			for(NMRSignal1D signal1D:heteroNuclear1D){
				if((Math.abs(signal.getShiftX()-signal1D.getShift())<toleranceX)){
					exist=true;
					break;
				}else if((Math.abs(signal.getShiftX()-signal1D.getShift())<(Math.abs(signal1D.getStartX()-signal1D.getEndX())/2d))){
					
					exist=true;
					break;
				}
			}
		}
		
		//Check in the Het-Nuc dimension
		if(exist){
			for(NMRSignal2D signalHer:JSONHer){
				if((Math.abs(signal.getShiftY()-signalHer.getShiftY())<toleranceY)){
					nodeHer=signalHer;
					intensity++;
					break;
				}
			}
			//check if the peak isn't already in the merged list
			for(NMRSignal2D signalRes:mergedList){
				if((Math.abs(signal.getShiftX()-signalRes.getShiftX())<toleranceX && 
						Math.abs(signal.getShiftY()-signalRes.getShiftY())<toleranceY)){
					//throw out 
					exist=false;
					break;
				}
			}
		}
		if(exist){
			//Insert
			signal.setIntensity(intensity);
			mergedList.add(signal);
			// Only when both HER matches exist, a peak is added at the X of the Y-matched HER
			// signal and the Y of the X-matched one. This added peak skips the duplicate check.
			if(nodeHer!=null && nodeHer2!=null){
				//mirror on Y
				Peak2D mirrorPeak=new Peak2D(nodeHer.getShiftX(), nodeHer2.getShiftY(), 2);
				NMRSignal2D mirrorSignal=new NMRSignal2D(mirrorPeak);
				mirrorSignal.setNucleusX(nodeHer2.getNucleusX());
				mirrorSignal.setNucleusY(nodeHer.getNucleusY());
				mirrorSignal.setIntensity(2);
				mergedList.add(mirrorSignal);
		
			}
		}
		return exist;
	}


	/**
	 * Keeps only the peaks of the 2D spectra whose absolute intensity is higher than 
	 * threshold*intensityOfHighestPeak
	 * 
	 * @param peaks
	 * @param threshold
	 * @return the remaining peaks
	 */
	public static Peak2D[] clean(Peak2D[] peaks, double threshold) {
		// Double.MIN_VALUE is the smallest positive double, so if every Z is zero nothing passes.
		// Empty input gives an empty result.
		double highestZ=Double.MIN_VALUE;
		for(Peak2D peak:peaks){
			if(Math.abs(peak.getZ())>highestZ){
				highestZ=Math.abs(peak.getZ());
			}
		}
		
		double zThreshold=highestZ*threshold;
		
		ArrayList<Peak2D> res=new ArrayList<Peak2D>();
		for(Peak2D peak:peaks){
			// The comparison is strict, so threshold 1 drops even the highest peak. Example:
			// highest |Z| 200 and threshold 0.1 keep peaks with |Z| above 20.
			if(Math.abs(peak.getZ())>zThreshold){
				res.add(peak);
			}
		}
		return res.toArray(new Peak2D [res.size()]);
	}
	
	
}
