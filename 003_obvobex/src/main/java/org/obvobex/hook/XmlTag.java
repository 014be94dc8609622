package org.obvobex.hook;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * XML text together with the attributes of its current tag.
 */
public final class XmlTag {

	/**
	 * Attributes of the tag
	 */
	private Hashtable attributes;

	/**
	 * Text of the XmlTag
	 */
	private String text;

	/**
	 * Sets text
	 * 
	 * @param text
	 *            The text to set.
	 */
	public final void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns the text.
	 * 
	 * @return Returns the text.
	 */
	public final String getText() {
		return text;
	}

	/**
	 * Constructs a empty XmlTag
	 * 
	 */
	public XmlTag() {
		attributes = new Hashtable();
	}

	/**
	 * Constructs the XmlTag
	 * 
	 * @param text
	 *            the XML text
	 */
	public XmlTag(String text) {
		this();
		this.text = text;
	}

	/**
	 * Clear all attributes
	 * 
	 */
	public final void clearAttributes() {
		attributes = new Hashtable();
	}

	/**
	 * Counts the top level elements of the text.
	 * 
	 * @return number of top level elements
	 */
	public final int countElements() {
		// Each "<" that does not start "</" raises the level, and each "</" lowers it. An element
		// is counted when its closing tag brings the level back to 0. Example:
		// "<a><b></b></a><c></c>" gives 2.
		int nPackage = 0;
		int currentlevel = 0;
		int startTagIndexCandidate = 0;
		int tagIndex = 0;
		int endTagIndexCandidate = 0;

		// Every element walker clears the attributes first, so attributes read by enterElement are
		// lost.
		clearAttributes();

		do {
			startTagIndexCandidate = text.indexOf("<", tagIndex);
			endTagIndexCandidate = text.indexOf("</", tagIndex);

			// "<" and "</" found at the same index means the next tag is a closing tag. When both
			// are -1, the final pass also lands here.
			if (startTagIndexCandidate == endTagIndexCandidate) {
				tagIndex = endTagIndexCandidate + 1;
				currentlevel--;

				if (currentlevel == 0) {
					nPackage++;
				}

			} else {
				tagIndex = startTagIndexCandidate + 1;
				currentlevel++;
			}

		} while (startTagIndexCandidate != -1);
		return nPackage;

	}

	/**
	 * take the first item and return the result
	 * 
	 * @return the first element, or null if there is none
	 */
	public final String takeElement() {

		int currentlevel = 0;
		int startTagIndexCandidate = 0;
		int tagIndex = 0;
		int endTagIndexCandidate = 0;
		clearAttributes();

		do {
			startTagIndexCandidate = text.indexOf("<", tagIndex);
			endTagIndexCandidate = text.indexOf("</", tagIndex);

			if ((startTagIndexCandidate == endTagIndexCandidate) && (startTagIndexCandidate != -1)) {
				tagIndex = endTagIndexCandidate + 1;
				currentlevel--;
			} else if ((startTagIndexCandidate == endTagIndexCandidate) && (startTagIndexCandidate == -1)) {
				// No balanced element was found. The text stays as it is.
				return null;
			} else {
				tagIndex = startTagIndexCandidate + 1;
				currentlevel++;
			}

		} while (currentlevel != 0);

		// The result runs from index 0 through the ">" of the matching closing tag, so any text
		// before the first "<" is included.
		String result = text.substring(0, text.indexOf(">", endTagIndexCandidate) + 1);
		// Removes the element just taken. Example: "<a><b></b></a><c></c>" returns
		// "<a><b></b></a>" and leaves "<c></c>".
		text = text.substring(text.indexOf(">", endTagIndexCandidate) + 1, text.length());
		return result;
	}

	/**
	 * Returns the first element, or null if there is none.
	 * <p>
	 * The first element is a whole xml element. A xml element begins with
	 * "<elementname ...>" and ends with "</elementname>".
	 */
	public final String peekElement() {

		int currentlevel = 0;
		int startTagIndexCandidate = 0;
		int tagIndex = 0;
		int endTagIndexCandidate = 0;
		clearAttributes();

		do {
			startTagIndexCandidate = text.indexOf("<", tagIndex);
			endTagIndexCandidate = text.indexOf("</", tagIndex);

			if ((startTagIndexCandidate == endTagIndexCandidate) && (startTagIndexCandidate != -1)) {
				tagIndex = endTagIndexCandidate + 1;
				currentlevel--;
			} else if ((startTagIndexCandidate == endTagIndexCandidate) && (startTagIndexCandidate == -1)) {
				return null;
			} else {
				tagIndex = startTagIndexCandidate + 1;
				currentlevel++;
			}

		} while (currentlevel != 0);

		// Same walk as takeElement, but the text is left unchanged.
		String result = text.substring(0, text.indexOf(">", endTagIndexCandidate) + 1);
		return result;
	}

