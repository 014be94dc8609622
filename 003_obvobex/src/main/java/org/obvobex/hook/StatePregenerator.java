/*
 * Precomputes state matrices for each spin and operator matrices for each cluster, and stores them
 * on a SpinSystem. It also offers a static helper that turns marked table text into tab-separated
 * lines. precomputeStates first builds one matrix per index-list entry of each spin through
 * OperatorBuilder. For any method except "MARY", it then embeds each spin's raising and lowering
 * factors into the cluster's full product space with Kronecker products and passes them to the
 * OperatorSolver. With "MARY", empty Lx and Ly vectors are stored.
 */
package org.obvobex.hook;

import java.util.Vector;

/**
 * Pre-computes state matrices and cluster operators for a spin system.
 *
 */
public class StatePregenerator {

    private OperatorSolver system;

    public StatePregenerator(OperatorSolver system) {
        this.system = system;
    }

    /**
     * Pre-computes the state matrices of each spin and, unless the method is
     * "MARY", the Lx and Ly operators of each cluster.
     *
     * @param spinsys - the spin system receiving the matrices
     * @param method - the calculation method
     */
    protected final void precomputeStates(SpinSystem spinsys, String method) {

        System.out.println("state_pregen: pre-computing state matrices");

        Vector matrices = new Vector();
        new KernelOwner(system);

        for (int i = 0; i < spinsys.spinCount(); i++) {

            // The array is sized by the larger of minStates and maxStates. The spin's index list
            // must not hold more entries than that, and slots beyond its size stay null.
            int maxSize = spinsys.spinInfos()[i].minStates();
            if (spinsys.spinInfos()[i].maxStates() > maxSize) {
                maxSize = spinsys.spinInfos()[i].maxStates();
            }
            Matrix[] spinMatrices = new Matrix[maxSize];
            IndexList indexList = spinsys.indexLists()[i];

            for (int j = 0; j < indexList.size(); j++) {
                spinMatrices[j] = OperatorBuilder.build(spinsys, indexList.get(j), i);
            }
            matrices.addElement(spinMatrices);

        }
        spinsys.setStateMatrices(matrices);
        // pre-compute Lx,Ly operators
        Vector LxOperators = new Vector();
        Vector LyOperators = new Vector();

        if (method.compareTo("MARY") != 0) {
            System.out.println("state_pregen: pre-computing Lx, Ly operators for each cluster");

            for (int i = 0; i < spinsys.clusters().size(); i++) {

                IndexList indexList = new IndexList();
                ClusterRange range = new ClusterRange();
                spinsys.clusters().get(i).fill(indexList, range);
                // The cluster dimension is the product of its spins' dimensions, for example 2*3*2
                // = 12 for spins of dimensions 2, 3 and 2.
                int length = 1;
                for (int j = 0; j < indexList.size(); j++) {
                    length = length * spinsys.dimensions()[indexList.get(j)];
                }

                // add(i, ...) keeps vector position i equal to cluster index i, which the get(i)
                // calls below depend on.
                LxOperators.add(i, MatrixFactory.factory.create(length, length));
                LyOperators.add(i, MatrixFactory.factory.create(length, length));

                int size = indexList.size();
                for (int j = 0; j < size; j++) {

                    int start = indexList.get(j);
                    SpinFactors S = new SpinFactors(spinsys.dimensions()[start]);

                    Matrix left, right;
                    if (j == 0) {
                        left = MatrixFactory.factory.create(1);
                    } else {
                        // leftSize multiplies the dimensions of the cluster spins before j, and
                        // rightSize those after; for dimensions 2, 3, 2 and j = 1 both are 2, and
                        // 2*3*2 equals length.
                        int leftSize = 1;
                        for (int k = 0; k < j; k++) {
                            leftSize = leftSize * spinsys.dimensions()[indexList.get(k)];
                        }
                        left = MatrixFactory.factory.create(leftSize);
                    }
                    if (j == (size - 1)) {
                        right = MatrixFactory.factory.create(1);
                    } else {
                        int rightSize = 1;
                        for (int k = (j + 1); k < size; k++) {
                            rightSize = rightSize * spinsys.dimensions()[indexList.get(k)];
                        }
                        right = MatrixFactory.factory.create(rightSize);
                    }
                    Matrix SL = KernelOwner.kronecker(left, S.raising);
                    SL = KernelOwner.kronecker(SL, right);
                    // The raising term goes to the matrix stored as Lx and the lowering term to
                    // the one stored as Ly, each with factor 1.0.
                    system.apply(1.0, SL, (Matrix) LxOperators.get(i));
                    Matrix SM = KernelOwner.kronecker(left, S.lowering);
                    SM = KernelOwner.kronecker(SM, right);
                    system.apply(1.0, SM, (Matrix) LyOperators.get(i));

                }

            }
        }
        spinsys.setLxOperators(LxOperators);
        spinsys.setLyOperators(LyOperators);
    }

    /**
     * precomputeStates calls system.apply, so it needs the constructor that takes a solver.
     */
    public StatePregenerator(){};
    
    /**
     * For each "tableid" marker, reads the text of the next two table cells
     * and appends them as a tab-separated line.
     */
    public static String extractTableRows(String data) {
	// With no "tableid" marker, jj starts at -1, the loop never runs and the result is empty.
	int ii = data.indexOf("tableid");
	int jj = -1;
	String text = new String();
	// j looks one marker ahead, and copying it into jj at the end of each pass starts the next
	// search at that marker, so the loop ends after the last one.
	int j = data.indexOf("tableid",ii+1);
	jj = ii;
	while (jj!=-1) {
		ii = data.indexOf("<td",jj);
		// Both cells are read from a fixed offset past their "<td" up to the next "</".
		ii += 4 +2;
		jj = data.indexOf("</",ii);
		char chemicalShift[] = new char[jj-ii];
		data.getChars(ii,jj,chemicalShift,0);
		ii = data.indexOf("<td",jj);
		ii += 10;
		int i4 = ii;
		jj = data.indexOf("</",i4);
		char x1[] = new char[jj-i4];
		data.getChars(i4,jj,x1,0);
		
		// Cells "12.5" and "CH3" give the line "12.5\t13C\tCH3\t\t\t1".
		text += new String(chemicalShift) +"\t13C\t"+ new String(x1) +"\t\t\t1\n";
		jj = j;		
		j = data.indexOf("tableid",j+1);
	} 
	
	return text;
    }
    
}
