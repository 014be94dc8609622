/*
 * Reads an mzXML document into a SpectraData. After parsing the XML, it sets mass and intensity as
 * the first two variables and adds retention time from the msRun start and end times. Each scan's
 * base64 "peaks" payload is then decoded into big-endian numbers, which fill one sub-spectrum of
 * m/z and intensity points. It returns false when parsing fails or a scan holds an odd number of
 * values.
 */
package org.obvobex.hook.converter;

import java.io.BufferedReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.codec.binary.Base64;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.SpectraVariable;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MzXML extends Converter {

	@Override
	public boolean convert(BufferedReader inputBuffRead, SpectraData sD) {
		Document doc = null;
		
		try {
		      ReaderInputStream xmlin = new ReaderInputStream(inputBuffRead);
		      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		      // do not resolve external entities or DTDs
		      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		      factory.setExpandEntityReferences(false);
		      DocumentBuilder builder = factory.newDocumentBuilder();

		      // If parsing fails, the error is printed and the conversion returns false.
		      doc = builder.parse(xmlin);
		    } catch (Exception e) {
		      e.printStackTrace();
		      return false;
		    }
		// default units
		sD.getSpectraVariable(0).set("MASS", "INDEPENDENT", "X", "M/Z", 0, "", "");
		sD.getSpectraVariable(1).set("INTENSITY", "DEPENDENT", "Y", "RELATIVE ABUNDANCE", 0, "", "");
		
		String retentionTimeStart = "";
		String retentionTimeEnd = "";
		Node msRun = doc.getElementsByTagName("msRun").item(0);
		NamedNodeMap atts = msRun.getAttributes();
		// Only the first msRun is read, and the first "PT" is removed, so "PT12.5S" becomes
		// "12.5S".
		retentionTimeStart = atts.getNamedItem("startTime").getNodeValue().replaceFirst("PT", "");
		retentionTimeEnd = atts.getNamedItem("endTime").getNodeValue().replaceFirst("PT", "");
		sD.addSpectraVariable(new SpectraVariable("RETENTION\u00a0TIME", "INDEPENDENT", "T", "SECONDS", 3, retentionTimeStart,
                retentionTimeEnd));
		
		NodeList scans = doc.getElementsByTagName("scan");
		int nbScans = scans.getLength();
		for(int i = 0; i < nbScans; i++) {
			Node scan = scans.item(i);
			NodeList scanData = scan.getChildNodes();
			int nbAtt = scanData.getLength();
			Node peaks = null;
			// The search stops at the first child named "peaks"; the scan attributes retentionTime
			// and totIonCurrent are read further down.
			for(int j = 0; j < nbAtt; j++) {
				peaks = scanData.item(j);
				if(peaks.getNodeName().equals("peaks")) {
					break;
				}
			}
			NamedNodeMap atts1 = scan.getAttributes();
			NamedNodeMap atts2 = peaks.getAttributes();
			String precision = atts2.getNamedItem("precision").getNodeValue();
			String data = peaks.getFirstChild() == null ? "" : peaks.getFirstChild().getNodeValue();
			byte[] decMasses = Base64.decodeBase64(data);
			ByteBuffer bb = ByteBuffer.wrap(decMasses);
			bb.order(ByteOrder.BIG_ENDIAN); // default byte order: BIG ENDIAN
			double[] masses ;
			// Any precision other than "64" is read as 32-bit floats; for example, 16 decoded
			// bytes give four floats, which make two points.
			if (!"64".equals(precision)) {
					FloatBuffer buf = bb.asFloatBuffer();
					masses = new double[buf.capacity()];
					for (int x = 0; x < buf.capacity(); x++) {
						masses[x] = new Double(buf.get(x)).doubleValue();
					}
				} else {
					masses = new double[bb.asDoubleBuffer().capacity()];
					bb.asDoubleBuffer().get(masses);
				}
			
			// Values alternate between m/z and intensity, so an odd count returns false at once,
			// and scans already added stay in sD.
			if(masses.length % 2 > 0) {
				System.out.println("Not an even number of values");
				return false;
			}
			
			// Each scan gets its own sub-spectrum, with PAGE set to its retention time without
			// "PT" and NPOINTS set to half the value count.
			sD.createNewSubSpectraData();
			sD.setDataType(6);
			sD.setXUnits("M/Z");
			sD.setYUnits("RELATIVE ABUNDANCE");
			sD.setDataClass(2);
			sD.setNbPoints(masses.length / 2);
			sD.putSubParam("PAGE", atts1.getNamedItem("retentionTime").getNodeValue().replaceFirst("PT", ""));
			sD.putSubParam("NPOINTS", String.valueOf((masses.length / 2)));
			sD.putSubParam("TIC", atts1.getNamedItem("totIonCurrent").getNodeValue());
			
			// Each point is built from masses[y] as m/z and masses[y+1] as intensity.
			for(int y = 0; y < masses.length-1; y = y + 2) {
				Double x = masses[y];
				Double intens = masses[y+1];
				sD.addXYPoint(x, intens);
			}	
		}
		return true;
	}

}
