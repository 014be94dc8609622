/*
 * Builds JCAMP-DX text from a SpectraData object. The string overload turns a format name into one
 * of the FORMAT_ codes and hands off to the int overload. That overload derives integer scale
 * factors for X and Y, writes the shared header, and then follows one of two paths. NTUPLES writes
 * one page per sub-spectrum, selecting each in turn through setActiveElement. SIMPLE writes a
 * single block from element 0. Both paths use the static Encoder methods for XY data and set the
 * active element back to 0 before returning. Any other type string yields null.
 */
package org.obvobex.hook.nemo.functions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import org.obvobex.hook.converter.Encoder;
import org.obvobex.hook.JsFunctionBase;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.SpectraVariable;

/**
 * Converts Hook SpectraData to JCAMP format, using the compression defined in the Encoder class.
 */
public class SpectraData2Jcamp extends JsFunctionBase {

    /**
     * Codes picked by the string overload and matched by the switch statements in the int
     * overload; values run from 1 to 6.
     */
    public final static int FORMAT_FIX = 1;
    public final static int FORMAT_SQZ = 2;
    public final static int FORMAT_DIF = 3;
    public final static int FORMAT_DIFDUP = 4;
    public final static int FORMAT_CSV = 5;
    public final static int FORMAT_PAC = 6;
    /**
     * Used for any name the string overload does not match.
     */
    public final static int FORMAT_DEFAULT = FORMAT_FIX;

    /**
     * Converts a SpectraData list into a JCAMP file
     * 
     * @param data
     *            SpectraData
     * @param sFormat
     *            name of the encoding (FIX, SQZ, DIF, DIFDUP, CSV, PAC), FIX if not recognized
     * @param factor
     *            Y factor; it is adjusted if the encoded values would overflow or lose too much resolution
     * @param type
     *            type of output JCAMP SIMPLE or NTUPLES, SIMPLE if empty
     * @param addparam
     *            array of string containing parameters to be included in the JCAMP
     * @return the JCAMP text, or null if the type is not recognized
     */
    public String convert(SpectraData data, String sFormat, double factor, String type, String[] addparam) {
        // sFormat must not be null, since toUpperCase is called on it directly.
        int format;
        String upperFormat = sFormat.toUpperCase().trim();
        // Set before the checks so an unmatched name stays FIX. The names are distinct, so at most
        // one check matches. For example " dif " trims and uppercases to DIF, giving 3.
        format = FORMAT_DEFAULT;
        if (upperFormat.equalsIgnoreCase("FIX")) {
            format = FORMAT_FIX;
        } ;
        if (upperFormat.equalsIgnoreCase("SQZ")) {
            format = FORMAT_SQZ;
        } ;
        if (upperFormat.equalsIgnoreCase("DIF")) {
            format = FORMAT_DIF;
        } ;
        if (upperFormat.equalsIgnoreCase("DIFDUP")) {
            format = FORMAT_DIFDUP;
        } ;
        if (upperFormat.equalsIgnoreCase("CSV")) {
            format = FORMAT_CSV;
        } ;
        if (upperFormat.equalsIgnoreCase("PAC")) {
            format = FORMAT_PAC;
        } ;
        // Logs both the raw name and the code it resolved to, which shows when an unknown name
        // fell back to FIX.
        appendInfo("SpectraData2Jcamp.convert", "Encode format:" + sFormat + "(" + format + ")");
        return convert(data, format, factor, type, addparam);
    }

