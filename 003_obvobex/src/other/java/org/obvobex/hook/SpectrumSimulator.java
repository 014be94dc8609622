/*
 * Simulates an NMR spectrum from a tab-separated spin-system text and writes the result into a
 * SpectraData object. A constructor parses the text into spin names, shifts, a sparse coupling
 * matrix and an optional cluster matrix. setSpectra must supply the target next. initSpectra then
 * rescales and centres the shifts, symmetrises the couplings and creates two sub-spectra.
 * runSimulation builds a SpinSystem, runs the engine chosen by mode, and copies the engine's
 * Hamiltonian and overlap columns into sub-spectra 0 and 1 with their acquisition parameters.
 */
package org.obvobex.hook;

import java.text.DecimalFormat;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;

/**
 * The SpectrumSimulator class contains the methods required to simulate spin
 * systems
 */
public final class SpectrumSimulator {

	/**
	 * The matrix storing the coupling constants
	 */
	private Matrix couplings;

	/**
	 * The cluster definitions read after the #CLUSTERS marker
	 */
	private Matrix secondaryCouplings;

	/**
	 * The value assigned to each spin, set to 2 for every spin
	 */
	private int[] clusterIds;

	/**
	 * The vector storing the shift for each spin
	 */
	private double[] shifts;

	/**
	 * An instance of the class SpectraData
	 */
	private SpectraData spectra;

	/**
	 * The frequency of the spectrometer
	 */
	private double frequency;

	/**
	 * In the case the shift is already in ppm set to true, else set to flase
	 */
	private boolean ppm;

	/**
	 * The mode of calculation
	 */
	private int mode;

	/**
	 * The offset
	 */
	private double offset;

	/**
	 * The minimum frequency
	 */
	private double minShift;

	/**
	 * The maximum frequency
	 */
	private double maxShift;

	/**
	 * The size of the maximum number of connected spins in a cluster
	 */
	private int clusterSize;

	/**
	 * The maximum scalar coupling of spins in different clusters
	 */
	private double maxBetaInter;

	/**
	 * The maximum scalar coupling of spins within a cluster
	 */
	private double maxBetaIntra;

	/**
	 * The size of the frequency domain data
	 */
	private int fftSize;

	/**
	 * The nucleus being simulated
	 */
	private Nucleus nucleus;

	/**
	 * The names of the spins
	 */
	private Vector clusterNames;

	private static boolean verbose = false;

