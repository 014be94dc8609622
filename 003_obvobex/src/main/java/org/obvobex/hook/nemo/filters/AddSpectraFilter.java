/*
 * Adds a second spectrum to each sub-spectrum of a SpectraData in place, weighting the two by
 * factor1 and factor2, and records the outcome as one JSON entry. apply chooses a path for each
 * sub-spectrum from the data classes. With no second spectrum it only scales by factor1. Two peak
 * lists are merged by x, a continuous spectrum 2 is added at each peak's x, and two XY spectra are
 * added over their shared x range, with spectrum 2 optionally rescaled to spectrum 1's y range.
 * isApplicable tells which pairings apply handles, and getScriptingCommand gives the call text
 * stored in the result entry.
 */
package org.obvobex.hook.nemo.filters;

import org.json.JSONException;
import org.json.JSONObject;
import org.obvobex.hook.nemo.SpectraData;

import cern.colt.list.DoubleArrayList;

public class AddSpectraFilter extends SpectraFilter{

    /**
     * Spectrum added to each processed sub-spectrum; when null, apply only multiplies the first
     * spectrum's y values by factor1.
     */
    private SpectraData spectraData2;
    private double factor1;
    private double factor2;
    /**
     * When true, the XY path rescales factor2 so that spectrum 2 spans the y range of spectrum 1
     * within their common x range.
     */
    private boolean autoscale;

    /**
     * Defaults to plain addition, with both weights 1.0 and autoscale on.
     */
    public AddSpectraFilter(SpectraData spectraData2){
        this.spectraData2 = spectraData2;
        factor1 = 1.0;
        factor2 = 1.0;
        autoscale = true;
    }

    /**
     * autoscale is not assigned here, so it stays false, Java's default for boolean fields.
     */
    public AddSpectraFilter(SpectraData spectraData2,double factor1, double factor2){
        this.spectraData2 = spectraData2;
        this.factor1 = factor1;
        this.factor2 = factor2;
    }

    public AddSpectraFilter(SpectraData spectraData2,double factor1, double factor2, boolean autoscale){
        this.spectraData2 = spectraData2;
        this.factor1 = factor1;
        this.factor2 = factor2;
        this.autoscale = autoscale;
    }
    
