/*
 * Rotates the Y array of every sub-spectrum left or right by a number of points, and adds that
 * shift to the "$$ZEROPADDING" parameter. When no shift was given, apply works one out. If
 * "$GRPDLY" is present, the shift is zero and its value is kept as ph1corr. Otherwise the value
 * found in the bruker.xml resource for the DECIM and DSPFVS pair, minus the current
 * "$$ZEROPADDING", becomes the shift; the pair is read from the spectrum when it was not supplied.
 * The static helpers test whether a spectrum comes from Bruker, and apply a fresh filter to data
 * of type 2 that has no filters yet.
 */
package org.obvobex.hook.nemo.filters;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BrukerSpectraFilter extends SpectraFilter {

	/**
	 * DECIM and DSPFVS stay at -1 until they are given to the constructor or read from the
	 * spectrum in apply. A value of -1 is what makes apply read them.
	 */
	private int DECIM = -1;
	private int DSPFVS = -1;
	/**
	 * apply tests for exactly -987541212 to see whether the shift still has to be worked out. A
	 * shift passed by the caller therefore skips the lookup. After apply, this field holds the
	 * spectrum's total "$$ZEROPADDING".
	 */
	private int zeroPadding = -987541212;
	private double ph1corr = 0;

	private static final boolean DEBUG = false;
	public static final String brukerConfig = "/org/obvobex/hook/nemo/nmr/bruker.xml";
	
	/**
	 * Scans the zeropadding elements for the first one whose DECIM and DSPFVS attributes equal the
	 * arguments. Both attributes are parsed with Integer.decode, so hex such as "0x10" also
	 * matches. It returns that element's value attribute, truncated toward zero; an empty value
	 * gives 0. It returns 0 when the resource is missing, when no element matches, or when parsing
	 * or reading fails.
	 */
	private int getBrukerDMXOffset(final int decim, final int dspfvs) {

		try {
			// Obtain a DOM Document from the XML file
			final DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			final Document doc;
			final Element root;

			final InputStream is = this.getClass().getResourceAsStream(
					brukerConfig);

			if (is == null) {
				System.err.println("no access to config file");
				return 0;
			}

			// The stream is closed in finally, so it is released even when parse throws.
			try {
				doc = builder.parse(is);
			} finally {
				is.close();
			}

			root = doc.getDocumentElement();

			final NodeList list = root.getElementsByTagName("zeropadding");

			Node node;
			final int entries = list.getLength();
			int intDecim, intDspfvs;
			String strVal, strDecim;
			String strDspfvs;
			NamedNodeMap attr;
			double doubleVal = 0;

			for (int i = 0; i < entries; i++) {
				node = list.item(i);
				attr = node.getAttributes();

				strDecim = attr.getNamedItem("DECIM").getNodeValue().trim();
				strDspfvs = attr.getNamedItem("DSPFVS").getNodeValue().trim();

				intDecim = Integer.decode(strDecim);
				intDspfvs = Integer.decode(strDspfvs);

				if ((decim == intDecim) && (dspfvs == intDspfvs)) {
					strVal = attr.getNamedItem("value").getNodeValue();

					if (strVal.length() > 0) {
						doubleVal = Double.parseDouble(strVal);
					}
					// A value of "67.98" returns 67, because the int cast truncates.
					return (int) doubleVal;
				}
			}

			is.close();

		} catch (final ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (final SAXException se) {
			se.printStackTrace();
		} catch (final IOException ioe) {
			ioe.printStackTrace();
		}

		return 0;
	}

	public BrukerSpectraFilter() {
		DECIM = -1;
		DSPFVS = -1;
	}

	public BrukerSpectraFilter(final int DECIM, final int DSPFVS) {
		this.DECIM = DECIM;
		this.DSPFVS = DSPFVS;
	}

	/**
	 * A shift passed here is used as is, unless it equals the marker value that apply tests for.
	 */
	public BrukerSpectraFilter(final int zeroPadding) {
		this.zeroPadding = zeroPadding;
	}

	@Override
	public void apply(final SpectraData spectraData) {

		// Only a filter still holding the marker works out its shift. Later calls use the total
		// stored at the end of the previous call.
		if (zeroPadding == -987541212) {
			ph1corr = spectraData.getParamDouble("$GRPDLY", -1);
			// -1 is the default returned when "$GRPDLY" is absent. A stored group delay therefore
			// means no point shift, and ph1corr keeps the delay.
			if (ph1corr != -1) {
				zeroPadding = 0;
			} else {
				if (DECIM == -1) {// try to find out the right decim and dspfvs
					DECIM = (int) spectraData.getParamDouble("$DECIM", 0);
					DSPFVS = (int) spectraData.getParamDouble("$DSPFVS", 0);
				}
				ph1corr = spectraData.getParamDouble("$$ZEROPADDING", 0);
				// For example, a table value of 68 with a stored "$$ZEROPADDING" of 3.4 gives a
				// shift of 68 - 3 = 65. The next step then leaves ph1corr at 0.4, since only the
				// fractional part is kept.
				zeroPadding = getBrukerDMXOffset(DECIM, DSPFVS)
						- (int) spectraData.getParamDouble("$$ZEROPADDING", 0);
				ph1corr -= (int) ph1corr;
			}
		}

		// A positive shift rotates the data left and first raises the parameter by the shift. With
		// 5 points and a shift of 2, [a,b,c,d,e] becomes [c,d,e,a,b]. zeroPadding must not exceed
		// nbPoints, or arraycopy throws.
		if (zeroPadding > 0) {
			spectraData.setParamDouble("$$ZEROPADDING", zeroPadding
					+ (int) spectraData.getParamDouble("$$ZEROPADDING", 0));
			final int nbPoints = spectraData.getNbPoints();
			final double[] tmp2 = new double[nbPoints];

			final int nbSubSpectra = spectraData.getNbSubSpectra();

			double[] tmp;
			/**
			 * shifts the array for zeroPadding points to the left
			 */

			for (int elt = 0; elt < nbSubSpectra; elt++) {
				// tmp2 is shared by all sub-spectra because it is fully overwritten each time. The
				// result is copied back into the array obtained from getSubSpectraDataY; no setter
				// is called.
				tmp = spectraData.getSubSpectraDataY(elt);
				System.arraycopy(tmp, zeroPadding, tmp2, 0, nbPoints
						- zeroPadding);
				System.arraycopy(tmp, 0, tmp2, nbPoints - zeroPadding,
						zeroPadding);
				System.arraycopy(tmp2, 0, tmp, 0, nbPoints);
			}

		} else if ((zeroPadding < 0)
				&& ((zeroPadding + (int) spectraData.getParamDouble(
						"$$ZEROPADDING", 0)) >= 0)) {
			// A negative shift rotates the data right. It runs only when adding the shift to the
			// stored padding leaves it non-negative. With 5 points and a shift of -2, [a,b,c,d,e]
			// becomes [d,e,a,b,c].
			spectraData.setParamDouble("$$ZEROPADDING", zeroPadding
					+ (int) spectraData.getParamDouble("$$ZEROPADDING", 0));
			final int nbPoints = spectraData.getNbPoints();
			final double[] tmp2 = new double[nbPoints];
			final int nbSubSpectra = spectraData.getNbSubSpectra();

			double[] tmp;
			/**
			 * the last -zeroPadding points will be placed to the left
			 */

			for (int elt = 0; elt < nbSubSpectra; elt++) {
				tmp = spectraData.getSubSpectraDataY(elt);
				System.arraycopy(tmp, nbPoints + zeroPadding, tmp2, 0,
						-zeroPadding);
				System.arraycopy(tmp, 0, tmp2, -zeroPadding, nbPoints
						+ zeroPadding);
				System.arraycopy(tmp2, 0, tmp, 0, nbPoints);
			}
		}

		// Whichever branch ran, or if none did, the field now holds the spectrum's total padding,
		// and getScriptingCommand writes out that value.
		zeroPadding = (int) spectraData.getParamDouble("$$ZEROPADDING", 0);

		// When jsonResult exists, an entry with this filter's command and status OK is appended at
		// its next index.
		if (jsonResult != null) {
			final JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("filter", getScriptingCommand());
				jsonObj.put("status", "OK");
				jsonObj.put("value", 0);
				jsonResult.put(jsonResult.length(), jsonObj);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public double getPh1corr() {
		return ph1corr;
	}

	public void setPh1corr(double ph1corr) {
		this.ph1corr = ph1corr;
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.VENDOR_SPECIFIC;
	}

	@Override
	public String getScriptingCommand() {
		return getCommandName() + "(spectraData," + zeroPadding + ");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// Applies only to data type 2 that has no VENDOR_SPECIFIC filter yet, so the shift is not
		// applied twice.
		if ((spectraData.getDataType() == 2)
				&& (spectraData
						.getAppliedFilterByFilterType(FilterType.VENDOR_SPECIFIC) == null)) {
			return true;
		}

		return false;
	}

	@Override
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.VENDOR_BRUKER;
	}

	/**
	 * Searches the ORIGIN parameter for "bruker", ignoring case. A missing ORIGIN defaults to ""
	 * and so gives false.
	 */
	public static boolean isBrukerSpectrum(final SpectraData spectraData) {
		String origin = spectraData.getParamString("ORIGIN", "");
		origin = origin.toLowerCase();
		if (origin.indexOf("bruker") != -1) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true without doing anything unless the data is type 2 with an empty filter list. In
	 * that case it returns applyFilter's result for a filter that works out its own shift.
	 */
	public static boolean applyBrukerIfNeeded(SpectraData spectraData) {
		if ((spectraData.getDataType() == 2)
				&& spectraData.getAppliedFilters().size() == 0) {
			return spectraData.applyFilter(new BrukerSpectraFilter());
		}

		return true;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return true;
	}

	public int getZeroPadding() {
		return zeroPadding;
	}

	public void setZeroPadding(int zeroPadding) {
		this.zeroPadding = zeroPadding;
	}

	/**
	 * Rounds down, so 2.7 gives 2 and -2.3 gives -3.
	 */
	public void setZeroPadding(double zeroPadding) {
		this.zeroPadding = (int) Math.floor(zeroPadding);
	}
}