	/**
	 * The calculation pipe line of NMR simulation
	 */
	public final void runSimulation() {

		// Every engine below uses the shared default solver from SimRuntime, with two threads
		// reserved on it first.
		OperatorSolver solver = SimRuntime.defaultSolver;

		SimRuntime.reserveThreads(2, solver);

		long t1 = 0;
		long t2 = 0;
		long t3 = 0;
		long t4 = 0;
		long t5 = 0;

		// t1 to t5 record wall-clock times at stage boundaries; stages the chosen mode does not
		// run leave theirs at 0.
		t1 = System.currentTimeMillis();

		PropagatorBase simulator = new PropagatorBase();

		// initSpectra must already have run, so the shifts are scaled and centred and clusterIds
		// is non-null when the SpinSystem is built.
		this.couplings.compact();

		SpinSystem s = new SpinSystem(clusterIds, shifts, couplings);

		Vector names = this.clusterNames;

		// Index 0 feeds the inter-cluster value and index 1 the intra-cluster value. Both stay 0
		// unless mode 3 runs without a #CLUSTERS section.
		double[] maxScalarCoupling = { 0.0, 0.0 };

		// Mode 1 builds an explicit per-cluster state basis for PulseSimulator, mode 0 uses
		// ProductOperatorSimulator, and mode 3 uses SpectrumSynthesizer. Any other mode keeps the
		// bare PropagatorBase created above.
		if (mode == 1) {
			s.setClusters(s.findClusters(clusterSize));

			t2 = System.currentTimeMillis();

			// Build the state basis of every cluster and the mapping between
			// basis states and clusters
			SpinSystem system = s;
			// Results are kept in static ClusterBasis fields and then copied onto the SpinSystem,
			// so each mode 1 run overwrites those fields.
			ClusterBasis.clusterBases = new Matrix[system.getClusterCount()];
			int index = 0;
			OperatorSolver workspace = WorkspaceHolder.solver;
			MatrixAlgebra algebra = new MatrixAlgebra(workspace);
			for (int cluster = 0; cluster < system.getClusterCount(); cluster++) {
				// dimension is the product of the multiplicities of the cluster's spins. Each
				// basis matrix has dimension squared rows and one column per spin of the whole
				// system, and the columns of spins outside the cluster stay zero.
				double dimension = 1.0;
				for (int spin = 0; spin < system.getSpinCount(); spin++) {
					if (system.getClusterMatrix().get(cluster, spin) != 0.0) {
						dimension *= (double) system.getMultiplicities()[spin];
					}
				}
				ClusterBasis.clusterBases[cluster] = MatrixFactory.SPARSE.zeros(
						(int) (dimension * dimension), system.getSpinCount());
				IndexList spins = new IndexList();
				ClusterRange values = new ClusterRange();
				system.getClusterMatrix().getRow(cluster).findNonZeros(spins, values);
				int spinCount = spins.size();
				// For cluster spin k, left and right are all-ones columns whose lengths are the
				// squared products of the multiplicities before and after k, and levels holds 0 to
				// m squared minus 1. Nesting kron repeats each level right-length times and the
				// whole pattern left-length times. Example with two spins of multiplicity 2: k = 0
				// gives 0000 1111 2222 3333 and k = 1 gives 0123 0123 0123 0123, so the 16 rows
				// list every level pair.
				for (int k = 0; k < spinCount; k++) {
					Matrix left;
					if (k != 0) {
						int size = 1;
						for (int before = 0; before < k; before++) {
							size *= system.getMultiplicities()[spins.get(before)];
						}
						left = MatrixFactory.DENSE.filled(size * size, 1, 1.0);
					} else {
						left = MatrixFactory.DENSE.filled(1, 1, 1.0);
					}
					Matrix right;
					if (k != spinCount - 1) {
						int size = 1;
						for (int after = k + 1; after < spinCount; after++) {
							size *= system.getMultiplicities()[spins.get(after)];
						}
						right = MatrixFactory.DENSE.filled(size * size, 1, 1.0);
					} else {
						right = MatrixFactory.DENSE.filled(1, 1, 1.0);
					}
					Matrix levels = MatrixFactory.DENSE.zeros(
							(int) Math.pow(system.getMultiplicities()[spins.get(k)], 2.0), 1);
					for (int row = 0; row < levels.getRowCount(); row++) {
						levels.set(row, 0, (double) row);
					}
					Matrix column = MatrixAlgebra.kron(MatrixAlgebra.kron(left, levels), right);
					// Row 0 is skipped because every column starts with level 0 and the matrix is
					// already zero there.
					for (int row = 1; row < column.getRowCount(); row++) {
						ClusterBasis.clusterBases[cluster].set(row, spins.get(k),
								column.get(row, 0));
					}
				}
			}
			// Clusters that share spins produce identical rows, such as the all-zero row. The
			// stacked bases are therefore reduced to unique rows to form the global basis.
			Matrix combined = ClusterBasis.clusterBases[0];
			for (int cluster = 1; cluster < system.getClusterCount(); cluster++) {
				combined = MatrixAlgebra.appendRows(combined, ClusterBasis.clusterBases[cluster]);
			}
			ClusterBasis.basisSize = (ClusterBasis.basis = MatrixAlgebra.uniqueRows(combined))
					.getRowCount();
			ClusterBasis.membership = MatrixFactory.SPARSE.zeros(ClusterBasis.basisSize,
					system.getClusterCount());
			ClusterBasis.stateClusters = new IndexList[ClusterBasis.basisSize];
			ClusterBasis.clusterStates = new IndexList[system.getClusterCount()];
			for (int cluster = 0; cluster < system.getClusterCount(); cluster++) {
				// mask repeats the cluster's row of the cluster matrix once per basis state. A
				// state joins the cluster when its sum over masked spins equals its full row sum;
				// with 0/1 cluster entries and non-negative levels, this means all of its non-zero
				// levels lie on the cluster's spins. The all-zero state therefore joins every
				// cluster.
				Matrix mask = algebra.expandRow(system.getClusterMatrix().getRow(cluster),
						MatrixFactory.DENSE.filled(ClusterBasis.basisSize, 1, 1.0));
				Matrix maskedSums = MatrixAlgebra.sumRows(MatrixAlgebra.multiplyElements(
						ClusterBasis.basis, mask));
				Matrix totalSums = MatrixAlgebra.sumRows(ClusterBasis.basis);
				for (int state = 0; state < ClusterBasis.basisSize; state++) {
					if (maskedSums.get(state, 0) == totalSums.get(state, 0)) {
						ClusterBasis.membership.set(state, cluster, 1.0);
					}
				}
			}
			ClusterRange scratch = new ClusterRange();
			// stateClusters lists the clusters of each basis state, and clusterStates lists the
			// states of each cluster. Both are read from the non-zero pattern of membership.
			for (int state = 0; state < ClusterBasis.basisSize; state++) {
				ClusterBasis.stateClusters[state] = new IndexList();
				ClusterBasis.membership.getRow(state).findNonZeros(
						ClusterBasis.stateClusters[state], scratch);
			}
			for (int cluster = 0; cluster < system.getClusterCount(); cluster++) {
				ClusterBasis.clusterStates[cluster] = new IndexList();
				ClusterBasis.membership.getColumn(cluster).findNonZeros(
						ClusterBasis.clusterStates[cluster], scratch);
			}
			Matrix membershipMatrix = ClusterBasis.membership;
			IndexList[] stateIndexLists = ClusterBasis.stateClusters;
			system.setClusterStates(ClusterBasis.clusterStates);
			system.setClusterBases(ClusterBasis.clusterBases);
			system.setBasis(ClusterBasis.basis);
			system.setBasisSize(ClusterBasis.basisSize);

			t3 = System.currentTimeMillis();

			// The SpinSystem must carry its basis and cluster states before state pregeneration
			// and the Liouvillian build, and both of these precede simulate.
			StatePregenerator pregenerator = new StatePregenerator(solver);
			pregenerator.precomputeStates(s, "1D");

			t4 = System.currentTimeMillis();

			LiouvillianGenerator liouvillian = new LiouvillianGenerator(solver);
			liouvillian.buildLiouvillian(s, "1D");

			t5 = System.currentTimeMillis();

			simulator = new PulseSimulator(s, offset, minShift, maxShift, solver);
			((PulseSimulator) simulator).simulate();

		} else if (mode == 0) {
			t2 = System.currentTimeMillis();

			simulator = new ProductOperatorSimulator(s, offset, minShift,
					maxShift, solver);
			((ProductOperatorSimulator) simulator).simulate();
		} else if (mode == 3) {
			t2 = System.currentTimeMillis();
			s.setMaxClusterSize(clusterSize);

			// The partition comes from the spin connectivity, limited by the maximum cluster size
			// set just before.
			s.setPartition(s.partition(s.getConnectivity()));

			// Without a #CLUSTERS section, the coupling maxima are estimated with a 0.005
			// argument. With one, its rows replace the cluster matrix and the maxima stay 0.
			if (secondaryCouplings == null) {
				maxScalarCoupling = s.estimateMaxCouplings(0.005);
			} else {
				s.setClusterMatrix(secondaryCouplings);
			}

			simulator = new SpectrumSynthesizer(s, offset, minShift,
					maxShift, fftSize, solver);
			((SpectrumSynthesizer) simulator).simulate();
		}

		// The doubling mirrors the 0.5 scale that initSpectra applies to the coupling matrix.
		maxBetaInter = (maxScalarCoupling[0] * 2.0D);
		maxBetaIntra = (maxScalarCoupling[1] * 2.0D);

		// Title numbers get at most three decimals, so 12.34567 prints as 12.346.
		DecimalFormat df = new DecimalFormat("#.###");

		// Sub-spectrum 0 receives column 0 of getHamiltonian, and sub-spectrum 1 below receives
		// column 0 of getOverlap with the same parameters. Both use the Hamiltonian's row count as
		// their point count.
		spectra.setSubSpectraDataY(0, simulator.getHamiltonian().getColumn(0)
				.toArray());
		spectra.setActiveElement(0);
		spectra.setTitle("Maximum beta inter-cluster("
				+ df.format(maxBetaInter) + "), intra-cluster("
				+ df.format(maxBetaIntra) + "), Cluster size("
				+ clusterSize + ")    ");
		// $SW divides the window width by the frequency that initSpectra already divided by one
		// million. Example: a 0 to 4000 window at frequency 400 gives $SW_h 4000, $SW 10, and
		// $SFO1 400 + 2000 / 1e6 = 400.002.
		spectra.setParamDouble("$SW_h", maxShift - minShift);
		spectra.setParamDouble("$SW", (maxShift - minShift) / frequency);
		spectra.setParamDouble("$TD", simulator.getCount());
		spectra.setParamDouble("$BF1", frequency);
		spectra.setParamDouble("$SFO1", (minShift + maxShift) / 2.0E6D
				+ frequency);
		spectra.setFirstX(0.0D);
		// The x axis runs from 0 to the engine's width.
		spectra.setLastX(simulator.getWidth());
		spectra.setNbPoints(simulator.getHamiltonian().getRowCount());
		spectra.resetMinMax();
		spectra.setSubSpectraDataY(1, simulator.getOverlap().getColumn(0)
				.toArray());
		spectra.setActiveElement(1);
		spectra.setParamDouble("$SW_h", maxShift - minShift);
		spectra.setParamDouble("$SW", (maxShift - minShift) / frequency);
		spectra.setParamDouble("$TD", simulator.getCount());
		spectra.setParamDouble("$BF1", frequency);
		spectra.setParamDouble("$SFO1", (minShift + maxShift) / 2.0E6D
				+ frequency);
		spectra.setFirstX(0.0D);
		spectra.setLastX(simulator.getWidth());
		spectra.setNbPoints(simulator.getHamiltonian().getRowCount());
		spectra.resetMinMax();

	}

