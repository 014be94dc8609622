/*
 * Loads a spectrum stored as a text parameter file plus a binary file of integers. convert(URL)
 * picks the 1D or 2D path from how the URL ends, and each path opens the sibling parameter file
 * beside the binary one. convert(BufferedReader) parses "##label= value" lines into the
 * SpectraData parameter map; known labels also go through setParameter, which first records
 * per-axis offset, nucleus and frequency in addParameterForBruker2D. setXYSpectrumData then reads
 * $SI, $SW_p, $SF, $OFFSET, $AXNUC and $BYTORDP from that map to set the axes and read $SI
 * integers, so the parameters must be parsed before any binary data is read.
 */
package org.obvobex.hook.converter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Pattern;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.util.CommaSpaceTokenizer;
import org.obvobex.hook.util.FileSpecialInputStream;
import org.obvobex.hook.DoubleParameters;

/**
 * Reads Bruker format for 1D and 2D
 */
public class Bruker extends Converter {

	/**
	 * Defaults filled by the UNITS, SYMBOL, FIRST and LAST labels and applied when a PAGE label
	 * starts a sub-spectrum; they are never reset, so they carry over between convert calls on the
	 * same instance.
	 */
	String defaultXUnits;
	String defaultYUnits;
	String defaultXSymbol;
	String defaultYSymbol;
	int defautNbPoints;
	double defaultFirstX;
	double defaultLastX;
	/**
	 * Collects every raw parameter line ending in CRLF, only when storeTotalJcamp is set; it is
	 * recreated on each convert(BufferedReader) call.
	 */
	StringBuffer totalStringBuffer;
	
	final static boolean DEBUG = false;

	@Override
	public boolean convert(URL url, SpectraData spectraData) {
		String urlString = url.toString();
		spectraData.setURL(url);
		// Only the end of the whole URL string is tested, so a URL ending in "2rr" or "ser" goes
		// the 2D way and one ending in "1r" goes the 1D way; anything else yields false and reads
		// nothing.
		if (urlString.endsWith("2rr") || urlString.endsWith("ser")) {
			return convert2D(url, spectraData);
		} else if (urlString.endsWith("1r")) {
			return convert1D(url, spectraData);
		} else {
			return false;
		}

	}

