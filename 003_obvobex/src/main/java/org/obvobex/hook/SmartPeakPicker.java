/*
 * Predicts peak positions for a spin system read from a tab-separated table and groups them per
 * spin. The constructor runs every step: parseData fills names, shifts and couplings, and
 * normalize converts them to Hz relative to the window centre and symmetrizes the couplings. A
 * SpinSystem is then built, and findPeaks diagonalizes each cluster operator, turns eigenvalue
 * differences into weighted lines, merges close lines and drops weak ones. getPeaks and getLabels
 * only read the stored results.
 */
package org.obvobex.hook;

import java.util.Vector;

public final class SmartPeakPicker {
	private SpinSystem system;
	private OperatorSolver engine;
	private double minShift;
	private double maxShift;
	private double frequency;
	private boolean ppm;
	private double tolerance;
	private Vector labels;
	private Vector peaks;
	private Matrix jMat;
	private int spins[];
	private double shifts[];
	private Vector names;


	public SmartPeakPicker() {}
	/**
	 * The order is required: normalize works on the arrays parseData creates and produces the
	 * spins array that the SpinSystem constructor takes.
	 */
	public SmartPeakPicker(String parameterString, double freq,double hzMinShift, double hzMaxShift, String hzOrPpm,double hzTol,int order) {
		
		tolerance=hzTol;
		parseData(parameterString,freq,hzMinShift, hzMaxShift, hzOrPpm);
		normalize();
		
		engine=SimRuntime.instance;
		SimRuntime.configure(2,engine);
		
		system=new SpinSystem(spins, shifts, jMat);
		system.setOrder(order);
		system.setBasis(system.createBasis(system.getRank()));
		system.setThreshold(0.005);
		
		findPeaks();
	}
	

	

	
	/**
	 * A line is read only if it has more than five tab fields, and -1 keeps empty trailing fields.
	 * Column 0 is the name and column 2 the shift; from column 6 on come triples of partner name,
	 * an ignored field and the coupling.
	 */
	private void parseData(String parameterString, double freq, double hzMinShift, double hzMaxShift,String hzOrPpm) {
		if(hzOrPpm.compareTo("PPM")==0)
		{
			ppm=true;
		}
		else
			ppm=false;
		
		frequency=freq;
		minShift=hzMinShift;
		maxShift=hzMaxShift;
		names=new Vector();
		String lines[]=parameterString.split("[\r\n]+");
		int count=0;
		for(String line:lines)
			if(line.split("[\t]",-1).length>5)
				count++;
		jMat=MatrixFactory.instance.create(count,count);
		shifts=new double[count];
		for(String line:lines)
		{
			String values[]=line.split("[\t]",-1);
			if(values.length>5)
			{
				// An index follows a name's first appearance in column 0 or as a partner, so each
				// partner needs its own line to keep indices below count. A repeated name reuses
				// its row, and the later shift replaces the earlier one.
				int index=indexOrAdd(names, values[0]);

				shifts[index]=Double.valueOf(values[2]);
				int i=6;
				int l=values.length;
				// A triple is read only if all three fields fit: 12 fields give triples at 6 and
				// 9, while 11 give only 6. Only the row side is set here.
				while(i<l-2)
				{
					
					String element=values[i++];
					i++;
					jMat.set(index,indexOrAdd(names, element),Double.parseDouble(values[i++]));
				}
			}
		}
	}

	/**
	 * For example, adding "c" to [a, b] appends it and returns 2; an existing element returns its
	 * position.
	 */
	private static int indexOrAdd(Vector list, String element) {
		int index=0;
		if((index=list.indexOf(element))==-1)
		{
			index=list.size();
			list.add(list.size(), element);	
		}
		return index;

	}

