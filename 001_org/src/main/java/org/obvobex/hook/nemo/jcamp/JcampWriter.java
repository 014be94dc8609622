/*
 * Serialises a SpectraData object into JCAMP-DX text. It writes either a single XY or peak-table
 * block (type SIMPLE, also used when type is null or empty) or an NTUPLES block with one PAGE per
 * sub-spectrum. Both paths derive x and y scaling factors from element 0, write a shared title
 * header, then emit type-specific labels and data. XY values are quantized to ints and passed to
 * the JcampEncoder method chosen by format. Getters on data read the element last chosen by
 * setActiveElement, so the code switches elements while walking sub-spectra and resets to element
 * 0 before returning. Any other type string returns null.
 */
package org.obvobex.hook.nemo.jcamp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import org.obvobex.function.Function;
import org.obvobex.hook.converter.JcampEncoder;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.VariableInfo;

/**
 * Holds no fields of its own; warnings about unknown formats or missing parameters go through
 * appendWarning, inherited from Function.
 */
public final class JcampWriter extends Function {

    /**
     * format selects the encoder (1 AFFN, 2 ASDF, 3 SQZ, 4 PAC, 5 CSV raw, 6 CSV difference, else
     * AFFN with a warning), and myparams is read only on the SIMPLE path. The returned text ends
     * with "##END= " and no line terminator.
     */
    public final String convert(SpectraData data, int format, double fixYFactor, String type, String[] myparams) {

	// Set to 1 at the NTUPLES stage when the sub-spectra are treated as alternating real and
	// imaginary NMR traces; every later header line branches on it.
	int FIDSpectra = 0;
	if (type == null || type.length() == 0) {
		type = "SIMPLE";
	}

	// Every label line ends with CR LF, including the encoded data blocks.
	String lineSep = "\r\n";

	StringBuffer buffer = new StringBuffer();

	double yFactor;
	double xFactor;

	// The variable infos, min/max and interval used for both factors are read with element 0
	// active.
	data.setActiveElement(0);

	VariableInfo varx = data.getSpectraVariable(0);
	VariableInfo vary = data.getSpectraVariable(1);

	// The caller's target scale is divided by the YFACTOR already stored on the data (default 1),
	// e.g. fixYFactor 1000 with YFACTOR 10 gives 100.
	yFactor = fixYFactor / data.getParamDouble("YFACTOR", 1);
	// Keeps the largest scaled y at about half of Integer.MAX_VALUE, so the later int casts of
	// maxY * yFactor stay in range. For example, maxY 5,000,000 with yFactor 1000 exceeds the
	// limit, and the new factor puts maxY * yFactor at exactly MAX_VALUE / 2.
	if ((data.getMaxY() * yFactor) >= Integer.MAX_VALUE / 2) {
	    yFactor = (Integer.MAX_VALUE / (2 * data.getMaxY()));
	}
	// Forces a non-flat range to span at least 16 integer steps after scaling. With minY 0, maxY 2
	// and yFactor 1 the span is 2, so yFactor becomes 8. This runs after the overflow cap and can
	// override it.
	if (data.getMaxY() != data.getMinY() && (Math.abs(data.getMaxY() - data.getMinY())) * yFactor < 16) {
	    yFactor = (16) / (Math.abs(data.getMaxY() - data.getMinY()));
	}

	// Makes the encoded x step ±1. With interval -0.5, xFactor is 2, the encoders get a step of
	// -1, and FACTOR/XFACTOR is written as 1 / xFactor = 0.5.
	xFactor = Math.abs(1 / data.getInterval());

	buffer.append("##TITLE= " + data.getTitle() + lineSep);
	buffer.append("##JCAMP-DX= " + "5.00\t$$Hook4 tools, January 22 2015" + lineSep);
	buffer.append("##OWNER= " + data.getParamString("##OWNER=", "") + lineSep);
	buffer.append("##DATATYPE= " + data.getDataTypeAsString() + lineSep);

	// -----------------------------------------------------------------------
	// NTUPLE FORMAT
	// -----------------------------------------------------------------------
	if (type.compareTo("NTUPLES") == 0) {

	    // The third variable is used only in the generic (neither FID nor 2D) column descriptors
	    // and PAGE labels.
	    VariableInfo varz = data.getSpectraVariable(2);

	    buffer.append("##DATA CLASS= NTUPLES" + lineSep);

	    buffer.append("##NUM DIM= " + 2 + lineSep);

	    String ntupleName = data.getDataTypeAsString().trim();

	    // the x units used by most sub-spectra
	    Hashtable xUnits = new Hashtable();
	    // Counts how many sub-spectra use each x unit string, switching the active element for
	    // each one.
	    for (int i = 0; i < data.getNbSubSpectra(); i++) {
		data.setActiveElement(i);
		if (xUnits.containsKey(data.getXUnits())) {
		    xUnits.put(data.getXUnits(), new Integer(((Integer) xUnits.get(data.getXUnits())).intValue() + 1));
		} else {
		    xUnits.put(data.getXUnits(), new Integer(1));
		}
	    }
	    String usedXUnits;

	    Enumeration e = xUnits.keys();
	    // Needs at least one sub-spectrum; with none, nextElement throws NoSuchElementException.
	    usedXUnits = (String) e.nextElement();

	    while (e.hasMoreElements()) {
		String str = (String) e.nextElement();

		// Only a strictly larger count replaces the current choice, so on a tie the unit the
		// Hashtable enumerates first wins.
		if (((Integer) xUnits.get(str)).intValue() > ((Integer) xUnits
			.get(usedXUnits)).intValue()) {
		    usedXUnits = str;
		}
	    }

	    int nb = -1;
	    // Picks the first sub-spectrum whose x unit is the majority unit; it stays active for the
	    // NMR header and the column descriptors below.
	    for (int i = 0; i < data.getNbSubSpectra(); i++) {
		data.setActiveElement(i);
		if (data.getXUnits().compareTo(usedXUnits) == 0) {
		    nb = i;

		    break;
		}
	    }

	    data.setActiveElement(nb);

	    // Numeric parameters absent from the data are written with default 0 and string ones as
	    // empty text.
	    if (data.getDataTypeAsString().contains("NMR")) {
		buffer.append("##.OBSERVE FREQUENCY= "
			+ data.getParamDouble("observefrequency", 0) + lineSep);

		buffer.append("##.OBSERVE NUCLEUS= " + "^" + data.getNucleus() + lineSep);

		buffer.append("##$DECIM= "
			+ data.getParamDouble("$DECIM", 0) + lineSep);
		buffer.append("##$DSPFVS= "
			+ data.getParamDouble("$DSPFVS", 0) + lineSep);
		buffer.append("##$FCOR= "
			+ (int) data.getParamDouble("$FCOR", 0) + lineSep);
		// At most one of $SW_h and $SW_p is written, with $SW_h preferred when both exist.
		if (data.containsParam("$SW_h")) {
		    buffer.append("##$SW_h= "
			    + data.getParamDouble("$SW_h", 0) + lineSep);
		} else if (data.containsParam("$SW_p")) {
		    buffer.append("##$SW_p= "
			    + data.getParamDouble("$SW_p", 0) + lineSep);
		}
		buffer.append("##$SW= "
			+ data.getParamDouble("$SW", 0) + lineSep);
		buffer.append("##$TD= "
			+ (int) data.getParamDouble("$TD", 0) + lineSep);
		buffer.append("##$BF1= "
			+ data.getParamDouble("$BF1", 0) + lineSep);
		buffer.append("##$GRPDLY= "
			+ data.getParamDouble("$GRPDLY", 0) + lineSep);
		buffer.append("##.DIGITISER RES= "
			+ data.getParamInt(".DIGITISER RES", 0) + lineSep);
		buffer.append("##.PULSE SEQUENCE= "
			+ data.getParamString(".PULSE SEQUENCE", "") + lineSep);
		buffer.append("##.SOLVENT NAME= "
			+ data.getParamString(".SOLVENT NAME", "") + lineSep);
		buffer.append("##$NUC1= <" + data.getNucleus() + ">"
			+ lineSep);

		// A stored 2D_X_FREQUENCY takes precedence over $SFO1 as the written $SFO1 value.
		if (data.containsParam("2D_X_FREQUENCY")) {
		    buffer.append("##$SFO1= "
			    + data.getParamDouble("2D_X_FREQUENCY", 0) + lineSep);
		} else {
		    buffer
			    .append("##$SFO1= "
				    + data.getParamDouble("$SFO1", 0)
				    + lineSep);
		}

		if (data.containsParam("2D_X_OFFSET")) {
		    buffer.append("##$OFFSET= "
			    + data.getParamDouble("2D_X_OFFSET", 0) + lineSep);
		}

		// 2D NMR
		if (data.is2D()) {
		    buffer
			    .append("$$Parameters for 2D NMR Spectrum" + lineSep);
		    // The second-dimension nucleus gets its own $NUC1 line. When 2D_Y_FREQUENCY exists,
		    // that one value is written as $SFO1, $SFO2 and $BF2.
		    buffer.append("##$NUC1= <" + data.getNucleus(2)
			    + ">" + lineSep);
		    if (data.containsParam("2D_Y_FREQUENCY")) {
			buffer.append("##$SFO1= "
				+ data.getParamDouble("2D_Y_FREQUENCY", 0)
				+ lineSep);

			buffer.append("##$SFO2= "
				+ data.getParamDouble("2D_Y_FREQUENCY", 0)
				+ lineSep);
			buffer.append("##$BF2= "
				+ data.getParamDouble("2D_Y_FREQUENCY", 0)
				+ lineSep);
		    }
		    if (data.containsParam("2D_Y_OFFSET")) {
			buffer.append("##$OFFSET= "
				+ data.getParamDouble("2D_Y_OFFSET", 0) + lineSep);
		    }
		    buffer.append("$$End of Parameters for 2D NMR Spectrum"
			    + lineSep);

		}
	    }

	    buffer.append("##NTUPLES=\t" + ntupleName + lineSep);

	    // FID mode needs all three: not 2D, more than one sub-spectrum, and an NMR data type
	    // string.
	    FIDSpectra = ((!data.is2D()) && (data.getNbSubSpectra() > 1) && (data.getDataTypeAsString().contains("NMR"))) ? 1 : 0;

	    if (FIDSpectra == 1) {
		buffer.append("##VAR_NAME=\t" + data.getXUnits()
			+ ",\t" + ntupleName.substring(4) + "/REAL,\t"
			+ ntupleName.substring(4) + "/IMAG" + lineSep);
	    } else if (data.is2D()) {
		buffer.append("##VAR_NAME=\t"
			+ "FREQUENCY1" + ",\t"
			+ "FREQUENCY2" + ",\t"
			+ "SPECTRUM" + lineSep);
	    } else {
		buffer.append("##VAR_NAME=\t" + varx.name + ",\t"
			+ vary.name + ",\t" + varz.name + lineSep);
	    }

	    if (FIDSpectra == 1) {
		buffer.append("##SYMBOL=\t" + "X,\tR,\tI"
			+ lineSep);
	    } else if (data.is2D()) {
		buffer.append("##SYMBOL=\t"
			+ "F1,\t"
			+ "F2,\t"
			+ "Y" + lineSep);
	    } else {
		buffer.append("##SYMBOL=\t" + varx.symbol + ",\t"
			+ vary.symbol + ",\t" + varz.symbol + lineSep);
	    }

	    // nucleus
	    if ((FIDSpectra == 0) && (data.is2D())) {
		buffer
			.append("##.NUCLEUS=\t"
				+ data.getNucleus(2) + ",\t" + data.getNucleus(1)
				+ lineSep);
	    }

	    if (FIDSpectra == 1) {
		buffer.append("##VAR_TYPE=\t"
			+ "INDEPENDENT" + ",\t"
			+ "DEPENDENT" + ",\t"
			+ "DEPENDENT" + lineSep);
	    } else if (data.is2D()) {
		buffer.append("##VAR_TYPE=\t"
			+ "INDEPENDENT" + ",\t"
			+ "INDEPENDENT" + ",\t"
			+ "DEPENDENT" + lineSep);

	    } else {
		buffer.append("##VAR_TYPE=\t" + varx.type + ",\t"
			+ vary.type + ",\t" + varz.type + lineSep);
	    }

	    // The declared forms are fixed labels, not derived from the encoder. Formats 5 and 6
	    // declare AFFN for every column; the others declare ASDF for the dependent columns (and
	    // for the F2 column outside 2D).
	    if ((format == 5)
		    || (format == 6)) {
		if (FIDSpectra == 1) {
		    buffer.append("##VAR_FORM=\t" + "AFFN"
			    + ",\t" + "AFFN" + ",\t"
			    + "AFFN" + lineSep);
		} else if (data.is2D()) {
		    buffer.append("##VAR_FORM=\t" + "AFFN"
			    + ",\t" + "AFFN" + ",\t"
			    + "AFFN" + lineSep);
		} else {
		    buffer.append("##VAR_FORM=\t" + "AFFN"
			    + ",\t" + "AFFN" + ",\t"
			    + "AFFN" + lineSep);
		}
	    } else {
		if (FIDSpectra == 1) {
		    buffer.append("##VAR_FORM=\t" + "AFFN"
			    + ",\t" + "ASDF" + ",\t"
			    + "ASDF" + lineSep);
		} else if (data.is2D()) {
		    buffer.append("##VAR_FORM=\t" + "AFFN"
			    + ",\t" + "AFFN,\t"
			    + "ASDF" + lineSep);

		} else {
		    buffer.append("##VAR_FORM=\t" + "AFFN"
			    + ",\t" + "ASDF" + ",\t"
			    + "ASDF" + lineSep);
		}
	    }

	    // These stay 1 unless a 2D axis is in PPM, and then scale axis values so they match the HZ
	    // declared in UNITS.
	    double nmrUnitsFactor1 = 1;
	    double nmrUnitsFactor2 = 1;

	    if (FIDSpectra == 1) {
		buffer.append("##VAR_DIM=\t" + data.getNbPoints()
			+ ",\t" + data.getNbPoints() + ",\t"
			+ data.getNbPoints() + lineSep);
	    } else if (data.is2D()) {
		buffer.append("##VAR_DIM=\t"
			+ data.getNbSubSpectra() + ",\t"
			+ data.getNbPoints() + ",\t"
			+ data.getNbPoints() + lineSep);
	    } else {
		buffer.append("##VAR_DIM=\t" + varx.dim + ",\t"
			+ vary.dim + ",\t" + varz.dim + lineSep);
	    }

	    if (FIDSpectra == 1) {
		buffer.append("##UNITS=\t" + data.getXUnits()
			+ ",\t" + data.getYUnits() + ",\t"
			+ data.getYUnits() + lineSep);
	    } else if (data.is2D()) {
		buffer.append("##UNITS=\t" + "HZ" + ",\t" + "HZ" + ",\t"
			+ data.getYUnits() + lineSep);
		// A missing frequency parameter leaves the factor at 1.0. For example, with 2D_Y_FREQUENCY
		// 400, a firstY of 2 is written as 800.
		if ("PPM".equals(data.getF1Units()))
		    nmrUnitsFactor1 = data.getParamDouble("2D_Y_FREQUENCY", 1.0);
		if ("PPM".equals(data.getF2Units()))
		    nmrUnitsFactor2 = data.getParamDouble("2D_X_FREQUENCY", 1.0);
	    } else {
		buffer.append("##UNITS=\t" + varx.units + ",\t"
			+ vary.units + ",\t" + varz.units + lineSep);
	    }

	    if (FIDSpectra == 1) {
		buffer.append("##FACTOR=\t" + (1 / xFactor) + ",\t"
			+ (1 / yFactor) + ",\t" + (1 / yFactor) + lineSep);
	    } else if (data.is2D()) {
		// F2 values are encoded in interval steps, so its factor folds in the unit conversion.
		// With interval 0.01 ppm, xFactor 100 and nmrUnitsFactor2 400, the factor is 4 and each
		// encoded step of 1 reads as 4.
		buffer.append("##FACTOR=\t"
			+ "1,\t"
			+ (nmrUnitsFactor2 / xFactor) + ",\t"
			+ (1 / yFactor) + lineSep);
	    } else {
		buffer.append("##FACTOR=\t" + (1 / xFactor) + ",\t"
			+ (1 / yFactor) + lineSep);
	    }

	    if (FIDSpectra == 1) {
		// In FID mode the imaginary column's first and last values are written as 0.
		buffer.append("##FIRST=\t" + data.getFirstX() + ",\t"
			+ data.getY(0) + ",\t0" + lineSep);
	    } else if (data.is2D()) {
		buffer.append("##FIRST=\t"
			+ (data.getParamDouble("firstY", 0) * nmrUnitsFactor1) + ",\t"
			+ (data.getFirstX() * nmrUnitsFactor2) + ",\t"
			+ data.getY(0) + lineSep);
	    } else {
		buffer.append("##FIRST=\t" + varx.first + ",\t"
			+ vary.first + ",\t" + varz.first + lineSep);
	    }

	    if (FIDSpectra == 1) {
		buffer.append("##LAST=\t" + data.getLastX() + ",\t0,"
			+ "\t0" + lineSep);
	    } else if (data.is2D()) {
		buffer.append("##LAST=\t"
			+ (data.getParamDouble("lastY", 0) * nmrUnitsFactor1) + ",\t"
			+ (data.getLastX() * nmrUnitsFactor2) + ",\t"
			+ data.getY(data.getNbPoints() - 1) + lineSep);
	    } else {
		buffer.append("##LAST=\t" + varx.last + ",\t"
			+ vary.last + ",\t" + varz.last + lineSep);
	    }

	    int i = 0;
	    double nmrDisplayZ = 0;
	    double nmrDisplayZinc = 0;
	    // Spreads F1 labels evenly from firstY to lastY across the pages. With firstY 10, lastY 0
	    // and 11 sub-spectra, the step is -1 and pages read F1=10, 9, … 0. With one sub-spectrum
	    // the divisor is zero, but only the first label is printed.
	    if (data.is2D() && (data.getDataTypeAsString().contains("NMR"))) {
		nmrDisplayZ = data.getParamDouble("firstY", 0) * nmrUnitsFactor1;
		double k1 = data.getParamDouble("lastY", 0) * nmrUnitsFactor1;
		nmrDisplayZinc = (k1 - nmrDisplayZ) / (data.getNbSubSpectra() - 1);
	    }
	    for (; i < data.getNbSubSpectra(); i++) {
		data.setActiveElement(i);
		if (data.is2D() && (data.getDataTypeAsString().contains("NMR")))
		    buffer.append("##PAGE= " + "F1=" + nmrDisplayZ
			    + lineSep);
		else {
		    // PAGE defaults to the 1-based sub-spectrum index when the sub-spectrum has no PAGE
		    // parameter.
		    String spectraID = data.getSubParamString("PAGE", String.valueOf(i + 1));
		    buffer.append("##PAGE= " + varz.symbol + "=" + spectraID + lineSep);
		}

		// defining all other properties of the simple spectrum
		for (String str : (Set<String>) data.getSubParametersKeySet()) {
		    // PAGE was already written as the page label, so it is skipped here; the other keys
		    // come out in the key set's iteration order.
		    if (!str.equals("PAGE")) {
			String tmp = data.getSubParamString(
				str, "");
			buffer.append("##" + str + "= "
				+ tmp + lineSep);
		    }
		}

		// The step is added after the label is printed, so the first page shows firstY itself.
		nmrDisplayZ += nmrDisplayZinc;

		if (data.is2D() && (data.getDataTypeAsString().contains("NMR"))) {
		    buffer.append("##FIRST=\t"
			    + (data.getParamDouble("firstY", 0) * nmrUnitsFactor1) + ",\t"
			    + (data.getFirstX() * nmrUnitsFactor2) + ",\t"
			    + data.getY(0) + lineSep);
		}

		// checking properly if we deal with PEAKTABLE, DATA TABLE, or
		// RDATA/IDATA....
		buffer.append("##DATA TABLE= ");
		// Peak pages write raw x, y pairs with no scaling by xFactor or yFactor.
		if (data.isDataClassPeak()) {
		    buffer.append("(XY..XY), PEAKS" + lineSep);
		    for (int j = 0; j < data.getNbPoints(); j++) {
			buffer.append(data.getX(j) + ", " + data.getY(j)
				+ lineSep);
		    }
		} else if (data.isDataClassXY()) {
		    // Outside 2D, NMR pages alternate by index: even pages are labelled real (R) and odd
		    // pages imaginary (I).
		    if (data.getDataTypeAsString().contains("NMR")) {
			if (data.is2D()) {
			    buffer.append("(F2++(Y..Y)), PROFILE" + lineSep);
			}
			else if (i % 2 == 0)
			    buffer.append("(X++(R..R)), XYDATA" + lineSep);
			else
			    buffer.append("(X++(I..I)), XYDATA" + lineSep);

		    } else // TABLE
			buffer.append("(X++(Y..Y)), XYDATA" + lineSep);

		    StringBuffer b = new StringBuffer();
		    // Values are truncated toward zero after scaling. For example, with yFactor 10, 3.7
		    // becomes 37 (read back as 37 × 0.1) and -0.19 becomes -1.
		    int[] temp1 = new int[data.getNbPoints()];

		    for (int j = temp1.length - 1; j >= 0; --j) {
			temp1[j] = (int) (data.getY(j) * yFactor);

		    }

		    // The same format mapping is repeated in the SIMPLE branch; both must change together.
		    switch (format) {
		    case 1:
			b.append(JcampEncoder.encodeAffn(temp1, data.getFirstX()
				* xFactor, data.getInterval() * xFactor));
			break;
		    case 2:
			b.append(JcampEncoder.encodeAsdf(temp1, data.getFirstX()
				* xFactor, data.getInterval() * xFactor));
			break;
		    case 3:
			b.append(JcampEncoder.encodeSqz(temp1, data.getFirstX()
				* xFactor, data.getInterval() * xFactor));
			break;
		    case 4:
			b.append(JcampEncoder.encodePac(temp1, data.getFirstX()
				* xFactor, data.getInterval() * xFactor));
			break;
		    case 5:
			b.append(JcampEncoder.encodeCsvRaw(temp1, data.getFirstX()
				* xFactor, data.getInterval() * xFactor));
			break;
		    case 6:
			b.append(JcampEncoder.encodeCsvDif(temp1, data.getFirstX()
				* xFactor, data.getInterval() * xFactor));
			break;
		    default: {
			this.appendWarning("SpectraData2Jcamp.convert", "Format:"
				+ format + " not recognized, using default!!");
			b.append(JcampEncoder.encodeAffn(temp1, data.getFirstX()
				* xFactor, data.getInterval() * xFactor));
		    }
		    } // switch XYDATA format
		    buffer.append(b + lineSep);
		} // table or xydata data class
	    } // for each subspectra
	    // Restores element 0 so callers see the same active element as before the page loop.
	    data.setActiveElement(0);
	    buffer.append("##END NTUPLES= " + ntupleName + lineSep);
	    buffer.append("##END= ");
	    return buffer.toString();
	    // -------------------------------------------------------------------
	} else if (type.compareTo("SIMPLE") == 0) {
	    // The SIMPLE path describes and writes element 0 only; other sub-spectra are ignored.
	    if (data.isDataClassPeak()) {
		buffer.append("##DATA CLASS= PEAK TABLE"
			+ lineSep);
	    }

	    if (data.isDataClassXY()) {
		buffer
			.append("##DATA CLASS= XYDATA"
				+ lineSep);
	    }
	    data.setActiveElement(0);
	    if (data.getDataTypeAsString().contains("NMR")) {

		buffer.append("##.OBSERVE FREQUENCY= "
			+ data.getParamDouble("observefrequency", 0) + lineSep);

		buffer.append("##.OBSERVE NUCLEUS= " + "^" + data.getNucleus() + lineSep);

		// Unlike the NTUPLES header, $DECIM and $DSPFVS are written as ints here, and $SW_h is
		// always written, defaulting to 0.
		buffer.append("##$DECIM= "
			+ (int) data.getParamDouble("$DECIM", 0) + lineSep);
		buffer.append("##$DSPFVS= "
			+ (int) data.getParamDouble("$DSPFVS", 0)
			+ lineSep);
		buffer.append("##$FCOR= "
			+ (int) data.getParamDouble("$FCOR", 0) + lineSep);
		buffer.append("##$SW_h= "
			+ data.getParamDouble("$SW_h", 0) + lineSep);
		buffer.append("##$SW= "
			+ data.getParamDouble("$SW", 0) + lineSep);
		buffer.append("##$TD= "
			+ (int) data.getParamDouble("$TD", 0) + lineSep);
		buffer.append("##$GRPDLY= "
			+ data.getParamDouble("$GRPDLY", 0) + lineSep);
		buffer.append("##$BF1= "
			+ data.getParamDouble("$BF1", 0) + lineSep);
		buffer.append("##$SFO1= "
			+ data.getParamDouble("$SFO1", 0) + lineSep);
		buffer.append("##$NUC1= <" + data.getNucleus() + ">"
			+ lineSep);
	    }

	    buffer.append("##XUNITS=\t" + data.getXUnits() + lineSep);
	    buffer.append("##YUNITS=\t" + data.getYUnits() + lineSep);
	    buffer.append("##NPOINTS=\t" + data.getNbPoints()
		    + lineSep);
	    // FIRSTX and LASTX are unscaled values, while the encoded XY data uses x in interval
	    // steps.
	    buffer.append("##FIRSTX=\t" + data.getFirstX() + lineSep);
	    buffer.append("##LASTX=\t" + data.getLastX() + lineSep);
	    // Peak tables write raw values, so both factors are 1. The XY branch writes the inverses
	    // of the scaling factors so a reader can multiply back.
	    if (data.isDataClassPeak()) {
		buffer.append("##XFACTOR=" + "1" + lineSep);
		buffer.append("##YFACTOR=" + "1" + lineSep);
	    } else if (data.isDataClassXY()) {
		buffer.append("##XFACTOR= " + (1 / xFactor)
			+ lineSep);
		buffer.append("##YFACTOR= " + (1 / yFactor)
			+ lineSep);
	    }
	    buffer.append("##MAXY= " + data.getMaxY() + lineSep);
	    buffer.append("##MINY= " + data.getMinY() + lineSep);
	    if (myparams != null) {
		// Requested parameters are emitted in reverse array order. A name missing from the data
		// produces a warning, not an exception.
		for (int i = myparams.length - 1; i >= 0; --i) {
		    if (data.containsParam(myparams[i])) {
			buffer.append("##" + myparams[i]
				+ "= " + data.getParamString(myparams[i], "")
				+ lineSep);
		    } else {
			this.appendWarning("SpectraData2Jcamp.convert",
				"param not found: " + myparams[i]);
		    }
		}

	    }
	    if (data.isDataClassPeak()) {
		buffer.append("##PEAK TABLE= " + "(XY..XY)"
			+ lineSep);
		for (int i = 0; i < data.getNbPoints(); i++) {
		    buffer.append(data.getX(i) + ", " + data.getY(i) + lineSep);
		}

		buffer.append("##END= ");
	    } else if (data.isDataClassXY()) {
		// DELTAX holds the true signed interval, while the encoders receive firstX and interval
		// multiplied by xFactor.
		buffer.append("##DELTAX= " + data.getInterval()
			+ lineSep);
		buffer.append("##XYDATA=" + "(X++(Y..Y))"
			+ lineSep);
		StringBuffer b = new StringBuffer();
		int[] temp = new int[data.getNbPoints()];
		for (int i = temp.length - 1; i >= 0; --i) {
		    // Same truncating quantization as the NTUPLES pages, so YFACTOR = 1 / yFactor restores
		    // approximate values.
		    temp[i] = (int) (data.getY(i) * yFactor);

		}

		switch (format) {
		case 1:
		    b.append(JcampEncoder.encodeAffn(temp, data.getFirstX() * xFactor,
			    data.getInterval() * xFactor));
		    break;
		case 2:
		    b.append(JcampEncoder.encodeAsdf(temp, data.getFirstX() * xFactor,
			    data.getInterval() * xFactor));
		    break;
		case 3:
		    b.append(JcampEncoder.encodeSqz(temp, data.getFirstX() * xFactor,
			    data.getInterval() * xFactor));
		    break;
		case 4:
		    b.append(JcampEncoder.encodePac(temp, data.getFirstX() * xFactor,
			    data.getInterval() * xFactor));
		    break;
		case 5:
		    b.append(JcampEncoder.encodeCsvRaw(temp, data.getFirstX() * xFactor,
			    data.getInterval() * xFactor));
		    break;
		case 6:
		    b.append(JcampEncoder.encodeCsvDif(temp, data.getFirstX() * xFactor,
			    data.getInterval() * xFactor));
		    break;
		default: {
		    this.appendWarning("SpectraData2Jcamp.convert",
			    "Format:" + format
				    + " not recognized, using default!!");
		    b.append(JcampEncoder.encodeAffn(temp, data.getFirstX()
			    * xFactor, data.getInterval() * xFactor));
		}
		} // ends switch XYDATA format

		buffer.append(b + lineSep);
		buffer.append("##END= ");
	    }
	    data.setActiveElement(0);

	    return buffer.toString();
	}
	// Reached for any type other than NTUPLES or SIMPLE; the comparison is case-sensitive.
	return null;
    }

}
