/*
 * Simulates a 1D NMR spectrum from a set of coupled 1D signals. The constructor indexes the atoms,
 * collects their shifts and J couplings into an N×N matrix, and gives signals that share a diaID
 * one averaged peak. setSpectra must come first, then prepareMatrix, which converts the window and
 * shifts to Hz, centres the shifts, symmetrizes the couplings and creates two sub-spectra. run
 * relies on the clusterIndex that only prepareMatrix sets. It builds a ShiftClusterer, picks a
 * solver by solverType (0, 3 or 4) and writes the primary and secondary results into sub-spectra 0
 * and 1.
 */
package org.obvobex.hook.nemo.nmr.cluster;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.J;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.Peak1D;

public final class SpectrumSimulation {
	private boolean ppm;
	private double frequency;
	private double firstX;
	private double lastX;
	private double cutoff;
	private double maxIntraBeta;
	private double maxInterBeta;
	private int clusterSize;
	private int numPoints;
	private int solverType;
	private Vector atomIDs;
	private Vector diaIDs;
	private c.a.d.d_2 coupling;
	private double shifts[];
	private int clusterIndex[];
	private SpectraData spectra;
	private c.a.d.d_2 result;
	private Nucleus nucleus;
	private static boolean verbose = false;

	public final void run() {
		long t0;
		c.a.d.c.b_2 kernel = c.a.d.c.g.a;
		c.a.d.c.g.a(2, kernel);

		t0 = System.currentTimeMillis();
		
		SolverResult result = new SolverResult();
		coupling.a();
		ShiftClusterer model = new ShiftClusterer(clusterIndex, shifts, coupling);
		// Both thresholds stay 0 unless solver 3 computes them, so the other branches show zero
		// betas in the title.
		double[] beta = new double[] { 0, 0 };
		if (solverType == 0) {
			t0 = System.currentTimeMillis();
			
			result = new FidSimulator(model, cutoff, firstX, lastX, kernel);
			((FidSimulator) result).simulate();
		} else if (solverType == 3) { // ITERATIVE
			t0 = System.currentTimeMillis();
			model.setMaxSize(clusterSize);
			model.setReduced(a.a.a.a.a.a.c_2.a(model.getGraph()));
			beta = model.computeThreshold(0.005);
			result = new IterativeSolver(model, cutoff, firstX, lastX, numPoints, kernel);
			((IterativeSolver) result).simulate();
		} else if (solverType == 4) { // SINGLE ESTIMATION

			t0 = System.currentTimeMillis();

			model.setMaxSize(clusterSize);
			model.setReduced(a.a.a.a.a.a.c_2.a(model.getGraph()));

			model.hierarchicalCluster();

			result = new PulseSpectrum(model, cutoff, firstX, lastX, numPoints, kernel);
			((PulseSpectrum) result).simulate();
			
			// Solver 4 returns early. Its title reuses the current beta fields, and it sets the
			// axis to the requested Hz window before converting each sub-spectrum to ppm.
			DecimalFormat f = new DecimalFormat("#.###");
			spectra.setSubSpectraDataY(0, result.getPrimary().b(0).d());
			spectra.setActiveElement(0);
			spectra.setDataType(1);
			spectra.setTitle("Maximum beta inter-cluster(" + f.format(maxInterBeta) + "), intra-cluster(" + f.format(maxIntraBeta) + "), Cluster size("
					+ this.clusterSize + ")    " );
			spectra.setParamDouble("$TD", result.getSize());
			spectra.setXUnits("HZ");
			spectra.setFirstX(firstX);
			spectra.setLastX(lastX);
			spectra.resetMinMax();
			spectra.convertHzToPPM();

			spectra.setSubSpectraDataY(1, result.getSecondary().b(0).d());
			spectra.setActiveElement(1);
			spectra.setDataType(1);
			spectra.setParamDouble("$TD", result.getSize());
			spectra.setXUnits("HZ");
			spectra.setFirstX(firstX);
			spectra.setLastX(lastX);
			spectra.resetMinMax();
			spectra.convertHzToPPM();
			return;
		}

		// The thresholds are doubled for display; for example, beta 0.05 becomes 0.1, and "#.###"
		// prints at most three decimals (0.12345 shows as "0.123").
		maxInterBeta = beta[0] * 2;
		maxIntraBeta = beta[1] * 2;
		DecimalFormat f = new DecimalFormat("#.###");
		spectra.setSubSpectraDataY(0, result.getPrimary().b(0).d());
		spectra.setActiveElement(0);
		spectra.setTitle("Maximum beta inter-cluster(" + f.format(maxInterBeta) + "), intra-cluster(" + f.format(maxIntraBeta)
				+ "), Cluster size(" + this.clusterSize + ")    " );
		spectra.setParamDouble("$TD", result.getSize());
		// For solvers 0 and 3, the axis runs from 0 to the solver's own lastX and is not converted
		// to ppm.
		spectra.setFirstX(0);
		spectra.setLastX(result.getLastX());
		spectra.resetMinMax();

		spectra.setSubSpectraDataY(1, result.getSecondary().b(0).d());
		spectra.setActiveElement(1);
		spectra.setParamDouble("$TD", result.getSize());
		spectra.setFirstX(0);
		spectra.setLastX(result.getLastX());
		spectra.resetMinMax();

	}

