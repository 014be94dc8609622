package org.obvobex.hook;

import java.util.ArrayList;
import java.util.TreeMap;

import cern.colt.list.DoubleArrayList;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for the molecule and spectrum constraints used by the assignment search
 */
public final class NmrConstraints
{
    /**
     * Number of equivalent protons of each hydrogen atom
     */
    int[] protonCounts;
    /**
     * Integral values of the 1D signals
     */
    int[] integralValues;
    /**
     * Hydrogen distance map indexed by hydrogen atom (4, or 2 for distance 4)
     */
    byte[][] noeDistances=null;
    /**
     * Hydrogen-Hydrogen correlation map between integral signals
     * fromGroup->toGroup (fromGroup->fromGroup==1)
     */
    byte[][] hhCorrelations=null;
    /**
     * H-C linkage-map of molecule, indexed by hydrogen atom and carbon atom
     */
    byte[][] hcLinks=null;
    /**
     * H-C correlation map, indexed by integral signal and carbon shift bin
     */
    byte[][] hcCorrelations=null;
    /**
     * center shift of the integral assigned to row
     */
    double[] shiftCenters=null;
    /**
     * shift width of the integral assigned to row
     */
    double[] shiftWidths=null;
    /**
     * chemical shift of each hydrogen atom
     */
    double[] protonShifts=null;
    /**
     * Map to cache already computed combined H-H correlation patterns
     */
    TreeMap hhCache;
    /**
     * Map to cache already computed combined H-C correlation patterns
     */
    TreeMap hcCache;

    /**
     * Flag to enable/disable debugging output
     */
    private static boolean debug=false;

