/*
 * Holds shared state for a propagator over a SpinSystem: solver, matrix helper, spectral bounds,
 * order and count. It also offers a helper that finds the largest squared modulus among an
 * operator's entries. Constructors set only system, solver, sigma, bounds and, in one case, order,
 * so hamiltonian, overlap, count and matrixOps stay unset until other code fills them.
 */
package org.obvobex.hook;

public class PropagatorBase 
{
	public final double getWidth()
	{
		return width;
	}
	
	protected SpinSystem system;
	protected Matrix hamiltonian;
	protected Matrix overlap;
	protected OperatorSolver engine;
	protected KernelOwner matrixOps;
	protected double scale;
	protected double sigma;
	protected double width;
	protected double lowerBound;
	protected double upperBound;
	protected int order;
	protected int count;
	
	public PropagatorBase()
	{
		engine=WorkspaceHolder.instance;
		
	}
	
	public PropagatorBase(SpinSystem system,double width,double start,double end,OperatorSolver engine)
	{
		this.system=system;
		this.engine=engine;
		// The width argument is stored in sigma.
		sigma=width;
		lowerBound=start;
		upperBound=end;
	}
	
	public PropagatorBase(SpinSystem system,double width,double start,double end,int order,OperatorSolver engine)
	{
		this.system=system;
		this.engine=engine;
		sigma=width;
		lowerBound=start;
		upperBound=end;
		this.order=order;
	}
	
	/**
	 * Checks only nonzero positions and returns the largest re²+im², so 3+4i gives 25. The search
	 * starts at Double.MIN_VALUE, so an operator with no nonzeros returns that tiny positive
	 * value, not 0.
	 */
	protected static double maxSquaredElement(ComplexMatrix operator) {
		IndexList rowUsage=new IndexList();
		IndexList colUsage=new IndexList();
		ClusterRange value=new ClusterRange();	
		operator.collectNonZero(rowUsage, colUsage,value);
		double maxVal=Double.MIN_VALUE;
		int row;
		int col;
		double val=0;
		for(int i=0;i<rowUsage.size();i++)
		{
			row=rowUsage.get(i);
			col=colUsage.get(i);
			val=operator.getReal().get(row,col)*operator.getReal().get(row,col)+operator.getImag().get(row,col)*operator.getImag().get(row,col);
			if(maxVal<val)
				maxVal=val;
		}
	
		return maxVal;
	}
	
	public final Matrix getHamiltonian() {
		return hamiltonian;
	}
	public final Matrix getOverlap() {
		return overlap;
	}
	public final int getCount() 
	{
		return count;
	}

}
