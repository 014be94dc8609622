/*
 * Feeds small JCAMP, mzXML and Bruker inputs through Converter.getConverter by name into
 * SpectraData and compares the points and axes read back. read wraps text in a reader and asserts
 * that conversion succeeded. brukerFolder writes parameter files and a file of 32-bit integers
 * under pdata/1 of a temporary folder.
 */
package org.obvobex.hook.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;

public class ConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copies through getY for each index below getNbPoints, so the length is the point count the
	 * converter set.
	 */
	static double[] ys(SpectraData sd) {
		double[] y = new double[sd.getNbPoints()];
		for (int i = 0; i < y.length; i++) {
			y[i] = sd.getY(i);
		}
		return y;
	}

	static SpectraData read(String converter, String text) {
		SpectraData sd = new SpectraData();
		assertTrue(Converter.getConverter(converter).convert(new BufferedReader(new StringReader(text)), sd));
		return sd;
	}

	@Test
	public void squeezedValueFollowedByDuplicateCountIsRepeated() {
		// In JCAMP compression, A and B are squeezed values 1 and 2, and C is 3. T and V are
		// duplicate counts 2 and 4 that include the value itself: 1, 2, 2, then four 3s, seven
		// values in all, matching NPOINTS.
		SpectraData sd = read("Jcamp", "##TITLE= dup\n##FIRSTX= 1\n##LASTX= 7\n##NPOINTS= 7\n##XYDATA= (X++(Y..Y))\n"
				+ "1ABTCV\n##END=\n");
		assertArrayEquals(new double[] { 1, 2, 2, 3, 3, 3, 3 }, ys(sd), 0);
	}

	/** A header value that cannot be read leaves the axis alone, and a scan with no peaks still loads. */
	@Test
	public void unreadableHeaderAndEmptyScanStillLoad() {
		// The non-numeric observe frequency must not stop the read; FIRSTX still comes through as
		// 1.
		SpectraData sd = read("Jcamp", "##TITLE= t\n##FIRSTX= 1\n##LASTX= 7\n##NPOINTS= 7\n##.OBSERVE FREQUENCY= n/a\n"
				+ "##XYDATA= (X++(Y..Y))\n1ABTCV\n##END=\n");
		assertEquals(1.0, sd.getFirstX(), 0);
		sd = read("MzXML", "<mzXML><msRun startTime=\"PT0S\" endTime=\"PT1S\"><scan retentionTime=\"PT0.5S\" totIonCurrent=\"0\">"
				+ "<peaks precision=\"32\"/></scan></msRun></mzXML>");
		assertEquals(1, sd.getNbSubSpectra());
	}

	/**
	 * parameterFiles alternates file name and content, so it must have an even length.
	 */
	static File brukerFolder(File root, String processed, int[] values, ByteOrder order, String... parameterFiles) throws Exception {
		File pdata = new File(root, "pdata/1");
		pdata.mkdirs();
		for (int i = 0; i < parameterFiles.length; i += 2) {
			Files.write(new File(pdata, parameterFiles[i]).toPath(), parameterFiles[i + 1].getBytes());
		}
		// Four bytes per value, because putInt writes 32-bit integers in the chosen order.
		ByteBuffer bytes = ByteBuffer.allocate(4 * values.length).order(order);
		for (int v : values) {
			bytes.putInt(v);
		}
		File data = new File(pdata, processed);
		Files.write(data.toPath(), bytes.array());
		return data;
	}

	/** A folder name that contains "1r" does not change where procs is looked for. */
	@Test
	public void brukerFolderNamedWith1rStillFindsProcs() throws Exception {
		// Both the folder name and the data file name contain 1r, and procs sits beside the data.
		// The bytes are written little-endian to go with BYTORDP 0.
		File oneD = brukerFolder(tmp.newFolder("exp1r"), "1r", new int[] { 1, -2, 300000, 4, 5 }, ByteOrder.LITTLE_ENDIAN,
				"procs", "##TITLE= Parameter file\n##$AXNUC= <1H>\n##$BYTORDP= 0\n##$OFFSET= 12.0\n##$SF= 400.0\n"
						+ "##$SI= 5\n##$SW_p= 4800.0\n##END=\n");
		SpectraData sd = new SpectraData();
		assertTrue(Converter.getConverter("Bruker").convert(oneD.toURI().toURL(), sd));
		assertEquals(5, sd.getNbPoints());
		assertEquals(12.0, sd.getFirstX(), 1e-12);
		// The last x is OFFSET minus SW_p/SF: 12 - 4800/400 = 0.
		assertEquals(0.0, sd.getLastX(), 1e-12);
		assertEquals(Nucleus.NUC_1H, sd.getNucleus());
		// 300000 needs more than 16 bits, so this checks that full 32-bit values come back as
		// written.
		assertArrayEquals(new double[] { 1, -2, 300000, 4, 5 }, ys(sd), 0);
	}
}
