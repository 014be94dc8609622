/*
 * Reads a JCAMP-DX text stream line by line into a SpectraData, splitting each "##LABEL= value"
 * record, normalising the label and dispatching on a numeric code. Header values set spectrum
 * properties or parameters directly, while NTUPLES column records pile up in a
 * SpectraVariableTable. When a data label (XYDATA, XYPOINTS, PEAKTABLE, DATATABLE) is met, the
 * same reader goes to readCompressedY or readXYPairs. These consume lines until the next "##"
 * label and push it back, so the main loop reads it next. The fields firstX, lastX, units and
 * symbols carry NTUPLES header values forward into every PAGE, and after end of input the column
 * descriptions, Y, 2D and ppm post-processing are applied.
 */
package org.obvobex.hook.converter;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Pattern;

import org.obvobex.hook.c.GlobalCoord;
import org.obvobex.hook.c.JcampValueParser;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.VariableInfo;

/*
* This class loads a JCamp-DX file.
* Supports ASDF decompression, RRRRRR...NNNNNNN   compressed block decompression
*/
public class Jcamp extends Converter {
	/**
	 * Label codes set by the dispatch in convert; 0 means an unrecognised or non-label line, and
	 * only a code above 0 is processed further.
	 */
	private static final int TITLE = 1;

	private static final int PAGE = 2;

	private static final int DATATYPE = 3;

	private static final int FIRSTX = 4;

	private static final int LASTX = 5;

	private static final int NPOINTS = 6;

	private static final int XUNITS = 7;

	private static final int YUNITS = 8;

	private static final int OBSERVEFREQUENCY = 9;

	private static final int OFFSET = 10;

	private static final int XYDATA = 11;

	private static final int PEAKTABLE = 12;

	private static final int DATATABLE = 13;

	private static final int DATACLASS = 14;

	private static final int NTUPLES = 15;

	private static final int SYMBOL = 16;

	private static final int VARDIM = 17;

	private static final int UNITS = 18;

	private static final int FIRST = 19;

	private static final int LAST = 20;

	private static final int XYPOINTS = 21;

	private static final int VARTYPE = 22;

	private static final int REFERENCEPOINT = 23;

	private static final int VARNAME1 = 24;
	private static final int MAXY = 25;

	private static final int NUC1 = 26;
	
	private static final int SFO1 = 27;

	private static final int VARNAME = 28;

	/**
	 * Raw copy of every line read, including the data lines read by readCompressedY and
	 * readXYPairs; it only exists when includeTxt is set, so each append is guarded by that flag.
	 */
	private StringBuffer totalJcampText;

	/**
	 * Held from the NTUPLES ##UNITS record and copied onto each page at ##PAGE; f1Units is only
	 * set when the spectrum is already 2D at that point.
	 */
	private String xUnits;

	private String yUnits;

	private String f1Units;

	/**
	 * Filled by the first ##SYMBOL record only; any later ##SYMBOL goes straight to the current
	 * spectrum.
	 */
	private String abscissaSymbol;

	private String ordinateSymbol;

	/**
	 * Taken from the first value of ##FIRST and ##LAST and applied at each ##PAGE, unlike ##FIRSTX
	 * and ##LASTX, which set the current spectrum at once.
	 */
	private double firstX;

	private double lastX;

