package org.obvobex.hook.math.peakdetection;

import java.util.LinkedList;
import java.util.Vector;

import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.obvobex.hook.nemo.signal.Peak2D;

public class HomoNuclearPeakOptimizer {
	private static double diagonalError=0.025d;//ppm
	private static double tolerance=0.05d;//ppm
	private static boolean DEBUG=false;
	
	public HomoNuclearPeakOptimizer(){
		
	}
	
	/**
	 * signalList and propList stay index-aligned. prop[0] is 0 on the diagonal, 1 when X > Y and
	 * -1 when X < Y; prop[1] is the support score.
	 */
	public static NMRSignal2D[] enhanceSymmetry(NMRSignal2D[] symmetric,
			NMRSignal2D[] asymmetricAcc) {
		
		
		int[][] symProp=initializeProperties(symmetric);
		//get the properties of asym list
		int[][] asymProp=initializeProperties(asymmetricAcc);
		
		//Create list
		LinkedList<NMRSignal2D> signalList=new LinkedList<NMRSignal2D>();
		LinkedList<int[]> propList=new LinkedList<int[]>();
		
		if(DEBUG)System.out.println("Size list1: "+(symProp.length)+", size list2: "+asymmetricAcc.length);
		
		for(int i=symProp.length-1;i>=0;i--){
			signalList.add(symmetric[i]);
			propList.add(symProp[i]);
		}
		
		int counter=0;
		//Get all peaks from asym
		for(NMRSignal2D signal:asymmetricAcc){			
			
			int ind1=-1;			
			// A same-side signal within tolerance is merged into the existing entry, with
			// positions averaged, and only raises that entry's score. counter keeps asymProp
			// aligned with asymmetricAcc.
			if((ind1=exist(signalList,propList,signal,asymProp[counter][0],false))<0){
				//add signal to list
				signalList.add(signal);
				propList.add(asymProp[counter]);

			}else{
				//inc the number of peaks of this signal
				propList.get(ind1)[1]+=1;

			}
			
			counter++;

		}
		if(DEBUG)System.out.println("Before optimization size: "+signalList.size());
		
		
		
		int count=0;
		
		int ind1=-1;
		//Add symmetry ones
		for(NMRSignal2D signalAcc:signalList){
			// Each X > Y signal looks for its mirror among the X < Y signals, and a found pair
			// gains 2 on both sides.
			if(propList.get(count)[0]==1){
				if((ind1=exist(signalList,propList,signalAcc,-1,true))>=0){
					propList.get(count)[1]+=2d;
					propList.get(ind1)[1]+=2;
				}
			}
			count++;
		}
		
		//Optimize Diagonal part
		count=0;
		
		for(NMRSignal2D signalAcc:signalList){
			//check if peaks on diagonal
			if(propList.get(count)[0]==0){//We have a valid diagonal peaks
				
				// Each cross peak sharing X or Y with this diagonal peak gains 1, and the diagonal
				// peak gains their count.
				int nbMatches=checkCrossPeaks(signalList,propList,signalAcc,true);
				//add to the number
				propList.get(count)[1]+=nbMatches;				
				checkCrossPeaks(signalList,propList,signalAcc,false);
			}
			count++;
		}
		
		//Create the new result
		Integer totRealSize=0;
		
		// An index loop is needed because completeMissingIfNeeded appends to both lists here.
		// Appended entries sit beyond i and are never revisited. They carry a score above 2, so
		// they are counted through the return value and kept below.
		for(int i=signalList.size()-1;i>=0;i--){
			// Off-diagonal entries need a score above 2 and diagonal ones at least 2. This must
			// match the selection condition in the next loop.
			if(propList.get(i)[0]!=0 && propList.get(i)[1]>2){
				totRealSize=1+totRealSize+completeMissingIfNeeded(signalList, propList, signalList.get(i), propList.get(i));
			}
			if(propList.get(i)[1]>=2 && propList.get(i)[0]==0){
				totRealSize+=1;
			}
		}
		
		if(DEBUG)System.out.println("After optimization size: "+totRealSize);

		NMRSignal2D[] optimizedSpectrum=new NMRSignal2D[totRealSize];
		int position=totRealSize-1;
		for(int i=signalList.size()-1;i>=0;i--){
			if((propList.get(i)[0]!=0 && propList.get(i)[1]>2) || (propList.get(i)[0]==0 && propList.get(i)[1]>1)){
				optimizedSpectrum[position--]=signalList.get(i);
			}
		}
		return optimizedSpectrum;
	}