	/**
	 * Goes one level down.
	 * 
	 * @return string
	 */
	public final String enterElement() {
		int currentlevel = 0;
		int startTagIndexCandidate = 0;
		int tagIndex = 0;
		int endTagIndex = 0;
		int endTagIndexCandidate = 0;
		clearAttributes();
		int startFrontTag;
		int endFrontTag;

		text.trim();

		startFrontTag = text.indexOf("<");
		endFrontTag = text.indexOf(">");
		if (startFrontTag != -1 && endFrontTag > startFrontTag) {

			// Set the attributes
			String frontTag = text.substring(startFrontTag, endFrontTag);
			// The front tag is split on single spaces and values are read as name="value" with the
			// quotes cut off. Example: <peak x="1.5"> gives tagName "peak" and x "1.5".
			String[] allElements = frontTag.split(" ");
			setAttribute("tagName", allElements[0].substring(1));

			for (int i = 1; i < allElements.length; i++) {
				int attPosition = allElements[i].indexOf("=");
				if (attPosition > 0) {
					// The value passes through EntityCodec.decode, and setAttribute then encodes
					// it again for storage.
					setAttribute(
							allElements[i].substring(0, attPosition),
							EntityCodec.decode(allElements[i].substring(attPosition + 2, allElements[i].length() - 1)));
				} else {
					// A word without "=" is stored with an empty value.
					setAttribute(allElements[i], "");
				}
			}
		}

		// Find the closing tag of the front tag
		currentlevel = 1;
		// Starts at level 1 just inside the front tag and walks until its matching closing tag.
		tagIndex = startFrontTag + 1;
		while (currentlevel != 0) {
			startTagIndexCandidate = text.indexOf("<", tagIndex);
			endTagIndexCandidate = text.indexOf("</", tagIndex);

			if (startTagIndexCandidate == endTagIndexCandidate) {
				tagIndex = endTagIndexCandidate + 1;
				currentlevel--;
				if (startTagIndexCandidate == -1) {
					break;
				}
			} else {
				tagIndex = startTagIndexCandidate + 1;
				currentlevel++;
			}

		}

		// A tagIndex of 0 means no closing tag was found, so the inner text runs to the end.
		if (tagIndex - 1 != -1) {
			endTagIndex = tagIndex - 1;
			text = text.substring(endFrontTag + 1, endTagIndex);
		} else {
			text = text.substring(endFrontTag + 1, text.length());
		}

		// The text becomes the inner content, so later calls walk the children. Example:
		// "<a><b></b></a>" becomes "<b></b>".
		return text;
	}

	/**
	 * Put name value pair into XmlTag Attribute table
	 * 
	 * @param name
	 *            attribute name
	 * @param value
	 *            attribute value; strings are stored with entities encoded
	 */
	public final void setAttribute(String name, Object value) {
		if (value instanceof String) {
			// "&" is replaced first, so the "&" of entities added by later steps is not escaped
			// again. CRLF is handled before "\n" so it becomes one entity. Example: "a b" is
			// stored as "a&spc;b".
			value = ((String) value).replaceAll("&", "&amp;");
			value = ((String) value).replaceAll("\\r\\n", "&crlf;");
			value = ((String) value).replaceAll("\n", "&lf;");
			value = ((String) value).replaceAll("\"", "&quot;");
			value = ((String) value).replaceAll("<", "&lt;");
			value = ((String) value).replaceAll(">", "&gt;");
			value = ((String) value).replaceAll(" ", "&spc;");
			value = ((String) value).replaceAll("\\?", "&ques;");
		}

		// Values that are not strings are stored unchanged.
		attributes.put(name, value);
	}

	/**
	 * Check if this XmlTag has a this attribute
	 * 
	 * @param name
	 *            attribute name
	 * @return boolean --- has or not
	 */
	public final boolean hasAttribute(String name) {
		return attributes.containsKey(name);
	}

