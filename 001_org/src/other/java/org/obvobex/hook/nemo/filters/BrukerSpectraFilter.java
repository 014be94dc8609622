/*
 * Reverses the shift that a vendor digital filter puts on time-domain data by rotating every
 * sub-spectrum circularly. apply finds the shift once. A set $GRPDLY means no shift. Otherwise the
 * shift is the value that lookupZeroPadding reads from an XML resource for the DECIM/DSPFVS pair,
 * minus the shift already recorded in $$ZEROPADDING. After rotating, the new total is written back
 * to $$ZEROPADDING and into the zeroPadding field. The scripting command reports that field, and
 * the static helpers decide when the filter should run.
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

/**
 * Bruker specific processing: compensates the digital filter delay by a circular shift of the data,
 * using the zero padding found in the Bruker configuration file.
 */
public class BrukerSpectraFilter extends SpectraFilter {
  /**
   * -1 makes apply read this value from the $DECIM parameter, and dspFvs is read from $DSPFVS at
   * the same time.
   */
  private int decimation = -1;
  private int dspFvs = -1;
  /**
   * apply tests for exactly this value. While the field holds it, apply derives the shift from the
   * spectrum parameters instead of using the field.
   */
  private int zeroPadding = -987541212;
  /**
   * Holds either the $GRPDLY value or the fractional part of $$ZEROPADDING, depending on which
   * path apply took.
   */
  private double ph1corr = 0.;

  /**
   * Absolute classpath resource, loaded through this class by lookupZeroPadding.
   */
  public static final String brukerConfig = "/org/obvobex/hook/nemo/nmr/bruker.xml";

  /**
   * 
   * @param decimation
   * @param dspFvs
   * @return the zero padding for these parameters, 0 if not found
   */
  private int lookupZeroPadding(final int decimation, final int dspFvs) {
    // try to read in the configuration file
    try {
      // Returns 0 when the resource is missing, when no entry matches, or when parsing or reading
      // fails; the caught exceptions are printed rather than rethrown.
      final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // external entities are not resolved
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final DocumentBuilder db = dbf.newDocumentBuilder();
      final InputStream inf = getClass().getResourceAsStream(brukerConfig);
      if (inf == null) {
        System.err.println("no access to config file");
        return 0;
      }
      try {
      final Document doc = db.parse(inf);
      final Element docEle = doc.getDocumentElement();
      final NodeList nl = docEle.getElementsByTagName("zeropadding");

      // get all nodes with "zeropadding" element
      final int size = nl.getLength();
      for (int i = 0; i < size; i++) {
        final Node el = nl.item(i);
        final NamedNodeMap atr = el.getAttributes();
        final String decim = atr.getNamedItem("DECIM").getNodeValue().trim();
        final String dspfvs = atr.getNamedItem("DSPFVS").getNodeValue().trim();
        // Integer.decode also accepts hexadecimal (0x) and octal (leading 0) forms of the
        // attributes.
        final int dd = Integer.decode(decim).intValue();
        final int dd2 = Integer.decode(dspfvs).intValue();
        // Stops at the first entry whose DECIM and DSPFVS both match.
        if (decimation == dd && dspFvs == dd2) {

          final String dt = atr.getNamedItem("value").getNodeValue();
          double value = 0;
          // An empty value attribute counts as 0.
          if (dt.length() > 0) {
            value = Double.parseDouble(dt);
          }

          // The cast truncates, so a value of 12.7 gives 12.
          return (int) value;
        }
      }
      } finally {
        // Runs on the early return from the loop as well, so the stream is closed in every case.
        inf.close();
      }
    } catch (final ParserConfigurationException e) {
      e.printStackTrace();
    } catch (final SAXException e) {
      e.printStackTrace();
    } catch (final IOException e) {
      e.printStackTrace();
    }

    return 0;
  }

  /**
   * Leaves zeroPadding at its marker value, so apply derives everything from the spectrum
   * parameters.
   */
  public BrukerSpectraFilter() {
    super();
    decimation = -1;
    dspFvs = -1;
  }

  /**
   * 
   * @param decimation
   * @param dspFvs
   */
  public BrukerSpectraFilter(final int decimation, final int dspFvs) {
    super();
    this.decimation = decimation;
    this.dspFvs = dspFvs;
  }

  /**
   * 
   * @param zerofill
   */
  public BrukerSpectraFilter(final int zerofill) {
    super();
    // A fixed shift skips the lookup: apply rotates by this many points directly.
    zeroPadding = zerofill;
  }