	/**
	 * For a kept off-diagonal signal, adds its mirror and the diagonal peaks at (x,x) and (y,y)
	 * when missing. Each inherits the signal's score. Returns the number added, 0 to 3.
	 */
	private static int completeMissingIfNeeded(LinkedList<NMRSignal2D> signalList,
			LinkedList<int[]> propList, NMRSignal2D cSignal, int[] cSignalProp) {

		int ret=0;
		//mirror
		if(exist(signalList,propList,cSignal,-cSignalProp[0],true)<0){
			//peak doesn't exist so add it
			NMRSignal2D mirroredSignal=new NMRSignal2D(new Peak2D(cSignal.getShiftY(),cSignal.getShiftX(),1));
			mirroredSignal.setNucleusX(cSignal.getNucleusX());
			mirroredSignal.setNucleusY(cSignal.getNucleusY());
			mirroredSignal.setResolutionX(cSignal.getResolutionX());
			mirroredSignal.setResolutionY(cSignal.getResolutionX());
			//Add signal to list
			signalList.add(mirroredSignal);
			propList.add(new int[]{-cSignalProp[0],cSignalProp[1]});
			ret++;
			
		}
		
		//Check if diagonal peak exists
		int count=0;
		boolean computeX=false;
		boolean computeY=false;
		for(NMRSignal2D diagSignal:signalList){
			if(propList.get(count)[0]==0){
				// The X of each diagonal signal is compared only with cSignal's X, and its Y only
				// with cSignal's Y.
				if(Math.abs(diagSignal.getShiftX()-cSignal.getShiftX())<diagonalError){
					computeX=true;
				}
				if(Math.abs(diagSignal.getShiftY()-cSignal.getShiftY())<diagonalError){
					computeY=true;
				}
			}
			count++;
		}
		if(computeX==false){
			//peak doesn't exist so add it
			NMRSignal2D mirroredSignal=new NMRSignal2D(new Peak2D(cSignal.getShiftX(),cSignal.getShiftX(),1));
			mirroredSignal.setNucleusX(cSignal.getNucleusX());
			mirroredSignal.setNucleusY(cSignal.getNucleusY());
			mirroredSignal.setResolutionX(cSignal.getResolutionX());
			mirroredSignal.setResolutionY(cSignal.getResolutionX());
			//Add signal to list
			signalList.add(mirroredSignal);
			propList.add(new int[]{0,cSignalProp[1]});
			ret++;
		}
		
		if(computeY==false){
			//peak doesn't exist so add it
			NMRSignal2D mirroredSignal=new NMRSignal2D(new Peak2D(cSignal.getShiftY(),cSignal.getShiftY(),1));
			mirroredSignal.setNucleusX(cSignal.getNucleusX());
			mirroredSignal.setNucleusY(cSignal.getNucleusY());
			mirroredSignal.setResolutionX(cSignal.getResolutionX());
			mirroredSignal.setResolutionY(cSignal.getResolutionX());
			//Add signal to list
			signalList.add(mirroredSignal);
			propList.add(new int[]{0,cSignalProp[1]});
			ret++;

		}

		return ret;
	}

	private static int checkCrossPeaks(LinkedList<NMRSignal2D> signalList,
			LinkedList<int[]> propList, NMRSignal2D diagonalSignal,boolean increase) {
		
		int counter2=0;
		int counter=0;
		Vector<Integer> foundX=new Vector<Integer>();
		Vector<Integer> foundY=new Vector<Integer>();
		double magX=-1;
		double magY=-1;
		magX=diagonalSignal.getShiftX();
		for(NMRSignal2D s2D2:signalList){
			
			if(propList.get(counter2)[0]!=0){
				// The X match takes precedence, so a cross peak counts at most once per diagonal
				// signal.
				if(Math.abs(s2D2.getShiftX()-diagonalSignal.getShiftX())<diagonalError){					
					counter++;
					if(increase)propList.get(counter2)[1]+=1;
					foundX.add(counter2);
					magX=s2D2.getShiftX();
				}else if(Math.abs(s2D2.getShiftY()-diagonalSignal.getShiftY())<diagonalError){				
					counter++;
					if(increase)propList.get(counter2)[1]+=1;
					foundY.add(counter2);
					magY=s2D2.getShiftY();
				}
			}
			counter2++;
		}
		return counter;
		
	}

	/**
	 * Returns the highest index with the given side and a distance below tolerance, or -1. On a
	 * match it moves the peaks of both signals.
	 */
	private static int exist(LinkedList<NMRSignal2D> signalList,LinkedList<int[]> propList, NMRSignal2D p,int sign, boolean mirror) {
		//mirror :check if the mirrored peaks exists
		for(int i=signalList.size()-1;i>=0;i--){
			if(propList.get(i)[0]==sign && p.distanceTo(signalList.get(i), mirror)<tolerance){
				//The signal i is the right one
				//Update peak
				if(!mirror){
					//move all the peaks of both signals to the average position
					
					double avX=(signalList.get(i).getShiftX()+p.getShiftX())/2d;
					double avY=(signalList.get(i).getShiftY()+p.getShiftY())/2d;
					Vector<Peak2D> peaks=signalList.get(i).getPeaks();
					for(Peak2D l:peaks){
						l.setX(avX);
						l.setY(avY);
					}
					peaks=p.getPeaks();
					for(Peak2D l:peaks){
						l.setX(avX);
						l.setY(avY);
					}

				}else{
					// Each Y is set to the other's X, so (a,b) and (c,d) become (a,c) and (c,a),
					// exact mirrors.
					double avX1=p.getShiftX();
					double avX2=signalList.get(i).getShiftX();

					Vector<Peak2D> peaks=signalList.get(i).getPeaks();
					for(Peak2D l:peaks){
						l.setY(avX1);
					}
					
					peaks=p.getPeaks();
					for(Peak2D l:peaks){
						l.setY(avX2);
					}
				}
				return i;
			}
		}
		return -1;
	}

	private static int[][] initializeProperties(NMRSignal2D[] symmetric) {
		int[][] res=new int[symmetric.length][2];
		for(int i=symmetric.length-1;i>=0;i--){
			res[i][1]=0;

			// This bound is inclusive, unlike the strict comparisons elsewhere.
			if(Math.abs(symmetric[i].getShiftX()-symmetric[i].getShiftY())<=diagonalError){
				//we have a valid peak so compute the average
				res[i][0]=0;
				res[i][1]=1;
				//set value in the signal
				double average=(symmetric[i].getShiftX()*2+symmetric[i].getShiftY())/3d;
				Vector<Peak2D> peaks=symmetric[i].getPeaks();
				for(Peak2D p:peaks){
					p.setX(average);
					p.setY(average);
				}
			}else{
				if(symmetric[i].getShiftX()-symmetric[i].getShiftY()>0){
					res[i][0]=1;
				}else{
					res[i][0]=-1;
				}
			}
		}
		return res;
	}
}