	/**
	 * Conversion method
	 */
	@Override
	public boolean convert(BufferedReader in, SpectraData sd) {
		System.currentTimeMillis();
		String token = "";
		String line;
		int command = 0;
		VariableInfo thisVariableInfo;
		// Built fresh on each call; several NTUPLES records fill it before DATATABLE applies it,
		// and its column count drives the copy loop after the main loop.
		final SpectraVariableTable spectraVariableTable = new SpectraVariableTable();

		if (includeTxt) {
			totalJcampText = new StringBuffer();
		}

		// A read failure is treated as end of input, so the loop is skipped but the
		// post-processing after it still runs.
		try {
			line = in.readLine();
		} catch (final IOException readex) {
			line = null;
		}

		// Splits at the first '=' with its surrounding spaces; the limit of 2 keeps later '='
		// signs in the value, e.g. "##TITLE= a=b" gives "##TITLE" and "a=b".
		final Pattern pattern = Pattern.compile(" *= *");

		while (line != null) {
			if (includeTxt) {
				totalJcampText.append(line).append("\r\n");
			}

			final String[] array = pattern.split(line, 2);
			String param = "";
			String value = "";
			if (array.length > 0) {
				param = array[0];
				if (array.length > 1) {
					value = array[1];
				}
			}

			// officialName keeps the original spelling for the raw parameter stored below; the
			// normalised form drops spaces, underscores and hyphens and uppercases, so "##X_UNITS"
			// and "##X UNITS" both become "XUNITS".
			String officialName = param;
			param = param.replaceAll("[ _-]", "").toUpperCase();
			if (param.startsWith("##")) {
				param = param.substring(2, param.length());
				if (param.equals("TITLE")) {
					command = TITLE;
				}
				else if (param.equals("PAGE")) {
					command = PAGE;
				}
				else if (param.equals("DATATABLE")) {
					command = DATATABLE;
				}
				else if (param.equals("FIRST")) {
					command = FIRST;
				}
				else if (param.equals("DATATYPE")) {
					command = DATATYPE;
				}
				else if (param.equals("FIRSTX")) {
					command = FIRSTX;
				}
				else if (param.equals("LASTX")) {
					command = LASTX;
				}
				else if (param.equals("NPOINTS")) {
					command = NPOINTS;
				}
				else if (param.equals("XUNITS")) {
					command = XUNITS;
				}
				else if (param.equals("YUNITS")) {
					command = YUNITS;
				}
				else if (param.equals(".OBSERVEFREQUENCY")) {
					command = OBSERVEFREQUENCY;
				}
				else if (param.equals("$OFFSET")) {
					command = OFFSET;
				}
				else if (param.equals("$REFERENCEPOINT")) {
					command = REFERENCEPOINT;
				}
				else if (param.equals("XYDATA")) {
					command = XYDATA;
				}
				else if (param.equals("XYPOINTS")) {
					command = XYPOINTS;
				}
				else if (param.equals("PEAKTABLE")) {
					command = PEAKTABLE;
				}
				else if (param.equals("DATACLASS")) {
					command = DATACLASS;
				}
				else if (param.equals("NTUPLES")) {
					command = NTUPLES;
				}
				else if (param.equals("SYMBOL")) {
					command = SYMBOL;
				}
				else if (param.equals("VARDIM")) {
					command = VARDIM;
				}
				else if (param.equals("UNITS")) {
					command = UNITS;
				}
				else if (param.equals("LAST")) {
					command = LAST;
				}
				else if (param.equals("VARTYPE")) {
					command = VARTYPE;
				}
				else if (param.equals("MINY")) {
					command = VARNAME1;
				}
				else if (param.equals("MAXY")) {
					command = MAXY;
				}
				else if (param.equals("$NUC1")) {
					command = NUC1;
				}
				else if (param.equals("$SFO1")) {
					command = SFO1;
				}
				else if (param.equals("VARNAME")) {
					command = VARNAME;
				}
				else {
					command = 0;
				}
			}
			else {
				command = 0;
			}

			int ix;
			if (command > 0) {
				// An inline "$$" comment is cut off, e.g. "5000 $$ points" gives "5000"; the test
				// is > 0, so a value that starts with "$$" keeps it.
				token = value;
				if ((ix = token.indexOf("$$")) > 0) {
					token = token.substring(0, ix);
				}
				token = token.trim();
				// These labels can occur once per axis: the first occurrence fills the X parameter
				// and every later one overwrites the Y parameter.
				switch (command) {
				case NUC1:
					if (!sd.containsParam("2D_X_NUCLEUS")) {
						sd.putParam("2D_X_NUCLEUS", token);
					}
					else {
						sd.putParam("2D_Y_NUCLEUS", token);
					}
					break;

				case SFO1:
					if (!sd.containsParam("2D_X_FREQUENCY")) {
						sd.putParam("2D_X_FREQUENCY", token);
					}
					else {
						sd.putParam("2D_Y_FREQUENCY", token);
					}
					break;

				case OFFSET:
					if (!sd.containsParam("2D_X_OFFSET")) {
						sd.putParam("2D_X_OFFSET", token);
					}
					else {
						sd.putParam("2D_Y_OFFSET", token);
					}
					break;

				}
				switch (command) {
				case VARNAME1:
					// Unparsable MINY and MAXY values fall back to 0 rather than keeping an
					// earlier value.
					try {
						sd.setDefinedMinY(Double.valueOf(token));
					}
					catch (final Exception e) {
						sd.setDefinedMinY(0);
					}
					break;
				case MAXY:
					try {
						sd.setDefinedMaxY(Double.valueOf(token));
					}
					catch (final Exception e) {
						sd.setDefinedMaxY(0);
					}
					break;
				case REFERENCEPOINT:
					try {
						sd.putParam("varianReference", Double.valueOf(token).doubleValue());
					}
					catch (final Exception e) {
						System.out.println("Error getting varianReference");
					}
					break;
				// Besides the 2D offset above, the first parsable OFFSET also becomes
				// brukerReference; parse failures are ignored.
				case OFFSET:
					try {
						sd.putParamIfNotExists("brukerReference", Double.valueOf(token).doubleValue());
					}
					catch (final Exception e) {
					}
					break;
				case TITLE:
					// A new sub-spectrum is started only when the current one already has points
					// or none exists yet, so a TITLE directly after an empty header reuses it.
					if ((sd.getNbPoints() > 0) || (sd.getNbSubSpectra() == 0)) {
						sd.createNewSubSpectraData();
					}
					sd.setTitle(token);
					break;

				case PAGE:
					// A PAGE after one that holds data duplicates the current sub-spectrum, so its
					// header values carry over; the NTUPLES values kept in fields are then stamped
					// onto it.
					if (sd.getNbPoints() > 0) {
						sd.duplicateSubSpectraData();
					}
					sd.setTitle(token);
					sd.setGlobalCoord(new GlobalCoord(token));
					sd.setFirstX(firstX);
					sd.setLastX(lastX);
					sd.setXUnits(xUnits);
					sd.setAbscissaSymbol(abscissaSymbol);
					sd.setYUnits(yUnits);
					sd.setOrdinateSymbol(ordinateSymbol);
					sd.setF1Units(f1Units);
					break;

				case NPOINTS:
					try {
						// Parsing as a double then truncating accepts forms such as "1024.0"; this
						// count bounds how many values the data readers take.
						sd.setNbPoints(Double.valueOf(token).intValue());
					}
					catch (final Exception e) {
						System.out.println("Error getting nbPoints");
					}
					break;

				case DATATABLE:
					// applyVariableNames fixes the data class from the variable list, which
					// decides below which reader consumes the data lines.
					applyVariableNames(sd, token);
					break;

				case XYPOINTS:
				case XYDATA:
					applyVariableNames(sd, token);
					break;

				case PEAKTABLE:
					applyVariableNames(sd, token);
					break;

				case DATATYPE:
					sd.setDataType(token);
					break;

				case XUNITS:
					sd.setXUnits(token);
					break;

				case YUNITS:
					sd.setYUnits(token);
					break;

				case FIRSTX:
					try {
						sd.setFirstX(Double.valueOf(token));
					}
					catch (final Exception e) {
						sd.setFirstX(0);
					}
					break;

				case FIRST:
					// The first value is the X start for later pages and a second one becomes
					// firstY; if the first token does not parse, Double.valueOf throws and, with
					// no catch here, the exception leaves convert.
					final JcampValueParser first = new JcampValueParser(token);
					firstX = Double.valueOf(first.nextToken()).doubleValue();
					if (first.isPresent()) {
						sd.putParam("firstY", Double.valueOf(first.nextToken()).doubleValue());
					}
					break;

				case LAST:
					final JcampValueParser last = new JcampValueParser(token);
					lastX = Double.valueOf(last.nextToken()).doubleValue();
					if (last.isPresent()) {
						sd.putParam("lastY", Double.valueOf(last.nextToken()).doubleValue());
					}
					break;

				case LASTX:
					try {
						sd.setLastX(Double.valueOf(token).doubleValue());
					}
					catch (final Exception e) {
						sd.setLastX(0);
					}
					break;

				case OBSERVEFREQUENCY:
					try {
						sd.putParam("observeFrequency", Double.valueOf(token).doubleValue());
					}
					catch (final Exception e) {
						System.out.println("Error getting observeFrequency");
					}
					break;

				case VARDIM:
					// The second count is stored as nbPointsY; the first must still parse as an
					// integer.
					final JcampValueParser vardim = new JcampValueParser(token);
					final int nbPoints = Integer.valueOf(vardim.nextToken()).intValue();
					if (vardim.isPresent()) {
						final int nbPoints2 = Integer.valueOf(vardim.nextToken()).intValue();
						sd.putParam("nbPointsY", nbPoints2);
					}
					break;

				case SYMBOL:
					final JcampValueParser symbol = new JcampValueParser(token);
					if (abscissaSymbol == null) {
						abscissaSymbol = symbol.nextToken();
						ordinateSymbol = symbol.nextToken();
					}
					else {
						sd.setAbscissaSymbol(symbol.nextToken());
						sd.setOrdinateSymbol(symbol.nextToken());
					}
					break;

				case UNITS:
					final JcampValueParser units = new JcampValueParser(token);
					// A 2D spectrum's list starts with the F1 units, so three tokens are read;
					// otherwise two.
					if (sd.is2D()) {
						f1Units = units.nextToken();
						xUnits = units.nextToken();
						yUnits = units.nextToken();
					}
					else {
						xUnits = units.nextToken();
						yUnits = units.nextToken();
					}
					break;
				}

				// store the NTUPLES column descriptions, by column kind
				switch (command) {
				// Column kinds passed on: 1 symbols, 2 dimensions, 3 units, 4 first values, 5 last
				// values, 6 variable types, 7 names.
				case SYMBOL:
					spectraVariableTable.parseColumn(1, token);
					break;

				case UNITS:
					spectraVariableTable.parseColumn(3, token);
					break;

				case VARDIM:
					spectraVariableTable.parseColumn(2, token);
					break;

				case FIRST:
					spectraVariableTable.parseColumn(4, token);
					break;

				case LAST:
					spectraVariableTable.parseColumn(5, token);
					break;

				case VARTYPE:
					spectraVariableTable.parseColumn(6, token);
					break;
				case VARNAME:
					spectraVariableTable.parseColumn(7, token);
					break;
				}

				// Column descriptions reach the spectrum before the DATATABLE data just below is
				// read.
				if (command == DATATABLE) {
					spectraVariableTable.applyToSpectrum(sd);
				}

				// Data classes other than XY and peak leave the data lines to this loop, where
				// they get command 0 and are only kept as raw text.
				if ((command == DATATABLE) || (command == XYDATA) || (command == PEAKTABLE) || (command == XYPOINTS)) {
					if (sd.isDataClassXY()) {
						readCompressedY(in, sd);
					}
					else if (sd.isDataClassPeak()) {
						readXYPairs(in, sd);
					}
				}
			}

			// Add the officialName in the param
			if (officialName.startsWith("##")) {
				// Every label is also stored raw under its uppercased name without "##", with the
				// untrimmed value that still holds any "$$" comment; the first occurrence wins.
				sd.putParamIfNotExists(officialName.toUpperCase().substring(2), value);
			}

			try {
				line = in.readLine();
			}
			catch (final IOException e) {

				line = null;
			}

		}
		int nbVariables = spectraVariableTable.size();

		// With three columns one more VariableInfo is added before the loop below reads indexes 0
		// to 2 from the spectrum.
		if (nbVariables == 3) {
			sd.addSpectraVariable(new VariableInfo());
		}

		for (int i = 0; i < nbVariables; i++) {
			SpectraVariableColumn sv;
			String name;
			String units;
			String symbol;
			String type;
			int count;
			double minX;
			double maxX;
			// Each column description is copied onto the spectrum variable with the same index;
			// minValue and maxValue are stored as strings.
			thisVariableInfo = sd.getSpectraVariable(i);
			sv = (SpectraVariableColumn) spectraVariableTable.get(i);
			name = sv.name;
			units = sv.units;
			symbol = sv.symbol;
			type = sv.dependency;
			count = sv.dataType;
			minX = sv.minValue;
			maxX = sv.maxValue;
			thisVariableInfo.description = name;
			thisVariableInfo.name = type;
			thisVariableInfo.comment = symbol;
			thisVariableInfo.count = units;
			thisVariableInfo.units = count;
			thisVariableInfo.first = String.valueOf(minX);
			thisVariableInfo.last = String.valueOf(maxX);
		}

		if (includeTxt) {
			sd.setTotalJCamp(totalJcampText.toString());
		}
		// Y update, then 2D parameters from the column table, then Hz to ppm conversion, in that
		// order.
		sd.updateY();

		spectraVariableTable.apply2DParams(sd);

		sd.convertHzToPPM();
		return true;
	}

