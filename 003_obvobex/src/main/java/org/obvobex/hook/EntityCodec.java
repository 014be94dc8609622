package org.obvobex.hook;

/**
 * Turns the entities that XmlTag.setAttribute writes back into the characters they stand for.
 */
public final class EntityCodec {

	/**
	 * Inverse of XmlTag.setAttribute: the entities are replaced in the reverse order of their
	 * encoding, "&amp;" last, so "&amp;lt;" gives "&lt;" and not "<".
	 */
	public static String decode(String value) {
		value = value.replaceAll("&ques;", "?");
		value = value.replaceAll("&spc;", " ");
		value = value.replaceAll("&gt;", ">");
		value = value.replaceAll("&lt;", "<");
		value = value.replaceAll("&quot;", "\"");
		value = value.replaceAll("&lf;", "\n");
		value = value.replaceAll("&crlf;", "\r\n");
		value = value.replaceAll("&amp;", "&");
		return value;
	}
}
