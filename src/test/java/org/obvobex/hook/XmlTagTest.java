package org.obvobex.hook;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlTagTest {

	/**
	 * Walks a small document: two top elements, the front tag's attributes read back decoded,
	 * then the children taken one by one.
	 */
	@Test
	public void walksElementsAndDecodesAttributes() {
		XmlTag tag = new XmlTag("<peak x=\"1.5\" label=\"C&amp;H&spc;2&lt;3\"><a></a><b><c></c></b></peak><q></q>");
		assertEquals(2, tag.countElements());
		assertEquals("<a></a><b><c></c></b>", tag.enterElement());
		assertEquals("peak", tag.getString("tagName"));
		assertEquals(1.5, tag.getDouble("x"), 0);
		assertEquals("C&H 2<3", tag.getString("label"));
		assertEquals(2, tag.countElements());
		assertEquals("<a></a>", tag.takeElement());
		assertEquals("<b><c></c></b>", tag.peekElement());
	}
}