	/**
	 * Reads the Y values that can be compressed
	 *
	 * @param in
	 *            BufferedReader
	 * @param theSD
	 *            SpectraData
	 */
	private void readCompressedY(BufferedReader in, final SpectraData theSD) {
		int counter = 0;
		boolean checkLine = false;
		String token = "";
		double value;
		double difValue;
		double lastValue = 0;
		int mark;
		byte b;
		boolean letter1;
		boolean letter2 = false;
		boolean diffLetter = false;
		boolean dupLetter = false;
		int pos;
		int exposant = 0;
		int len;

		// Reads until NbPoints values are stored or readNextRecord returns null at the next label
		// or end of input.
		String line = readNextRecord(in);

		while ((counter < (theSD.getNbPoints())) && (line != null)) {
			if (includeTxt) {
				totalJcampText.append(line).append("\r\n");
			}

			len = line.length();
			// value and difValue restart per line while lastValue carries over, since difference
			// data continues from the previous line's last Y.
			value = 0;
			difValue = 0;
			mark = 0;
			for (pos = 0; pos < len; pos++) {
				b = (byte) line.charAt(pos);

				// True for the duplicate letters S to Z and s: when such a letter ends a token,
				// that value is not stored yet because the duplicate count that follows stores it.
				letter1 = ((b > 'R') && (b < 91)) || (b == 's');

				if (letter2) {
					letter2 = false;
					if ((b == '+') || (b == '-')) {
						exposant = 1;
					}
				}

				// A token ends at any character other than a digit or '.', including '+', '-' and
				// the compression letters, which then start the next token; mark counts tokens on
				// the line.
				if ((((b > 57) || (b < 48)) && (b != 46)) && (token.length() > 0)
						&& (counter < (theSD.getNbPoints()))) {
					mark++;

					/*
					 * After difference data the next line starts with a check value that must equal the last Y
					 * value. It is only verified, not stored.
					 */

					if ((mark == 2) && checkLine) {
						checkLine = false;
						value = Double.valueOf(token).doubleValue();
						if (value != lastValue) {
							System.out.println("Suspicious file. A check value is wrong (" + value + "!=" + lastValue
									+ ") !");
							System.out.println(line);
						}
						lastValue = value;
					}
					else {
						// Token 1 on each line is the X value and is never stored.
						if (mark > 1) {
							if (exposant != 0) {
								final double x = Math.pow(10.0, Double.valueOf(token).doubleValue());

								theSD.addYPoint(counter - 1, theSD.getY(counter - 1) * x);
							}
							else {
								if (dupLetter) {
									// The count says how many points are stored from the pending
									// value; after a difference token the difference is added
									// before each copy.
									final int compressNumber = Integer.valueOf(token).intValue();
									for (int i = 0; i < compressNumber; i++) {
										if (diffLetter) {
											value += difValue;
										}

										theSD.addYPoint(counter, value);
										counter++;
									}
									diffLetter = false;

								}
								else {
									if (diffLetter) {
										// A difference is added to the last Y, and checkLine makes
										// the next line's first Y be compared with it.
										checkLine = true;
										difValue = Double.valueOf(token).doubleValue();
										if (!letter1) {
											value = difValue + lastValue;
											theSD.addYPoint(counter, value);
											counter++;
											diffLetter = false;
										}
									}
									else {
										// An absolute value is stored unless a duplicate letter
										// follows.
										checkLine = false;
										if (!letter1) {
											value = Double.valueOf(token).doubleValue();
											theSD.addYPoint(counter, value);
											counter++;
										}
									}
								}
							}
							lastValue = value;
						}

					}
					token = "";
					exposant = 0;
					dupLetter = false;
				}
				// Digits, signs and '.' are copied; '@' to 'I' map to positive 0-9, 'a' to 'i' to
				// negative 1-9, '%' and 'J' to 'R' to difference 0-9, 'j' to 'r' to negative
				// differences, 's' and 'S' to 'Z' to duplicate counts, e.g. "A23" gives 123 and
				// "j5" gives -15.
				if (((b == 43) || (b == 45) || (b == 46)) || ((b > 47) && (b < 58))) {
					token += (char) b;
				}
				else {
					if ((b > 63) && (b < 74)) {
						token += (char) (b - 16);

						if ((b == 'E') || (b == 'e')) {
							letter2 = true;
						}
					}
					else {
						if ((b > 96) && (b < 106)) {
							token += "-" + (char) (b - 48);

						}
						else {
							if (b == 37) {
								token += "0";
								diffLetter = true;

							}
							else {
								if ((b > 73) && (b < 83)) {
									token += (char) (b - 25);
									diffLetter = true;
								}
								else {
									if ((b > 105) && (b < 115)) {
										token += "-" + (char) (b - 57);
										diffLetter = true;
									}
									else {
										if (b == 115) {
											token += "9";
											dupLetter = true;

										}
										else {
											if ((b > 82) && (b < 91)) {
												token += (char) (b - 34);
												dupLetter = true;
											}
										}

									}

								}

							}

						}
					}

				}
			}

			// Once the count is reached no further line is read, so any later lines before the
			// next label go back to convert's loop.
			if (counter < (theSD.getNbPoints())) {
				line = readNextRecord(in);
			}
		}

	}