    /**
    * @param data SpectraData
    */
    @Override
    public void apply(SpectraData data){
        double firstX;
        double lastX;
        double[] spectraDataX1;
        double[] spectraDataY1;
        double[] spectraDataX2;
        double[] spectraDataY2;
        double[] spectrumDataY1;
        double[] spectrumDataY2;
        double x1;
        double y1;
        double x2;
        double y2;
        int i;
        int i1;
        int i2;
        int i3;
        int i4;
        int startIndex2;
        int endIndex2;
        // One result entry is built across all sub-spectra, so a status put by a later
        // sub-spectrum replaces an earlier one under the same key.
        JSONObject json = new JSONObject();
        double min1,max1;

        try{
            // The command is recorded before the loop, so it carries factor2 as configured;
            // autoscale does not change it.
            json.put("filter", getScriptingCommand());
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }

        // The same index is used in both SpectraData objects; isApplicable checks that their
        // sub-spectrum counts are equal.
        for (int index=0; index < data.getNbSubSpectra(); index++){
            try{
           	//If spectraData2 is not defined then scale the points by factor1
           	if (spectraData2 == null){
           		data.setActiveElement(index);
           		spectrumDataY2 = data.getSubSpectraDataY(index);
           		for (i4 = 0; i4 < spectrumDataY2.length; i4++){
           			spectrumDataY2[i4] *= factor1;
           		}
           		// Skips the peak and XY paths, which both read from spectraData2.
           		continue;
           	}
            
            //Is it a Peak-list or Peak-table?, if so, join the list.
            if (data.isDataClassPeak()){

               	//Peak-table
               	if (spectraData2.isDataClassPeak()){

               		data.setActiveElement(index);
               		spectraData2.setActiveElement(index);
               		spectraDataX1 = data.getSubSpectraDataX(index);
               		spectraDataY1 = data.getSubSpectraDataY(index);
               		spectraDataX2 = spectraData2.getSubSpectraDataX(index);
               		spectraDataY2 = spectraData2.getSubSpectraDataY(index);
               		
               		// The merged list covers the union of both x ranges, so the new first and last
               		// x are the outer limits of the two.
               		min1 = Math.min(data.getFirstX(),spectraData2.getFirstX());
               		max1 = Math.max(data.getLastX(),spectraData2.getLastX());
      
               		x1 = y1 = x2 = y2 = 0;
               		i = i1 = i2 = i3 = 0;
               		DoubleArrayList arrayX = new DoubleArrayList();
               		DoubleArrayList arrayY = new DoubleArrayList();

               		// Two-pointer merge that relies on each list ascending in x. The smaller x is
               		// copied with its own weight, and peaks at exactly equal x become one peak
               		// with both weighted heights summed. For example, x1 {1,3} and x2 {2,3} give x
               		// {1,2,3}, where the height at 3 is the sum of both.
               		for (i3 = 0; i1 <spectraDataX1.length && i2 < spectraDataX2.length; i3++){
               			if (spectraDataX1[i1] < spectraDataX2[i2]) {
                   			arrayX.add( spectraDataX1[i1]   );
                   			arrayY.add( spectraDataY1[i1++] * factor1);
                   		}     
                       	else if (spectraDataX1[i1] > spectraDataX2[i2]){
                       		arrayX.add( spectraDataX2[i2]   );
                       		arrayY.add( spectraDataY2[i2++] * factor2);  
                       	}
                       	else{
                       		arrayX.add( spectraDataX2[i2] );
                       		arrayY.add( spectraDataY1[i1++] * factor1 + spectraDataY2[i2++] * factor2);
                       	}

               		}
               		//Complete the rest of the x1,y1 array
               		for (i4 = i1; i4 <spectraDataX1.length; i4++){
               			// Only one of these two tail loops adds anything, because the merge loop
               			// stops as soon as one list is exhausted; i1 and i2 advance inside the
               			// bodies while i4 only counts.
               			arrayX.add( spectraDataX1[i1]); arrayY.add( spectraDataY1[i1++] * factor1);
                   	}
               		//and the rest of the x2,y2 array
               		for (i4 = i2; i4 <spectraDataX2.length; i4++){
               			arrayX.add( spectraDataX2[i2]); arrayY.add( spectraDataY2[i2++] * factor2);
                   	}
               		//finally put the new spectraData
               		data.setFirstX(min1); data.setLastX(max1);
               		// The point count is set to the merged size, and trimToSize is called before
               		// elements() so that the stored arrays hold exactly those values.
               		data.setNbPoints(arrayX.size());
               		arrayX.trimToSize(); arrayY.trimToSize();
               		data.setSubSpectraDataX(index, arrayX.elements());
               		data.setSubSpectraDataY(index, arrayY.elements());
               	}
               	//spectraData2 is a Spectra
               	else{
               		data.setActiveElement(index); spectraData2.setActiveElement(index);
               		spectraDataX1 = data.getSubSpectraDataX(index);
               		spectraDataY1 = data.getSubSpectraDataY(index);
               		for (i3 = 0; i3 < spectraDataX1.length; i3++){
               			x1 = spectraDataX1[i3];
               			// Only peaks inside spectrum 2's x range change; peaks outside keep their
               			// original height, not multiplied by factor1. Spectrum 2 is read at the
               			// array point that unitsToArrayPoint gives for the peak's x.
               			if ((x1 >= spectraData2.getFirstX()) && (x1 <= spectraData2.getLastX())){
               					spectraDataY1[i3] = spectraDataY1[i3] * factor1 + spectraData2.getY(spectraData2.unitsToArrayPoint(x1)) * factor2;
               			}
               		}
               	}
               	
            }
            
            // Checked on its own after the peak branch; the XY addition runs only when data is of
            // the XY class.
            if (data.isDataClassXY()){
                if (spectraData2.isDataClassXY()){
                	double max1Xvalue,max2Xvalue;
                	data.setActiveElement(index); spectraData2.setActiveElement(index);

                	//Searching the overlapping range in x
                	firstX = Math.max(data.getFirstX(),spectraData2.getFirstX());
                	// Overlap of the two x ranges; for example, spectrum 1 from 0 to 10 and
                	// spectrum 2 from 2 to 12 give a common range of 2 to 10.
                	lastX = Math.min(data.getLastX(),spectraData2.getLastX());
                	double max =-Double.MAX_VALUE;
            		double min = Double.MAX_VALUE;
            		double spectrum2Range = 1;
            		double scaledFactor2 = factor2;

                	int startPoint;
                	int endPoint;
                	//Take the limits from Spectra1 and from Spectra2
            		//AutoScale
            		//Calculate the range in the limits of spectra one
                	if ((startPoint = data.unitsToArrayPoint(firstX)) > data.getNbPoints())
                		startPoint = 0;
                	// Indexes are clamped into the point range so that the loops below index
                	// inside the arrays.
                	if ((endPoint = data.unitsToArrayPoint(lastX)) >= data.getNbPoints())
                		endPoint = data.getNbPoints()-1;
                	if (autoscale){
                		for (i=startPoint; i<endPoint; i++){
                    		if (data.getY(i) > max) max = data.getY(i);
                    		if (data.getY(i) < min) min = data.getY(i);
                    	}
                		// Range of spectrum 1 in the common region, used below as the target range
                		// for spectrum 2.
                		spectrum2Range = max-min;
                	}
                	//Calculate the range in the limits of spectra two
            		if ((startIndex2 = spectraData2.unitsToArrayPoint(firstX)) < 0)
            			startIndex2 = 0;
                	// The start is clamped at 0 and the end at the last point of spectrum 2,
                	// bounding the reads of spectrum 2 below.
                	if ((endIndex2 = spectraData2.unitsToArrayPoint(lastX)) >= spectraData2.getNbPoints())
                		endIndex2 = spectraData2.getNbPoints()-1;
                	if (autoscale){
                		max =-Double.MAX_VALUE;
                		min = Double.MAX_VALUE;
                		for (i=startIndex2; i<endIndex2; i++){
                    		if (spectraData2.getY(i) > max) max = spectraData2.getY(i);
                    		if (spectraData2.getY(i) < min) min = spectraData2.getY(i);
                    	}
                		// Scales spectrum 2 to the y range of spectrum 1 in the common region,
                		// e.g. ranges of 10 and 5 double the factor used. The field itself is not changed.
                		if (max > min) scaledFactor2 = factor2 * (spectrum2Range / (max-min));
                	}
                	//End of AutoScale
                	//Number of points of each spectrum in the common range
                	int nbPointsSpectra1 = Math.abs (startPoint - endPoint) + 1 ;
            		// Counts include both ends, so startPoint 10 and endPoint 19 give 10 points;
            		// the larger count chooses between nearest-point and averaging below.
            		int nbPointsSpectra2 = Math.abs (startIndex2 - endIndex2) + 1 ;

            		y1 = y2 = 0;
            		i4 = 0;
                	spectrumDataY1 = data.getSubSpectraDataY(index);
                	spectrumDataY2 = spectraData2.getSubSpectraDataY(index);
                	
                	//Spectrum 1 has more points: pick the matching point of spectrum 2
                	if (nbPointsSpectra1 > nbPointsSpectra2){
                		// Each spectrum 1 point in the common range gets the spectrum 2 point at
                		// its x, clamped to endIndex2, so several spectrum 1 points may read the
                		// same spectrum 2 point.
                		for (i=startPoint; i<=endPoint; i++){
                    		if ((i4 = spectraData2.unitsToArrayPoint(data.getX(i))) > endIndex2)
                    			i4 = endIndex2;
                    		spectrumDataY1[i] = spectrumDataY1[i] * factor1 + spectrumDataY2[i4] * scaledFactor2;
                    	}
                	}
                	//Otherwise average the points of spectrum 2 falling below the next x of spectrum 1
                	else{
                    	y2 = 0;
	                	// i5 walks spectrum 2 from the start of the common range and is never
	                	// reset, so spectrum 2 points are consumed in order across the spectrum 1
	                	// points.
	                	int i5 = spectraData2.unitsToArrayPoint(firstX);
	                	for (i=startPoint; i<=endPoint; i++){
	                		y2 = spectraData2.getY(i5);
	                		max1Xvalue = data.getX(i+1);
	                		max2Xvalue = spectraData2.getX(++i5);
	                		i4 = 1;
	                		// Sums spectrum 2 points until its x reaches the next x of spectrum 1
	                		// or its last point, and i4 counts them, so y values 2, 4, 6 average
	                		// to 4. This takes x in spectrum 2 as ascending.
	                		while (max2Xvalue < max1Xvalue && i5 <= endIndex2) {y2 += spectraData2.getY(i5); max2Xvalue = spectraData2.getX(++i5); i4++;}
	                		// Spectrum 1's y is weighted by factor1, and the average of the
	                		// grouped spectrum 2 points by the possibly autoscaled factor2.
	                		spectrumDataY1[i] = spectrumDataY1[i] * factor1 + (y2 * scaledFactor2)/i4;
	                	}
                	}
            		
                }
                else{
                	try{
				        // Reached when data is XY but spectraData2 is not; this sub-spectrum is
				        // left unchanged and the loop goes on.
				        json.put("status","Addition not posible. Non compatible dataclass");
				    }  catch (JSONException ex){
				        ex.printStackTrace();
				    }
                	System.out.println("Addition not posible. Non compatible dataclass");
                }
            }
            }
            catch(ArrayIndexOutOfBoundsException ex){
            	// An index outside an array ends apply at once. The entry is appended with status
            	// Out of Bound, sub-spectra already processed stay changed, later ones are
            	// skipped, and the final append below does not run, so still only one entry is
            	// added.
            	try{
					json.put("status", "Out of Bound");
					json.put("value",0);
					if (jsonResult != null){
						jsonResult.put(json);
					}
				}
				catch (JSONException ex2){
					ex2.printStackTrace();
				}
                System.out.println("Out of Bound");
                return;
            }
        }
        if (jsonResult != null){
        	try{
				// Keeps an incompatible-dataclass status set during the loop; otherwise the run is
				// marked OK.
				if (!json.has("status")){
					json.put("status", "OK");
				}
				json.put("value",0);
				// Putting at index length appends one entry to the end of the shared result array.
				jsonResult.put(jsonResult.length(), json);
			}
			catch (JSONException ex2){
				ex2.printStackTrace();
			}
        }
    }
    
