/*
 * Runs SpectrumSimulator for 13C on a tab-separated table and a two-atom molfile, asking for two
 * variants. Every line of every variant must have six fields with 13C second, and the variants
 * must differ.
 */
package org.obvobex.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SpectrumSimulatorTest {

	static final String TABLE = "4\t2\t3.5\t\t\t1\t3\td\t7.0\n3\t1\t1.2\t\t\t1\t4\td\t7.0\n5\t1\t1.2\t\t\t1\n";
	static final String MOL = "\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
			+ "    0.0000    0.0000    0.0000 C   0  0\n    1.0000    0.0000    0.0000 O   0  0\n  1  2  1  0\nM  END\n";

	/** 13C variants carry the moved shifts only. */
	@Test
	public void carbonVariantsHaveNoCouplings() {
		String[] variants = new SpectrumSimulator(TABLE, MOL, "13C", 0.5, 1).simulate(2);
		for (String v : variants)
			for (String line : v.split("\n")) {
				// The -1 limit keeps trailing empty fields, so blank columns still count toward
				// the six.
				String[] f = line.split("\t", -1);
				assertEquals(6, f.length);
				assertEquals("13C", f[1]);
			}
		assertNotEquals(variants[0], variants[1]);
	}
}