  @Override
  public void apply(final SpectraData sd) {
    // If the lookup yields 70 and $$ZEROPADDING is 12.5, then ph1corr = 12.5 - 12 = 0.5 and the
    // shift is 70 - 12 = 58.
    if (zeroPadding == -987541212) {
      ph1corr = sd.getParamDouble("$GRPDLY", -1);
      if (ph1corr != -1) {
        zeroPadding = 0;
      } else {
        if (decimation == -1) {
          decimation = (int) sd.getParamDouble("$DECIM", 0);
          dspFvs = (int) sd.getParamDouble("$DSPFVS", 0);
        }
        ph1corr = sd.getParamDouble("$$ZEROPADDING", 0);
        zeroPadding = lookupZeroPadding(decimation, dspFvs) - (int) sd.getParamDouble("$$ZEROPADDING", 0);
        ph1corr = ph1corr - (int) ph1corr;
      }
    }

    final int size = sd.getNbPoints();
    // Rotates left: with 5 points and a shift of 2, [a,b,c,d,e] becomes [c,d,e,a,b]. The shift
    // must not exceed the number of points, or arraycopy throws.
    if (zeroPadding > 0) {
      // Records the cumulative shift, so in the example above $$ZEROPADDING becomes 58 + 12 = 70.
      sd.setParamDouble("$$ZEROPADDING", zeroPadding + (int) sd.getParamDouble("$$ZEROPADDING", 0));
      // One buffer serves every sub-spectrum because each pass overwrites it completely.
      final double[] t = new double[size];
      final int nbSubSpectrs = sd.getNbSubSpectra();
      for (int element = 0; element < nbSubSpectrs; element++) {
        final double[] y = sd.getSubSpectraDataY(element);
        System.arraycopy(y, zeroPadding, t, 0, size - zeroPadding);
        System.arraycopy(y, 0, t, size - zeroPadding, zeroPadding);
        System.arraycopy(t, 0, y, 0, size);
      }
    } else if (zeroPadding < 0) {
      // A negative shift is applied only when the recorded total stays at or above zero. It
      // rotates right, so [a,b,c,d,e] shifted by -2 becomes [d,e,a,b,c].
      if (zeroPadding + (int) sd.getParamDouble("$$ZEROPADDING", 0) >= 0) {
        sd.setParamDouble("$$ZEROPADDING", zeroPadding + (int) sd.getParamDouble("$$ZEROPADDING", 0));
        final double[] t = new double[size];
        final int nbSubSpectrs = sd.getNbSubSpectra();
        for (int element = 0; element < nbSubSpectrs; element++) {
          final double[] y = sd.getSubSpectraDataY(element);
          System.arraycopy(y, size + zeroPadding, t, 0, -zeroPadding);
          System.arraycopy(y, 0, t, -zeroPadding, size + zeroPadding);
          System.arraycopy(t, 0, y, 0, size);
        }
      }
    }
    // The field now holds the recorded total, not the shift just made. A later apply on this
    // instance no longer sees the marker and rotates by that total.
    zeroPadding = (int) sd.getParamDouble("$$ZEROPADDING", 0);

    if (jsonResult != null) {

      final JSONObject jo = new JSONObject();
      try {
        jo.put("filter", getScriptingCommand());
        jo.put("status", "OK");
        jo.put("value", 0);
        jsonResult.put(jsonResult.length(), jo);
      } catch (final JSONException e) {
        e.printStackTrace();
      }

    }

  }

  public double getPh1corr() {
    return ph1corr;
  }

  public void setPh1corr(final double ph1corr) {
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

  /**
   * Only if the data type is 2 and no vendor specific filter has been applied yet
   * 
   * @param sd
   * @return
   */
  @Override
  public boolean isApplicable(final SpectraData sd) {
    // Runs only on data type 2 that has no vendor specific filter yet.
    if (sd.getDataType() == 2 && sd.getAppliedFilterByFilterType(FilterType.VENDOR_SPECIFIC) == null) {
      return true;
    }
    return false;
  }

  @Override
  public SpecificFilterType getSpecificFilterType() {
    return SpecificFilterType.VENDOR_BRUKER;
  }

  /**
   * 
   * @param spectra
   * @return true if the ORIGIN parameter contains "bruker"
   */
  public static boolean isBrukerSpectrum(final SpectraData spectra) {
    // A case-insensitive substring test on ORIGIN; a missing ORIGIN gives "" and so false.
    final String origin = spectra.getParamString("ORIGIN", "").toLowerCase();
    if (origin.indexOf("bruker") != -1) {
      return true;
    }
    return false;
  }

  /**
   * 
   * @param spectra
   * @return
   */
  public static boolean applyBrukerIfNeeded(final SpectraData spectra) {
    boolean ok = true;
    // Stricter than isApplicable: it runs only when no filter of any kind has been applied. It
    // returns true when nothing was attempted.
    if (spectra.getDataType() == 2 && spectra.getAppliedFilters().size() == 0) {
      ok = spectra.applyFilter(new BrukerSpectraFilter());
    }
    return ok;
  }

  @Override
  public boolean satisfyPrerequisites(final SpectraData sd) {
    return true;
  }

  /**
   * Zero Padding getter
   * 
   * @return
   */
  public int getZeroPadding() {
    return zeroPadding;
  }

  /**
   * Zero Padding setter
   * 
   * @param zeroPadding
   */
  public void setZeroPadding(final int zeroPadding) {
    this.zeroPadding = zeroPadding;
  }

  /**
   * Zero padding setter, when called as double
   * 
   * @param zeroPadding2
   */
  public void setZeroPadding(final double zeroPadding2) {
    // floor rounds toward negative infinity: 2.9 gives 2 and -2.5 gives -3.
    zeroPadding = (int) Math.floor(zeroPadding2);
  }

}