	/**
	 * A constructor of the SpectrumSimulator class with the default FFT size
	 * 
	 * @param formattedSpinSystem
	 *            String
	 * @param f
	 *            double
	 * @param minF
	 *            double
	 * @param maxF
	 *            double
	 * @param offset
	 *            double
	 * @param shiftUnit
	 *            String
	 * @param numType
	 *            int
	 * @param clusterSize
	 *            int
	 */
	public SpectrumSimulator(String formattedSpinSystem, double f, double minF,
			double maxF, double offset, String shiftUnit, int numType,
			int clusterSize) {
		// 65536 is the default FFT size, and only the mode 3 SpectrumSynthesizer receives it.
		parseInput(formattedSpinSystem, f, minF, maxF, offset, shiftUnit,
				numType, clusterSize, 65536);
	}

	/**
	 * A constructor of the SpectrumSimulator class with specified cluster size
	 * and FFT size
	 * 
	 * @param formattedSpinSystem
	 *            String
	 * @param f
	 *            double
	 * @param minF
	 *            double
	 * @param maxF
	 *            double
	 * @param offset
	 *            double
	 * @param shiftUnit
	 *            String
	 * @param numType
	 *            int
	 * @param clusterSize
	 *            int
	 * @param fftSize
	 *            int
	 */
	public SpectrumSimulator(String formattedSpinSystem, double f, double minF,
			double maxF, double offset, String shiftUnit, int numType,
			int clusterSize, int fftSize) {
		parseInput(formattedSpinSystem, f, minF, maxF, offset, shiftUnit,
				numType, clusterSize, fftSize);
	}

