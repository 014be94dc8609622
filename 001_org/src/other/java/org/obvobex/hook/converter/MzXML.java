/*
 * Parses an mzXML document from the reader with DOM and turns each scan element into a new
 * sub-spectrum of m/z and intensity pairs. Variables 0 and 1 are filled in place as mass and
 * intensity, and a third variable is appended whose first and last come from the msRun startTime
 * and endTime. Each scan's "peaks" child holds base64 text decoded as big-endian 32- or 64-bit
 * floats, read as alternating m/z and intensity values. Returns false on a parse error or an odd
 * value count.
 */
package org.obvobex.hook.converter;

import java.io.BufferedReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.input.ReaderInputStream;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.VariableInfo;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MzXML extends Converter {

	@Override
	public boolean convert(BufferedReader in, SpectraData sd) {
		Document dom = null;
		try {
			// Wraps the character reader as a byte stream because the DOM parser is given an
			// InputStream here.
			ReaderInputStream is = new ReaderInputStream(in);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(is);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		sd.getSpectraVariable(0).set("MASS", "INDEPENDENT", "X", "M/Z", 0, "", "");
		sd.getSpectraVariable(1).set("INTENSITY", "DEPENDENT", "Y", "RELATIVE ABUNDANCE", 0, "", "");

		// Only the first msRun is read; its times have the "PT" prefix removed, so "PT12.5S"
		// becomes "12.5S".
		Node msRun = dom.getElementsByTagName("msRun").item(0);
		NamedNodeMap atts = msRun.getAttributes();
		String first = atts.getNamedItem("startTime").getNodeValue().replaceFirst("PT", "");
		String last = atts.getNamedItem("endTime").getNodeValue().replaceFirst("PT", "");
		sd.addSpectraVariable(new VariableInfo("RETENTION\ufffd\ufffdTIME", "INDEPENDENT", "T", "SECONDS", 3, first, last));

		NodeList scans = dom.getElementsByTagName("scan");
		int nbscans = scans.getLength();
		for (int i = 0; i < nbscans; i++) {
			Node scan = scans.item(i);
			NodeList childs = scan.getChildNodes();
			Node peak = null;
			int childCount = childs.getLength();
			int j = 0;
			// Finds the child named "peaks"; if none matches, peak is left at the last child
			// examined.
			while (j < childCount) {
				peak = childs.item(j);
				if (peak.getNodeName().equals("peaks")) {
					break;
				}
				j++;
			}
			NamedNodeMap scanAtts = scan.getAttributes();
			NamedNodeMap peakAtts = peak.getAttributes();
			String precision = peakAtts.getNamedItem("precision").getNodeValue();
			String valuesBase64 = peak.getTextContent();
			byte[] bytes = Base64.decodeBase64(valuesBase64);
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			bb.order(ByteOrder.BIG_ENDIAN);
			double[] values;
			// Any precision other than "64" is decoded as 32-bit floats, e.g. 16 bytes give four
			// floats or two doubles.
			if (!"64".equals(precision)) { // we have a 32 bit float to decode
				FloatBuffer buf = bb.asFloatBuffer();
				values = new double[buf.capacity()];
				int capacity = buf.capacity();
				for (int u = 0; u < capacity; u++) {
					values[u] = new Double(buf.get(u));
				}
			}
			else {
				values = new double[bb.asDoubleBuffer().capacity()];
				bb.asDoubleBuffer().get(values);
			}
			// An odd count ends the whole conversion with false, leaving the scans already
			// converted in sd.
			if (values.length % 2 > 0) {
				System.out.println("Not an even number of values");
				return false;
			}
			sd.createNewSubSpectraData();
			sd.setDataType(6);
			sd.setXUnits("M/Z");
			sd.setYUnits("RELATIVE ABUNDANCE");
			sd.setDataClass(2);
			// Each point uses two values, so the point count is half the value count.
			sd.setNbPoints(values.length / 2);
			// The scan's retention time, without "PT", is stored as the sub-spectrum's PAGE.
			sd.putSubParam("PAGE", scanAtts.getNamedItem("retentionTime").getNodeValue().replaceFirst("PT", ""));
			sd.putSubParam("NPOINTS", String.valueOf(values.length / 2));
			sd.putSubParam("TIC", scanAtts.getNamedItem("totIonCurrent").getNodeValue());
			// Values at even indexes are m/z, and the value after each is its intensity.
			for (int k = 0; k < values.length - 1; k += 2) {
				Double x = values[k];
				Double y = values[k + 1];
				sd.addXYPoint(x, y);
			}
		}
		return true;
	}
}
