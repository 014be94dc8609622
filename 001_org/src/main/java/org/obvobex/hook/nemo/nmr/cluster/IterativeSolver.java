/*
 * Simulates a time-domain signal for a clustered spin model by adding, cluster by cluster, cosine
 * terms into primary and sine terms into secondary, then damping both point by point. run() shifts
 * the model's shifts and sets step, size and lastX. For each cluster it builds a basis with
 * BasisBuilder and assembles operator masks from SpinOperators lowering operators. It then filters
 * transitions, merges close frequencies and adds their terms.
 */
package org.obvobex.hook.nemo.nmr.cluster;

import org.obvobex.hook.math.TensorOps;

public final class IterativeSolver extends SolverResult {


	public IterativeSolver() {

	}
	
	public IterativeSolver(ShiftClusterer model, double start, double end,
			double referenceFrequency, int size, c.a.d.c.b_2 kernel) {
		super(model, start, end, referenceFrequency, size, kernel);
	}
	
	/**
	 * The order matters: step and size are set before any cluster adds to primary and secondary,
	 * and the damping pass runs only after every cluster has been added.
	 */
	@Override
	protected final void run() {
		
		BasisBuilder builder = new BasisBuilder (this.kernel);
		long startTime = System.currentTimeMillis();		
		TensorOps ops = new TensorOps (this.kernel);
		
		// dw is π over the shift span, and validDw doubles it to 2π/|end-start|; start 0 and end
		// 10 give about 0.314 and 0.628.
		double dw = Math.PI
				/ Math.abs(this.end - this.start);
		int validCount = this.order;

		// Fourier transform
		double validDw = 2 * dw;
		
		// move the shifts by (end - start)
		for (int i = 0; i < model.getShifts().length; i ++){
			// (start+end) - 2*start equals end - start, so with start 1 and end 3 every shift
			// grows by 2.
			model.getShifts()[i] = model.getShifts()[i] + (this.start + this.end) - 2 * this.start;
		}
		
		this.step = validDw;
		this.size = validCount;
		this.lastX = this.step * this.size;
		this.primary = c.a.d.b_2.a.a(validCount, 1);
		this.secondary = c.a.d.b_2.a.a(validCount, 1);
		c.a.b.h rowIndices = new c.a.b.h();
		c.a.b.h columnIndices = new c.a.b.h();
		c.a.b.g entries = new c.a.b.g();
		
		c.a.b.h rowIndices2 = new c.a.b.h();
		c.a.b.h columnIndices2 = new c.a.b.h();
		c.a.b.g entries2 = new c.a.b.g();
		
		c.a.b.h maskRows = new c.a.b.h();
		c.a.b.h maskColumns = new c.a.b.h();
		c.a.b.g maskValues = new c.a.b.g();
		
		c.a.d.d_2 reduced = this.model.getReduced().a();
		
		c.a.b.h predecessor = this.model.getSelected();
		
		c.a.b.h indices = new c.a.b.h();
		c.a.b.h indices2 = new c.a.b.h();
		c.a.b.h indices3 = new c.a.b.h();
		c.a.b.g outputs = new c.a.b.g();

		c.a.d.d_2 weight = this.model.getWeights();
		
		model.getConnectivity().a(indices3, indices, outputs);
		weight.a(indices2, indices, outputs);

		for (int correlation = 0; correlation
				< this.model.getClusterCount(); correlation++) {
		}

		for (int correlation = 0; correlation
				< this.model.getClusterCount(); correlation++) {

			c.a.d.c_2 mu = this.model.getPartition()
					.c(correlation);
			mu.a(rowIndices, entries);
			// decomposition and the multiplicity below read rowIndices as mu.a left it, so both
			// must stay ahead of tailTerm.a, which receives the same list.
			c.a.b.h decomposition = rowIndices.h();

			OperatorPair createBasis = builder.createBasis(
					this.model, correlation);
			
			int n = createBasis.getDimension();
			
			long kernelTime = System.currentTimeMillis();
			c.a.d.c.c_2 hbasis = 
				new c.a.d.c.c_2 (createBasis.getMatrix());
			kernelTime = System.currentTimeMillis();

			c.a.d.d_2 bs = hbasis.a();
			c.a.d.c_2 bsvector = c.a.d.a_2.a.a(bs.g());
			for (int i8 = 0; i8 < bs.g(); i8++){
				bsvector.a(i8,bs.b(i8,i8));
			}
			
			c.a.d.d_2 masks = 
				c.a.d.b_2.b.a(n, n);
			
			// For example, model size 5 with 3 entries gives 2^2 = 4, which scales every
			// contribution of this cluster.
			double multiplicity = Math.pow(2, this.model.getSize() - rowIndices.b());
			

			// Takes the first selected entry whose vector from reduced is positive at any position
			// gathered from mu, then stops; if none matches, proton stays 0.
			boolean isProton = false;
			int proton = 0;
			for (int k = 0; k < predecessor.b() && !isProton; k++){
				c.a.d.c_2 element = reduced.c(
						predecessor.d(k));
				c.a.d.c_2 overlap = mu;
				
				
				c.a.d.c_2 resultantVector = element;
				c.a.b.h overlapIndices = new c.a.b.h ();
				c.a.b.g overlapValues = new c.a.b.g();
				
				overlap.a(overlapIndices, overlapValues);
				int overlappingCount = overlapIndices.b();
				
				boolean overlapping = false;
				
				for (int k2 = 0; k2 < overlappingCount && !overlapping; k2++){
					if (resultantVector.a(
							overlapIndices.d(
									k2)) > 0){
						overlapping = true;
					}
				}
				if (overlapping){
					isProton = true;
					proton = predecessor.d(k);
				}
			}
			

			int mcount = decomposition.b();
			// set once the first pass over the transitions is done
			boolean afterFirst = false;
			
			c.a.b.h MIndices = new c.a.b.h();
			for (int m = 0; m < mcount; m++) {
				
				
				SpinOperators operators = new SpinOperators(
						this.model.getIndices()[decomposition.d(m)]);
				
				// alphaCount multiplies getIndices() over the entries before m and betaCount over
				// those after; indices 2,2,2 with m=1 give 2 and 2, and an end position leaves its
				// count at 1.
				int alphaCount = 1;
				// count operator for lower rank operators
				if (m != 0) {
					for (int k = 0; k < m; k++) {
						alphaCount *= 
							this.model.getIndices()[decomposition.d(k)];
					}
				}
				c.a.d.d_2 alphaOperator = 
					c.a.d.b_2.b.a(alphaCount);

				int betaCount = 1;
				// count operator for higher rank operators
				if (m != mcount - 1) {
					for (int k = m + 1; k < mcount; k++) {
						betaCount *= 
							this.model.getIndices()[decomposition.d(k)];
					}
				}
				c.a.d.d_2 betaOperator = 
					c.a.d.b_2.b.a(betaCount);
				
				
				c.a.d.d_2 auxiliary = 
					TensorOps.kron(
							TensorOps.kron(alphaOperator, operators.lowering), 
							betaOperator);
				
				// set H operator entries
				if (weight.c(decomposition.d(m))
						.a() == 0) {
					// The index is shifted by one before the sign is applied, so index 0 still has
					// a distinct negative code; index 3 becomes 4 or -4.
					this.kernel.a(decomposition
							.d(m) + 1, auxiliary, masks);
				} else {
					this.kernel.a(-(decomposition
							.d(m) + 1), auxiliary, masks);
					MIndices.a(-(
							decomposition.d(m) 
							+ 1));
				}
			}
			
			
			masks.a(maskRows, maskColumns, maskValues);
			
			// Only positive mask values feed Hp, and negative ones are added to hamk alone, so
			// tailTerm is built without them and setUpTerm with them.
			c.a.d.d_2 Hp = 
				c.a.d.b_2.b.a(n, n);
			for (int k = 0; k < maskValues.b(); k++) {
				if (maskValues.b(k) > 0) {
					Hp.c(maskRows.d(k)).a(
							hbasis.b().c(maskColumns.d(k)),
							c.b.a.b_2.d);
				}
			}
			
			c.a.d.d_2 hamk = Hp.a();
			
			
			for (int k = 0; k < maskValues.b(); k++) {
				if (maskValues.b(k) < 0) {
					hamk.c(maskRows.d(k)).a(
							hbasis.b().c(maskColumns.d(k)),
							c.b.a.b_2.d);
				}
			}
			
			
			c.a.d.d_2 setUpTerm = 
				hbasis.b().a(hamk,null,1,0,true,false);
			
			ops.chop(setUpTerm, 0.1);
			
			setUpTerm.a(rowIndices2, columnIndices2, entries2);
			
			
			c.a.d.d_2 tailTerm = hbasis.b()
					.a(Hp,null,1,0,true,false);
			ops.chop(tailTerm, 0.1);
			
			tailTerm.a(rowIndices, columnIndices, entries);

			
			// The first pass uses tailTerm's pairs. Each later pass rebuilds them from the mask
			// entries equal to MIndices.d(0) and recovers proton from that code (-4 gives 3).
			boolean strobe = true;
			while (strobe) {

				kernelTime = System.currentTimeMillis();

				if (afterFirst) {
					proton = -MIndices.d(0) - 1;
					rowIndices.e();
					columnIndices.e();
					for (int k = 0; k < maskValues.b(); k++) {
						if (maskValues.b(k) == MIndices.d(0)) {
							rowIndices.a(maskRows.d(k));
							columnIndices.a(maskColumns.d(k));
						}
					}
					
					c.a.d.d_2 m = 
						c.a.d.b_2.b.a(n, n);
					for (int k = 0; k < rowIndices.b(); k++) {
						m.c(rowIndices.d(k)).a(
								hbasis.b().c(
										columnIndices.d(k)));
					}
					
					c.a.d.d_2 partialTerm
							= hbasis.b().a(m,null,1,0,true,false);
					
					ops.chop(partialTerm, 0.1);
					
					partialTerm.a(rowIndices, columnIndices, entries);
					MIndices.h(0);
				}
				
				
				if (MIndices.d()) {
					strobe = false;
				}

				int pairCount = rowIndices.b();
				c.a.b.g Jy = 
					new c.a.b.g();
				c.a.b.g Jx = 
					new c.a.b.g();

				
				for (int k = 0; k < pairCount; k++) {
					
					double element = setUpTerm
							.a(rowIndices.d(k), 
									columnIndices.d(k));
					double deviation = Math.abs(element - entries.b(k));

					// A pair is kept when the entry lies within half of element's magnitude:
					// element 2 keeps 1.2 (deviation 0.8) but drops 0.9 (deviation 1.1). Its
					// frequency is a difference of bsvector diagonal values, and its weight is
					// element squared.
					if (deviation < 0.5 * Math.abs(element)) {
						double stepSize = bsvector
								.a(rowIndices.d(k)) 
								- bsvector.a(columnIndices.d(k));

						// keep the frequencies sorted, summing the weights of equal ones
						int position = Jx.b(stepSize);
						if (position < 0) {
							// -1 - position turns a negative result into the slot to insert at,
							// e.g. -3 gives 2.
							Jx.a(-1 - position, stepSize);
							Jy.a(-1 - position, 
									Math.pow(element, 2.0));
						} else {
							Jy.b(position, 
									Jy.b(position) + Math.pow(element, 2.0));
						}
					}
				}

				int count = Jx.b();
				c.a.b.g frequencies = 
					new c.a.b.g();
				c.a.b.g weights = 
					new c.a.b.g();

				// Frequencies within frequency/8 of a group's first member merge into the midpoint
				// of the group's first and last, carrying the summed weight. With width 1,
				// frequencies 0, 0.5, 2 and weights 1, 1, 3 give 0.25 with weight 2 and 2 with
				// weight 3.
				if (Jx.b() > 0) {

					double segmentWidth = this.frequency / 8;

					double waterfall2 = Jx
							.b(0);
					double waterfall = Jy
							.b(0);

					for (int k = 1; k < count; k++) {

						if (Jx.b(k) - waterfall2 < 
								segmentWidth) {
							waterfall += Jy
									.b(k);
						} else {
							frequencies
									.a((waterfall2 + Jx
											.b(k - 1)) / 2);
							weights.a(waterfall);

							waterfall2 = Jx
									.b(k);
							waterfall = Jy
									.b(k);
						}
					}
					frequencies.a((waterfall2 + Jx
							.b(count - 1)) / 2);
					weights.a(waterfall);
					Jx = frequencies;
					Jy = weights;
					count = Jx.b();
				}

				c.a.b.h energyLevelIndices = 
					new c.a.b.h();
				c.a.b.g energyLevels = 
					new c.a.b.g();
				
				
				// Each point j2 sums amplitude·cos and -amplitude·sin of Jx·validDw·j2, scaled by
				// multiplicity and added onto the earlier contributions.
				for (int j2 = 0; j2 < validCount; j2++) {
					double frequency = validDw * j2;

					double x = 0;
					double y = 0;

					for (int k = 0; k < count; k++) {

						double phi = Jx
								.b(k) * frequency;
						double amplitude = Jy
								.b(k);

						x += Math.cos(phi) * amplitude;
						y -= Math.sin(phi) * amplitude;
					}

					// Later passes multiply by cos(value·frequency) for each value taken from
					// weight for proton; with no values the factor stays 1.
					if (afterFirst) {
						c.a.d.c_2 mu2 
								= weight.c(
										proton);
						mu2.a(energyLevelIndices,
								energyLevels);

						double attenuation = 1;
						for (int k = 0; k < energyLevels.b(); k++) {
							attenuation *= Math.cos(energyLevels.b(k) * frequency);
						}
						x *= attenuation;
						y *= attenuation;
					}

					this.primary.a(j2, 
							0, 
							this.primary
									.a(j2, 
											0) 
											+ x * multiplicity);
					this.secondary
							.a(j2, 
									0, 
									this.secondary.a(
											j2, 
											0) 
											+ y * multiplicity);
				}
				

				afterFirst = true;
			}
			
		}// iterate over correlations

		double apodizationFactor = -2 * this.frequency
				/ (Math.abs(this.start - this.end));
		
		for (int i = 0; i < validCount; i++) {

			double masterFactor = 1;
			double attenuation = 1 + i * apodizationFactor
			/ 256.0;

			// Eight squarings raise attenuation to the 256th power, close to
			// exp(i·apodizationFactor). A factor of -0.01 at i=100 gives about 0.367, which is
			// halved to about 0.18.
			double localPartial = attenuation * attenuation;
			localPartial *= localPartial;
			localPartial *= localPartial;
			localPartial *= localPartial;
			localPartial *= localPartial;
			localPartial *= localPartial;
			localPartial *= localPartial;
			localPartial *= localPartial;
			masterFactor *= localPartial;
			masterFactor /= 2;
			this.primary.a(i, 
					0, 
					this.primary.a(i, 0) * masterFactor);
			this.secondary.a(i, 
					0, 
					this.secondary.a(i, 0) * masterFactor);
		}
	}

}