	/**
	 * Parse the input
	 * 
	 * @param formattedSpinSystem
	 *            String
	 * @param f
	 *            double
	 * @param minF
	 *            double
	 * @param maxF
	 *            double
	 * @param offset
	 *            double
	 * @param shiftUnit
	 *            String
	 * @param numType
	 *            int
	 * @param clusterSize
	 *            int
	 * @param fftSize
	 *            int
	 */
	private void parseInput(String formattedSpinSystem, double f, double minF,
			double maxF, double offset, String shiftUnit, int numType,
			int clusterSize, int fftSize) {

		// The unit check is case-sensitive: only the exact string PPM marks shifts as ppm, and any
		// other value leaves scale at 1 in initSpectra.
		if (shiftUnit.compareTo("PPM") == 0) {
			this.ppm = true;
		} else {
			this.ppm = false;
		}
		this.frequency = f;
		this.offset = offset;
		this.mode = numType;
		this.minShift = minF;
		this.maxShift = maxF;
		this.clusterSize = clusterSize;
		// null means no #CLUSTERS section was given, which the mode 3 branch of runSimulation
		// tests.
		this.secondaryCouplings = null;
		this.fftSize = fftSize;

		this.clusterNames = new Vector();

		// Text after a #CLUSTERS marker line forms the optional cluster section. Everything before
		// it describes the spins one per line, and runs of line breaks count as one.
		String[] tokens = formattedSpinSystem.split("#CLUSTERS[\r\n]+");
		String[] lines = tokens[0].split("[\r\n]+");

		// Every line counts towards the matrix size, so a line with fewer than three fields still
		// adds an unused row, column and shift slot.
		int matrixSize = lines.length;
		this.couplings = MatrixFactory.SPARSE
				.zeros(matrixSize, matrixSize);

		this.shifts = new double[matrixSize];

		this.nucleus = Nucleus.NUC_1H;

		boolean clusterFlag = false;
		boolean extensionFlag = false;

		// The header comes from the first line's tab fields. The -1 limit keeps empty trailing
		// fields, so field positions stay fixed.
		String[] comp = lines[0].split("[\t]", -1);
		try {
			// The nucleus label is checked before parseInt, so a second field such as 13C sets the
			// nucleus and then throws, leaving clusterFlag false. That exception and a too-short
			// line are both swallowed.
			if ((comp[1].toUpperCase().contains("13C"))
					|| (comp[1].toUpperCase().contains("C13"))) {
				this.nucleus = Nucleus.NUC_13C;
			}

			if (Integer.parseInt(comp[1]) > 0) {
				clusterFlag = true;
			}

			// extensionFlag makes the coupling fields start two places earlier in the second pass.
			if ((clusterFlag) && (comp.length > 3) && (!comp[3].isEmpty())) {
				extensionFlag = true;
			}
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException localNumberFormatException) {
		}

		int[] cid = new int[matrixSize];

		// First pass: each line with at least three fields names a spin in field 0 with its shift
		// in field 2. Its position in clusterNames is also its row and column in couplings, and a
		// repeated name reuses that index with the later shift winning.
		for (String line : lines) {
			line = line.trim();
			comp = line.split("[\t]", -1);

			if (comp.length > 2) {

				int current = this.clusterNames.indexOf(comp[0]);
				if (current == -1) {
					current = this.clusterNames.size();
					this.clusterNames.add(this.clusterNames.size(), comp[0]);
				}

				this.shifts[current] = Double.valueOf(comp[2]).doubleValue();
				// Field 1 is read as a cluster id only when the header enabled clusters. A
				// non-integer there, or a non-numeric shift, throws out of the constructor.
				if (clusterFlag)
					cid[current] = Integer.parseInt(comp[1]);
			}
		}
		int size;
		for (String line : lines) {
			comp = line.split("[\t]", -1);
			if (comp.length > 3) {
				int x = this.clusterNames.indexOf(comp[0]);

				size = comp.length;
				// Couplings come as triples of partner name, skipped field and value, starting at
				// field 6, or field 4 with extensionFlag. Example: with 9 fields and no extension,
				// i = 6 reads partner field 6 and value field 8, then i = 9 fails i < 7. Only the
				// x,y entry is set here, and initSpectra symmetrises the matrix later.
				for (int i = 6 - (extensionFlag ? 2 : 0); i < size - 2;) {
					String y = comp[(i++)];
					i++;
					String beta = comp[(i++)];

					this.couplings.set(x, this.clusterNames
							.indexOf(y), Double.parseDouble(beta));
				}
			}
		}

		// Pairs that share a cluster id but have no coupling in either direction get 10.0 in the
		// upper triangle, which links every pair within a cluster.
		if (clusterFlag) {
			for (int x = 0; x < this.couplings.getRowCount(); x++) {
				for (int y = x + 1; y < this.couplings.getColumnCount(); y++) {
					if ((cid[x] == cid[y])
							&& (this.couplings.get(x, y)
									+ this.couplings.get(y, x) == 0.0D)) {
						this.couplings.set(x, y, 10.0D);
					}
				}
			}
		}

		// Each cluster-section line becomes one row of secondaryCouplings, with one column per
		// matrix slot. A line whose field count differs leaves its row zero but still advances
		// counter, so rows keep line order.
		if (tokens.length > 1) {
			lines = tokens[1].split("[\r\n]+");

			this.secondaryCouplings = MatrixFactory.SPARSE.zeros(lines.length,
					this.couplings.getRowCount());

			int counter = 0;
			for (String line : lines) {
				comp = line.split("[\t]", -1);

				if (comp.length == this.couplings.getRowCount()) {
					for (int x = 0; x < comp.length; x++) {
						this.secondaryCouplings.set(counter, x,
								Double.valueOf(comp[x]).doubleValue());
					}
				}
				counter++;
			}
		}
	}