	/**
	 * This form always uses solver type 0 and 65536 points.
	 */
	public SpectrumSimulation(NMRSignal1D[] signals, double frequency, double startX, double endX, double cutoff, String units, int solverType, int clusterSize) {
		initialize(signals, frequency, startX, endX, cutoff, units, 0, clusterSize, 65536);
	}

	public SpectrumSimulation(NMRSignal1D[] signals, double frequency, double startX, double endX, double cutoff, String units, int solverType, int clusterSize, int size) {
		initialize(signals, frequency, startX, endX, cutoff, units, solverType, clusterSize, size);
	}

	/**
	 * Needs at least one signal, because signals[0] alone decides the nucleus, whether references
	 * exist and whether diaIDs are used.
	 */
	private void initialize(NMRSignal1D[] signals, double frequency, double startX, double endX, double cutoff, String units, int solverType, int clusterSize, int size) {
		// Only the exact, case-sensitive "PPM" sets ppm; any other units string leaves coordinates
		// unscaled in prepareMatrix.
		if (units.compareTo("PPM") == 0) {
			ppm = true;
		} else {
			ppm = false;
		}
		this.frequency = frequency;
		this.cutoff = cutoff;
		this.solverType = solverType;
		this.firstX = startX;
		this.lastX = endX;
		this.clusterSize = clusterSize;
		this.result = null;
		numPoints = size;

		atomIDs = new Vector();
		diaIDs = new Vector();

		int N = signals.length;
		coupling = c.a.d.b_2.b.a(N, N);
		shifts = new double[N];
		nucleus = signals[0].getNucleus();
		boolean hasReference;
		boolean hasDiaIDs;
		int[] reference;

		// A NumberFormatException while reading the first signal's reference ID is treated as
		// having no reference.
		try {
			if (signals[0].getReferenceAtomID() != -1) {
				hasReference = true;
			} else {
				hasReference = false;
			}
		} catch (NumberFormatException e) {
			hasReference = false;
		}
		reference = new int[N];
		if (signals[0].getDiaIDs().isEmpty()) {
			hasDiaIDs = false;
		} else {
			hasDiaIDs = true;

			// Signals sharing a diaID get the averaged shift as a single peak
			boolean done[] = new boolean[signals.length];
			Arrays.fill(done, false);
			Vector peaks;
			for (int i = signals.length - 1; i >= 0; i--) {
				if (done[i])
					continue;
				done[i] = true;
				String diaid = (String) signals[i].getDiaIDs().first();
				if (diaid == null)
					continue;
				double shift = signals[i].getShift();
				int N2 = 1;
				for (int j = i - 1; j >= 0; j--) {
					if (diaid.equals(signals[j].getDiaIDs().first())) {
						done[i] = true;
						N2++;
						shift += signals[j].getShift();
					}
				}
				if (N2 > 1) {
					shift /= N2;
					peaks = new Vector();
					peaks.add(new Peak1D(shift, 1));
					for (int j = signals.length - 1; j >= 0; j--) {
						if (diaid.equals(signals[j].getDiaIDs().first())) {
							signals[j].setPeaks(peaks);
							signals[j].setStartX(shift);
							signals[j].setEndX(shift);
						}
					}
				}
			}
		}

		// Each signal maps to the slot of its first atom ID; repeated atom IDs share one slot and
		// the later signal's shift overwrites the earlier one.
		int i = 0;
		NMRSignal1D[] arrayOfNMRSignal;
		int j = (arrayOfNMRSignal = signals).length;
		for (i = 0; i < j; i++) {
			NMRSignal1D signal = arrayOfNMRSignal[i];
			int ind1;
			if (hasDiaIDs) {
				ind1 = indexOrAdd(atomIDs, diaIDs, (String) signal.getAtomIDs().firstElement(), (String) signal.getDiaIDs().first());
			} else {
				ind1 = indexOrAdd(atomIDs, diaIDs, (String) signal.getAtomIDs().firstElement(), null);
			}
			shifts[ind1] = signal.getShift();
			if (hasReference) {
				reference[ind1] = signal.getReferenceAtomID();
			}
		}

		NMRSignal1D[] arrayOfNMRSignal1;
		j = (arrayOfNMRSignal1 = signals).length;
		for (i = 0; i < j; i++) {
			NMRSignal1D signal = arrayOfNMRSignal1[i];
			Vector couplings = signal.getJ();
			// The row is the current atom's slot; a J whose assignment is not among the indexed
			// atom IDs is dropped.
			int index = atomIDs.indexOf(signal.getAtomIDs().firstElement());
			for (Iterator iterator = couplings.iterator(); iterator.hasNext();) {
				J couplingJ = (J) iterator.next();
				String assignment = couplingJ.getAssignment();
				{
					int ind2 = atomIDs.indexOf(assignment);
					if (ind2 != -1)
						coupling.a(index, ind2, couplingJ.getCoupling());
				}
			}
		}

		// Atoms sharing a diaID do not couple with each other
		if (hasDiaIDs) {
			// Index k here is valid as a matrix position only because indexOrAdd appends a diaID
			// exactly when it appends an atom ID, which keeps diaIDs parallel to atomIDs.
			for (int k = 0; k < diaIDs.size(); k++) {
				for (int k2 = k + 1; k2 < diaIDs.size(); k2++) {
					String dia1 = (String) diaIDs.get(k);
					String dia2 = (String) diaIDs.get(k2);
					if (dia1.compareTo(dia2) == 0) {
						coupling.a(k, k2, 0);
						coupling.a(k2, k, 0);
					}
				}
			}
		}
	}