    @Override
    public FilterType getFilterType() {
		return FilterType.ADDITION;
	}
    
    @Override
    public String getScriptingCommand(){
    	// For example, factors 1.0 and 2.0 with autoscale true give the command name followed by
    	// (spectraData,spectraData2,1.0,2.0,true); and CR LF.
    	return getCommandName()+"(spectraData,spectraData2,"+factor1+","+factor2+","+autoscale+");\r\n";
	}
    
    @Override
    public boolean isApplicable(SpectraData data){
        // With no second spectrum apply only scales, so any data is accepted.
        if (spectraData2 == null)
            return true;
        if (data.getNbSubSpectra() == spectraData2.getNbSubSpectra()){
            if (data.isDataClassPeak() && spectraData2.isDataClassPeak())
                return true;
            if (data.isDataClassXY() && spectraData2.isDataClassXY())
                    return true;
            // A peak list with an XY spectrum 2 is accepted, but XY data with a peak spectrum 2 is
            // not, matching the branches in apply.
            if (data.isDataClassPeak() && spectraData2.isDataClassXY() )
            	return true;
        }
        return false;
    }
    
    // accessors
    
    public SpectraData getSpectraData2(){ return this.spectraData2;}
    public void setSpectraData2(SpectraData spectraData2){ this.spectraData2 = spectraData2;}
    public double getFactor1(){ return this.factor1;}
    public void setFactor1(double factor1){ this.factor1 = factor1;}
    public double getFactor2(){ return this.factor2;}
    public void setFactor2(double factor2){ this.factor2 = factor2;}
    public boolean isAutoscale(){ return this.autoscale;}
    public void setAutoscale(boolean autoscale){ this.autoscale = autoscale;}
}
