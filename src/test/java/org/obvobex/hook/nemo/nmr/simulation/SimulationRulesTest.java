package org.obvobex.hook.nemo.nmr.simulation;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;

public class SimulationRulesTest {

	/** The non-zeros of a complex matrix: the real ones, then the imaginary-only ones with their own values. */
	@Test
	public void complexNonZerosKeepValuesWithTheirPositions() {
		DoubleComplexMatrix2D m = new DoubleComplexMatrix2D(DoubleFactory2D.sparse.make(new double[][] { { 1, 0 }, { 0, 0 } }),
				DoubleFactory2D.sparse.make(new double[][] { { 2, 0 }, { 0, 5 } }));
		IntArrayList rows = new IntArrayList(), columns = new IntArrayList();
		DoubleArrayList values = new DoubleArrayList();
		m.getNonZeros(rows, columns, values);
		assertEquals("[0, 1]", rows.toString());
		assertEquals("[0, 1]", columns.toString());
		assertEquals("[1.0, 5.0]", values.toString());
	}

	/** The peak-list solver gives an AX pair (J = 7 Hz) as two doublets in ppm, one list per spin. */
	@Test
	public void peakListOfAnAXPair() {
		PeakPeaking p = new PeakPeaking("1\t1\t1.0\t\t\t1\t2\td\t7\n2\t2\t3.0\t\t\t1\t1\td\t7\n", 400e6, 0, 10, "PPM", 1, 8);
		Vector lists = p.getSpinPeakList();
		assertEquals(2, lists.size());
		double[] centres = { 1.0, 3.0 };
		for (int i = 0; i < 2; i++) {
			NMRSignal1D s = (NMRSignal1D) lists.get(i);
			assertEquals(2, s.getNbPeaks());
			assertEquals(centres[i], s.getShift(), 1e-4);
			assertEquals(7 / 400.0, Math.abs(s.getStartX() - s.getEndX()), 1e-4);
			assertEquals(String.valueOf(i + 1), s.getPublicationAssignment());
		}
	}
}