	private boolean convert2D(URL url, SpectraData spectraData) {
		System.currentTimeMillis();
		String urlString = url.toString();
		boolean ok = false;
		try {

			URL urlParams=null;
			if (urlString.endsWith("2rr")) {
				// The parameter file sits in the same directory, e.g. a URL ending "/2rr" is
				// turned into one ending "/procs" and one ending "/ser" into "/acqus".
				urlParams = new URL(urlString.replace("/2rr", "/procs"));	
			}
			if (urlString.endsWith("ser")) {
				urlParams = new URL(urlString.replace("/ser", "/acqus"));	
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(
					urlParams.openStream()), 262144);
			ok = convert(br, spectraData);
			br.close();
			
			// we read the second dimension acquisition parameter
			SpectraData spectraData2 = new SpectraData();
			
			URL urlParams2 = null;
			if (urlString.endsWith("2rr")) {
				urlParams2 = new URL(urlString.replace("/2rr", "/proc2s"));	
			}
			if (urlString.endsWith("ser")) {
				urlParams2 = new URL(urlString.replace("/ser", "/acqu2s"));
			}
			br = new BufferedReader(new InputStreamReader(
					urlParams2.openStream()), 262144);
			ok = convert(br, spectraData2);
			br.close();

			// $SI of the second axis is the number of rows; when it is missing, 0 is used and only
			// the single row read before the loop is loaded.
			int nbSpectra = spectraData2.getParamInt("$SI", 0);

			// 2D spectrum
			spectraData.setDataType(10);
			double sw = spectraData2.getParamDouble("$SW_p", 0);
			double sf = spectraData2.getParamDouble("$SF", 0);
			double offset = spectraData2.getParamDouble("$OFFSET", 0);
			
			// The Y range runs down from the offset by sw/sf ppm; e.g. $SW_p 6000 and $SF 600 give
			// a 10 ppm span, so an offset of 12 gives lastY 2.
			spectraData.setParamDouble("firstY", offset);
			spectraData.setParamDouble("lastY", offset - sw / sf);
			
			spectraData.setParamDouble("$BF2", sf);
			spectraData.setParamDouble("$SFO1", sf);
		
			File binaryFile = new File(url.getPath());

			// One stream serves every row: each setXYSpectrumData call reads the next $SI values
			// (first-axis size) from where the previous call stopped.
			FileSpecialInputStream is = new FileSpecialInputStream(binaryFile);
			setXYSpectrumData(is, spectraData,true);
			
			for (int i=1; i<nbSpectra; i++) {
				// Row 0 goes into the current sub-spectrum; before each further row
				// duplicateSubSpectraData is called, then the next row is read.
				spectraData.duplicateSubSpectraData();
				setXYSpectrumData(is, spectraData, true);
			}

			spectraData.setActiveElement(0);
			spectraData.setYUnits("PPM");
			// Unprocessed "ser" data gets HZ on the Y axis, processed "2rr" data keeps PPM.
			if (urlString.endsWith("/ser") )
				spectraData.setYUnits("HZ");
				
			
			// These entries are written from each axis' own $AXNUC, $SF and $OFFSET, replacing
			// whatever addParameterForBruker2D stored under the same keys while parsing.
			spectraData.putParam("2D_Y_NUCLEUS", spectraData2.getParamString("$AXNUC","UNDEF"));
			spectraData.putParam("2D_X_NUCLEUS", spectraData.getParamString("$AXNUC","UNDEF"));
			spectraData.putParam("2D_Y_FREQUENCY", sf);
			spectraData.putParam("2D_Y_OFFSET", offset);
			spectraData.putParam("2D_X_FREQUENCY", spectraData.getParamDouble("$SF",0));
			spectraData.putParam("2D_X_OFFSET", spectraData.getParamDouble("$OFFSET",0));
			is.close();
			System.out.println(spectraData.getDataTypeAsString() + " "
					+ spectraData.is2D());
		} catch (java.io.IOException ex) {
			ex.printStackTrace();
			ok = false;
		}
		return ok;
	}

	
	private boolean convert1D(URL url, SpectraData spectraData) {
		String urlString = url.toString();
		boolean ok = false;
		try {

			// The pattern is anchored at the end, so a URL ending "pdata/1/1r" becomes one ending
			// "pdata/1/procs".
			URL urlParams = new URL(urlString.replaceAll("1r$", "procs"));	
			BufferedReader br = new BufferedReader(new InputStreamReader(
					urlParams.openStream()), 262144);
			ok = convert(br, spectraData);
			br.close();
			// 1D spectrum
			spectraData.setDataType(1);
			
			// The binary file is opened by its URL path, so the data must be reachable as a local
			// file.
			File binaryFile = new File(url.getPath());

			FileSpecialInputStream is = new FileSpecialInputStream(binaryFile);
			// Runs after the parameter file is parsed because it takes the point count and axis
			// values from the parameter map.
			setXYSpectrumData(is, spectraData,true);
			is.close();
			
		} catch (java.io.IOException ex) {
			ex.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	
	@Override
	public boolean convert(BufferedReader br, SpectraData spectraData) {

		// Stays true throughout: read errors just end the loop, so the result never reports a
		// failure.
		boolean convertedOK = true;
		NtupleParams ntupleParams = new NtupleParams();
		if (storeTotalJcamp) {totalStringBuffer = new StringBuffer(); }
		String line = null;
		try {
			// If the first read fails, line stays null and nothing is parsed.
			line = br.readLine();
		} catch (IOException ioe) {
		}
		String str1, str0;
		// code of the parameter handled by setParameter, 0 if none
		int paramType;

		String paramKey, paramValue;
		while (line != null) {
			if (storeTotalJcamp){ totalStringBuffer.append(line).append("\r\n");}
			String aStartLabel[];
			
			// The limit of 2 keeps any later "=" inside the value; e.g. "##$SF= 600.13" gives key
			// "##$SF" and value "600.13".
			aStartLabel = Pattern.compile(" *= *").split(line, 2);
			
			if(aStartLabel.length > 0) {
				
				paramKey= aStartLabel[0];
				if(aStartLabel.length > 1) {
					paramValue = aStartLabel[1];
				}
				else {
					paramValue = "";
				}
			}
			
			else {
				paramKey = "";
				paramValue = "";
			}
			
			
			str0 = paramKey;

			// Spaces, underscores and hyphens are dropped and the key is uppercased, so
			// "##.OBSERVE FREQUENCY" becomes "##.OBSERVEFREQUENCY" before matching.
			str1 = paramKey.replaceAll("[ _-]", "").toUpperCase();

			// We will decode the line
			if (str1.startsWith("##")) {
				str1 = str1.substring(2, str1.length());

				// The codes pick a branch in setParameter; 9 covers both ".OBSERVEFREQUENCY" and
				// "$SF", and 26 covers both "$NUC1" and "$AXNUC".
				if (str1.equals("TITLE"))
					paramType = 1;

				else if (str1.equals("PAGE"))
					paramType = 2;

				else if (str1.equals("DATATABLE"))
					paramType = 13;

				else if (str1.equals("FIRST"))
					paramType = 19;
				else if (str1.equals("DATATYPE")) {
					paramType = 3;
				} else if (str1.equals("FIRSTX")) {
					paramType = 4;

				} else if (str1.equals("LASTX")) {
					paramType = 5;

				} else if (str1.equals("NPOINTS")) {
					paramType = 6;

				} else if (str1.equals("XUNITS")) {
					paramType = 7;

				} else if (str1.equals("YUNITS")) {
					paramType = 8;
				} else if (str1.equals(".OBSERVEFREQUENCY")) {
					paramType = 9;
				} else if (str1.equals("$SF")) {
					paramType = 9;
				} else if (str1.equals("$OFFSET")) {
					paramType = 10;
				} else if (str1.equals("$REFERENCEPOINT")) {
					paramType = 23;
				} else if (str1.equals("XYDATA")) {
					paramType = 11;
				} else if (str1.equals("XYPOINTS")) {
					paramType = 21;
				} else if (str1.equals("PEAKTABLE")) {
					paramType = 12;
				} else if (str1.equals("DATACLASS")) {
					paramType = 14;
				} else if (str1.equals("NTUPLES")) {
					paramType = 15;
				} else if (str1.equals("SYMBOL")) {
					paramType = 16;
				} else if (str1.equals("VARDIM")) {
					paramType = 17;
				} else if (str1.equals("UNITS")) {
					paramType = 18;
				} else if (str1.equals("LAST")) {
					paramType = 20;
				} else if (str1.equals("VARTYPE")) {
					paramType = 22;
				} else if (str1.equals("MINY")) {
					paramType = 24;
				} else if (str1.equals("MAXY")) {
					paramType = 25;
				} else if ((str1.equals("$NUC1") || (str1.equals("$AXNUC")))) {
					paramType = 26;
				} else if (str1.equals("$SFO1")) {
					paramType = 27;
				} else {
					// we don't know what to do
					paramType = 0;
				}
			} 
			else {
				paramType = 0;
			}

			if (paramType > 0) {
				setParameter(paramType, paramValue, spectraData, ntupleParams);
			}
			
			// keep all the parameter in the hashmap
			if (str0.startsWith("##")) {
				// Every "##" line is also stored under its raw key, uppercased with only the "##"
				// removed, e.g. "##$OFFSET" is stored as "$OFFSET".
				spectraData.putParamIfNotExists(str0.toUpperCase().substring(2), paramValue);
			}
		

			try {
				// A read error is treated as end of input.
				line = br.readLine();
			} catch (IOException ioe) {
				line = null;
			}

		}
		
		if (storeTotalJcamp) {
			spectraData.setTotalJCamp(totalStringBuffer.toString());
		}

		return convertedOK;
	}

	/**
	 * Cleans the value, records per-axis 2D entries, applies the label to spectraData, and for
	 * SYMBOL, VARDIM, UNITS, FIRST and LAST also keeps the raw value in ntupleParams.
	 */
	private void setParameter(int jcampParam, String param,
			SpectraData spectraData, NtupleParams ntupleParams) {
		int posCodeStart;

		// some files have a comment at the end
		// Example for 1r/1r :
		// ##$FT_SIZE= 16384 $$ 2^14 >= TD/2
		if ((posCodeStart = param.indexOf("$$")) > 0) {
			param = param.substring(0, posCodeStart);
		}

		param = param.trim();

		addParameterForBruker2D(jcampParam, param, spectraData);
		
		switch (jcampParam) {
			case 1: // TITLE
				// A new sub-spectrum is created when the current one already holds points or none
				// exist yet, so repeated TITLE lines before any data reuse the same one.
				if( (spectraData.getNbPoints()> 0) || (spectraData.getNbSubSpectra() == 0) ) {
					// We create a new spectra if we have never spectra
					spectraData.createNewSubSpectraData();	
				}
				spectraData.setTitle(param);
				
				break;
	
			case 2: // PAGE
				// A PAGE starts a fresh sub-spectrum only once the current one has points, then
				// takes the axis defaults gathered from UNITS, SYMBOL, FIRST and LAST.
				if (spectraData.getNbPoints()>0) {
					spectraData.duplicateSubSpectraData();
				}
				spectraData.setTitle(param);
				spectraData.setGlobalCoord(new DoubleParameters(param));
				spectraData.setFirstX(defaultFirstX);
				spectraData.setLastX(defaultLastX);
				spectraData.setXUnits(defaultXUnits);
				spectraData.setAbscissaSymbol(defaultXSymbol);
				spectraData.setYUnits(defaultYUnits);
				spectraData.setOrdinateSymbol(defaultYSymbol);
				break;
	
			case 3: // DATATYPE
				spectraData.setDataType(param);
				break;
	
			case 4: // FIRSTX
				// An unparsable value falls back to 0 rather than stopping the parse; LASTX,
				// NPOINTS, MINY and MAXY follow the same rule.
				try {
					spectraData.setFirstX(Double.valueOf(param));
				} catch (Exception e) {
					spectraData.setFirstX(0);
				}
				break;
	
			case 5: // LASTX
				try {
					spectraData.setLastX(Double.valueOf(param));
				} catch (Exception e) {
					spectraData.setLastX(0);
				}
				break;
	
			case 6: // NPOINTS
				try {
					// The value is parsed as a double and truncated, so "1024.0" gives 1024.
					spectraData.setNbPoints((Double.valueOf(param)).intValue());
				} catch (Exception e) {
					spectraData.setNbPoints(0);
				}
				break;
	
			case 7: // XUNITS
				spectraData.setXUnits(param);
				break;
	
			case 8: // YUNITS
				spectraData.setYUnits(param);
				break;
	
			case 9: // OBSERVE FREQUENCY
				try {
					spectraData.putParam("observeFrequency", Double.valueOf(param).doubleValue());
				} catch (Exception e) {
					System.out.println("Error getting observeFrequency");
				}
				break;
	
			case 10: // OFFSET
				try {
					spectraData.putParamIfNotExists("brukerReference", Double.valueOf(param).doubleValue());
				} catch (Exception e) {
				}
				break;
	
			case 23: // REFERENCEPOINT
				try {
					spectraData.putParam("varianReference", Double.valueOf(param).doubleValue());
				} catch (Exception e) {
				}
				break;
	
			// All four data-block labels share setSpectrumClass, which only reads the variable
			// list in the label's value.
			case 11: // XYDATA
				setSpectrumClass(spectraData, param);
				break;
	
			case 21: // XYPOINTS
				setSpectrumClass(spectraData, param);
				break;
	
			case 12: // PEAKTABLE
				setSpectrumClass(spectraData, param);
				break;
	
			case 13: // DATATABLE
				setSpectrumClass(spectraData, param);
				break;
	
			case 16: // SYMBOL
				CommaSpaceTokenizer st = new CommaSpaceTokenizer(param);
				// The field is not reset between calls, so only the first SYMBOL line a converter
				// instance ever sees becomes the default.
				if(defaultXSymbol == null) {
					//use first ntuple to set defaults, other are overriden values!
					defaultXSymbol = st.nextElement();
					defaultYSymbol = st.nextElement();
				} else {
					spectraData.setAbscissaSymbol(st.nextElement());
					spectraData.setOrdinateSymbol(st.nextElement());
				}
				break;
	
			case 17: // VARDIM
				st = new CommaSpaceTokenizer(param);
				// A non-integer first token throws NumberFormatException, which
				// convert(BufferedReader) does not catch; the same holds for FIRST and LAST.
				defautNbPoints = Integer.valueOf(st.nextElement());
				if (st.hasMoreTokens()) {
					//2D information
					spectraData.putParam("nbPointsY", Integer.valueOf(st.nextElement()).intValue());
				}
				break;
	
			case 18: // UNITS
				st = new CommaSpaceTokenizer(param);
				defaultXUnits = st.nextElement();
				defaultYUnits = st.nextElement();
				break;
				
			case 19: // FIRST
				st = new CommaSpaceTokenizer(param);
				defaultFirstX = Double.valueOf(st.nextElement());
				if (st.hasMoreTokens()) {
					//2D information
					spectraData.putParam("firstY", Double.valueOf(st.nextElement()).doubleValue());
				}
				break;
	
			case 20: // LAST
				st = new CommaSpaceTokenizer(param);
				defaultLastX = Double.valueOf(st.nextElement());
				
				if (st.hasMoreTokens()) {
					//2D information
					spectraData.putParam("lastY", Double.valueOf(st.nextElement()).doubleValue());
				}
				break;
	
			case 24: // MINY
				try {
					spectraData.setDefinedMinY(Double.valueOf(param));
				} catch (Exception e) {
					spectraData.setDefinedMinY(0);
				}
				break;
	
			case 25: // MAXY
				try {
					spectraData.setDefinedMaxY(Double.valueOf(param));
				} catch (Exception e) {
					spectraData.setDefinedMaxY(0);
				}
				break;
			default:
				break;
			}

		// Keeps the raw NTUPLES value under a fixed slot: 1 SYMBOL, 2 VARDIM, 3 UNITS, 4 FIRST, 5
		// LAST.
		switch(jcampParam) {
			case 16: // SYMBOL
				ntupleParams.put(1, param);
				break;
				
			case 17: // VARDIM
				ntupleParams.put(2, param);
				break;
				
			case 18: // UNITS
				ntupleParams.put(3, param);
				break;

			case 19: // FIRST
				ntupleParams.put(4, param);
				break;

			case 20: // LAST
				ntupleParams.put(5, param);
				break;

			default:
				break;
		}		
	}
	
	
	/**
	 * Sets the X axis from offset down to offset - sw/sf ppm, records the frequency and reference,
	 * then reads $SI integers from the stream's current position into Y.
	 */
	private void setXYSpectrumData(FileSpecialInputStream is,
			SpectraData spectraData,boolean append) {
		int i=0;
		try {
			int nbSup = spectraData.getParamInt("$SI", 0);
			spectraData.setNbPoints(nbSup);
			// XY data class
			spectraData.setDataClass(1);

			// Axis characteristics
			double sw = spectraData.getParamDouble("$SW_p", 0);
			double sf = spectraData.getParamDouble("$SF", 0);
			double offset = spectraData.getParamDouble("$OFFSET", 0);

			spectraData.setFirstX(offset);
			spectraData.setLastX(offset - sw / sf);
			spectraData.setParamDouble("observeFrequency", sf);

			spectraData.setParamDouble("$BF1", sf);
			spectraData.setParamDouble("$SFO1", sf);
			spectraData.setParamDouble("brukerReference", offset);
			
			Nucleus nucleus = Nucleus.determineNucleus(spectraData.getParamString("$AXNUC","UNDEF"));
			spectraData.setNucleus(nucleus);
			
			// The $BYTORDP flag selects the byte order passed to readInt; 0 is used when it is
			// absent.
			int byteOrder = spectraData.getParamInt("$BYTORDP",0);
			
			String xUnit = "PPM";
			String yUnit = "Arbitrary";
			spectraData.setXUnits(xUnit);
			spectraData.setYUnits(yUnit);

			for (i = 0; i < nbSup; i++) {
				spectraData.setYPoint(i, is.readInt(byteOrder));
			}
			spectraData.updateY();

		} catch (IOException ioe) {
			// On a read error the points from index i onward stay unfilled and updateY is skipped.
			System.out.println("Error in i=" + i + ", while read file");
		}
	}

	private void setPeakSpectrumData(BufferedReader br,
			SpectraData spectraData,boolean append) {
	}

	/**
	 * Chooses XY or peak-table class and extracts the X and Y variable names; e.g. "(X++(R..R))"
	 * has "+" at index 2, so XY class, then becomes "X++R..R", "X++R", "X+R", giving X "X" and Y
	 * "R".
	 */
	private void setSpectrumClass(SpectraData spectraData, String param) {
		String param0 = param;
		
		// Detect if there are not 2 coordinates, we assume we have discrete
		// values...
		if (param0.toUpperCase().indexOf("+") > 0) {
			// XY data class
			spectraData.setDataClass(1);
		} else {
			// peak table data class
			spectraData.setDataClass(2);
		}

		// Special Formatting
		param0 = param0.toUpperCase();
		param0 = param0.replaceAll("[()]", "");
		param0 = param0.replaceAll("\\..*$", "");

		// Adjacent letters get a "+" between them, so "(XY..XY)", cut to "XY", becomes "X+Y".
		param0 = param0.replaceAll("([A-Z])([A-Z])", "$1+$2");
		param0 = param0.replaceAll("\\++", "+");

		spectraData.setXVariable(param0.replaceAll("\\+.*$", ""));
		spectraData.setYVariable(param0.replaceAll("^.*\\+", ""));

	}

	private String getNextDataLine(BufferedReader br) {
		String strTmp;
		try {

			// Marking first lets a "##" header line be pushed back so the next parse sees it; the
			// reset only works if that line fits in the 200-char mark limit.
			br.mark(200);
			strTmp = br.readLine();
			if (strTmp == null)
				return strTmp;
			// The trailing space is added before the prefix checks; a "$" line yields an empty
			// string and a header line yields null.
			strTmp = strTmp + " ";
			if (strTmp.startsWith("##")) {
				br.reset();
				return null;
			} else if (strTmp.startsWith("$")) {
				return "";
			}
			return strTmp;
		} catch (IOException ioe) {
			return null;
		}
	}
	
	/**
	 * For OFFSET, nucleus and SFO1 values, the first one seen in a SpectraData is stored as the
	 * X-axis entry and any later one as the Y-axis entry, a third replacing the second.
	 */
	private void addParameterForBruker2D(int jcampParam, String param,
			SpectraData spectraData) {
		
		switch (jcampParam) {
		case 10: // OFFSET
			if (!spectraData.containsParam("2D_X_OFFSET")) {
				spectraData.putParam("2D_X_OFFSET", param);
			} else {
				spectraData.putParam("2D_Y_OFFSET", param);
			}
			break;
		// Code 26 comes from both $NUC1 and $AXNUC, so a file holding both stores the first as X
		// and the second as Y.
		case 26: // NUC1
			if (!spectraData.containsParam("2D_X_NUCLEUS")) {
				spectraData.putParam("2D_X_NUCLEUS", param);
			} else {
				spectraData.putParam("2D_Y_NUCLEUS", param);
			}
			break;
		case 27: // SFO1
			if (!spectraData.containsParam("2D_X_FREQUENCY")) {
				spectraData.putParam("2D_X_FREQUENCY", param);
			} else {
				spectraData.putParam("2D_Y_FREQUENCY", param);
			}
			break;
		default:
		}
		
	}
}