    /**
     *
     * @param elements the atoms to be assigned
     * @param integrals the signals for 1D assignment
     * @param hhSignals the HH 2D signals
     * @param noeSignals the HH atom pairs with their distance
     * @param hcPairs the H-C atom pairs
     * @param hcSignals the HC 2D signals
     */
    public NmrConstraints(JSONArray elements, JSONArray integrals,JSONArray hhSignals, JSONArray noeSignals, JSONArray hcPairs, JSONArray hcSignals)
    {
       // Hydrogen atoms are numbered 0..hCount-1 in input order and carbon atoms 0..cCount-1;
       // other elements are left out. These indexes are the atom columns used by the search.
       int atomCount=elements.length();
       ArrayList hAtoms=new ArrayList();
       ArrayList cAtoms=new ArrayList();
       DoubleArrayList carbonShifts=new DoubleArrayList();
       DoubleArrayList shiftRanges=new DoubleArrayList();
       DoubleArrayList hShifts=new DoubleArrayList();

       int integralCount=integrals.length();
       this.integralValues=new int[integralCount];

       this.shiftCenters=new double[integralCount];
       this.shiftWidths=new double[integralCount];
       int hCount=0;
       int cCount=0;
       try
       {
           // These arrays are sized for all atoms but filled only for hydrogens, then cut to
           // hCount below.
           int[] initialAtoms=new int[atomCount];
           double[] initialShifts=new double[atomCount];
           //count hydrogen and carbon atoms
           for (int idx=0;idx<atomCount;idx++)
            {
                JSONObject atom=(JSONObject) elements.get(idx);
                if (atom.getString("element").compareTo("H") == 0)
                {
                    hAtoms.add(atom.getString("id"));
                    // The search subtracts nbEquivalent from an integral. A delta1 of -9999999
                    // marks an unknown shift.
                    initialAtoms[hCount]=atom.getInt("nbEquivalent");
                    initialShifts[hCount]=atom.getDouble("delta1");
                    hCount++;
                }
                else
                if(atom.getString("element").compareTo("C")==0)
                {cAtoms.add(atom.getString("id"));
                    cCount++;
                }
            }
       this.protonCounts=new int[hCount];
       this.protonShifts=new double[hCount];
            //copy proton counts and shifts of the hydrogen atoms
            for(int idx=hCount-1;idx>=0;idx--)
            {
                this.protonCounts[idx]=initialAtoms[idx];
                this.protonShifts[idx]=initialShifts[idx];
            }
            //compute averaged integral shift and store in array
             for(int idx=0;idx<integralCount;idx++)
             {
                 double start = ((JSONObject) integrals.get(idx)).getDouble("startX");
                 double stop  = ((JSONObject) integrals.get(idx)).getDouble("stopX");
                 this.shiftCenters[idx]=(start+stop)/2;
                 // The search completes a row only when the remainder is exactly 0, so this value
                 // must be reachable as a sum of proton counts.
                 this.integralValues[idx]=(int) Math.round(((JSONObject)((JSONObject)integrals.get(idx)).get("integralData")).getDouble("value"));
                 // carbonShifts holds the integral centers and shiftRanges their widths;
                 // nearestIndex uses both to map 2D peaks onto integrals.
                 carbonShifts.add((start+stop)/2);
                 shiftRanges.add(Math.abs(start-stop));
                 this.shiftWidths[idx]=Math.abs(start-stop);


             }

            //Create H-H maps if enabled
             if (hhSignals.length()>0 && noeSignals.length()>0)
             {
                //initialize databases for groups
                this.noeDistances = new byte[hCount][hCount];
                //scan for distance entries and add into database
                for (int idx=(noeSignals.length()-1);idx>=0;idx--)
                {
                    //compute indices of signal in arrays
                    JSONObject noeEntry=(JSONObject) noeSignals.get(idx);
                    // The H-H tables exist only when both H-H signals and distance pairs are
                    // given; otherwise hhCorrelations stays null and the search skips the H-H
                    // filter and score. Pairs with an unknown id are skipped, and each pair marks
                    // only the [from][to] direction.
                    int fromIndex=hAtoms.indexOf(noeEntry.getString("diaID1"));
                    int toIndex=hAtoms.indexOf(noeEntry.getString("diaID2"));
                    //if indices have been found, add correlation to map
                    if (fromIndex>=0 && toIndex>=0)
                    {
                        // 4 and 2 are separate bits, so patterns combined by OR can hold both.
                        noeDistances[fromIndex][toIndex]=4;
                        if(noeEntry.getInt("distance")==4)
                        this.noeDistances[fromIndex][toIndex]=2;
                    }
                }
                this.hhCorrelations=new byte[integralCount][integralCount];

                //get resolution of signals
                double resolutionX=2.9961552247705263E307;
                // The resolution is read from the first signal only. Four times the large default
                // is still finite, so without resolutionX each peak maps to its nearest integral
                // unless the gap is even larger.
                JSONObject first=hhSignals.get(0) instanceof NMRSignal2D?((NMRSignal2D)hhSignals.get(0)).toJSON():hhSignals.optJSONObject(0);
                if (first!=null && first.has("resolutionX"))
                    resolutionX=first.getDouble("resolutionX");
                //scan for entries and add into database
                for (int idx=(hhSignals.length()-1);idx>=0;idx--)
                {
                    double shiftX=0;
                    double shiftY=0;

                    // A peak may be a plain object or an NMRSignal2D; any other type keeps both
                    // shifts at 0 and is still matched.
                    if(hhSignals.get(idx) instanceof JSONObject)
                    {
                        shiftX=((JSONObject)hhSignals.get(idx)).getDouble("shiftX");
                        shiftY=((JSONObject)hhSignals.get(idx)).getDouble("shiftY");
                    }
                    else if (hhSignals.get(idx) instanceof NMRSignal2D)
                    {
                        shiftX=((NMRSignal2D)hhSignals.get(idx)).toJSON().getDouble("shiftX");
                        shiftY=((NMRSignal2D)hhSignals.get(idx)).toJSON().getDouble("shiftY");
                    }
                    //compute indices of signal in arrays
                    int fromIndex=nearestIndex(shiftX,carbonShifts,shiftRanges,resolutionX);
                    // Each axis maps to an integral, giving a directed row-to-row correlation; a
                    // peak with either axis unmatched is dropped.
                    int toIndex=nearestIndex(shiftY,carbonShifts,shiftRanges,resolutionX);
                    //if indices have been found, add correlation to map
                    if (fromIndex>=0 && toIndex>=0)
                        this.hhCorrelations[fromIndex][toIndex]=1;
                }
                //populate main diagonal
                for (int idx=0;idx<this.hhCorrelations.length;idx++)
                 this.hhCorrelations[idx][idx]=1;
           }

           //Create C-H-map if enabled
              if (hcSignals.length()>0 && hcPairs.length()>0)
              {
                 // The H-C tables exist only when both H-C signals and pairs are given; otherwise
                 // hcCorrelations stays null and the H-C filter and score are skipped. Rows are
                 // hydrogen indexes and columns carbon indexes.
                 this.hcLinks=new byte[hCount][cCount];
                 for (int idx=(hcPairs.length()-1);idx>=0;idx--)
                 {
                     //compute indices of signal in arrays
                     JSONObject hetaEntry=(JSONObject) hcPairs.get(idx);
                     int fromIndex=hAtoms.indexOf(hetaEntry.getString("diaID1"));
                     int toIndex=cAtoms.indexOf(hetaEntry.getString("diaID2"));
                     //if indices have been found, add correlation to map
                     if (fromIndex>=0 && toIndex>=0)
                         this.hcLinks[fromIndex][toIndex]=1;
                 }
                    //collect sorted distinct y-shifts
                    for (int idx=(hcSignals.length()-1);idx>=0;idx--)
                    {
                        double shiftY=0;

                        if(hcSignals.get(idx) instanceof JSONObject)
                            shiftY=((JSONObject)hcSignals.get(idx)).getDouble("shiftY");
                        else if (hcSignals.get(idx) instanceof NMRSignal2D)
                            shiftY=((NMRSignal2D)hcSignals.get(idx)).toJSON().getDouble("shiftY");

                        // hShifts stays sorted and free of duplicates, which binarySearch and
                        // reduceBins rely on.
                        if (hShifts.size()==0)
                            hShifts.add(shiftY);
                        else
                        {
                            int findIndex=hShifts.binarySearch(shiftY);
                            if (findIndex<0)
                                //index = -(insertion-point) - 1
                                hShifts.beforeInsert(-(findIndex+1),shiftY);
                        }
                    }
                    // Close bins are merged until there are no more bins than carbon atoms.
                    hShifts=this.reduceBins(cAtoms, hShifts);
                    //initialize database
                    this.hcCorrelations=new byte[integralCount][hShifts.size()];
                    //get resolution
                    double resolutionX=2.9961552247705263E307;
                    JSONObject firstHc=hcSignals.get(0) instanceof NMRSignal2D?((NMRSignal2D)hcSignals.get(0)).toJSON():hcSignals.optJSONObject(0);
                    if (firstHc!=null && firstHc.has("resolutionX"))
                        resolutionX=firstHc.getDouble("resolutionX");
                    // Each axis has its own resolution, also read from the first signal.
                    double resolutionY=2.9961552247705263E307;
                    if (firstHc!=null && firstHc.has("resolutionY"))
                        resolutionY=firstHc.getDouble("resolutionY");
                    //scan for entries and add into database
                    for (int idx=(hcSignals.length()-1);idx>=0;idx--)
                    {
                        double shiftX=0;
                        double shiftY=0;

                        if(hcSignals.get(idx) instanceof JSONObject)
                        {
                            shiftX=((JSONObject)hcSignals.get(idx)).getDouble("shiftX");
                            shiftY=((JSONObject)hcSignals.get(idx)).getDouble("shiftY");
                        }
                        else if (hcSignals.get(idx) instanceof NMRSignal2D)
                        {
                            shiftX=((NMRSignal2D)hcSignals.get(idx)).toJSON().getDouble("shiftX");
                            shiftY=((NMRSignal2D)hcSignals.get(idx)).toJSON().getDouble("shiftY");
                        }

                        //compute indices of signal in arrays
                        int hIndex=nearestIndex(shiftX,carbonShifts,shiftRanges,resolutionX);
                        // Bins have no width, so this match relies on resolutionY alone.
                        int cIndex=nearestIndex(shiftY,hShifts,null,resolutionY);
                        //if indices have been found, add correlation to map
                        if (hIndex>=0 && cIndex>=0)
                            this.hcCorrelations[hIndex][cIndex]=1;
                    }


              }
      } catch (JSONException ex) {throw new IllegalArgumentException(ex);}


   }
    /**
     * Returns the index of the entry closest to shift, or -1 when it is too far. Ties keep the
     * higher index because the scan runs downward with a strict comparison. A match counts within
     * half the matched integral's width or within four times the resolution; for example, width
     * 0.1 and resolution 0.01 accept gaps up to 0.05.
     */
    private static int nearestIndex(double shift,DoubleArrayList source, DoubleArrayList smallestWidth,double resolution)
    {
        double currentCandidate=Double.MAX_VALUE;
        int start=source.size()-1;
        for (int idx=source.size()-1;idx>=0;idx--)
        {
            if (Math.abs(shift-source.get(idx))<currentCandidate)
            {
                currentCandidate=Math.abs(shift-source.get(idx));
                start=idx;
            }
        }
        //accept a match within half the signal width or within four times the resolution
        if (smallestWidth!=null)
        {
            if (currentCandidate<=(smallestWidth.get(start)/2))
                return start;
        }
        if (currentCandidate<=Math.abs(resolution*4))
            return start;
        else
            return -1;
    }
    /**
     * Helper to fuse C-bins if too many proton-shifts exist for given amount of carbon atoms
     * @param carbonAtoms ids of the carbon atoms
     * @param hShifts sorted shifts to fuse
     */
    private static DoubleArrayList reduceBins(ArrayList carbonAtoms, DoubleArrayList hShifts)
    {
        if (hShifts.size()<=carbonAtoms.size())
            return hShifts;

        //build array of distances
        DoubleArrayList diffs=new DoubleArrayList();
        // diffs[i] is the gap between bin i and bin i+1. Both lists shrink together during merging
        // so this index link holds.
        for (int idx=0;idx<hShifts.size()-1;idx++)
            diffs.add(hShifts.get(idx+1)-hShifts.get(idx));
        DoubleArrayList sortedDiffs=diffs.copy();
        //sort a copy of the distances
        sortedDiffs.sort();
        //take the next smallest distance as threshold and fuse nearby bins
        int cutOffIdx=0;
        // Each pass sets the cutoff to 1.5 times the next smallest original gap and merges every
        // run of gaps at or below it into the mean of its points. For example, bins 10, 10.2, 10.5
        // and 30 with two carbons have gaps 0.2, 0.3 and 19.5, so the cutoff is 0.3 and the first
        // three bins merge to about 10.23, leaving two bins.
        while (hShifts.size()>carbonAtoms.size())
        {
            double cutOff;
            cutOff=sortedDiffs.get(cutOffIdx++)*1.5;
            boolean[] hits=new boolean[diffs.size()];
            //mark bins for diffs as hit if under threshold
            for (int idx=diffs.size()-1;idx>=0;idx--)
            {
                if (diffs.get(idx)<=cutOff)
                {
                    hits[idx]=true;
                }
                else
                    hits[idx]=false;
            }
            //fuse adjoining groups with hit
            for (int idx=diffs.size()-1;idx>=0;idx--)
            {
                // Runs are merged from the top down, so removals never shift indexes still to be
                // visited.
                if (hits[idx])
                {
                    double currentShift=hShifts.get(idx+1);
                    int pointCount=1;
                    while ((idx>=0) && (hits[idx]))
                    {
                        currentShift+=hShifts.get(idx);
                        pointCount+=1;
                        hShifts.remove(idx+1);
                        diffs.remove(idx);
                        idx-=1;
                    }
                    // The run's pointCount points are replaced by their mean at the run's lowest
                    // index.
                    hShifts.set(idx+1,currentShift/pointCount);
                }
            }
        }
        return hShifts;
    }
}
