package org.obvobex.hook.nemo.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.TreeMap;

import org.junit.Test;
import org.obvobex.hook.nemo.SpectraData;

public class FilterManagerTest {

	/**
	 * The script lines of the filters applied to one FID (the Bruker one that the first filter ran
	 * as its prerequisite included), replayed through FilterManager on a second copy, give the same
	 * spectrum.
	 */
	@Test
	public void replayingTheScriptLinesGivesTheSameSpectrum() {
		SpectraData done = FourierTransformFilterTest.fid(1000, 800, -1200);
		done.applyFilter(new ApodizationFilter("exp", 400));
		done.applyFilter(new ZeroFillingFilter(24));
		done.applyFilter(new FourierTransformFilter());
		done.applyFilter(new PhaseCorrectionFilter(0.3, -0.2));
		done.applyFilter(new CircularShiftFilter(5));
		done.applyFilter(new ShiftFilter(0.25));

		SpectraData replayed = FourierTransformFilterTest.fid(1000, 800, -1200);
		TreeMap variables = new TreeMap();
		for (Object f : done.getAppliedFilters())
			FilterManager.execute(replayed, variables, ((SpectraFilter) f).getScriptingCommand());

		assertEquals(done.getAppliedFilters().size(), replayed.getAppliedFilters().size());
		assertEquals(done.getFirstX(), replayed.getFirstX(), 1e-12);
		assertArrayEquals(done.getSubSpectraDataY(0), replayed.getSubSpectraDataY(0), 1e-9);
		assertArrayEquals(done.getSubSpectraDataY(1), replayed.getSubSpectraDataY(1), 1e-9);
	}

	/** A quoted, encoded argument (defineSpectraData) and a "var" line. */
	@Test
	public void quotedArgumentsAndVariables() {
		SpectraData sd = new SpectraData();
		DefineSpectraDataFilter f = new DefineSpectraDataFilter(new double[] { 1, 2.5, 3 }, new double[] { 4, 5, 6.25 });
		TreeMap variables = new TreeMap();
		FilterManager.execute(sd, variables, f.getScriptingCommand());
		assertArrayEquals(new double[] { 1, 2.5, 3 }, sd.getSubSpectraDataX(0), 0);
		assertArrayEquals(new double[] { 4, 5, 6.25 }, sd.getSubSpectraDataY(0), 0);
		FilterManager.execute(sd, variables, "var width = 3");
		assertEquals("3", variables.get("width"));
	}
}