	private void normalize() {

		OperatorSolver engine = WorkspaceHolder.instance;

		double lambda=1;
		// Converts Hz to MHz, so 400000000 becomes 400. In ppm mode this becomes the multiplier:
		// 2.5 ppm at 400 MHz is 1000 Hz.
		frequency/=1000000;
		if(ppm)
			lambda*=frequency;


		engine.scale(0.5,jMat);

		if(minShift>maxShift)
		{
			double temp=minShift;
			minShift=maxShift;
			maxShift=temp;
		}


		minShift*=lambda;
		maxShift*=lambda;

		double maxShift=Double.MIN_VALUE;
		for (int i=0;i<shifts.length;i++)    
		{
			shifts[i]*=lambda;
			if(shifts[i]>maxShift)
				maxShift=shifts[i];
		}

		// Shifts become relative to the window centre: with bounds 0 and 4000 a shift of 1000
		// becomes -1000.
		for(int i=0;i<shifts.length;i++)
			shifts[i]-=((this.maxShift+this.minShift)/2);
		
		String full="";
		for(double val:shifts)
			full+=val+",";
	
		
		spins=new int[shifts.length];
		for(int i=0;i<shifts.length;i++)
			spins[i]=2;
		IndexList rows=new IndexList();
		IndexList col=new IndexList();
		ClusterRange val=new ClusterRange();
		jMat.extractIndices(rows, col,val);
		
		// Runs after the halving. If one side is zero it gets a copy of the other (3.5 and 0 give
		// 3.5 both ways); if both sides are set and differ, both get their mean (3.5 and 2.5 give
		// 3.0).
		for(int i=0;i<rows.size();i++)
			if(jMat.get(rows.get(i),col.get(i))!=jMat.get(col.get(i),rows.get(i)))
			{
				if(jMat.get(col.get(i),rows.get(i))!=0.0f)
				{
					jMat.set(col.get(i),rows.get(i),((val.get(i)+jMat.get(col.get(i),rows.get(i)))/2.0));
					jMat.set(rows.get(i),col.get(i),(jMat.get(col.get(i),rows.get(i))));
				}
				else
					jMat.set(col.get(i),rows.get(i),(val.get(i)));
			}
		
	}

