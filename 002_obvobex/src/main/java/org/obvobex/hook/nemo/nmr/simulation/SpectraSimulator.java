/*
 * Turns an array of 1D NMR signals into a spin system and writes its simulated FID into a
 * SpectraData. initialize maps each signal's first atom ID to a dense index. It fills zeemanVector
 * with shifts and a sparse coupling matrix with J values, and merges signals that share a first
 * diaID. prepareSimulation converts everything to Hz, halves and symmetrises the couplings, and
 * centres the shifts. It also creates spinMultiplicity and the two subspectra. simulateSpectrum
 * then runs the chosen solver and copies the real and imaginary FIDs into subspectra 0 and 1. The
 * calls must follow the order constructor, setSpectraData, prepareSimulation, simulateSpectrum.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;

import cern.colt.matrix.linalg.SeqBlas;
import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.linalg.SmpBlas;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.J;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.Peak1D;

public class SpectraSimulator 
{
	/**
	 * Square matrix of J values, indexed in the atom order that registerAtom assigns.
	 */
	private DoubleMatrix2D coupling, scratch;
	private int[] spinMultiplicity;
	private double[] zeemanVector;
	private SpectraData spectraData;
	private double observeFrequency;
	private boolean ppm;
	private int solutionType;
	private double dataScale;
	private double lowerBound, upperBound;
	private int clusterSize;
	/**
	 * spinMultiplicity only exists after prepareSimulation, so that must run first.
	 */
	public void simulateSpectrum()
	{
		Blas blas=SmpBlas.smpBlas;
		SmpBlas.allocateBlas(2, blas);
		long begin=System.currentTimeMillis();
		// Codes other than EXACT_SOLUTION and JW2_SOLUTION leave this empty Solution in place.
		Solution currentSolution=new Solution();
		coupling.trimToSize();
		SpinSystem ss = new SpinSystem(spinMultiplicity, zeemanVector, coupling);
		// Stays {0,0} for the exact solver, so both reported betas are then 0.
		double[] maxBeta={0,0};
		if(solutionType==Solution.EXACT_SOLUTION){
			begin=System.currentTimeMillis();
			currentSolution=new ExactSolution(ss, dataScale, lowerBound, upperBound, blas);
			((ExactSolution)currentSolution).computeSolution();
		}
		else if(solutionType==Solution.JW2_SOLUTION){
			begin=System.currentTimeMillis();
			((SpinSystem)ss).setMaxClusterSize(clusterSize);
			ss.setFullClusterList(ss.fullClusterGenerator(ss.getConmatrix()));
			maxBeta=((SpinSystem)ss).ensureClusterCapacity((SpinSystem)ss, .005);
	    	currentSolution=new JWist2Solution(ss, dataScale, lowerBound, upperBound, nbPoints, blas);
	    	((JWist2Solution)currentSolution).computeSpectrum();
		}
		// Index 0 is the inter-cluster value and index 1 the intra-cluster value; both are doubled
		// before being shown and stored.
		betaInter=maxBeta[0]*2;
		betaIntra=maxBeta[1]*2;
		// Keeps at most three decimals: 0.01234 prints as "0.012".
		DecimalFormat twoV = new DecimalFormat("#.###");
		// Each block selects its subspectrum first, so the point count and an x range of 0 to aq
		// apply to that element only.
		spectraData.setSubSpectraDataY(0,currentSolution.getFid_real().viewColumn(0).toArray());
		spectraData.setActiveElement(0);
		spectraData.setTitle("Maximum beta inter-cluster("+twoV.format(betaInter)+"), intra-cluster("+twoV.format(betaIntra)+"), Cluster size("+clusterSize+")    ");
		spectraData.setParamDouble("$TD", currentSolution.getTD());
		spectraData.setNbPoints(currentSolution.getTD());
		spectraData.setFirstX(0);
		spectraData.setLastX(currentSolution.getAQ());
		spectraData.resetMinMax();
		spectraData.setSubSpectraDataY(1,currentSolution.getFid_imag().viewColumn(0).toArray());
		spectraData.setActiveElement(1);
		spectraData.setParamDouble("$TD", currentSolution.getTD());
		spectraData.setNbPoints(currentSolution.getTD());
		spectraData.setFirstX(0);
		spectraData.setLastX(currentSolution.getAQ());
		spectraData.resetMinMax();

	}
	/**
	 * Defaults nbPoints to 65536.
	 */
	public SpectraSimulator(NMRSignal1D[] signals , double observeFrequency, double lower, double upper, double dataScale, String unit, int solutionType, int clusterSize)
	{
		initialize(signals, observeFrequency, lower,  upper,  dataScale,  unit,  solutionType,  clusterSize, 65536);
	}
	public SpectraSimulator(NMRSignal1D[] signals , double observeFrequency, double lower, double upper, double dataScale, String unit, int solutionType, int clusterSize, int nbPoints)
	{
		initialize(signals, observeFrequency, lower,  upper,  dataScale,  unit,  solutionType,  clusterSize, nbPoints);
	}

	private double betaInter;
	private double betaIntra;
	private int nbPoints;
	private void initialize(NMRSignal1D[] signals , double observeFrequency, double lower, double upper, double dataScale, String unit, int solutionType, int clusterSize, int nbPoints)
	{
		// The match is exact and case-sensitive; any other unit leaves values unscaled in
		// prepareSimulation.
		if(unit.compareTo("PPM")==0)ppm=true;	
		else ppm=false;
		this.observeFrequency=observeFrequency;	
		this.dataScale=dataScale;
		this.solutionType=solutionType;
		this.lowerBound=lower;	this.upperBound=upper;	this.clusterSize=clusterSize;
		scratch=null;	this.nbPoints=nbPoints;
		atomId = new Vector();	diaIds=new Vector();
		
		int numSignals=signals.length;
		// Sized by signal count. Signals sharing a first atom ID share one index, which leaves
		// trailing rows and shifts at zero.
		coupling = DoubleFactory2D.sparse.make(numSignals,numSignals);
		zeemanVector= new double[numSignals];

		// An empty signals array fails here.
		nucleus = signals[0].getNucleus();
		boolean hasReferenceAtomsID=false;
		// Only the first signal decides, and a NumberFormatException leaves the flag false.
		try{if(signals[0].getReferenceAtomID()!=-1)hasReferenceAtomsID=true;}catch(NumberFormatException e){};		
		int[] referenceAtomsID=new int[numSignals];
		
		boolean hasDiaIds=false;	{if(!signals[0].getDiaIDs().isEmpty())hasDiaIds=true;}
		if(hasDiaIds){
			boolean[] isEquivalenced= new boolean[signals.length];	Arrays.fill(isEquivalenced, false);
			//Handle equivalenced
			for(int i=signals.length-1;i>=0;i--)//loop through all signals
			{
			  if(!isEquivalenced[i]){//NOT EQUIVALENCED
				isEquivalenced[i]=true;
				String diaID=signals[i].getDiaIDs().isEmpty() ? null : signals[i].getDiaIDs().first();
				if(diaID!=null){
					double sum= signals[i].getShift();
					int count=1;
					for(int j=i-1;j>=0;j--)
						if(diaID.equals(signals[j].getDiaIDs().isEmpty() ? null : signals[j].getDiaIDs().first())){
							isEquivalenced[j]=true;//set true j
							sum+=signals[j].getShift();
							count++;
						}
					if(count>1){double avg = sum/count; Vector peaks=new Vector();peaks.add(new Peak1D(avg,1.0));
						for(int j=signals.length-1;j>=0;j--)//loop through all signals
						{
							if(diaID.equals(signals[j].getDiaIDs().isEmpty() ? null : signals[j].getDiaIDs().first())){
								signals[j].setPeaks(peaks);	signals[j].setStartX(avg);	signals[j].setEndX(avg);
							}
						}
					}
				}
			  }
			}
		}
		for(NMRSignal1D currentSignal : signals)
		{
			int id;
			// registerAtom returns the index of an existing atom ID, so a repeated ID overwrites
			// its shift.
			if(hasDiaIds)id=registerAtom(atomId, diaIds, (String)currentSignal.getAtomIDs().firstElement(), currentSignal.getDiaIDs().isEmpty() ? null : currentSignal.getDiaIDs().first());
			else id=registerAtom(atomId, diaIds, (String)currentSignal.getAtomIDs().firstElement(), null);
			zeemanVector[id]=currentSignal.getShift() ;
			if(hasReferenceAtomsID){	referenceAtomsID[id]=currentSignal.getReferenceAtomID();	}
		}
		for(NMRSignal1D currentSignal : signals)
		{
			Vector currentSignalCouplings=currentSignal.getJ();
			int row=atomId.indexOf(currentSignal.getAtomIDs().firstElement());
			
			for(J currentCoupling : (Vector<J>)currentSignalCouplings)
			{
				String assignment=currentCoupling.getAssignment();
				// Couplings to an atom that is not among the signals find no column and are
				// dropped. The matrix may be asymmetric until prepareSimulation runs.
				int column=atomId.indexOf(assignment);
				if(column!=-1)coupling.set(row, column, currentCoupling.getCoupling());
			}
		}
		//if diaIDs==> set all J[i][j] to 0 for all diaIDs(i)==diaIDs(j)
		if(hasDiaIds)
		{
			// Relies on diaIds holding one entry per atom, in the same order as atomId.
			for(int i=0;i<coupling.rows();i++)
				for(int j=i+1;j<coupling.columns();j++)
				{
					if(((String)diaIds.get(i)).compareTo((String)diaIds.get(j))==0){
						coupling.set(i, j, 0);coupling.set(j, i, 0);
					}
				}
		}

	}

	private Nucleus nucleus;
	/**
	 * Needs spectraData set. As called from prepareSimulation, at 400 MHz with bounds of 0 to 10
	 * ppm: observeFrequency is 400, the bounds are 0 and 4000 Hz, $SW_h is 4000, $SW is 10 and
	 * $SFO1 is 400.002.
	 */
	private  void initSubSpectra(){
		for(int i=0;i<2;i++)
		{
			spectraData.createNewSubSpectraData();
			spectraData.setActiveElement(i);
			
			spectraData.setDataType(2);
			spectraData.setDataClass(1);
			spectraData.setXUnits("SECONDS");
			spectraData.setYUnits("ARBITRARY UNITS");
			spectraData.setNucleus(nucleus);
			
			

			spectraData.setParamDouble("$DECIM", 0.0);
			spectraData.setParamDouble("$DSPFVS", 0.0);
			spectraData.setParamDouble("$FCOR", 1.0);

			spectraData.setParamDouble("observefrequency", observeFrequency);
			spectraData.setParamDouble("$SW_h",  upperBound - lowerBound);
			spectraData.setParamDouble("$SW", ( upperBound- lowerBound)/observeFrequency);
			spectraData.setParamDouble("$BF1", observeFrequency);

			spectraData.setParamDouble("$SFO1", (lowerBound + upperBound)/2e6 + observeFrequency);
			
			spectraData.setNbPoints(nbPoints);
		}
		
	}


	private static boolean initialized = false; 

	/**
	 * Appends an unseen atom ID at the end and returns its new index. The diaId is appended only
	 * for a new atom and only when non-null.
	 */
	private static int registerAtom(Vector atomId, Vector diaIds, String molAtomId, String diaId)
	{	
		final int numAtoms = atomId.size();
		int atomNumber = atomId.indexOf(molAtomId);
		if(atomNumber==-1)//new found
		{
		  int diaNumber = numAtoms;			
		  atomId.add(numAtoms, molAtomId);
		  if(diaId!=null)
			  diaIds.add(diaIds.size(), diaId);
		  atomNumber = diaNumber;
		}
		return atomNumber;
		
	}
	/**
	 * Rescales fields in place, so a second call would divide the frequency and halve the
	 * couplings again.
	 */
	public void prepareSimulation()
	{
		Blas blas=SeqBlas.seqBlas;
		
		double freqFactor= 1.0;
		// Turns Hz into MHz, so ppm times MHz gives Hz: 2.0 ppm at 400 MHz becomes 800 Hz.
		observeFrequency/=1000000;
		if(ppm)
			 freqFactor= observeFrequency;
		
		blas.dscal(0.5 ,coupling);
		//swap lower and upper bound if inverted accidentally
		if(lowerBound>upperBound)
		{
			double temp = lowerBound;
			lowerBound=upperBound;
			upperBound=temp;
		}
		//scale entries to Hz (by multiplying by observe frequency
		lowerBound*=freqFactor;	upperBound*=freqFactor;
		
		double zeemanmax=Double.MIN_VALUE;
		for (int i=0; i<zeemanVector.length;i++)
		{
			zeemanVector[i]*=freqFactor;
			if(zeemanVector[i]>zeemanmax)zeemanmax=zeemanVector[i];
		}
		// Bounds of 0 to 4000 subtract 2000, so a shift of 800 becomes -1200.
		for (int i=0; i<zeemanVector.length;i++)//Centers spectrum in the middle
			zeemanVector[i]-=(upperBound+lowerBound)/2;
		String tame="";
		for(double temp:zeemanVector)tame+=temp+",";
		spinMultiplicity = new int[zeemanVector.length];
		for (int i=0; i<zeemanVector.length;i++)//assumes protons
			spinMultiplicity[i]=2;

		
		IntArrayList i=new IntArrayList(), j=new IntArrayList();
		DoubleArrayList s=new DoubleArrayList();
		// Where one side of a pair is zero, it gets the other side's value; 7 and 0 become 7 and
		// 7. Where both are set and differ, they are averaged; 7 and 6 become 6.5 and 6.5. The
		// reverse entry then matches and is skipped.
		coupling.getNonZeros(i, j, s);
		for(int ii=0;ii<i.size();ii++)
		{
			if(coupling.get(i.get(ii), j.get(ii))!=coupling.get(j.get(ii), i.get(ii)))//check for symmetric values (we want a symmetric coupling matrix
			{
				if(coupling.get(j.get(ii), i.get(ii))==0.0)
					coupling.set(j.get(ii), i.get(ii), s.get(ii));
				else
				{
					coupling.set(j.get(ii), i.get(ii), (s.get(ii)+coupling.get(j.get(ii), i.get(ii)))/2.0);
					coupling.set(i.get(ii), j.get(ii), coupling.get(j.get(ii), i.get(ii)));
				}
			}
		}
		// Runs last so the subspectrum parameters see the Hz bounds and the MHz frequency.
		initSubSpectra();
	}
	public SpectraData getSpectraData()
	{
		return spectraData;
	}
	public void setSpectraData(SpectraData spectraData)
	{
		this.spectraData = spectraData;
	}
	/**
	 * Returns the live matrix, not a copy.
	 */
	public DoubleMatrix2D getJ()
	{
		return coupling;
	}
	public double[] getZeemanVector()
	{
		return zeemanVector;
	}
	public void setJ(DoubleMatrix2D J)
	{
		this.coupling =J;
	}
	public void setZeemanVector(double[] zeemanVector)
	{
		this.zeemanVector =zeemanVector;
	}
	
	private Vector atomId, diaIds;
	public Vector getAtomId(){return atomId;}
	
	/**
	 * Zero until simulateSpectrum has run the JW2 solver.
	 */
	public double getBetaInter() {
		return betaInter;
	}
	public double getBetaIntra() {
		return betaIntra;
	}
	
	
}
