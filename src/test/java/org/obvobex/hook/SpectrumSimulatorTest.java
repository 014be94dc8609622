package org.obvobex.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpectrumSimulatorTest {

	static final String TABLE = "4\t2\t3.5\t\t\t1\t3\td\t7.0\n3\t1\t1.2\t\t\t1\t4\td\t7.0\n5\t1\t1.2\t\t\t1\n";
	static final String MOL = "\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
			+ "    0.0000    0.0000    0.0000 C   0  0\n    1.0000    0.0000    0.0000 O   0  0\n  1  2  1  0\nM  END\n";

	/**
	 * Each 1H variant lists the atoms by label with the shifts moved by noise of the given
	 * deviation (atoms of equal shift move together) and the coupling, given once, moved by its own
	 * noise.
	 */
	@Test
	public void protonVariantsDifferWithinTheDeviations() {
		String[] variants = new SpectrumSimulator(TABLE, MOL, "1H", 0.1, 1).simulate(20);
		assertEquals(20, variants.length);
		boolean moved = false;
		for (String v : variants) {
			String[] lines = v.split("\n");
			assertEquals(3, lines.length);
			String[] a3 = lines[0].split("\t"), a4 = lines[1].split("\t"), a5 = lines[2].split("\t");
			assertEquals("3", a3[0]);
			assertEquals("4", a4[0]);
			assertEquals("5", a5[0]);
			assertEquals(a3[2], a5[2]);
			assertEquals(1.2, Double.parseDouble(a3[2]), 0.6);
			assertEquals(3.5, Double.parseDouble(a4[2]), 0.6);
			assertEquals(6, a3.length);
			assertEquals(9, a4.length);
			assertEquals("3", a4[6]);
			assertEquals(7.0, Double.parseDouble(a4[8]), 6);
			moved |= Double.parseDouble(a4[2]) != 3.5;
		}
		assertTrue(moved);
	}

	/** 13C variants carry the moved shifts only. */
	@Test
	public void carbonVariantsHaveNoCouplings() {
		String[] variants = new SpectrumSimulator(TABLE, MOL, "13C", 0.5, 1).simulate(2);
		for (String v : variants)
			for (String line : v.split("\n")) {
				String[] f = line.split("\t", -1);
				assertEquals(6, f.length);
				assertEquals("13C", f[1]);
			}
		assertNotEquals(variants[0], variants[1]);
	}
}
