/*
 * Loads a JCAMP test resource and checks three exports of the resulting SpectraData. toJSON must
 * give the type, title and nucleus, toXY comma-separated lines, and toXML the JCAMP text inside
 * wrapping tags.
 */
package org.obvobex.hook.nemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.converter.Converter;

public class SpectraDataTest {

	@Test
	public void textExports() {
		SpectraData sd = new SpectraData();
		Converter.getConverter("Jcamp").convert(getClass().getResource("/org/obvobex/hook/converter/nmr1d.jdx"), sd);

		// Reparsing the string checks that toJSON's text is valid JSON.
		JSONObject json = new JSONObject(sd.toJSON().toString());
		assertEquals("NMR SPECTRUM", json.getString("type"));
		assertEquals("ethanol 1H test", json.getString("title"));
		assertEquals("NUC_1H", json.getString("nucleus"));

		// Lines end in CRLF, and 21 lines from x 10.0 to 0.0 make the step (10 - 0)/20 = 0.5.
		String[] xy = sd.toXY().trim().split("\r\n");
		assertEquals(21, xy.length);
		assertEquals("10.0, 0.0", xy[0]);
		assertEquals("0.0, 0.0", xy[20]);
		assertEquals("71.0", xy[5].split(", ")[1]);

		String xml = sd.toXML("spectrum");
		assertTrue(xml, xml.startsWith("<xmlFile>") && xml.endsWith("</xmlFile>"));
		assertTrue(xml, xml.contains("<spectrum>\r\n<jcamp>\r\n##TITLE= ethanol 1H test"));
		// The XML carries the y values as sign-prefixed numbers run together, including the 71.0
		// of the sixth XY line.
		assertTrue(xml, xml.contains("+14.0+36.0+71.0+55.0"));
	}
}
