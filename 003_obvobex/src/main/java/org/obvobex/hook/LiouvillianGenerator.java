/*
 * Assembles one system-wide Liouvillian from the per-cluster operators of a SpinSystem, and
 * formats the atom ids behind a peak label as text. buildLiouvillian first builds every cluster
 * operator. It then lifts each one into the cluster's Liouville space through that cluster's
 * kernel matrix and writes the block into a global matrix at the positions given by the cluster's
 * index list. Unless the method is "MARY", two relaxation matrices are built the same way. The
 * system must already hold operators, kernels and index lists, and left and right matrices outside
 * MARY mode, because the results are stored back on it.
 */
package org.obvobex.hook;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.obvobex.hook.framework.InteractiveSurface;
import org.obvobex.hook.moldraw.ActAtomEntity;
import org.obvobex.hook.moldraw.ActMoleculeDisplay;
import org.obvobex.hook.nemo.SmartPeakLabel;
import org.obvobex.hook.nemo.nmr.Nucleus;

public class LiouvillianGenerator {
	/**
	 * Passed to each SpinOperatorBuilder and KernelOwner that buildLiouvillian creates; the
	 * no-argument constructor leaves it null.
	 */
	private OperatorSolver engine=null;
	public LiouvillianGenerator(OperatorSolver engine)
	{
		this.engine=engine;
	}
	 protected final void buildLiouvillian(SpinSystem system,String method) {
		SpinOperatorBuilder opBuilder=new SpinOperatorBuilder(engine);
		KernelOwner ko=new KernelOwner(engine);
		System.out.println("LiouvillianGenerator: building the cluster Hamiltonians");
		ComplexMatrix[] clusterOps=new ComplexMatrix[system.getCount()];
		Matrix realSpecMat=null;
		Matrix imagSpecMat=null;
		int maxNNZ=0;
		for (int i=0;i<system.getCount();i++) {

			clusterOps[i]=opBuilder.buildOperator(system,i);
			if ( clusterOps[i].nonZeroCount() > maxNNZ )
				maxNNZ = clusterOps[i].nonZeroCount();
		}
		
		System.out.println("Active space dimension: "+system.getDimension());

		System.out.println("LiouvillianGenerator: building the Liouvillian ");
		ComplexMatrix sysLio=new ComplexMatrix(system.getDimension(),system.getDimension());
		// The comparison is an exact, case-sensitive match. In MARY mode both relaxation matrices
		// stay null, and null is what setRealPart and setImagPart receive.
		if(method.compareTo("MARY")!=0){
			realSpecMat=(Matrix)MatrixFactory.instance.create(system.getDimension(),system.getDimension()); 
			imagSpecMat=(Matrix)MatrixFactory.instance.create(system.getDimension(),system.getDimension());
		}
		for(int i=0;i<system.getCount();i++)
		{
			SparseRow energies=null;
			energies=system.getOperators().at(i);
			double clusterDimension=1.0f;
			IndexList spPart=new IndexList();
			energies.fillIndices(spPart,new ClusterRange());
			for(int sp=0;sp<spPart.size();sp++)
				clusterDimension*=system.getDimensions()[spPart.get(sp)];
			// The Liouville size is the square of the cluster's Hilbert dimension: two spins of
			// dimension 2 give 4, then 16, which must match the reshaped kernel.
			clusterDimension*=clusterDimension;
			
			Matrix iKernels[][]={(Matrix[]) system.getKernels().get(i)};
			Matrix superL=KernelOwner.reshape(MatrixFactory.instance.create(iKernels),(int)clusterDimension,(int)clusterDimension);
			// The real part is combined with a factory matrix of the operator's dimension on each
			// side and the two products are summed; the next line does the same for the imaginary
			// part but takes the difference.
			Matrix REIL=KernelOwner.add(KernelOwner.multiply(clusterOps[i].getReal(),MatrixFactory.instance.create(clusterOps[i].dimension())),KernelOwner.multiply(MatrixFactory.instance.create(clusterOps[i].dimension()),clusterOps[i].getReal()));
			Matrix IMIL=KernelOwner.subtract(KernelOwner.multiply(clusterOps[i].getImag(),MatrixFactory.instance.create(clusterOps[i].dimension())),KernelOwner.multiply(MatrixFactory.instance.create(clusterOps[i].dimension()),clusterOps[i].getImag()));
			ComplexMatrix iilOp=new ComplexMatrix(REIL,IMIL);
			// Each part is placed between superL and superL, with the transpose flag set on the
			// first product.
			Matrix realLiouv=superL.multiply(iilOp.getReal(),null, 1,1, true, false);
			realLiouv=realLiouv.multiply(superL, null, 1,1, false, false);
			Matrix imagLiouv=superL.multiply(iilOp.getImag(),null, 1,1, true, false);
			imagLiouv=imagLiouv.multiply(superL, null, 1,1, false, false);
			ComplexMatrix lioperator=new ComplexMatrix(realLiouv,imagLiouv);
			Matrix realRelax=null;
			Matrix  imagRelax=null;
			if(method.compareTo("MARY")!=0){
				// The left and right matrices are combined with a factory matrix on both sides.
				// The -1.0 passed to addScaled makes leftR a difference, and the 1.0 makes rightR
				// a sum.
				Matrix leftR=KernelOwner.multiply((Matrix)system.getLeftMatrices().get(i),MatrixFactory.instance.create(((Matrix)system.getLeftMatrices().get(i)).size()));
				engine.addScaled(-1.0,KernelOwner.multiply(MatrixFactory.instance.create(((Matrix)system.getLeftMatrices().get(i)).size()),(Matrix)system.getLeftMatrices().get(i)),leftR);
				Matrix rightR=KernelOwner.multiply((Matrix)system.getRightMatrices().get(i),MatrixFactory.instance.create(((Matrix)system.getRightMatrices().get(i)).size()));
				engine.addScaled(1.0,KernelOwner.multiply(MatrixFactory.instance.create(((Matrix)system.getRightMatrices().get(i)).size()),(Matrix)system.getRightMatrices().get(i)),rightR);
				realRelax=superL.multiply(leftR,null, 1,1, true, false);
				realRelax=realRelax.multiply(superL, null, 1,1, false, false);
				imagRelax=superL.multiply(rightR,null, 1,1, true, false);
				imagRelax=imagRelax.multiply(superL, null, 1,1, false, false);
			}


			// Local row l and column co go to the global indices in the cluster's index list.
			// Because set overwrites, where two clusters' indices overlap, the later cluster's
			// value is kept.
			for(int l=0;l<system.getIndexLists()[i].size();l++)
			{
				int IDim=system.getIndexLists()[i].size();
				for (int co=0;co<IDim;co++)
				{
					sysLio.getReal().set(system.getIndexLists()[i].get(l),system.getIndexLists()[i].get(co),lioperator.getReal().get(l,co));
					sysLio.getImag().set(system.getIndexLists()[i].get(l),system.getIndexLists()[i].get(co),lioperator.getImag().get(l,co));
				}
			}

			if(method.compareTo("MARY")!=0){

				for(int l=0;l<system.getIndexLists()[i].size();l++)
					for (int co=0;co<system.getIndexLists()[i].size();co++)
					{
						realSpecMat.set(system.getIndexLists()[i].get(l),system.getIndexLists()[i].get(co),realRelax.get(l,co));
						imagSpecMat.set(system.getIndexLists()[i].get(l),system.getIndexLists()[i].get(co),imagRelax.get(l,co));
					}
			}

		}
		ko.prune(sysLio, 0.000001);
		Matrix testr=sysLio.getReal().transpose();
		Matrix testi=sysLio.getImag().transpose();
		engine.scale(-1.0, testr);
		// The real part is the transposed imaginary part and the imaginary part is the negated
		// transposed real part, which is the transpose times -i: an entry 2+3i becomes 3-2i.
		ComplexMatrix sysLiot=new ComplexMatrix(testi,testr);
		system.setLiouvillian(sysLiot);
		if(method.compareTo("MARY")!=0){
			ko.pruneSmall(realSpecMat, 0.000001);
			ko.pruneSmall(imagSpecMat, 0.000001);
		}
		system.setRealPart(realSpecMat);
		system.setImagPart(imagSpecMat);
		// For example, 50 nonzeros in a 10x10 matrix print 50.0%.
		System.out.println("Liouvillian density: "+(100*sysLiot.nonZeroCount())/Math.pow(system.getDimension(),2)+"%");
}
	