	/**
	 * Get an Integer attribute
	 * 
	 * @param name
	 *            attribute name
	 * @return int attribute
	 */
	public final int getInt(String name) {
		int i = 0;
		if (attributes.containsKey(name)) {
			if (attributes.get(name) instanceof Double) {
				i = ((Double) attributes.get(name)).intValue();
			} else if (attributes.get(name) instanceof String) {
				// The stored string is parsed directly, so "1.5" throws NumberFormatException.
				// Other types, including Integer, give 0.
				i = Integer.parseInt((String) attributes.get(name));
			}
			return i;
		} else {
			return 0;
		}
	}

	/**
	 * Get a Double attribute
	 * 
	 * @param name
	 *            attribute name
	 * @return double attribute
	 */
	public final double getDouble(String name) {
		double x = 0.0;
		if (attributes.containsKey(name)) {
			if (attributes.get(name) instanceof Double) {
				x = ((Double) attributes.get(name)).doubleValue();
			} else if (attributes.get(name) instanceof String) {
				// Any type other than Double or String gives 0.0.
				x = new Double((String) attributes.get(name)).doubleValue();
			}
			return x;
		} else {
			return 0.0;
		}
	}

	/**
	 * Return a String attribute
	 * 
	 * @param name
	 *            attribute name
	 * @return String atribute
	 */
	public final String getString(String name) {
		String value;
		if (attributes.get(name) instanceof String) {
			value = EntityCodec.decode(((String) attributes.get(name)));
		} else {
			// A missing attribute comes back as the text "null".
			value = String.valueOf(attributes.get(name));
		}
		return value;
	}

	/**
	 * Return a String attribute or empty
	 * 
	 * @param name
	 *            attribute name
	 * @return String atribute
	 */
	public final String getStringOrEmpty(String name) {
		String value;
		if (!attributes.containsKey(name) || (value = getString(name)) == null) {
			return "";
		} else {
			return value;
		}
	}

	/**
	 * Gets a Color element.
	 */
	public final Color getColor(String name) {
		return getColorOrDefault(name, null);
	}

	/**
	 * Gets a Color element or default value
	 * 
	 * @param name
	 *            attribute name
	 * @param defaultValue
	 *            color returned if the attribute is missing or "NULL"
	 * @return color
	 */
	public final Color getColorOrDefault(String name, Color defaultValue) {

		if (attributes.get(name) == null) {
			return defaultValue;
		}

		// The value must be a String, or the cast throws. Only the exact text "NULL" counts as no
		// color.
		if (((String) attributes.get(name)).compareTo("NULL") == 0) {
			return defaultValue;
		}

		StringTokenizer tokens = null;
		tokens = new StringTokenizer(((String) attributes.get(name)), ",");
		tokens.countTokens();

		Color figureColor;

		// Anything other than exactly three comma parts gives black, not the default. Example:
		// "255,0,0" gives red. Spaces stored by setAttribute are encoded, so "255, 0, 0" fails in
		// parseInt.
		if (tokens.countTokens() != 3) {
			figureColor = Color.black;
		} else {
			int color1 = Integer.parseInt(tokens.nextToken());
			int color2 = Integer.parseInt(tokens.nextToken());
			int color3 = Integer.parseInt(tokens.nextToken());

			figureColor = new Color(color1, color2, color3);
		}
		return figureColor;
	}

	/**
	 * Get a Boolean attribute
	 * 
	 * @param name
	 *            attribute name
	 * @return boolean atribute
	 */
	public final boolean getBoolean(String name) {
		boolean attBoolean = false;
		if (attributes.containsKey(name)) {
			if (attributes.get(name) instanceof Boolean) {
				attBoolean = ((Boolean) attributes.get(name)).booleanValue();
			} else if (attributes.get(name) instanceof String) {
				// Only "true", in any letter case, gives true.
				attBoolean = new Boolean((String) attributes.get(name)).booleanValue();
			}
			return attBoolean;
		} else {
			return false;
		}
	}

	/**
	 * Return attribute name value pairs as a space delimited string
	 * 
	 * @return string
	 */
	public final String toAttributeString() {
		// Pairs keys() and elements() by position, relying on the two walking the unchanged table
		// in step. Values are printed in their encoded form, and every pair is followed by a
		// space.
		Enumeration elements = attributes.elements();
		Enumeration labels = attributes.keys();
		String label;
		String value;
		String returnStatement = "";

		while (elements.hasMoreElements()) {
			label = (String) labels.nextElement();
			value = String.valueOf(elements.nextElement());
			returnStatement = returnStatement + label + "=\"" + value + "\" ";

		}

		return returnStatement;
	}

}