	/**
	 * Initialize the spectra data object
	 */
	public final void initSpectra() {
		// Call this after setSpectra, before runSimulation, and only once: each call divides
		// frequency by one million again and applies the 0.5 coupling scale again.
		OperatorSolver solver = WorkspaceHolder.solver;
		double scale = 1.0D;

		this.frequency /= 1000000.0D;
		// For ppm input, shifts and window limits are multiplied by the divided frequency.
		if (this.ppm) {
			scale = this.frequency;
		}
		solver.scale(0.5D, this.couplings);

		// A reversed window is swapped so minShift never exceeds maxShift.
		if (this.minShift > this.maxShift) {
			double temp = this.minShift;
			this.minShift = this.maxShift;
			this.maxShift = temp;
		}

		this.minShift *= scale;
		this.maxShift *= scale;
		double maxShiftOrig = Double.MIN_VALUE;
		for (int i = 0; i < this.shifts.length; i++) {
			this.shifts[i] *= scale;
			if (this.shifts[i] > maxShiftOrig) {
				maxShiftOrig = this.shifts[i];
			}
		}
		// Shifts are centred on the window midpoint. Example: a 0 to 10 ppm window at 400 becomes
		// 0 to 4000 with midpoint 2000, so a 1 ppm shift becomes 400 - 2000 = -1600.
		for (int i = 0; i < this.shifts.length; i++) {
			this.shifts[i] -= (this.maxShift + this.minShift) / 2.0D;
		}

		String tmp = "";
		for (double value : this.shifts) {
			tmp = tmp + value + ",";
		}

		// Every spin gets the value 2 here, and runSimulation passes this array as the first
		// SpinSystem argument.
		this.clusterIds = new int[this.shifts.length];
		for (int i = 0; i < this.shifts.length; i++) {
			this.clusterIds[i] = 2;
		}

		IndexList rows = new IndexList();
		IndexList cols = new IndexList();

		ClusterRange ranges = new ClusterRange();

		// Symmetrises couplings using positions and values (ranges) captured before the loop. A
		// one-sided entry is copied to its mirror, and two unequal entries are both set to their
		// mean, so 7 and 5 both become 6. Once a pair is equal, its mirror position is skipped
		// when the loop reaches it.
		this.couplings.findNonZeros(rows, cols, ranges);

		for (int i = 0; i < rows.size(); i++) {
			if (this.couplings.get(rows.get(i), cols.get(i)) != this.couplings.get(cols.get(i), rows
					.get(i))) {
				if (this.couplings.get(cols.get(i), rows.get(i)) == 0.0D) {
					this.couplings.set(cols.get(i), rows.get(i), ranges
							.get(i));
				} else {
					this.couplings.set(cols.get(i), rows.get(i),
							(ranges.get(i) + this.couplings.get(cols.get(i), rows
									.get(i))) / 2.0D);

					this.couplings.set(rows.get(i), cols.get(i), this.couplings
							.get(cols.get(i), rows.get(i)));
				}
			}
		}

		// Two sub-spectra are set up identically: element 0 takes the Hamiltonian column and
		// element 1 the overlap column that runSimulation writes. Element 0 is left active.
		this.spectra.createNewSubSpectraData();
		this.spectra.setActiveElement(0);
		this.spectra.setDataType(2);
		this.spectra.setDataClass(1);
		this.spectra.setXUnits("SECONDS");
		this.spectra.setYUnits("ARBITRARY UNITS");
		this.spectra.setNucleus(this.nucleus);
		this.spectra.setParamDouble("$DECIM", 0.0D);
		this.spectra.setParamDouble("$DSPFVS", 0.0D);
		this.spectra.setParamDouble("$FCOR", 1.0D);
		this.spectra.setParamDouble("observefrequency", this.frequency);
		this.spectra.createNewSubSpectraData();
		this.spectra.setActiveElement(1);
		this.spectra.setDataType(2);
		this.spectra.setDataClass(1);
		this.spectra.setXUnits("SECONDS");
		this.spectra.setYUnits("ARBITRARY UNITS");
		this.spectra.setNucleus(this.nucleus);
		this.spectra.setParamDouble("$DECIM", 0.0D);
		this.spectra.setParamDouble("$DSPFVS", 0.0D);
		this.spectra.setParamDouble("$FCOR", 1.0D);
		this.spectra.setParamDouble("observefrequency", this.frequency);

		this.spectra.setActiveElement(0);
	}

	/**
	 * Set the SpectraData object
	 * 
	 * @param spectra
	 *            SpectraData
	 */
	public final void setSpectra(SpectraData spectra) {
		// Must be called before initSpectra, which creates the sub-spectra on this object.
		this.spectra = spectra;
	}
}