	/**
	 * Example: at 400 MHz (400 after prepareMatrix divides by 10^6) with a 0–10 ppm window (0–4000
	 * Hz), $SW_h is 4000, $SW is 10 and $SFO1 is 400 + 2000/2000000 = 400.001.
	 */
	private void setupSpectra() {
		for (int i = 0; i < 2; i++) {
			spectra.createNewSubSpectraData();
			spectra.setActiveElement(i);
			spectra.setDataType(2);
			spectra.setDataClass(1);
			spectra.setXUnits("SECONDS");
			spectra.setYUnits("ARBITRARY UNITS");
			spectra.setNucleus(nucleus);
			spectra.setParamDouble("$DECIM", 0);
			spectra.setParamDouble("$DSPFVS", 0);
			spectra.setParamDouble("$FCOR", 1);
			spectra.setParamDouble("observefrequency", frequency);
			spectra.setParamDouble("$SW_h", lastX - firstX);
			spectra.setParamDouble("$SW", (lastX - firstX) / frequency);
			spectra.setParamDouble("$BF1", frequency);
			spectra.setParamDouble("$SFO1", frequency + (firstX + lastX) / 2000000);
			spectra.setNbPoints(numPoints);
		}
	}

	/**
	 * Returns the existing position of atomID, or appends it at the end and returns the new
	 * position; diaID is appended only with a new atom and only when non-null.
	 */
	private static int indexOrAdd(Vector list, Vector ids, String atomID, String diaID) {
		int index = list.indexOf(atomID);
		if (index == -1) {
			index = list.size();
			list.add(list.size(), atomID);
			if (diaID != null)
				ids.add(ids.size(), diaID);
		}
		return index;
	}