	private void findPeaks() {

		SpinOperatorBuilder opBuild=new SpinOperatorBuilder(engine);
		long time=System.currentTimeMillis();
		KernelOwner ko=new KernelOwner(engine);
		Object sorter = null;
		peaks = new Vector();
		labels = new Vector();
		// Raises every energy by the window width maxShift - minShift, for example 4000 for bounds
		// -2000 and 2000; the ppm conversion subtracts this width again.
		for(int j=0;j<system.getEnergies().length;j++)
			system.getEnergies()[j]=system.getEnergies()[j]+(minShift+maxShift)-2*minShift;
		IndexList rowUsed=new IndexList();
		IndexList colUsed=new IndexList();
		IndexList rows=new IndexList();
		IndexList col=new IndexList();
		IndexList prows=new IndexList();
		IndexList pcol=new IndexList();
		
		ClusterRange val=new ClusterRange();
		ClusterRange pval=new ClusterRange();
		ClusterRange usedVal=new ClusterRange();
		Object superlu = null;
		Object solver = null;
		Object factory = null;
		ComplexMatrix tempOperator = null;

		Eigensolver pplum = null;
		Matrix tempMat = null;

		int residual = 0;
		IndexList actives=new IndexList();
		IndexList colValues=new IndexList();
		IndexList values=new IndexList();
		ClusterRange colsUsed=new ClusterRange();
		Matrix transform=system.getTransform();
		system.getProjector().fill(values,actives,colsUsed);
		transform.extractIndices(colValues, actives,colsUsed);
		for (int i=0;i<system.getCount();i++)
		{

			SparseRow it=system.getOperators().at(i);
			it.fillIndices(rows, val);
			IndexList active=rows.subset();
			tempOperator=opBuild.buildOperator(system,i);
			int dim=(int) tempOperator.size();

			// build the Eigenvector matrix 

			pplum=new Eigensolver(tempOperator.getReal());
			Matrix eigenvalues=pplum.getEigenvalues();

			SparseRow eigsig=VectorFactory.instance.create(eigenvalues.size());

			for(int j=0;j<eigenvalues.size();j++){
				eigsig.set(j,eigenvalues.get(j,j));
			}

			tempMat=MatrixFactory.instance.create(dim,dim);
			int dimention1=active.size();
			boolean indexDecay=false;
			IndexList spinValues=new IndexList();
			for(int j=0;j<dimention1;j++)
			{
				SpinFactors facs=new SpinFactors(system.getDimensions()[active.get(j)]);
				Matrix left;
				if(j!=0)
				{
					int leftDim=1;
					for(int h=0;h<j;h++)
						leftDim*=system.getDimensions()[active.get(h)];

					left=MatrixFactory.instance.create(leftDim);
				}
				else
					left=(Matrix) MatrixFactory.instance.create(1);

				Matrix right;
				if(j!=(dimention1-1))
				{
					int rightDim=1;
					for(int h=j+1;h<dimention1;h++)
						rightDim*=system.getDimensions()[active.get(h)];

					right=MatrixFactory.instance.create(rightDim);
				}
				else
					right=MatrixFactory.instance.create(1);

				// Places the spin's factor at position j of the cluster's product space, between
				// factory matrices sized by the earlier and later dimensions; j=1 of three
				// dimension-2 spins gives sizes 2 and 2.
				Matrix kron=KernelOwner.multiply(KernelOwner.multiply(left, facs.factor), right);

				// Marks the spin in tempMat with its one-based index, negated when its transform
				// row has entries. The same signed code goes into spinValues, is matched against
				// tempMat's values below, and a negative code switches splitting on.
				if(transform.row(active.get(j)).count()==0)
				{
					engine.addTerm(active.get(j)+1,kron, tempMat);
					spinValues.add((int)(active.get(j)+1));
				}
				else
				{
					engine.addTerm(-(int)(active.get(j)+1),kron, tempMat);
					spinValues.add((int)-(active.get(j)+1));
				}
			}
			tempMat.extractIndices(rowUsed, colUsed,usedVal);
			Matrix rotation=MatrixFactory.instance.create(dim,dim);
			
		
			for(int j=0;j<usedVal.size();j++)
				rotation.row(rowUsed.get(j)).assign(pplum.getEigenvectors().row(colUsed.get(j)),MatrixFlags.DEFAULT);

			Matrix transitionops=pplum.getEigenvectors().multiply(rotation, null,1,0, true, false);
			
			ko.pruneBelow(transitionops,0.1);
			transitionops.extractIndices(prows,pcol,pval);
			
			boolean newDim=true;

			// Each pass takes one spin code, removes it, and appends one peak list and one label,
			// so peaks and labels stay index-aligned.
			while(newDim)
			{
				
				int sign=spinValues.get(0);
				if(sign<0)
				{
					sign=-sign;
					indexDecay=true;
				}
				
				sign--;//Operator indexing starts with 1
				rows.clear();
				col.clear();
				for(int j=0;j<usedVal.size();j++)
				{
					if(usedVal.get(j)==spinValues.get(0))
					{
						rows.add(rowUsed.get(j));
						col.add(colUsed.get(j));
					}
				}
				
				Matrix spinRotation=MatrixFactory.instance.create(dim,dim);
				for(int j=0;j<rows.size();j++)
				{
					spinRotation.row(rows.get(j)).assign(pplum.getEigenvectors().row(col.get(j)));
				}
				
				
				Matrix spinOps=pplum.getEigenvectors().multiply(spinRotation, null,1,0, true, false);
				
				ko.pruneBelow(spinOps, 0.1);
				spinOps.extractIndices(rows,col,val);
				
				
				
				spinValues.remove(0);
				SparseRow insertAt=system.getProjector().at(sign);

				for(int j=0;j<insertAt.size();j++)
					insertAt.get(j);

				if(spinValues.isEmpty())
					newDim=false;

					int piZahl=rows.size();
					
					// initialize the signal&volume vector
					ClusterRange signal=new ClusterRange();
					ClusterRange volume=new ClusterRange();

					double dBaseLine=0d;
					double maxPeak = Double.MIN_VALUE;

					// A line is kept only if both amplitudes exceed 0.1. The signal stays sorted
					// and unique: a new frequency is inserted at -1-res with volume power², and an
					// exact repeat adds power² to the existing volume.
					for (int j = 0; j < piZahl; j++) {
						double power = transitionops.get(rows.get(j),col.get(j));
						if (Math.abs(spinOps.get(rows.get(j), col.get(j))) > 0.1 && Math.abs(power) >0.1) {
							double x = eigsig.get(rows.get(j)) - eigsig.get(col.get(j));
							int res=signal.search(x);
							if(res<0)
							{
								signal.insert((-1-res), x);
								volume.insert((-1-res),Math.pow(power,2.0d));
							}
							else
								volume.set(res, volume.get(res)+Math.pow(power,2.0));
						}
					}
					
					int nzv=signal.size();
					ClusterRange iSignal=new ClusterRange();
					ClusterRange Signal2=new ClusterRange();

					//	clustering of close signals
					//	corresponding to one peak
					if(nzv>0) {
						// A run continues while a signal is within tolerance/8 of the run's first
						// signal, and it is emitted at the midpoint of its first and last signal
						// with the summed volume. With tolerance 8, the signals 10.0, 10.4, 10.9
						// and 12.0 give 10.45 and 12.0.
						double limit = tolerance / 8.0;
						double Sig = signal.get(0);
						double Vol = volume.get(0);

						for(int t=1;t<nzv;t++) {
							if (signal.get(t) - Sig < limit) {

								Vol += volume.get(t);
							} else {
								iSignal.add((Sig + signal.get(t-1)) / 2.0);
								Signal2.add(Vol);
								if(Vol>maxPeak)
									maxPeak=Vol;
								Sig = signal.get(t);
								Vol = volume.get(t);
							}
						}

						iSignal.add((Sig + signal.get(nzv-1)) / 2.0);
						Signal2.add(Vol);
						if(Vol>maxPeak)
							maxPeak=Vol;
						signal=iSignal;
						volume=Signal2;

						nzv=signal.size();
					}

					// split each peak by the entries of the decaying spin's transform row
					if(indexDecay) {
						SparseRow splitRow=transform.row(sign);
						IndexList splitIdx=new IndexList();
						ClusterRange splitVal=new ClusterRange();
						splitRow.fillIndices(splitIdx, splitVal);
						// count is fixed before each pass. A peak at 100 with entries 5 and 2
						// becomes 107, 97, 103 and 93 at a quarter of its volume each, while
						// maxPeak keeps the unsplit maximum.
						for(int t=0;t<splitVal.size();t++) {
							int count=signal.size();
							for(int s=0;s<count;s++) {
								double center=signal.get(s);
								signal.set(s, center+splitVal.get(t));
								volume.set(s, volume.get(s)/2.0);
								signal.add(center-splitVal.get(t));
								volume.add(volume.get(s));
							}
						}
					}

					// drop peaks weaker than 10% of the strongest one
					for (int t = 0; t < signal.size(); t++) {
						// t-- re-checks the element that moves into the removed slot.
						if (volume.get(t) < maxPeak * 0.1) {
							volume.remove(t);
							signal.remove(t--);
						}
					}

					int ubound=signal.size();

					if (ppm)
						for(int t=0;t<ubound;t++)
						{
							// With bounds 400 and 2000 Hz at 400 MHz, a signal of -800 gives
							// -(-800+1600-1200)/400 = 1.0. In Hz mode the signals are left
							// unchanged.
							signal.set(t,-(signal.get(t)+Math.abs(this.minShift-this.maxShift)-((this.minShift+this.maxShift)/2.0d))/this.frequency);

						}



					this.peaks.add(signal);
					int spinNumber=sign;
					labels.add((String)names.get(spinNumber));
				
						
					
				}

			}
		
			System.out.println("Smart Peak peaking time: "+(System.currentTimeMillis()-time)+" mSec.");
		}

		public final Vector getLabels() {
			return labels;
		}

	
		

		/**
		 * Each list spans its first to last entry and every line gets intensity 1.0, so volumes
		 * are not carried over. The index is the label parsed as an integer, or the list's
		 * position if the label is not numeric.
		 */
		public final Vector getPeaks() {
			Vector SPPeaks=new Vector();
			for(int i=0;i<peaks.size();i++){
				ClusterRange iPeaks=(ClusterRange)peaks.get(i);
				SmartPeakPicking peak=new SmartPeakPicking(iPeaks.get(0),iPeaks.get(iPeaks.size()-1),frequency,"PPM");
			
				for(int k=0;k<iPeaks.size();k++){
					peak.addPeak(iPeaks.get(k), 1.0);
				}
				
				try
				{
				peak.setIndex(Integer.parseInt((String) labels.get(i)));
				}
				catch(NumberFormatException e)
				{
					peak.setIndex(i);
				}
				peak.setAtomID((String) labels.get(i));
				peak.isFinished();
				SPPeaks.add(peak);
				
			}

			return SPPeaks;
		}

}
