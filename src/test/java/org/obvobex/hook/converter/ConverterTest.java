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
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;

public class ConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
	public void jcampNmrFileLoadsFromItsUrl() throws Exception {
		SpectraData sd = new SpectraData();
		assertTrue(Converter.getConverter("Jcamp").convert(getClass().getResource("nmr1d.jdx"), sd));
		assertEquals("ethanol 1H test", sd.getTitle());
		assertEquals(SpectraData.TYPE_NMR_SPECTRUM, sd.getDataType());
		assertEquals(21, sd.getNbPoints());
		// 4000 Hz .. 0 Hz at 400 MHz
		assertEquals(10.0, sd.getFirstX(), 1e-12);
		assertEquals(0.0, sd.getLastX(), 1e-12);
		assertEquals("PPM", sd.getXUnits());
		assertArrayEquals(new double[] { 0, 0, 0, 14, 36, 71, 55, 33, 33, 33, 33, 33, 32, 21, 9, -12, -12, -12, -12, 0, 0 },
				ys(sd), 0);
	}

	@Test
	public void inlineXyJcampLoads() {
		SpectraData sd = read("Jcamp", "##TITLE= peaks\n##JCAMP-DX= 4.24\n##DATA TYPE= INFRARED SPECTRUM\n"
				+ "##XUNITS= 1/CM\n##YUNITS= TRANSMITTANCE\n##NPOINTS= 4\n##XYPOINTS= (XY..XY)\n"
				+ "4000.0, 0.95; 3000.5, 0.40\n2000.0, 0.75\n1000.0, 0.10\n##END=\n");
		assertEquals("peaks", sd.getTitle());
		assertTrue(sd.isDataClassPeak());
		assertEquals(4, sd.getNbPoints());
		assertEquals(4000.0, sd.getFirstX(), 0);
		assertEquals(1000.0, sd.getLastX(), 0);
		assertEquals(3000.5, sd.getX(1), 0);
		assertArrayEquals(new double[] { 0.95, 0.40, 0.75, 0.10 }, ys(sd), 0);
	}

	@Test
	public void squeezedValueFollowedByDuplicateCountIsRepeated() {
		SpectraData sd = read("Jcamp", "##TITLE= dup\n##FIRSTX= 1\n##LASTX= 7\n##NPOINTS= 7\n##XYDATA= (X++(Y..Y))\n"
				+ "1ABTCV\n##END=\n");
		assertArrayEquals(new double[] { 1, 2, 2, 3, 3, 3, 3 }, ys(sd), 0);
	}

	static String peaks(float... values) {
		ByteBuffer bytes = ByteBuffer.allocate(4 * values.length);
		for (float v : values) {
			bytes.putFloat(v);
		}
		return Base64.getEncoder().encodeToString(bytes.array());
	}

	@Test
	public void mzXmlLoadsEachScan() {
		SpectraData sd = read("MzXML", "<?xml version=\"1.0\"?>\n<mzXML><msRun scanCount=\"2\" startTime=\"PT1.5S\" endTime=\"PT9.0S\">"
				+ "<scan num=\"1\" retentionTime=\"PT1.5S\" totIonCurrent=\"300\"><peaks precision=\"32\">"
				+ peaks(100f, 10f, 101.5f, 20f, 150f, 270f) + "</peaks></scan>"
				+ "<scan num=\"2\" retentionTime=\"PT9.0S\" totIonCurrent=\"50\"><peaks precision=\"32\">"
				+ peaks(200f, 50f) + "</peaks></scan></msRun></mzXML>");
		assertEquals(2, sd.getNbSubSpectra());
		sd.setActiveElement(0);
		assertEquals(SpectraData.TYPE_MASS, sd.getDataType());
		assertEquals(3, sd.getNbPoints());
		assertEquals(101.5, sd.getX(1), 0);
		assertArrayEquals(new double[] { 10, 20, 270 }, ys(sd), 0);
		assertEquals("1.5S", sd.getSubParamString("PAGE", ""));
		assertEquals("RETENTION\u00a0TIME", sd.getSpectraVariable(2).name);
		sd.setActiveElement(1);
		assertEquals(1, sd.getNbPoints());
		assertEquals(200.0, sd.getX(0), 0);
		assertEquals(50.0, sd.getY(0), 0);
		assertEquals("9.0S", sd.getSubParamString("PAGE", ""));
	}

	static File brukerFolder(File root, String processed, int[] values, ByteOrder order, String... parameterFiles) throws Exception {
		File pdata = new File(root, "pdata/1");
		pdata.mkdirs();
		for (int i = 0; i < parameterFiles.length; i += 2) {
			Files.write(new File(pdata, parameterFiles[i]).toPath(), parameterFiles[i + 1].getBytes());
		}
		ByteBuffer bytes = ByteBuffer.allocate(4 * values.length).order(order);
		for (int v : values) {
			bytes.putInt(v);
		}
		File data = new File(pdata, processed);
		Files.write(data.toPath(), bytes.array());
		return data;
	}

	@Test
	public void brukerProcessedSpectraLoad() throws Exception {
		// 1D: a folder name that contains "1r" must not change where procs is looked for
		File oneD = brukerFolder(tmp.newFolder("exp1r"), "1r", new int[] { 1, -2, 300000, 4, 5 }, ByteOrder.LITTLE_ENDIAN,
				"procs", "##TITLE= Parameter file\n##$AXNUC= <1H>\n##$BYTORDP= 0\n##$OFFSET= 12.0\n##$SF= 400.0\n"
						+ "##$SI= 5\n##$SW_p= 4800.0\n##END=\n");
		SpectraData sd = new SpectraData();
		assertTrue(Converter.getConverter("Bruker").convert(oneD.toURI().toURL(), sd));
		assertEquals(5, sd.getNbPoints());
		assertEquals(12.0, sd.getFirstX(), 1e-12);
		assertEquals(0.0, sd.getLastX(), 1e-12);
		assertEquals(Nucleus.NUC_1H, sd.getNucleus());
		assertArrayEquals(new double[] { 1, -2, 300000, 4, 5 }, ys(sd), 0);

		// 2D: rows of procs' $SI points, as many rows as proc2s' $SI, big-endian
		File twoD = brukerFolder(tmp.newFolder("hsqc"), "2rr", new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 },
				ByteOrder.BIG_ENDIAN,
				"procs", "##TITLE= Parameter file\n##$AXNUC= <1H>\n##$BYTORDP= 1\n##$OFFSET= 10.0\n##$SF= 500.0\n"
						+ "##$SI= 4\n##$SW_p= 5000.0\n##END=\n",
				"proc2s", "##TITLE= Parameter file\n##$AXNUC= <13C>\n##$BYTORDP= 1\n##$OFFSET= 150.0\n##$SF= 125.0\n"
						+ "##$SI= 3\n##$SW_p= 18750.0\n##END=\n");
		SpectraData map = new SpectraData();
		assertTrue(Converter.getConverter("Bruker").convert(twoD.toURI().toURL(), map));
		assertTrue(map.is2D());
		assertEquals(3, map.getNbSubSpectra());
		assertEquals(150.0, map.getParamDouble("firstY", 0), 1e-12);
		assertEquals(0.0, map.getParamDouble("lastY", 0), 1e-12);
		map.setActiveElement(2);
		assertArrayEquals(new double[] { 9, 10, 11, 12 }, ys(map), 0);
	}
}