	/**
	 * Call once, because frequency is divided by 10^6 in place and shifts and the window are
	 * rescaled in place.
	 */
	public final void prepareMatrix() {
		c.a.d.c.b_2 kernel = c.a.d.c.e_2.a;
		double fftFreq = 1;
		frequency /= 1000000;
		// In ppm mode, multiplying by the frequency in MHz turns ppm into Hz; otherwise the values
		// are taken as already in Hz.
		if (ppm)
			fftFreq = frequency;
		final double scale = 0.5;
		kernel.a(scale, coupling);

		// Ordering the bounds keeps the sweep width lastX − firstX non-negative and the midpoint
		// unchanged.
		if (firstX > lastX) {
			double tmp = firstX;
			firstX = lastX;
			lastX = tmp;
		}
		firstX *= fftFreq;
		lastX *= fftFreq;

		double max = Double.MIN_VALUE;
		int s = shifts.length;
		for (int i = 0; i < s; i++) {
			shifts[i] *= fftFreq;
			if (shifts[i] > max) {
				max = shifts[i];
			}
		}

		// Shifts are centred on the window midpoint; for example, 2 ppm at 400 MHz is 800 Hz, and
		// with a 0–4000 Hz window it becomes 800 − 2000 = −1200.
		for (int i = 0; i < s; i++) {
			shifts[i] -= (firstX + lastX) / 2;
		}

		String newString = "";
		double[] arrayOfDouble;
		int j = (arrayOfDouble = shifts).length;
		for (int i = 0; i < j; i++) {
			double s2 = arrayOfDouble[i];
			newString += s2 + ",";
		}

		// Every atom starts with the same cluster index value.
		clusterIndex = new int[shifts.length];
		for (int i = 0; i < shifts.length; i++) {
			clusterIndex[i] = 2;
		}

		// Make the coupling matrix symmetric
		c.a.b.h row = new c.a.b.h();
		c.a.b.h col = new c.a.b.h();
		c.a.b.g val = new c.a.b.g();
		coupling.a(row, col, val);
		for (int i = 0; i < row.b(); i++) {
			if (coupling.a(row.d(i), col.d(i)) != coupling.a(col.d(i), row.d(i))) {
				if (coupling.a(col.d(i), row.d(i)) == 0) {
					coupling.a(col.d(i), row.d(i), coupling.a(row.d(i), col.d(i)));
				} else {
					coupling.a(col.d(i), row.d(i), (coupling.a(row.d(i), col.d(i)) + coupling.a(col.d(i), row.d(i))) / 2);
					coupling.a(row.d(i), col.d(i), coupling.a(col.d(i), row.d(i)));
				}
			}
		}

		// Runs last so the sub-spectra get the Hz window and the MHz frequency, which requires
		// setSpectra to have been called.
		setupSpectra();
	}

	/**
	 * Must precede prepareMatrix and run, because both write to this SpectraData.
	 */
	public final void setSpectra(SpectraData spectra) {
		this.spectra = spectra;
	}

}