	public LiouvillianGenerator()
	{
		
	}
	
	/**
	 * Returns the ids as an ascending, duplicate-free comma list: ids 12, 3, 7, 3 give "3,7,12",
	 * and no match gives "". For 1H each atom contributes its proton ids; for other nuclei an atom
	 * counts only if its atomic number equals the nucleus code. Unless skipDiastereotopic is set,
	 * neighbours are added too, without that atomic-number check.
	 */
	public static String collectAtomIds(InteractiveSurface iSurface, ActMoleculeDisplay molDraw, SmartPeakLabel label,Nucleus n,boolean skipDiastereotopic)
	{
		String myId="";
		Vector atoms=iSurface.getAtomsFor(label);
		TreeSet resultIds= new TreeSet();
		StereoMolecule m=molDraw.getEnhancedMolecule();
		
		for(int i=0;i<atoms.size();i++)
		{
			
			if(atoms.get(i) instanceof ActAtomEntity)
			{
				
				ActAtomEntity atom=(ActAtomEntity)atoms.get(i);
				int index=atom.getAtomID();
				int nCode=n.code();
				// This is an identity comparison, so only the NUC_1H constant itself selects the
				// proton branch.
				if(n==(Nucleus.NUC_1H))
					resultIds.addAll(molDraw.getProtonIds(index));
				else
					if(m.getAtomicNo(index)==nCode)
						resultIds.add(index);
				if(!skipDiastereotopic)
				{
					Vector neighbours=iSurface.getNeighbours((ActAtomEntity)atom);
					for(int j=0;j<neighbours.size();j++)
					{
						
						if(neighbours.get(j) instanceof ActAtomEntity)
						{
							ActAtomEntity atom2=(ActAtomEntity)(neighbours.get(j));
							if(n==(Nucleus.NUC_1H))
								resultIds.addAll(molDraw.getProtonIds(atom2.getAtomID()));
							else
								resultIds.add(atom2.getAtomID());
						}
					}
						
						
				}
			}
		}
		Iterator k=resultIds.iterator();
		while (k.hasNext())
		{
			myId+=((Integer)k.next()).intValue();
			if (k.hasNext())
				myId+=",";
		}
			
		return myId;
		
	}
	
}