    /**
     * type is compared exactly and case-sensitively with "NTUPLES" and "SIMPLE", so "simple"
     * returns null. A code outside 1 to 6 falls back to FIX with a warning, but only where XY data
     * is actually encoded.
     */
    public String convert(SpectraData data, int encodeFormat, double factor, String type, String[] addparam) {

        if (type == null || type.length() == 0) {
            type = "SIMPLE";
        }

        String newline;
        StringBuffer jcampText = new StringBuffer();
        String ownerText;
        double yfactor, xfactor;
        SpectraVariable xVariable;
        SpectraVariable yVariable;
        SpectraVariable zVariable;

        // Starts from element 0 before anything is read; the NTUPLES loop moves the active element
        // later.
        data.setActiveElement(0);
        xVariable = data.getSpectraVariable(0);
        yVariable = data.getSpectraVariable(1);
        // Every header and data line ends with CR LF.
        newline = "\r\n";

        // keep the encoded integers within range and with at least 16 steps between min and max
        yfactor = factor / data.getParamDouble("YFACTOR", 1);
        if ((data.getMaxY() * yfactor) >= 1073741823) {
            // Caps the largest scaled value at about 2^30, half of Integer.MAX_VALUE. For example,
            // maxY 2e9 gives yfactor ≈ 0.537 and a scaled max of about 1.07e9.
            yfactor = 2147483647 / (2 * data.getMaxY());
        } ;

        // This runs after the overflow check and can override it. If a nonzero data range spans
        // fewer than 16 integer steps, it is stretched to exactly 16. For example, max 1 and min 0.5
        // with yfactor 1 gives 0.5 < 16, so yfactor becomes 32.
        if (data.getMaxY() != data.getMinY() && Math.abs(data.getMaxY() - data.getMinY()) * yfactor < 16) {
            yfactor = 16 / (Math.abs(data.getMaxY() - data.getMinY()));
        }

        // Scaling by the inverse interval turns X positions into point counts. For example,
        // interval 0.5 and firstX 10 give xfactor 2, so the encoder gets first 20 and step 1. An
        // interval of 0 makes xfactor Infinity.
        xfactor = 1 / data.getInterval();
        // Keeping xfactor positive leaves the sign in interval*xfactor, which is -1 for descending
        // data, while the written FACTOR stays positive.
        xfactor = Math.abs(xfactor);

        jcampText.append("##TITLE= " + data.getTitle() + newline);
        jcampText.append("##JCAMP-DX= 5.00\t$$Hook4 tools, March 4 2014" + newline);
        // The parameter is looked up with the key "##OWNER=" itself. The empty default means the
        // OWNER line is written even when the parameter is absent.
        ownerText = data.getParamString("##OWNER=", "");
        jcampText.append("##OWNER= " + ownerText + newline);

        jcampText.append("##DATATYPE= " + data.getDataTypeAsString() + newline);

        if (type.compareTo("NTUPLES") == 0) {
            // The third variable descriptor is read only on this path, for the generic VAR_NAME,
            // SYMBOL and PAGE lines.
            zVariable = data.getSpectraVariable(2);
            jcampText.append("##DATA CLASS= NTUPLES" + newline);
            jcampText.append("##NUM DIM= 2" + newline);
            // Trimmed once and reused for the NTUPLES and END NTUPLES lines and, cut by
            // substring(4), for the REAL/IMAG names.
            String dataType = data.getDataTypeAsString().trim();

            boolean REAL_IMAG = false;

            // find the most common X units
            Hashtable units = new Hashtable();
            String mostCommonUnits;
            for (int index = 0; index < data.getNbSubSpectra(); index++) {
                data.setActiveElement(index);
                if (units.containsKey(data.getXUnits())) {
                    units.put(data.getXUnits(), new Integer(((Integer) units.get(data.getXUnits())).intValue() + 1));
                } else {
                    units.put(data.getXUnits(), new Integer(1));
                }
            }

            // Hashtable enumeration order is not defined and the strict greater-than keeps the key
            // seen first, so a tie goes to whichever key enumerates first. With no sub-spectra,
            // nextElement throws NoSuchElementException.
            Enumeration enumer = units.keys();
            mostCommonUnits = (String) enumer.nextElement();
            while (enumer.hasMoreElements()) {
                String temp = (String) enumer.nextElement();
                if (((Integer) units.get(temp)).intValue() > ((Integer) units.get(mostCommonUnits)).intValue()) {
                    mostCommonUnits = temp;
                }
            }
            // Finds the first sub-spectrum with the winning units. That unit string was counted
            // from these same sub-spectra, so a match is found when getXUnits returns the same
            // values on both passes.
            int mostCommonUnitPos1 = -1;
            for (int index = 0; index < data.getNbSubSpectra(); index++) {
                data.setActiveElement(index);
                if (data.getXUnits().compareTo(mostCommonUnits) == 0) {
                    mostCommonUnitPos1 = index;
                    break;
                }
            }

            // The NMR parameters and the FIRST and LAST values below are read from this
            // sub-spectrum, not from element 0.
            data.setActiveElement(mostCommonUnitPos1);

            if (data.getDataTypeAsString().contains("NMR")) {

                jcampText.append("##.OBSERVE FREQUENCY= " + data.getParamDouble("observefrequency", 0) + newline);
                jcampText.append("##.OBSERVE NUCLEUS= ^" + data.getNucleus() + newline);
                jcampText.append("##$DECIM= " + data.getParamDouble("$DECIM", 0) + newline);
                jcampText.append("##$DSPFVS= " + data.getParamDouble("$DSPFVS", 0) + newline);
                jcampText.append("##$FCOR= " + (int) data.getParamDouble("$FCOR", 0) + newline);
                // $SW_h takes precedence over $SW_p; when neither is present no line is written.
                if (data.containsParam("$SW_h")) {
                    jcampText.append("##$SW_h= " + data.getParamDouble("$SW_h", 0) + newline);
                } else if (data.containsParam("$SW_p")) {
                    jcampText.append("##$SW_p= " + data.getParamDouble("$SW_p", 0) + newline);
                }
                jcampText.append("##$SW= " + data.getParamDouble("$SW", 0) + newline);
                jcampText.append("##$TD= " + (int) data.getParamDouble("$TD", 0) + newline);
                jcampText.append("##$BF1= " + data.getParamDouble("$BF1", 0) + newline);

                jcampText.append("##.DIGITISER RES= " + data.getParamInt(".DIGITISER RES", 0) + newline);
                jcampText.append("##.PULSE SEQUENCE= " + data.getParamString(".PULSE SEQUENCE", "") + newline);
                jcampText.append("##.SOLVENT NAME= " + data.getParamString(".SOLVENT NAME", "") + newline);

                jcampText.append("##$NUC1= <" + data.getNucleus() + ">" + newline);
                // A stored 2D X frequency replaces $SFO1 for the direct dimension.
                if (data.containsParam("2D_X_FREQUENCY")) {
                    jcampText.append("##$SFO1= " + data.getParamDouble("2D_X_FREQUENCY", 0) + newline);
                } else {
                    jcampText.append("##$SFO1= " + data.getParamDouble("$SFO1", 0) + newline);
                }
                if (data.containsParam("2D_X_OFFSET")) {
                    jcampText.append("##$OFFSET= " + data.getParamDouble("2D_X_OFFSET", 0) + newline);
                }
                // Writes a second $NUC1 and $SFO1 pair for the indirect dimension, using nucleus 2
                // and the 2D Y frequency, between $$ comment markers.
                if (data.is2D()) {
                    jcampText.append("$$Parameters for 2D NMR Spectrum" + newline);
                    jcampText.append("##$NUC1= <" + data.getNucleus(2) + ">" + newline);
                    if (data.containsParam("2D_Y_FREQUENCY")) {
                        jcampText.append("##$SFO1= " + data.getParamDouble("2D_Y_FREQUENCY", 0) + newline);
                        jcampText.append("##$SFO2= " + data.getParamDouble("2D_Y_FREQUENCY", 0) + newline);
                        jcampText.append("##$BF2= " + data.getParamDouble("2D_Y_FREQUENCY", 0) + newline);
                    }
                    if (data.containsParam("2D_Y_OFFSET")) {
                        jcampText.append("##$OFFSET= " + data.getParamDouble("2D_Y_OFFSET", 0) + newline);
                    }
                    jcampText.append("$$End of Parameters for 2D NMR Spectrum" + newline);
                }
            }
            jcampText.append("##NTUPLES=\t" + dataType + newline);

            // several 1D NMR subspectra are written as real/imaginary pages
            if (!data.is2D() && data.getNbSubSpectra() > 1 && data.getDataTypeAsString().contains("NMR")) {
                REAL_IMAG = true;
            }

            if (REAL_IMAG) {
                // substring(4) drops the first four characters of the data type. For example, "NMR
                // SPECTRUM" yields "SPECTRUM/REAL" and "SPECTRUM/IMAG".
                jcampText.append("##VAR_NAME=\t" + data.getXUnits() + ",\t" + dataType.substring(4) + "/REAL,\t" + dataType.substring(4) + "/IMAG" + newline);
            } else {
                if (data.is2D()) {
                    jcampText.append("##VAR_NAME=\tFREQUENCY1,\tFREQUENCY2,\tSPECTRUM" + newline);
                } else {
                    // Outside NMR real/imaginary and 2D data, the columns come straight from the
                    // three variable descriptors.
                    jcampText.append("##VAR_NAME=\t" + xVariable.name + ",\t" + yVariable.name + ",\t" + zVariable.name + newline);
                }
            }
            if (REAL_IMAG) {
                jcampText.append("##SYMBOL=\tX,\tR,\tI" + newline);
            } else {
                if (data.is2D()) {
                    jcampText.append("##SYMBOL=\tF1,\tF2,\tY" + newline);
                } else {
                    jcampText.append("##SYMBOL=\t" + xVariable.symbol + ",\t" + yVariable.symbol + ",\t" + zVariable.symbol + newline);
                }

            }
            if (!REAL_IMAG && data.is2D()) {
                jcampText.append("##.NUCLEUS=\t" + data.getNucleus(2) + ",\t" + data.getNucleus(1) + newline);
            }
            if (REAL_IMAG) {
                jcampText.append("##VAR_TYPE=\tINDEPENDENT,\tDEPENDENT,\tDEPENDENT" + newline);
            } else {
                if (data.is2D()) {
                    jcampText.append("##VAR_TYPE=\tINDEPENDENT,\tINDEPENDENT,\tDEPENDENT" + newline);
                } else {
                    jcampText.append("##VAR_TYPE=\t" + xVariable.type + ",\t" + yVariable.type + ",\t" + zVariable.type + newline);
                }
            }
            // CSV and PAC write plain decimals, so the dependent columns are declared AFFN. The
            // other encodings declare ASDF.
            if (encodeFormat == FORMAT_CSV || encodeFormat == FORMAT_PAC) {
                jcampText.append("##VAR_FORM=\tAFFN,\tAFFN,\tAFFN" + newline);
            } else {
                if (REAL_IMAG) {
                    jcampText.append("##VAR_FORM=\tAFFN,\tASDF,\tASDF" + newline);
                } else {
                    if (data.is2D()) {
                        jcampText.append("##VAR_FORM=\tAFFN,\tAFFN,\tASDF" + newline);
                    } else {
                        jcampText.append("##VAR_FORM=\tAFFN,\tASDF,\tASDF" + newline);
                    }
                }
            }
            // Multiplies the F1 range only for 2D data whose X units are exactly "PPM". It uses
            // 2D_Y_FREQUENCY, default 1, so firstY 10 at 400 is written as 4000, matching the HZ
            // unit declared for F1.
            double scaley = 1.0;
            if (REAL_IMAG) {
                jcampText.append("##VAR_DIM=\t" + data.getNbPoints() + ",\t" + data.getNbPoints() + ",\t" + data.getNbPoints() + newline);
            } else {
                if (data.is2D()) {
                    jcampText.append("##VAR_DIM=\t" + data.getNbSubSpectra() + ",\t" + data.getNbPoints() + ",\t" + data.getNbPoints() + newline);
                } else {
                    jcampText.append("##VAR_DIM=\t" + xVariable.dimension + ",\t" + yVariable.dimension + ",\t" + zVariable.dimension + newline);
                }
            }
            if (REAL_IMAG) {
                jcampText.append("##UNITS=\t" + data.getXUnits() + ",\t" + data.getYUnits() + ",\t" + data.getYUnits() + newline);
            } else {
                if (data.is2D()) {
                    jcampText.append("##UNITS=\tHZ,\t" + data.getXUnits() + ",\tARBITRARY UNITS" + newline);
                    if ("PPM".equals(data.getXUnits())) {
                        scaley = data.getParamDouble("2D_Y_FREQUENCY", 1.0);
                    }
                } else {
                    jcampText.append("##UNITS=\t" + xVariable.unit + ",\t" + yVariable.unit + ",\t" + zVariable.unit + newline);
                }
            }
            if (REAL_IMAG) {
                // Readers multiply the encoded integers by these reciprocals. For example, yfactor
                // 32 is written as 0.03125.
                jcampText.append("##FACTOR=\t" + 1 / xfactor + ",\t" + (1 / yfactor) + ",\t" + (1 / yfactor) + newline);
            } else {
                if (data.is2D()) {
                    jcampText.append("##FACTOR=\t1,\t" + (1 / xfactor) + ",\t" + (1 / yfactor) + newline);
                } else {
                    // This generic line lists two factors, X and Y, while the other lines here
                    // list three columns.
                    jcampText.append("##FACTOR=\t" + 1 / xfactor + ",\t" + (1 / yfactor) + newline);
                }
            }
            if (REAL_IMAG) {
                // These values come from the sub-spectrum selected by the most-common-units
                // search.
                jcampText.append("##FIRST=\t" + data.getFirstX() + ",\t" + data.getY(0) + ",\t0" + newline);
            } else {
                if (data.is2D()) {
                    jcampText.append("##FIRST=\t" + data.getParamDouble("firstY", 0) * scaley + ",\t" + data.getFirstX() + ",\t" + data.getY(0) + newline);
                } else {
                    jcampText.append("##FIRST=\t" + xVariable.first + ",\t" + yVariable.first + ",\t" + zVariable.first + newline);
                }
            }
            if (REAL_IMAG) {
                jcampText.append("##LAST=\t" + data.getLastX() + ",\t0,\t0" + newline);
            } else {
                if (data.is2D()) {
                    jcampText.append("##LAST=\t" + data.getParamDouble("lastY", 0) * scaley + ",\t" + data.getLastX() + ",\t" + data.getY(data.getNbPoints() - 1) + newline);
                } else {
                    jcampText.append("##LAST=\t" + xVariable.last + ",\t" + yVariable.last + ",\t" + zVariable.last + newline);
                }
            }

            // tempY is the F1 value of the current page and IncreaseY the step between pages. For
            // example, firstY 0, lastY 9 and 10 sub-spectra give a step of 1. With a single
            // sub-spectrum the double division by zero yields Infinity or NaN.
            double tempY = 0;
            double IncreaseY = 0;
            if (data.is2D() && data.getDataTypeAsString().contains("NMR")) {
                tempY = data.getParamDouble("firstY", 0) * scaley;
                IncreaseY = data.getParamDouble("lastY", 0) * scaley;
                IncreaseY = (IncreaseY - tempY) / (data.getNbSubSpectra() - 1);
            }

            // Each pass selects one sub-spectrum, so every getter in the loop body reads that
            // page's data.
            for (int index = 0; index < data.getNbSubSpectra(); index++) {
                int[] y;
                data.setActiveElement(index);
                if (data.is2D() && data.getDataTypeAsString().contains("NMR")) {
                    // Printed before the increment below, so the first page carries firstY and the
                    // last carries lastY.
                    jcampText.append("##PAGE= F1=" + tempY + newline);

                } else {

                    String pageValue;
                    // Falls back to the 1-based page number, so the third sub-spectrum without a
                    // PAGE parameter gets 3.
                    pageValue = data.getSubParamString("PAGE", String.valueOf(index + 1));
                    jcampText.append("##PAGE= " + zVariable.symbol + "=" + pageValue + newline);
                }

                // Copies every sub-spectrum parameter into the page header. PAGE is skipped
                // because it was written just above.
                for (String param : (Set<String>) data.getSubParametersKeySet()) {
                    if (!(param).equals("PAGE")) {
                    	String test = data.getSubParamString(param, "");
                        jcampText.append("##" + param + "= " + test + newline);
                    }
                }

                // Advanced after PAGE is written, so the next page gets the next F1 value.
                tempY = tempY + IncreaseY;
                if (data.is2D() && data.getDataTypeAsString().contains("NMR")) {

                    // Each 2D NMR page repeats the global firstY, not the page's own F1 value.
                    jcampText.append("##FIRST=\t" + data.getParamDouble("firstY", 0) * scaley + ",\t" + data.getFirstX() + ",\t" + data.getY(0) + newline);
                }

                jcampText.append("##DATA TABLE= ");
                // Peak pages are written as raw, unscaled X,Y pairs, whatever encodeFormat says.
                if (data.isDataClassPeak()) {
                    jcampText.append("(XY..XY), PEAKS" + newline);

                    for (int pos1 = 0; pos1 < data.getNbPoints(); pos1++) {
                        jcampText.append(data.getX(pos1) + ", " + data.getY(pos1) + newline);
                    } ;

                } else if (data.isDataClassXY()) {
                    if (data.getDataTypeAsString().contains("NMR")) {
                        if (data.is2D()) {
                            jcampText.append("(F2++(Y..Y)), PROFILE" + newline);
                        } else {
                            if (index % 2 == 0) {
                                jcampText.append("(X++(R..R)), XYDATA" + newline);
                            } else {
                                jcampText.append("(X++(I..I)), XYDATA" + newline);
                            }
                        }
                    } else {
                        jcampText.append("(X++(Y..Y)), XYDATA" + newline);
                    }
                    // A sub-spectrum that is neither peak nor XY gets only the bare "##DATA TABLE=
                    // " text with no table.
                    y = new int[data.getNbPoints()];
                    String text = "";

                    // The cast truncates toward zero. For example, y 0.7 with yfactor 32 gives
                    // 22.4, stored as 22. The scaled values must fit an int, which is what the
                    // factor limits above aim at.
                    for (int pos1 = y.length - 1; pos1 >= 0; pos1--) {
                        y[pos1] = (int) (data.getY(pos1) * yfactor);
                    }

                    // Every encoder gets the same integer array, the scaled first X, and a step of
                    // +1 or -1.
                    switch (encodeFormat) {
                        case FORMAT_FIX:
                            text = Encoder.FIXencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                            break;
                        case FORMAT_SQZ:
                            text = Encoder.SQZencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                            break;
                        case FORMAT_DIF:
                            text = Encoder.DIFencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                            break;
                        case FORMAT_DIFDUP:
                            text = Encoder.DIFDUPencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                            break;
                        case FORMAT_CSV:
                            text = Encoder.CSVencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                            break;
                        case FORMAT_PAC:
                            text = Encoder.PACencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                            break;

                        default:
                            appendWarning("SpectraData2Jcamp.convert", "Format:" + encodeFormat + " not recognized, using default!!");
                            text = Encoder.FIXencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                    }

                    jcampText.append(text + newline);
                }
            } ;
            // The final ##END= line has no trailing newline.
            jcampText.append("##END NTUPLES= " + dataType + newline);
            jcampText.append("##END= ");

            // Restores element 0, since the page loop left the last sub-spectrum active.
            data.setActiveElement(0);
            return jcampText.toString();
        } else if (type.compareTo("SIMPLE") == 0) {

            // The two class checks are independent, so data reporting both classes writes both
            // DATA CLASS lines.
            if (data.isDataClassPeak()) {
                jcampText.append("##DATA CLASS= PEAK TABLE" + newline);
            }
            if (data.isDataClassXY()) {
                jcampText.append("##DATA CLASS= XYDATA" + newline);
            }
            data.setActiveElement(0);
            if (data.getDataTypeAsString().contains("NMR")) {
                jcampText.append("##.OBSERVE FREQUENCY= " + data.getParamDouble("observefrequency", 0) + newline);
                jcampText.append("##.OBSERVE NUCLEUS= ^" + data.getNucleus() + newline);
                // Unlike the NTUPLES header, most NMR values here are cast to int, so $BF1 400.13
                // is written as 400. $SW_h is always written, defaulting to 0.
                jcampText.append("##$DECIM= " + (int) data.getParamDouble("$DECIM", 0) + newline);
                jcampText.append("##$DSPFVS= " + (int) data.getParamDouble("$DSPFVS", 0) + newline);
                jcampText.append("##$FCOR= " + (int) data.getParamDouble("$FCOR", 0) + newline);
                jcampText.append("##$SW_h= " + (int) data.getParamDouble("$SW_h", 0) + newline);
                jcampText.append("##$SW= " + (int) data.getParamDouble("$SW", 0) + newline);
                jcampText.append("##$TD= " + (int) data.getParamDouble("$TD", 0) + newline);
                jcampText.append("##$BF1= " + (int) data.getParamDouble("$BF1", 0) + newline);
                jcampText.append("##$SFO1= " + (int) data.getParamDouble("$SFO1", 0) + newline);
                jcampText.append("##$NUC1= <" + data.getNucleus() + ">" + newline);
            }
            jcampText.append("##XUNITS=\t" + data.getXUnits() + newline);
            jcampText.append("##YUNITS=\t" + data.getYUnits() + newline);
            jcampText.append("##NPOINTS=\t" + data.getNbPoints() + newline);
            jcampText.append("##FIRSTX=\t" + data.getFirstX() + newline);
            jcampText.append("##LASTX=\t" + data.getLastX() + newline);

            // Peak values are written unscaled, so both factors are 1.
            if (data.isDataClassPeak()) {
                jcampText.append("##XFACTOR=1" + newline);
                jcampText.append("##YFACTOR=1" + newline);
            } else if (data.isDataClassXY()) {
                jcampText.append("##XFACTOR= " + 1 / xfactor + newline);
                jcampText.append("##YFACTOR= " + 1 / yfactor + newline);
            }

            // These are raw data values, not the scaled integers.
            jcampText.append("##MAXY= " + data.getMaxY() + newline);
            jcampText.append("##MINY= " + data.getMinY() + newline);

            if (addparam != null) {
                // Walks the array from its end, so parameters appear in reverse order. Names not
                // present in the data are skipped with a warning.
                for (int index = addparam.length - 1; index >= 0; index--) {
                    if (data.containsParam(addparam[index])) {
                        ownerText = data.getParamString(addparam[index], "");
                        jcampText.append("##" + addparam[index] + "= " + ownerText + newline);
                    } else {
                        appendWarning("SpectraData2Jcamp.convert", "param not found: " + addparam[index]);
                    }
                }
            }

            if (data.isDataClassPeak()) {
                // Each peak becomes one raw "x, y" line.
                jcampText.append("##PEAK TABLE= " + "(XY..XY)" + newline);
                for (int pos = 0; pos < data.getNbPoints(); pos++) {
                    jcampText.append(data.getX(pos) + ", " + data.getY(pos) + newline);
                } ;
                jcampText.append("##END= ");
            } else if (data.isDataClassXY()) {
                // DELTAX is the raw interval, while the encoded X values are positions divided by
                // it and restored through XFACTOR.
                jcampText.append("##DELTAX= " + data.getInterval() + newline);
                jcampText.append("##XYDATA=(X++(Y..Y))" + newline);
                int[] y;
                y = new int[data.getNbPoints()];
                String text = "";
                for (int pos = y.length - 1; pos >= 0; pos--) {
                    y[pos] = (int) (data.getY(pos) * yfactor);
                }

                // Same dispatch as the NTUPLES path, including the FIX fallback with a warning.
                switch (encodeFormat) {
                    case FORMAT_FIX:
                        text = Encoder.FIXencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                        break;
                    case FORMAT_SQZ:
                        text = Encoder.SQZencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                        break;
                    case FORMAT_DIF:
                        text = Encoder.DIFencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                        break;
                    case FORMAT_DIFDUP:
                        text = Encoder.DIFDUPencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                        break;
                    case FORMAT_CSV:
                        text = Encoder.CSVencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                        break;
                    case FORMAT_PAC:
                        text = Encoder.PACencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                        break;

                    default:
                        appendWarning("SpectraData2Jcamp.convert", "Format:" + encodeFormat + " not recognized, using default!!");
                        text = Encoder.FIXencod(y, data.getFirstX() * xfactor, data.getInterval() * xfactor);
                }

                jcampText.append(text + newline);
                jcampText.append("##END= ");
            }

            // Leaves element 0 active for later callers.
            data.setActiveElement(0);
            return jcampText.toString();
        }

        // Reached only when type is neither exactly "NTUPLES" nor "SIMPLE", after the common
        // header lines were already built and are discarded.
        return null;
    }
}