	/**
	 * Reads the X,Y pairs for data of type PEAKTABLE and XYPOINTS
	 *
	 * @param in
	 *            BufferedReader
	 * @param theSD
	 *            SpectraData
	 */
	private void readXYPairs(BufferedReader in, final SpectraData theSD) {
		int i = 0;
		int pos;
		boolean firstInPair = true;
		double xvalue = 0;
		String token = "";
		byte b;
		String line = readNextRecord(in);
		String comment = "";

		while ((i < (theSD.getNbPoints())) && (line != null)) {
			if (includeTxt) {
				totalJcampText.append(line).append("\r\n");
			}

			// store comment
			pos = line.indexOf("$$");
			// Text after "$$" becomes a label on the last X read on this line; the appended space
			// keeps the final token delimited.
			if (pos >= 0) {
				if (line.length() > (pos + 1)) {
					comment = line.substring(pos + 2).trim();
				}
				line = line.substring(0, pos) + " ";
			}
			else {
				comment = "";
			}

			// Pairing restarts on every line, so an X and its Y must share a line.
			firstInPair = true;
			xvalue = 0;
			token = "";
			final int len = line.length();
			for (pos = 0; pos < len; pos++) {
				b = (byte) line.charAt(pos);

				// Any character other than a sign, '.', 'E', 'e' or digit ends a token; tokens
				// alternate X then Y, e.g. "100.5, 20 101, 30" adds (100.5, 20) and (101, 30).
				if ((((b != 43) && (b != 45)) && (b != 46)) && (((b != 69) && (b != 101)) && ((b < 48) || (b > 57)))) {

					if (token.length() > 0) {
						try {
							if (firstInPair) {
								xvalue = Double.valueOf(token).doubleValue();
							}
							else {
								theSD.addXYPoint(xvalue, Double.valueOf(token).doubleValue());
								i++;
							}
						}
						catch (final Exception e) {
							// A number that does not parse becomes a RuntimeException that leaves
							// convert.
							throw new RuntimeException(e.toString());
						}
						firstInPair = !firstInPair;
						token = "";
					}
				}
				if (((b == 43) || (b == 45) || (b == 46) || (b == 69)) || ((b == 101) || ((b > 47) && (b < 58)))) {
					token += (char) b;

				}

			}
			if (!comment.equals("")) {
				theSD.putLabel(xvalue, comment);
				System.out.println("Add: " + xvalue + " - " + comment);
				comment = "";
			}
			if (i < (theSD.getNbPoints())) {
				line = readNextRecord(in);
			}

		}

	}

