/*
 * Builds a frequency-domain spectrum as a sum of Lorentzian lines. The shifts are first moved to
 * the window centre. Each cluster then yields sorted peak frequencies and weights, and peaks that
 * lie close together are merged and spread into primary through a precomputed kernel. A cluster
 * whose sign list contains 2.0 uses a splitting rule that needs no matrices. Any other cluster
 * gets its matrix from BasisBuilder, where differences of the values read into mW give frequencies
 * and entries of transformed operators give intensities.
 */
package org.obvobex.hook.nemo.nmr.cluster;

import org.obvobex.hook.math.TensorOps;

public final class PulseSpectrum extends SolverResult {
	public PulseSpectrum() {
		super();
	}

	public PulseSpectrum(final ShiftClusterer m, final double sW, final double from, final double to, int argsD,
						 c.a.d.c.b_2 basis) {
		super(m, sW, from, to, argsD, basis);
	}

	@Override
	protected final void simulate() {
		double maxJ, term;
		final BasisBuilder basisBuilder = new BasisBuilder(basis);
		SpinOperators operators;
		c.a.b.h i, iAux, iOff, iClean, iP, iZ, negatives;
		c.a.b.g sign, signClean, signP;
		c.a.d.d_2 roM, rO, opA;
		int dim, prod;

		System.currentTimeMillis();
		final TensorOps tensorOps = new TensorOps(basis);
		term = Math.PI / Math.abs(endShift - shift);
		final int points = argsD;
		// center the shifts on the middle of the spectral window
		for (int n = 0; n < model.getShifts().length; n++) {
			// The model's shift array is changed in place, so every later reader, including
			// another simulate call, sees the moved values.
			model.getShifts()[n] = model.getShifts()[n] + (endShift + shift) / 2.0;
		}

		this.lowerBound = term * 2;
		this.size = points;
		this.lastX = lowerBound * size;

		// Lorentzian line shape, sampled over argsG line widths
		final double argsG = 50;
		// With size 1000, sW 1 and a window of 10, shiftFrequency is 100, gamma is 2500 and the
		// kernel has 5000 entries.
		final double shiftFrequency = size * sW / Math.abs(endShift - shift);
		final double gamma = Math.pow(shiftFrequency / 2, 2.0);
		final double[] kernel = new double[(int) (argsG * shiftFrequency)];
		for (int n = kernel.length - 1; n >= 0; --n) {
			// The kernel peaks at 1E12 in its middle and falls to half that 50 entries away in the
			// example above, because there the squared distance equals gamma.
			kernel[n] = gamma * 1E12 / (Math.pow((n) - ((argsG * shiftFrequency) / 2), 2.0) + gamma);
		}
		primary = c.a.d.b_2.a.a(points, 1);
		this.secondary = c.a.d.b_2.a.a(points, 1);
		i = new c.a.b.h();
		iAux = new c.a.b.h();
		iOff = new c.a.b.h();
		iClean = new c.a.b.h();
		iP = new c.a.b.h();
		iZ = new c.a.b.h();
		sign = new c.a.b.g();
		signClean = new c.a.b.g();
		signP = new c.a.b.g();
		new c.a.b.h();
		for (int cluster = 0; cluster < model.getClusterCount(); ++cluster) {
			term = 0;
			model.getPartition().c(cluster).a(i, sign);
			final c.a.b.g peaksF = new c.a.b.g();
			final c.a.b.g peaksV = new c.a.b.g();
			// The spin at the position holding 2.0 becomes celf, and its neighbours with sign -1
			// split its line by their couplings.
			if (sign.c(2.0)) {
				final int celf = i.d(sign.d(2.0));
				peaksF.a(-model.getShifts()[celf]);
				for (int j = 0; j < i.b(); ++j) {
					if (sign.b(j) == -1.0) {
						final double J = model.getConnectivity().a(celf, i.d(j));
						final int count = peaksF.b();
						// count is fixed before the loop, so it covers only the entries present
						// when this neighbour's J is applied.
						for (int k = 0; k < count; ++k) {
							peaksF.a(peaksF.b(k) + J);
							peaksF.c(k, peaksF.c(k) - J);
						}
					}
				}
				peaksF.g();
				for (int j = 0; j < peaksF.b(); ++j) {
					peaksV.a(1.0);
				}
				// Every line has weight 1 and term is the line count, so after maxJ /= term each
				// line carries 1/term.
				maxJ = 1;
				term = peaksF.b();
			} else {
				final c.a.b.h p = i.h();
				final OperatorPair operatorPair = basisBuilder.createBasis(model, cluster);
				dim = operatorPair.size();
				System.currentTimeMillis();
				final c.a.d.c.c_2 eig = new c.a.d.c.c_2(operatorPair.getLeftMatrix());
				System.currentTimeMillis();
				final c.a.d.d_2 diagEigenvalues = eig.a();
				final c.a.d.c_2 mW = c.a.d.a_2.a.a(diagEigenvalues.g());
				for (int k = 0; k < diagEigenvalues.g(); ++k)
					mW.a(k, diagEigenvalues.b(k, k));
				final c.a.d.d_2 sum = c.a.d.b_2.b.a(dim, dim);
				final int spinCount = p.b();
				negatives = new c.a.b.h();
				maxJ = 0;
				for (int k = 0; k < spinCount; ++k) {
					operators = new SpinOperators(model.getIndices()[p.d(k)]);
					// identities on the spins before and after spin k
					if (k != 0) {
						prod = 1;
						for (int l = 0; l < k; ++l)
							prod *= model.getIndices()[p.d(l)];
						rO = c.a.d.b_2.b.a(prod);
					} else
						rO = c.a.d.b_2.b.a(1);
					if (k != spinCount - 1) {
						prod = 1;
						for (int l = k + 1; l < spinCount; ++l)
							prod *= model.getIndices()[p.d(l)];
						roM = c.a.d.b_2.b.a(prod);
					} else
						roM = c.a.d.b_2.b.a(1);
					opA = TensorOps.kron(TensorOps.kron(rO, operators.operatorB), roM);
					// The +1 keeps spin 0 from getting weight zero: it gets 1 when its sign is
					// positive and -1 otherwise.
					if (sign.b(k) > 0.0) {
						basis.a(p.d(k) + 1, opA, sum);
						maxJ += 1.0;
					} else {
						basis.a(-(p.d(k) + 1), opA, sum);
						negatives.a(-(p.d(k) + 1));
					}
				}
				sum.a(iP, iZ, signP);
				final c.a.d.d_2 T_P = c.a.d.b_2.b.a(dim, dim);
				// T_P takes the entries whose signP is positive, and T_M starts from T_P and then
				// adds the negative ones.
				for (int k = 0; k < signP.b(); ++k) {
					if (signP.b(k) > 0.0) {
						T_P.c(iP.d(k)).a(eig.b().c(iZ.d(k)), c.b.a.b_2.d);
					}
				}
				final c.a.d.d_2 T_M = T_P.a();
				for (int k = 0; k < signP.b(); ++k) {
					if (signP.b(k) < 0.0) {
						T_M.c(iP.d(k)).a(eig.b().c(iZ.d(k)), c.b.a.b_2.d);
					}
				}
				final c.a.d.d_2 transM = eig.b().a(T_M, null, 1.0, 0.0, true, false);
				// Both transformed matrices are cleaned with threshold 0.1 before their entries
				// are listed.
				tensorOps.clean(transM, 0.1);
				transM.a(iOff, iClean, signClean);
				final c.a.d.d_2 transP = eig.b().a(T_P, null, 1.0, 0.0, true, false);
				tensorOps.clean(transP, 0.1);
				transP.a(i, iAux, sign);
				System.currentTimeMillis();
				final int offCount = iOff.b();
				for (int k = 0; k < offCount; ++k) {
					// The intensity is the square of the smaller magnitude of the two matching
					// entries; 0.6 and 0.8 give 0.36.
					final double d = Math.min(Math.abs(transP.a(iOff.d(k), iClean.d(k))), Math.abs(signClean.b(k)));
					final double intensity = d * d;
					final double Ws = mW.a(iOff.d(k)) - mW.a(iClean.d(k));
					// A negative pos is turned into the insertion index -1 - pos, so -3 gives 2.
					final int pos = peaksF.b(Ws);
					term += intensity;
					// keep the peak list sorted, merging equal frequencies
					if (pos < 0) {
						peaksF.a(-1 - pos, Ws);
						peaksV.a(-1 - pos, intensity);
					} else {
						peaksV.b(pos, peaksV.b(pos) + intensity);
					}
				}
			}
			final int peakCount = peaksF.b();
			maxJ /= term;
			if (peaksF.b() > 0) {
				// center is a running sum and center/count the mean, so with sW 1 the tolerance is
				// 0.0625, and peaks at 1.0 and 1.05 become one line at 1.025 with their weights
				// added.
				term = sW / 16;
				double center = peaksF.b(0);
				double steps = peaksV.b(0);
				int count = 1;
				for (int j = 1; j < peakCount; ++j) {
					if (Math.abs(peaksF.b(j) - center / count) < term) {
						steps += peaksV.b(j);
						center += peaksF.b(j);
						count++;
					} else {
						addLorentzian(primary, center / count, steps * maxJ, shift, endShift, size, kernel);
						center = peaksF.b(j);
						steps = peaksV.b(j);
						count = 1;
					}
				}
				// Emits the last group, which the loop never flushes.
				addLorentzian(primary, center / count, steps * maxJ, shift, endShift, size, kernel);
			}
		}
	}

	/**
	 * Lays the kernel, scaled by value, into intensities starting half the kernel width before the
	 * line's index and skipping cells outside 0 to points-1.
	 */
	private static void addLorentzian(final c.a.d.d_2 intensities, final double frequency,
									  final double value, final double from, final double to, final int points,
									  final double[] kernel) {
		final double width = kernel.length;
		// With points 1000, from 0, to 10 and frequency -2, the index is 200.
		final double index = (int) (-points * frequency / (to - from));
		double position = index - (width / 2.0);
		final double endIndex = index + (width / 2.0);
		int key = 0;
		while (position < endIndex) {
			final int cell = (int) position;
			if (position >= 0.0 && position < points)
				intensities.b(cell, 0, intensities.b(cell, 0) + kernel[key] * value);
			key++;
			position += 1.0;
		}
	}


}
