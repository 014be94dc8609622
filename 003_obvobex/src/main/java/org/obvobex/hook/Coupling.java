/*
 * Holds one coupling value and converts arrays of couplings to and from comma-separated text.
 * encodeValues joins the values and Base64-encodes them, and decodeValues decodes the text and
 * hands it to parseValues.
 */
package org.obvobex.hook;

import java.io.IOException;

import net.iharder.Base64;

public class Coupling {
  double value;

  // constructor for SmartPeakPicking.java
  Coupling(SmartPeakPicking parent, double value, String type) {
    // Only value is stored; parent and type are ignored.
    this.value = value;
  }

  public final double getValue() {
    return value;
  }

  public Coupling() {
  }

  /**
   * Parses a comma-separated list of coupling values.
   * @param couplingString comma-separated values
   * @return double array with couplings
   */
  public static double[] parseValues(String couplingString) {
    String[] tmp;
    double[] couplings;
    // An empty string splits into one empty token, so Double.parseDouble throws
    // NumberFormatException.
    tmp = couplingString.split(",");
    couplings = new double[tmp.length];
    for (int i = 0; i < tmp.length; i++) {
      couplings[i] = Double.parseDouble(tmp[i]);

    }
    return couplings;
  }

  public static String encodeValues(double[] couplings) {
    try {
      StringBuffer val = new StringBuffer();
      for (double p : couplings) {
        if (val.length() != 0) {
          val.append(",");
        }
        // Strips a trailing dot and zeros, so 7.0 is written as 7 while 7.25 is unchanged.
        val.append(String.valueOf(p).replaceAll("\\.0*$", ""));
      }
      return (Base64.encodeBytes(val.toString().getBytes(), 2));
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * @param couplingString base64 encoded coupling string
   * @return coupling values
   */
  public static double[] decodeValues(String couplingString) {
    double[] couplings = null;
    try {
      // Any failure while decoding or parsing is printed, and null is returned.
      couplings = parseValues(new String(Base64.decode(couplingString)));

    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return couplings;
  }

}