	/**
	 * Unravles multiple variables in one field
	 *
	 * @param theSD
	 *            SpectraData SpectraData to be filled out
	 * @param theVar
	 *            String Variables as written in the file
	 */
	private static void applyVariableNames(final SpectraData theSD, String theVar) {
		// try to match format N(XY)
		theVar = theVar.toUpperCase();

		// read variable names

		if (theVar.indexOf("+") > 0) {
			// A '+' after the first character, as in "(X++(Y..Y))", selects data class 1;
			// otherwise class 2, e.g. "(XY..XY)".
			theSD.setDataClass(1);
		}
		else {
			theSD.setDataClass(2);
		}

		// Parentheses and everything from the first '.' are removed, adjacent letters get a '+'
		// between them and repeated '+' collapse, so "(R++(I..I))" gives "R+I" and "(XY..XY)"
		// gives "X+Y"; the names either side of '+' become the X and Y variables.
		theVar = theVar.replaceAll("[()]", "");
		theVar = theVar.replaceAll("\\..*$", "");
		theVar = theVar.replaceAll("([A-Z])([A-Z])", "$1+$2");
		theVar = theVar.replaceAll("\\++", "+");

		theSD.setXVariable(theVar.replaceAll("\\+.*$", ""));
		theSD.setYVariable(theVar.replaceAll("^.*\\+", ""));
	}

	/**
	 * Reads the next data line and appends a space to not disturb the delimiter logic. Lines starting with $ give an
	 * empty string; at the next ## label the reader is reset and null is returned.
	 *
	 * @param in
	 *            BufferedReader
	 * @return String
	 */
	private static String readNextRecord(BufferedReader in) {
		String line;
		try {
			// The mark lets a "##" line be pushed back so convert's loop reads it next; the
			// read-ahead limit is 200 characters.
			in.mark(200);
			line = in.readLine();
			if (line == null) {
				return line;
			}
			line += " ";
			if (line.startsWith("##")) {
				in.reset();
				return null;
			}
			else {
				if (!line.startsWith("$")) {
					return line;
				}
				// An empty string yields no tokens in either reader, so such lines are passed over
				// without ending the data block.
				return "";
			}
		}
		catch (final IOException e) { /* nothing */
		}
		// An IOException ends the data block like end of input.
		return null;
	}
}
