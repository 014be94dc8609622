/*
 * Predicts NMR peak positions per spin from a tab-separated table of chemical shifts and coupling
 * constants. The constructor runs a fixed sequence. First, parseSpectrum fills labels, shifts and
 * a coupling matrix. Next, prepareSimulation converts units, centers the shifts and makes the
 * couplings symmetric. A SpinSystem then splits the spins into clusters, and computePeaks
 * diagonalizes each cluster Hamiltonian and turns its transitions into sorted peak lists kept in
 * the parallel vectors peakLists and atomIds, which getSpinPeakList wraps as NMRSignal1D objects.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import java.util.Vector;

import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.EigenvalueDecomposition;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.jet.math.Functions;
import cern.colt.matrix.linalg.SmpBlas;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.linalg.SeqBlas;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleFactory1D;
import org.obvobex.hook.math.util.MyMatrix;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

public class PeakPeaking {


	private SpinSystem spinSystem;
	private Blas operator;
	private double minRange, maxRange, spectrometerFrequency;
	private boolean ppmUnits;
	private double linewidth;
	/**
	 * Filled side by side by computePeaks: entry i of atomIds is the label of the spin whose peak
	 * positions are entry i of peakLists.
	 */
	private Vector atomIds, peakLists;
	/**
	 * Square matrix sized by the number of input lines and indexed like labels; prepareSimulation
	 * halves it and makes it symmetric.
	 */
	private DoubleMatrix2D couplingMatrix;
	/**
	 * Multiplicities handed to SpinSystem; prepareSimulation sets every entry to 2.
	 */
	private int multiplicities[];
	private double shifts[];
	/**
	 * Atom labels in order of first appearance, either as a row label or as a coupling partner; a
	 * label's position is its index in shifts and couplingMatrix.
	 */
	private Vector labels;

	
	/**
	 * Leaves every field unset and computes no peaks.
	 */
	public PeakPeaking(){
		
	}
	
	public PeakPeaking(String spectrum, double spectrometerFrequency, double minRange, double maxRange, String units, double linewidth, int maxClusterSize){
		
		this.linewidth=linewidth;
		
		//parse coupling matrix and chemical shifts
		parseSpectrum(spectrum, spectrometerFrequency, minRange, maxRange, units);
		
		//scale coupling matrix and chemical shifts and find multiplicities
		prepareSimulation();
		
		//register the operator sink
		this.operator=SmpBlas.smpBlas;
        // The shared operator is assigned only after prepareSimulation has run, which is why that
        // method uses its own sequential Blas; ClusterHamiltonian and MyMatrix in computePeaks use
        // this one.
        SmpBlas.allocateBlas(2, operator);
        
		//spin system parameters
		spinSystem=new SpinSystem(multiplicities, shifts, couplingMatrix);
		spinSystem.setMaxClusterSize(maxClusterSize);
		
        //decomposing spin system into clusters 
		spinSystem.setFullClusterList(spinSystem.fullClusterGenerator(spinSystem.getConmatrix()));
        
        //decompse clusters to max cluster size
		spinSystem.ensureClusterCapacity(spinSystem, 0.005);

		// Must come last, because it reads the cluster list built by the SpinSystem calls above.
		computePeaks();

	}

	private void parseSpectrum(String spectrum, double spectrometerFrequency, double minRange, double maxRange, String units){
		
		// Only the exact string "PPM" selects ppm units; any other value, including lowercase
		// "ppm", leaves positions as given.
		if(units.compareTo("PPM")==0)
			this.ppmUnits=true;
		else
			this.ppmUnits=false;
		this.spectrometerFrequency=spectrometerFrequency;
		this.minRange=minRange;
		this.maxRange=maxRange;
		String spectrumLines[], tokens[], label;
		labels=new Vector();
		spectrumLines=spectrum.split("[\r\n]+"); 
		// Splitting on runs of CR/LF drops blank lines; the matrix and shift array are sized by
		// this line count, which bounds how many distinct labels can be stored.
		couplingMatrix=DoubleFactory2D.sparse.make(spectrumLines.length, spectrumLines.length);
		shifts=new double[spectrumLines.length];
		for(String line: spectrumLines){
			// The limit -1 keeps trailing empty fields, so tokens.length counts every
			// tab-separated column.
			tokens=line.split("[\t]", -1); 
			// Rows with five or fewer fields are ignored; column 0 holds the label and column 2
			// the shift.
			if(tokens.length>5){
				//add atomId
				int index=getOrAddIndex(labels, tokens[0]);
				//add shift
				shifts[index]=Double.valueOf(tokens[2]);
				//couplings come as groups of three columns: label, skipped column, coupling constant
				for(int i=6; i<(tokens.length-2);){
					// With 12 fields, partners are read at columns 6 and 9 and their constants at
					// 8 and 11, and the loop stops at i=12.
					label=tokens[i++];
					i++;
					couplingMatrix.set(index, getOrAddIndex(labels, label), Double.parseDouble(tokens[i++]));
				}
			}
		}
	}

	/**
	 * Appends the label when absent, so new labels get consecutive indices equal to the list size
	 * before the append.
	 */
	private static int getOrAddIndex(Vector list, String label){
		int index=0;
		if((index=list.indexOf(label))==-1){
			index=list.size();
			list.add(list.size(),label);
		}
		return index;
	}
	
	/**
	 * Must run exactly once and after parseSpectrum, because a second call would divide the
	 * frequency by a million again and rescale the shifts.
	 */
	public void prepareSimulation(){
		
		Blas operator=SeqBlas.seqBlas;
		double freq=1;
		double tmp;
		// Turns Hz into MHz, for example 400000000 into 400; in ppm mode this MHz value converts
		// ppm into Hz, otherwise freq stays 1.
		this.spectrometerFrequency=this.spectrometerFrequency/1000000;
		if(ppmUnits)
			freq=this.spectrometerFrequency;
		// Halves every coupling constant before it reaches SpinSystem.
		operator.dscal(0.5, couplingMatrix);
		// Orders the range so the centering and offsets below can rely on min being below max.
		if(this.minRange>this.maxRange){
			tmp=this.minRange;
			this.minRange=this.maxRange;
			this.maxRange=tmp;
		}
        this.minRange*=freq;
        this.maxRange*=freq;
        double maxShift=Double.MIN_VALUE;
        //scale shift vector by the frequency factor
        for(int i=0; i<shifts.length; i++){
            shifts[i]*=freq;
            if(shifts[i]>maxShift)
            	maxShift=shifts[i];
        }
        //center shift vector around the middle of the range
        for(int i=0; i<shifts.length; i++){
        	// Subtracts the range midpoint: a 0–10 ppm window at 400 MHz becomes 0–4000 Hz, so a 2
        	// ppm shift at 800 Hz moves to -1200.
        	shifts[i]-=(this.maxRange+this.minRange)/2;
        }
        String shift="";
        for(double val:shifts){
        	shift+=""+val+",";
        }
        //get multiplicity of each spin [assume doublet now]
        multiplicities=new int[shifts.length];
		for(int i=0; i<shifts.length; i++)
			multiplicities[i]=2;
		
		//make the coupling matrix symmetric
		IntArrayList row=new IntArrayList();
		IntArrayList col=new IntArrayList();
		DoubleArrayList values=new DoubleArrayList();
		// Nonzeros are captured first, so entries written in the loop are not visited as new
		// pairs.
		couplingMatrix.getNonZeros(row, col, values);
		for(int i=0; i<row.size(); i++){
			// If only J(0,1)=3 is set, J(1,0) gets 3; if J(0,1)=3 and J(1,0)=4, both become 3.5
			// and the later visit of (1,0) finds them equal.
			if(couplingMatrix.get(row.get(i), col.get(i))!=couplingMatrix.get(col.get(i), row.get(i))){
				if(couplingMatrix.get(col.get(i), row.get(i))==0)
					couplingMatrix.set(col.get(i), row.get(i), values.get(i));
				else{
					couplingMatrix.set(col.get(i), row.get(i), (couplingMatrix.get(row.get(i), col.get(i))+couplingMatrix.get(col.get(i), row.get(i)))/2);
					couplingMatrix.set(row.get(i), col.get(i), (couplingMatrix.get(col.get(i), row.get(i))));
				}
			}
		}
	}
	
	/**
	 * For each cluster, builds and diagonalizes the Hamiltonian, then for each spin takes
	 * eigenvalue differences as peak positions and squared amplitudes as intensities, merging,
	 * splitting, converting, filtering and sorting them into one list per spin.
	 */
	private void computePeaks(){
        ClusterHamiltonian hamiltonian=new ClusterHamiltonian(operator);

        long time=System.currentTimeMillis();
        double ampl;
        MyMatrix myMatrix=new MyMatrix(operator);

        this.peakLists=new Vector();
        this.atomIds=new Vector();
        //Setup constant terms for clusters
        for(int i=0; i<spinSystem.getLinearScalar().length; i++){
            // Adds maxRange-minRange to each linear term, for example 4000 for a 0 to 4000 Hz
            // window; the ppm conversion below subtracts that width again.
            spinSystem.getLinearScalar()[i]=spinSystem.getLinearScalar()[i]+(minRange+maxRange)-2*minRange;
        }
        //PERFORM SIMULATION
        IntArrayList rows1=new IntArrayList();
        IntArrayList cols1=new IntArrayList();
        IntArrayList rows3=new IntArrayList();
        IntArrayList cols3=new IntArrayList();
        IntArrayList rows4=new IntArrayList();
        IntArrayList cols4=new IntArrayList();
        DoubleArrayList values1=new DoubleArrayList();
        DoubleArrayList values3=new DoubleArrayList();
        DoubleArrayList values4=new DoubleArrayList();
        IntArrayList rowsH=new IntArrayList();
        IntArrayList colsH=new IntArrayList();
        IntArrayList rowsA=new IntArrayList();
        DoubleArrayList inputH=new DoubleArrayList();
        DoubleMatrix2D removedCoupling1=spinSystem.getRemovedJ();
        spinSystem.getBilinearScalar().getNonZeros(rowsH, colsH, inputH);
        removedCoupling1.getNonZeros(rowsA, colsH, inputH);
        DoubleMatrix1D cluster;
        IntArrayList clNumberIdentifier;
        DoubleComplexMatrix2D xTemp;
        DoubleMatrix2D zftot,xHam,eigenvalueMatrix, ftot;
        EigenvalueDecomposition eigenDecomposition=null;
        for(int j=0; j<spinSystem.getNClusters(); j++){
            // The nonzero positions of row j are the indices of the spins in cluster j.
            cluster=spinSystem.getClustrerList().viewRow(j);
            cluster.getNonZeros(rows1, values1);
            clNumberIdentifier=rows1.copy();
            xTemp=hamiltonian.buildHamiltonian(spinSystem, j);
            int siz=xTemp.columns();

            //HAMILTONIAN CALCULATED THIS IS FULL HAMILTONIAN INCLUDING ALL TERMS
            //3) Calculate eigenvalues, eigenvector and transition amplitude
            eigenDecomposition=new EigenvalueDecomposition(xTemp.real());

            eigenvalueMatrix=eigenDecomposition.getD();
            //eigenvalues
            DoubleMatrix1D e=DoubleFactory1D.sparse.make(eigenvalueMatrix.rows());
            // Copies the diagonal of D, the eigenvalues, into a vector indexed like the columns of
            // V.
            for(int i=0; i<eigenvalueMatrix.rows(); i++) {
            	e.set(i, eigenvalueMatrix.get(i,i));
            }

            xHam=DoubleFactory2D.sparse.make(siz, siz);
            int n=clNumberIdentifier.size();
            int neg=0;
            IntArrayList interestingSpins=new IntArrayList();
            for(int i=0; i<n; i++){
                Pauli pauli=new Pauli(spinSystem.getMultiplicity()[clNumberIdentifier.get(i)]);
                //identity over the spins before the current one
            	DoubleMatrix2D imatLeft;
                // imatLeft and imatRight have the dimension of the product of multiplicities
                // before and after spin i; for three doublets and i=1 both are 2×2 and the
                // Kronecker product is 8×8.
                if(i!=0){
                	int dim=1;
                	for(int k=0; k<i; k++)
                		dim*=spinSystem.getMultiplicity()[clNumberIdentifier.get(k)];
            		imatLeft=DoubleFactory2D.sparse.identity(dim);
                }
            	else
            		imatLeft=DoubleFactory2D.sparse.identity(1);
                //identity over the spins after the current one
                DoubleMatrix2D imatRight;
            	if(i!=n-1){
            		int dim=1;
            		for(int k=i+1; k<n; k++)
            			dim*=spinSystem.getMultiplicity()[clNumberIdentifier.get(k)];
            		imatRight=DoubleFactory2D.sparse.identity(dim);
            	}
            	else
            		imatRight=DoubleFactory2D.sparse.identity(1);
            	
            	ftot=myMatrix.kron(myMatrix.kron(imatLeft, pauli.lowering),imatRight);
            	//spins with removed couplings are registered with a negative id
                if(removedCoupling1.viewRow(clNumberIdentifier.get(i)).cardinality()==0){
                	operator.daxpy(clNumberIdentifier.get(i)+1, ftot, xHam);
                	// The offset of one keeps spin 0 from getting weight zero, which would erase
                	// its term and its sign.
                	interestingSpins.add(clNumberIdentifier.get(i)+1);
                }
                else{
                	operator.daxpy(-(clNumberIdentifier.get(i)+1), ftot, xHam);
                	interestingSpins.add(-(clNumberIdentifier.get(i)+1));
                }

            }
            
            
            //transform the summed transition operator into the eigenbasis
            xHam.getNonZeros(rows4, cols4, values4);
            // Adds a row of V for each nonzero (r,c) without using the stored value, so zftot =
            // Vᵀ·P·V where P is xHam's 0/1 pattern, all transitions in the eigenbasis with unit
            // weight.
            final DoubleMatrix2D zftoTemp=DoubleFactory2D.sparse.make(siz, siz);
            for(int i=0; i<values4.size(); i++){
            	zftoTemp.viewRow(rows4.get(i)).assign(eigenDecomposition.getV().viewRow(cols4.get(i)), Functions.plus);
            }
            zftot=eigenDecomposition.getV().zMult(zftoTemp,null,1.0,0.0,true,false);
            myMatrix.triuTimesAbs(zftot, 0.1);
            zftot.getNonZeros(rows3, cols3, values3);
            //one peak list per spin of interest
            int moreSpins=1;
            // Consumes interestingSpins front to back, so each pass yields one peak list and one
            // atom id.
            while(moreSpins!=0){
            	int spBoss=interestingSpins.get(0);
            	// A negative id marks a spin with removed couplings; after the decrement spBoss is
            	// the zero-based spin index.
            	if(spBoss<0){
            		spBoss=-spBoss;
            		neg=1;
            	}
            	spBoss--;
            	rows1.clear();
                cols1.clear();
                // Keeps only xHam entries whose stored value equals this spin's signed id, that
                // is, only this spin's terms.
                for(int i=0; i<values4.size(); i++)
                	if(values4.get(i)==interestingSpins.get(0)){
                		rows1.add(rows4.get(i));
                		cols1.add(cols4.get(i));
                	}
            	DoubleMatrix2D tmpMat=DoubleFactory2D.sparse.make(siz, siz);
            	for(int i=0; i<rows1.size(); i++)
            		tmpMat.viewRow(rows1.get(i)).assign(eigenDecomposition.getV().viewRow(cols1.get(i)));
            	DoubleMatrix2D zftotTemp=eigenDecomposition.getV().zMult(tmpMat,null,1.0,0.0,true,false);
            	myMatrix.triuTimesAbs(zftotTemp, 0.1);
                zftotTemp.getNonZeros(rows1, cols1, values1);
                interestingSpins.remove(0);
                if(interestingSpins.isEmpty())
                	moreSpins=0;
                //calculate shifts of peaks
                int lth1=rows1.size();
                DoubleArrayList posi1=new DoubleArrayList();
                DoubleArrayList posi2=new DoubleArrayList();
                double max1=Double.MIN_VALUE;

                for(int k=0; k<lth1; k++){
                    ampl=zftot.get(rows1.get(k), cols1.get(k));
                    // A transition counts only when both this spin's amplitude and the total
                    // amplitude exceed 0.1.
                    if(Math.abs(zftotTemp.get(rows1.get(k), cols1.get(k)))>0.1 && Math.abs(ampl)>0.1){
                    	double shiftDiff=e.get(rows1.get(k))-e.get(cols1.get(k));
                        int indx;
                        // Binary-search insertion keeps posi1 sorted and an exact repeat adds
                        // intensity: differences 5.0, 3.0, 5.0 with amplitudes 0.5, 0.6, 0.4 give
                        // positions [3.0, 5.0] and intensities [0.36, 0.41].
                        if( (indx=posi1.binarySearch(shiftDiff))<0){
                            posi1.beforeInsert(-1-indx, shiftDiff);
                            posi2.beforeInsert(-1-indx, Math.pow(ampl, 2));
                        }
                        else{
                        	posi2.set(indx, posi2.get(indx)+Math.pow(ampl, 2));
                        }
                    }
                }
                lth1=posi1.size();
                DoubleArrayList tempShif=new DoubleArrayList();
                DoubleArrayList tempInt=new DoubleArrayList();
                if(posi1.size()>0){
                	// Merges neighbours within linewidth/8 of a group's first position into one
                	// peak at the midpoint of its first and last members with summed intensity;
                	// with step 0.125, positions 3.0, 3.1, 3.3 become 3.05 and 3.3.
                	double shift_step=linewidth/8;

                	double currentshift=posi1.get(0);
                	double currentIntens=posi2.get(0);
                	int iter3=1;
                	while(iter3<lth1){
                		if(posi1.get(iter3)-currentshift<shift_step){
                			currentIntens += posi2.get(iter3);
                			iter3++;
                		}
                		else{
                			tempShif.add((currentshift + posi1.get(iter3-1))/2);
                			tempInt.add(currentIntens);
                			currentshift=posi1.get(iter3);
                			currentIntens=posi2.get(iter3);
                			if(currentIntens>max1)
                				max1=currentIntens;
                            iter3++;
                        }
                    }
                	// Emits the last group, which the loop itself never writes out.
                	tempShif.add((currentshift+ posi1.get(lth1-1))/2);
                	tempInt.add(currentIntens);
                    posi1=tempShif;
                    posi2=tempInt;
                    lth1=posi1.size();
                }
                // For every removed coupling J, each peak p becomes p+J in place and p−J appended,
                // both at half intensity; so 2 peaks and 2 couplings give 8.
                if(neg!=0){
                	DoubleMatrix1D tempHamil=removedCoupling1.viewRow(spBoss);
                	//split the peaks by each removed coupling
                	DoubleArrayList tmpStorage=new DoubleArrayList();
                	IntArrayList tmpStorage1=new IntArrayList();
                	tempHamil.getNonZeros(tmpStorage1,tmpStorage);
                	for(int k=0; k<tmpStorage.size(); k++){
                		int iter2=posi1.size();
                		for(int q=0; q<iter2; q++){
                			ampl=posi1.get(q);
                			posi1.set(q,ampl+tmpStorage.get(k));
                			posi2.set(q, posi2.get(q)/2);
                			posi1.add(ampl-tmpStorage.get(k));
                			posi2.add(posi2.get(q));
                		}
                	}
                }
                int lth2=posi1.size();
                //convert peak shifts to ppm if necessary
                if(ppmUnits){
                	for(int k=0; k<lth2; k++)
                		posi1.set(k,-(posi1.get(k) +Math.abs(minRange-maxRange)-(minRange+maxRange)/2)/spectrometerFrequency);
                }
                // Double.MIN_VALUE is the smallest positive double, so an empty list leaves
                // nothing for the filter to remove.
                max1=Double.MIN_VALUE;
                for(int k=0; k<posi2.size(); k++)
                	max1=Math.max(max1, posi2.get(k));
                //remove peaks whose intensity is below 10% of the maximum
                for(int k=0; k<posi1.size(); k++){
                	if(posi2.get(k)<max1*0.100){
                		posi2.remove(k);
                		// k-- rechecks the slot the next entry moved into: with intensities 1.0,
                		// 0.05, 0.08 both weak peaks go, where 0.08 would otherwise be skipped.
                		posi1.remove(k--);
                	}
                }
                // Only positions are stored; ppm lists end descending, other lists ascending.
                posi1.sort();
                if(ppmUnits)
                	posi1.reverse();
                this.peakLists.add(posi1);
                atomIds.add((String)labels.get(spBoss));
            }
        }
        System.out.println("Smart Peak peaking time: "+(System.currentTimeMillis()-time)+" mSec.");
    }

	/**
	 * Returns the field itself, so callers see the same list that computePeaks filled.
	 */
	public Vector getAtomID(){
		
		return atomIds;
	}
	
	/**
	 * spectrometerFrequency is in MHz here after prepareSimulation, the unit passed is always
	 * "PPM", and every peak gets intensity 1.
	 */
	public Vector getSpinPeakList(){
		Vector signalLists= new Vector();
		DoubleArrayList peakLists;
		NMRSignal1D absPeakLists;
		for(int i=0; i<this.peakLists.size(); i++){
			peakLists=(DoubleArrayList)this.peakLists.get(i);
			// Uses the first and last entries as the signal bounds; lists without peaks are
			// skipped.
			if(peakLists.size()==0)
				continue;
			absPeakLists=new NMRSignal1D(peakLists.get(0), peakLists.get(peakLists.size()-1), this.spectrometerFrequency,"PPM");
			for(int k=0; k<peakLists.size(); k++)
				absPeakLists.addPeak(peakLists.get(k), 1);
			// A numeric label becomes the reference atom id; otherwise index i is used, which
			// stays aligned with atomIds because both vectors grow together.
			try{
				absPeakLists.setReferenceAtomID(Integer.parseInt((String)this.atomIds.get(i)));
			} catch(NumberFormatException e){
				absPeakLists.setReferenceAtomID(i);
			}
			absPeakLists.setPublicationAssignment((String)this.atomIds.get(i));
			absPeakLists.isAsymemtric();
			signalLists.add(absPeakLists);
		}
		
		return signalLists;
	}
	
}
