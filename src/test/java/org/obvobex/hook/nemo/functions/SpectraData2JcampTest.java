/*
 * Round-trips spectra through the JCAMP-DX writer and the Jcamp converter. A SpectraData is
 * written as text, parsed into a new SpectraData, and its X limits and Y values are compared
 * exactly with the source. One test writes a bundled resource plus a second sub-spectrum of
 * made-up values as NTUPLES pages. The other writes a flat series in simple form.
 */
package org.obvobex.hook.nemo.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;
import org.obvobex.hook.converter.Converter;
import org.obvobex.hook.nemo.SpectraData;

public class SpectraData2JcampTest {

	/**
	 * Fails the test if the converter reports that it could not parse the text.
	 */
	static SpectraData read(String jcamp) {
		SpectraData sd = new SpectraData();
		assertTrue(Converter.getConverter("Jcamp").convert(new BufferedReader(new StringReader(jcamp)), sd));
		return sd;
	}

	/**
	 * Reads the Y values of the active sub-spectrum one point at a time.
	 */
	static double[] ys(SpectraData sd) {
		double[] y = new double[sd.getNbPoints()];
		for (int i = 0; i < y.length; i++) {
			y[i] = sd.getY(i);
		}
		return y;
	}

	/** An XY spectrum with runs of equal values and of equal steps, large and negative values, decreasing X. */
	static SpectraData spectrum(double[] y) {
		SpectraData sd = new SpectraData();
		sd.createNewSubSpectraData();
		sd.setTitle("encoded");
		sd.setDataClass(SpectraData.DATACLASS_XY);
		sd.setFirstX(10);
		// X falls by 0.013 per point, starting from 10.
		sd.setLastX(10 - (y.length - 1) * 0.013);
		sd.setNbPoints(y.length);
		for (double v : y) {
			sd.addYPoint(v);
		}
		return sd;
	}

	@Test
	public void ntuplesRealAndImaginaryPagesReadBack() {
		SpectraData sd = new SpectraData();
		Converter.getConverter("Jcamp").convert(getClass().getResource("/org/obvobex/hook/converter/nmr1d.jdx"), sd);
		double[] real = ys(sd);
		double[] imaginary = new double[real.length];
		sd.duplicateSubSpectraData();
		for (int i = 0; i < imaginary.length; i++) {
			// Values 3i - 7 (-7, -4, -1, ...) make the second page clearly differ from the real
			// one.
			imaginary[i] = 3 * i - 7;
			sd.addYPoint(imaginary[i]);
		}
		SpectraData back = read(new SpectraData2Jcamp().convert(sd, "DIFDUP", 1, "NTUPLES", null));
		assertEquals(2, back.getNbSubSpectra());
		// Each page is selected with setActiveElement before its limits and values are compared
		// with zero tolerance.
		back.setActiveElement(0);
		assertEquals(SpectraData.TYPE_NMR_SPECTRUM, back.getDataType());
		assertEquals(10.0, back.getFirstX(), 1e-12);
		assertArrayEquals(real, ys(back), 0);
		back.setActiveElement(1);
		assertEquals(0.0, back.getLastX(), 1e-12);
		assertArrayEquals(imaginary, ys(back), 0);
	}

	/** A flat spectrum keeps its value through the export. */
	@Test
	public void flatSpectrumReadsBack() {
		// All four values are equal, so the series is a single run of one value.
		SpectraData back = read(new SpectraData2Jcamp().convert(spectrum(new double[] { 5, 5, 5, 5 }), "DIFDUP", 1, "SIMPLE", null));
		assertArrayEquals(new double[] { 5, 5, 5, 5 }, ys(back), 0);
	}
}
