/*
 * Parses a JCAMP-DX text stream into a SpectraData. convert reads the input line by line and
 * splits each "##LABEL=value" line into a key and a value. It maps the normalised label to a
 * numeric code, and setParameter uses that code to update the spectrum, the default fields and an
 * NtupleParams collector. When a data-table label arrives, convert hands the reader to
 * setXYSpectrumData or setPeakSpectrumData. These read data lines through getNextDataLine, which
 * pushes the next "##" line back so convert reads it. At the end of the stream, the ntuple
 * descriptors are copied into the spectrum variables, then updateY, finish and convertHzToPPM run
 * in that order.
 */
package org.obvobex.hook.converter;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Pattern;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.SpectraVariable;
import org.obvobex.hook.util.CommaSpaceTokenizer;
import org.obvobex.hook.DoubleParameters;

/**
 * Converter for JCAMP-DX
 */
public class Jcamp extends Converter {

	/**
	 * The SYMBOL, UNITS, FIRST and LAST ntuple lines fill these defaults, and setParameter applies
	 * them to each PAGE block.
	 */
	String defaultXUnits;
	String defaultYUnits;
	String defaultXSymbol;
	String defaultYSymbol;
	int defautNbPoints;
	double defaultFirstX;
	double defaultLastX;	
	/**
	 * Holds a copy of each line read, ending in CRLF, when storeTotalJcamp is set; both data
	 * readers append their lines here too.
	 */
	StringBuffer totalStringBuffer;

	final static boolean DEBUG=false;
		
	@Override
	public boolean convert(BufferedReader inputBuffRead, SpectraData sD) {
		long start;
		int wordNumber;
		start = System.currentTimeMillis();
		NtupleParams ntupleParams = new NtupleParams();
		if (storeTotalJcamp == true)
			totalStringBuffer = new StringBuffer();
		String inputLine = null;
		String[] splitter;
		String key;
		String value;
			
			
		try {
			// If this first read fails, inputLine stays null, so the loop is skipped and the final
			// steps run on an empty spectrum.
			inputLine=inputBuffRead.readLine();
		} catch (IOException e1) {
		}
		// A limit of two splits only at the first "=" and the spaces around it, so any later "="
		// stays inside the value.
		Pattern keyValuePattern=Pattern.compile(" *= *");
		
		while(inputLine!=null) {
			if (storeTotalJcamp == true)
				totalStringBuffer.append(inputLine + "\r\n");
			
			// test for = sign
			splitter = keyValuePattern.split(inputLine, 2);
			// A line without "=" becomes the key as a whole, with an empty value.
			if (splitter.length > 0) {
				key = splitter[0];
				if (splitter.length > 1)
					value = splitter[1];
				else
					value = "";
			} else {
				key = "";
				value = "";
			}
			
			// Remove ' ', '_' and '-' in the parameter name
			String upperKey=key.replaceAll("[ _-]", "").toUpperCase();
			String upperWord="";
			
			// Only "##" keys get a code; any other line gets code 0 and is only copied into the
			// buffer.
			if(upperKey.startsWith("##")) {
				upperWord=upperKey.substring(2,upperKey.length());
				if (upperWord.equals("TITLE"))
					wordNumber = 1;
				else if (upperWord.equals("PAGE"))
					wordNumber = 2;
				else if (upperWord.equals("DATATABLE"))
					wordNumber = 13;
				else if(upperWord.equals("FIRST"))
					wordNumber=19;
				else {
					if (upperWord.equals("DATATYPE"))
						wordNumber = 3;
					else if (upperWord.equals("FIRSTX"))
						wordNumber = 4;
					else if (upperWord.equals("LASTX"))
						wordNumber = 5;
					else if (upperWord.equals("NPOINTS"))
						wordNumber = 6;
					else if (upperWord.equals("XUNITS"))
						wordNumber = 7;
					else if (upperWord.equals("YUNITS"))
						wordNumber = 8;
					else if(upperWord.equals(".OBSERVEFREQUENCY"))
						wordNumber=9;
					else if(upperWord.equals("$OFFSET"))
						wordNumber=10;
					else if(upperWord.equals("$REFERENCEPOINT"))
						wordNumber=23;
					else if (upperWord.equals("XYDATA"))
						wordNumber = 11;
					else if (upperWord.equals("XYPOINTS"))
						wordNumber = 21;
					else if (upperWord.equals("PEAKTABLE"))
						wordNumber = 12;
					else if (upperWord.equals("DATACLASS"))
						wordNumber = 14;
					else if (upperWord.equals("NTUPLES"))
						wordNumber = 15;
					else if (upperWord.equals("SYMBOL"))
						wordNumber = 16;
					else if (upperWord.equals("VARDIM"))
						wordNumber = 17;
					else if (upperWord.equals("UNITS"))
						wordNumber = 18;
					else if (upperWord.equals("LAST"))
						wordNumber = 20;
					else if (upperWord.equals("VARTYPE"))
						wordNumber = 22;
					else if (upperWord.equals("MINY"))
						wordNumber = 24;
					else if (upperWord.equals("MAXY"))
						wordNumber = 25;
					else if (upperWord.equals("$NUC1"))
						wordNumber = 26;					
					else if (upperWord.equals("$SFO1"))
						wordNumber = 27;
					else if (upperWord.equals("VARNAME"))
						wordNumber = 28;
					else
						wordNumber = 0;
				}
			} else {
				wordNumber=0;
			}
			// Code 0 skips setParameter, but a "##" key is still stored as a raw parameter below.
			if (wordNumber > 0) {
				setParameter(wordNumber, value, sD,ntupleParams);
				// DATATABLE closes the ntuple description, so prepare runs after every SYMBOL,
				// VARDIM, UNITS, FIRST, LAST, VARTYPE and VARNAME value has been collected, and
				// before the data is read.
				if(wordNumber==13) //The end of the parameters in the DATA TABLE, we can analyse the ntuples
					ntupleParams.prepare(sD);
				// setParameter has just set the data class through setSpectrumClass, and that
				// class picks the reader for the lines that follow; if neither class matches, the
				// data lines come back through this loop with code 0.
				if (wordNumber == 13 || wordNumber == 11 || wordNumber == 12 || wordNumber == 21) {
					if (sD.isDataClassXY()) {
						setXYSpectrumData(inputBuffRead, sD, true);
					} else
						if (sD.isDataClassPeak()) {
							setPeakSpectrumData(inputBuffRead, sD, true);
						}
				}
			}
			// The raw key is used here, so "##$OFFSET" is stored as "$OFFSET" and any spaces are
			// kept; the first value stored for a key wins.
			if (key.startsWith("##")) {
				sD.putParamIfNotExists(key.toUpperCase().substring(2), value);
			}			
			try {
				inputLine=inputBuffRead.readLine();
			} catch (IOException e) {
				// An IOException ends the loop the same way end of stream does.
				inputLine=null;
			}
		}

		int nbVars=ntupleParams.size();
		// With three ntuple columns, one more SpectraVariable is appended so that the loop below
		// can fill index 2.
		if(nbVars==3) //We will add a third variable
			sD.addSpectraVariable(new SpectraVariable());
		for(int i=0;i<nbVars;i++) {
			SpectraVariable v=sD.getSpectraVariable(i);
			VariableDescriptor des=(VariableDescriptor)ntupleParams.get(i);
			v.set(des.name,
					des.dependency,
					des.symbol,
					des.units,
					des.dimension,
					des.firstValue,
					des.lastValue);
		}
		if (storeTotalJcamp == true)
			sD.setTotalJCamp(totalStringBuffer.toString());
		//Update the last Y value for Y consistent blocs
		sD.updateY();		
		// finish runs after updateY, and the Hz-to-ppm conversion comes last, once all sub-spectra
		// and parameters are in place.
		ntupleParams.finish(sD);
		
		sD.convertHzToPPM();
		return true;
	}

	private void setParameter(int w, String param, SpectraData d,NtupleParams ntupleParams) {
		// The comment is cut only when "$$" appears after position 0, so a value that starts with
		// "$$" is kept whole.
		int tempint = param.indexOf("$$"); // remove the comment
		if (tempint > 0)
			param = param.substring(0, tempint);

		String cleanParam = param.trim();
		addParameterForBruker2D(w, cleanParam, d);
		switch (w) {
			case 1:
				// A new sub-spectrum starts only when the current one already has points or none
				// exists yet, so headers that come before any data share one sub-spectrum.
				if ((d.getNbPoints() > 0) || (d.getNbSubSpectra() == 0))
					d.createNewSubSpectraData();
				d.setTitle(cleanParam);
				break;
			case 2:
				// PAGE copies the current sub-spectrum only when it holds points, then resets its
				// X range, units and symbols from the ntuple defaults; the page value itself is
				// parsed into the global coordinates.
				if (d.getNbPoints() > 0)
					d.duplicateSubSpectraData();
	
				d.setTitle(cleanParam);
				d.setGlobalCoord(new DoubleParameters(cleanParam));
				d.setFirstX(defaultFirstX);
				d.setLastX(defaultLastX);
				d.setXUnits(this.defaultXUnits);
				d.setAbscissaSymbol(this.defaultXSymbol);
				d.setYUnits(this.defaultYUnits);
				d.setOrdinateSymbol(this.defaultYSymbol);
				break;
			case 3:
				d.setDataType(cleanParam);
				break;
			case 4:
				// FIRSTX, LASTX, NPOINTS, MINY and MAXY fall back to 0 when parsing fails. NPOINTS
				// is parsed as a double and truncated, so "1024.7" gives 1024.
				try {
					d.setFirstX(Double.valueOf(cleanParam).doubleValue());
				} catch (Exception e) {
					d.setFirstX(0.0);
				}
				break;
			case 5:
				try {
					d.setLastX(Double.valueOf(cleanParam).doubleValue());
				} catch (Exception e) {
					d.setLastX(0.0);
				}
				break;
			case 6:
				try {
					d.setNbPoints((int) Double.valueOf(cleanParam).doubleValue());
				} catch (Exception e) {
					d.setNbPoints(0);
				}
				break;
			case 7:
				d.setXUnits(cleanParam);
				break;
			case 8:
				d.setYUnits(cleanParam);
				break;
			case 9:
				try {
					d.putParam("observeFrequency", Double.valueOf(cleanParam).doubleValue());
				} catch (Exception e) {
					System.out.println("Error getting observeFrequency");
				}
				break;
			case 10:
				try {
					// Only the first $OFFSET becomes brukerReference, but every $OFFSET has
					// already passed through addParameterForBruker2D.
					d.putParamIfNotExists("brukerReference", Double.valueOf(cleanParam).doubleValue());
				} catch (Exception e) {
				}
				break;
			case 11:
				setSpectrumClass(d, cleanParam);
				break;
			case 12:
				setSpectrumClass(d, cleanParam);				
				break;
			case 13:
				setSpectrumClass(d, cleanParam);
				break;
			case 16:
				CommaSpaceTokenizer st=new CommaSpaceTokenizer(cleanParam);
				// The first SYMBOL line sets the defaults that PAGE uses, and later ones go
				// straight to the current sub-spectrum; each uses the first two comma- or
				// space-separated tokens.
				if(defaultXSymbol==null) {
					defaultXSymbol = st.nextElement();
					defaultYSymbol = st.nextElement();					
				} else {
					d.setAbscissaSymbol(st.nextElement());
					d.setOrdinateSymbol(st.nextElement());
				}
				break;
			case 17:
				st=new CommaSpaceTokenizer(cleanParam);
				// A non-integer token here throws out of convert because nothing catches it; a
				// second token becomes nbPointsY.
				defautNbPoints=Integer.valueOf(st.nextElement());
				if(st.hasMoreTokens())
					d.putParam("nbPointsY",Integer.valueOf(st.nextElement()).intValue());
				break;
			case 18:
				st=new CommaSpaceTokenizer(cleanParam);
				defaultXUnits = st.nextElement();
				defaultYUnits = st.nextElement();
				break;
			case 19: //First
				st=new CommaSpaceTokenizer(cleanParam);
				// The first token is the default X limit, and a second token, if present, is
				// stored as firstY (or lastY for case 20).
				defaultFirstX = Double.valueOf(st.nextElement());
				if(st.hasMoreTokens())
					d.putParam("firstY",Double.valueOf(st.nextElement()).doubleValue());
				break;
			case 20: //Last
				st=new CommaSpaceTokenizer(cleanParam);
				defaultLastX=Double.valueOf(st.nextElement());
				if(st.hasMoreTokens())
					d.putParam("lastY",Double.valueOf(st.nextElement()).doubleValue());
				break;
			case 21:
				setSpectrumClass(d, cleanParam);
				break;
			case 23:
				try {
					d.putParam("varianReference", Double.valueOf(cleanParam).doubleValue());
				} catch (Exception e) {
				}
				break;
			case 24:
				try {
					d.setDefinedMinY(Double.valueOf(cleanParam));
				} catch (Exception e) {
					d.setDefinedMinY(0.0);
				}
				break;
			case 25:
				try {
					d.setDefinedMaxY(Double.valueOf(cleanParam));
				} catch (Exception e) {
					d.setDefinedMaxY(0.0);
				}
				break;
		}
		// The raw trimmed ntuple values go into ntupleParams slots 1 to 7, in the order SYMBOL,
		// VARDIM, UNITS, FIRST, LAST, VARTYPE, VARNAME.
		switch(w) {
			case 16:
				ntupleParams.put(1,cleanParam);
				break;
			case 17:
				ntupleParams.put(2,cleanParam);
				break;
			case 18:
				ntupleParams.put(3,cleanParam);
				break;
			case 19:
				ntupleParams.put(4,cleanParam);
				break;
			case 20:
				ntupleParams.put(5,cleanParam);				
				break;
			case 22:
				ntupleParams.put(6,cleanParam);
				break;
			case 28:
				ntupleParams.put(7,cleanParam);
				break;
		}
	}

	/**
	 * @param inputBuffRead
	 * @param d
	 */
	private void setXYSpectrumData(BufferedReader inputBuffRead, SpectraData d, boolean getX) {
		// Decodes compressed ordinate lines until NPOINTS values are stored or a "##" line or end
		// of stream arrives. Characters build currentNumber, and the next separator or code
		// character closes it; the flags set while building it decide how the number is used. The
		// first number on each line is the X value and is skipped.
		String currentNumber = "";
		String inputData;
		int nbPoints = 0;
		// A difference value sets checkPoint, so the second number on the next line is read as a
		// check of the last Y, not as a new point.
		int checkPoint=0;
		// last Y value, used for differences and check values
		double currInt=0;
		boolean differenceNumber=false;
		boolean duplicationNumber=false;
		// the current number is a power of ten applied to the previous point
		boolean exponentNumber=false;
		boolean exponent=false;
		boolean squeezedNumber=false;
		
		inputData = getNextDataLine(inputBuffRead);
		while ((nbPoints < d.getNbPoints()) && (inputData != null)) {
			if (storeTotalJcamp == true)
				totalStringBuffer.append(inputData + "\r\n");
			double checkInt=0;
			double difference=0;
			int CDPoint=0;
			int sLength = inputData.length();
			for (int j = 0; j < sLength; j++) {
				byte currChar = (byte) inputData.charAt(j);
				// The characters 'S' to 'Z' and 's' give a duplicate count, so a value they close
				// is held back until the count says how many times to add it.
				if ((currChar >82 && currChar<91) || currChar=='s') {
					squeezedNumber=true;
				} else
					squeezedNumber=false;
				if(exponent) {
					exponent=false;
					if (currChar=='+' || currChar=='-')
						exponentNumber=true;
				}
				// Any character other than a digit or '.' closes the current number, including '+'
				// and '-', which then start the next one.
				if ((currChar > 57) || ((currChar < 48) && (currChar != '.'))) {
					if (currentNumber.length() > 0) {
						CDPoint++;
						if ((CDPoint == 2) && (checkPoint != 0)) {
							checkPoint=0;
							checkInt=Double.valueOf(currentNumber).doubleValue();
							// A mismatch only prints a warning; decoding continues from the check
							// value.
							if(checkInt!=currInt) {
								System.out.println("Suspicious file. A check value is wrong ("+
										checkInt+"!="+currInt+") !" );
								System.out.println(inputData);
							}
							currInt=checkInt;
						} else if(CDPoint>1) {
							if (exponentNumber) {
								// For example, exponent number 2 gives factor 100, which
								// multiplies the last stored Y.
								double factor = Math.pow(10.0, Double.valueOf(currentNumber).doubleValue());
								d.addYPoint(nbPoints - 1, d.getY(nbPoints-1) * factor);
							} else if(duplicationNumber) {
								// Example "5T": 'T' closes 5, which is held back, then count 2
								// adds 5 twice; after a held difference of +1, the two points are
								// previous+1 and previous+2.
								int nbDuplicates = Integer.valueOf(currentNumber).intValue();
								for (int k = 0; k < nbDuplicates; k++) {
									if(differenceNumber)
										checkInt+=difference;
									d.addYPoint(nbPoints, checkInt);
									nbPoints++;
								}
								differenceNumber=false;
							}															
							else if(differenceNumber) {
								checkPoint=1;
								// For example, a previous Y of 50 followed by 'J' (+1) stores 51.
								difference = Double.valueOf(currentNumber).doubleValue();
								if(!squeezedNumber) {
									checkInt=difference+currInt;
									d.addYPoint(nbPoints, checkInt);
									nbPoints++;
									differenceNumber=false;
								}
							}
							else {
								checkPoint=0;
								checkInt = Double.valueOf(currentNumber).doubleValue();
								if(!squeezedNumber) {
									d.addYPoint(nbPoints, checkInt);
									nbPoints++;
								}
							}
							// currInt keeps the last decoded Y, which the next difference and
							// check value are based on.
							currInt=checkInt;
						}
						currentNumber = "";
						exponentNumber=false;
						duplicationNumber=false;
					}
				}
				if ((currChar == 43) || (currChar == 45) || (currChar == 46) || (currChar > 47 && currChar < 58))
					currentNumber = currentNumber + (char) currChar;
				else {
					// '@' to 'I' stand for the digits 0 to 9 with a positive sign; for example,
					// 'A' (65) becomes '1'.
					if (currChar > 63 && currChar < 74) { // Positive superscription
						currentNumber += (char) (currChar - 16);
						if(currChar==69 || currChar==101)
							exponent=true;
					} else
						if (currChar > 96 && currChar < 106) { // Negative superscription				
							// 'a' to 'i' stand for the digits 1 to 9 with a negative sign; for
							// example, 'c' (99) becomes "-3".
							currentNumber += "-" + (char) (currChar - 48);
						} else
							if (currChar==37) { // Zero difference
								currentNumber += "0";
								differenceNumber=true;
							} else
							if (currChar > 73 && currChar < 83) { // Positive differentiation
								// 'J' to 'R' are differences of +1 to +9; for example, 'J' (74)
								// becomes '1'.
								currentNumber += (char) (currChar - 25);
								differenceNumber=true;
							} else
								if (currChar > 105 && currChar < 115) { // Negative differentiation
									// 'j' to 'r' are differences of -1 to -9; for example, 'k'
									// (107) becomes "-2".
									currentNumber += "-" + (char) (currChar - 57);
									differenceNumber=true;
								} else
									if (currChar == 's') { // Duplication
										currentNumber += "9";
										duplicationNumber=true;
									} else
									if (currChar > 82 && currChar < 91) { // Duplication
										// 'S' to 'Z' give counts of 1 to 8, so 'S' (83) becomes
										// '1'; 's' above gives 9.
										currentNumber += (char) (currChar - 34);
										duplicationNumber=true;
									} 
									
					}

			}
			// Test if end of block
			if (nbPoints < d.getNbPoints()) {
				// Once the count is reached, no further line is read, so the following header
				// stays in the reader for convert.
				inputData = getNextDataLine(inputBuffRead);
			}
		}
	}

	/**
	 * Reads X and Y pairs from peak lines until NPOINTS pairs are stored or a "##" line arrives.
	 * Numbers on a line alternate, so in "100 5 200 7" the pairs are (100,5) and (200,7); each
	 * line must hold whole pairs. Text after "$$" becomes a label for the last X on that line.
	 */
	private void setPeakSpectrumData(BufferedReader inputBuffRead, SpectraData d, boolean getX) {
		double currY=0;
		String inputData;
		int nbPoints = 0;
		
		inputData = getNextDataLine(inputBuffRead);
		while ((nbPoints < d.getNbPoints()) && (inputData != null)) {
			if (storeTotalJcamp == true)
				totalStringBuffer.append(inputData + "\r\n");
			int CDPoint=1;
			String label="";
			int x=inputData.indexOf("$$");
			if(x>=0) {
				if(inputData.length()>x+1)
					label=inputData.substring(x+2);
				label=label.trim();
				// The added space closes the last number that comes before "$$".
				inputData=inputData.substring(0, x)+" ";
			}
			double currX=0;
			String currentNumber = "";
			int sLength = inputData.length();
			for (int j = 0; j < sLength; j++) {
				byte currChar = (byte) inputData.charAt(j);
				if ((currChar == 43) || (currChar == 45) || (currChar == 46)|| 
						(currChar =='E') || (currChar =='e') || (currChar >47&& currChar < 58)) {
					currentNumber = currentNumber + (char) currChar;
				} else {
					if (currentNumber.length() > 0) {
						try {														
							if ((CDPoint&1)==1) {
								currX=Double.valueOf(currentNumber).doubleValue();
							} else {
								currY=Double.valueOf(currentNumber).doubleValue();
								d.addXYPoint(currX, currY);
								nbPoints++;
							}
						} catch(Exception e) {
							// A malformed number ends the whole conversion with a RuntimeException
							// that carries the parse error text.
							throw new RuntimeException(e.toString()); 
						}
						CDPoint++;
						currentNumber = "";
					}
				}

			}

			if(!label.equals("")) {
				d.putLabel(currX,label);
				System.out.println("Add: "+currX+" - "+label);				
				label="";
			}
			
			// Test if end of block
			if (nbPoints < d.getNbPoints()) {
				inputData = getNextDataLine(inputBuffRead);
			}
		}
	}

	private void setSpectrumClass(SpectraData sD, String cleanParam) {
		String var=cleanParam.toUpperCase();
		// A "+" after the first character selects class 1, otherwise class 2; "(X++(Y..Y))" gives
		// 1 and "(XY..XY)" gives 2.
		if(var.indexOf("+")>0) {
			sD.setDataClass(1);
		} else {
			sD.setDataClass(2);
		}
		// Both examples reduce to "X+Y": parentheses are removed, everything from the first '.' is
		// cut, adjacent letters are split by '+' and repeated '+' signs are collapsed.
		var=var.replaceAll("[()]","");
		var=var.replaceAll("\\..*$","");
		var=var.replaceAll("([A-Z])([A-Z])","$1+$2");
		var=var.replaceAll("\\++","+");
		sD.setXVariable(var.replaceAll("\\+.*$",""));
		sD.setYVariable(var.replaceAll("^.*\\+",""));
	
	}

	/**
	 * Marking before the read lets a "##" line be reset and reported as null, which ends the data
	 * block while convert still reads that label. The added space closes the last number on the
	 * line, and lines starting with "$" become empty.
	 */
	private String getNextDataLine(BufferedReader inputBuffread) {
		String inputData;
		try {
			inputBuffread.mark(200);
			inputData = inputBuffread.readLine();
			if(inputData==null) return inputData;
			inputData=inputData+" ";
			if(inputData.startsWith("##")) {
				inputBuffread.reset();
				return null;
			}
			if(inputData.startsWith("$"))
				inputData = ""; // It is a comment line
		} catch (IOException e) {
			return null;
		}
		return inputData;
	}
	
	/**
	 * The first $OFFSET, $NUC1 or $SFO1 value goes to the 2D X key, and each later one overwrites
	 * the Y key.
	 */
	private void addParameterForBruker2D(int w, String cleanParam, SpectraData d) {
		switch (w) {
		case 10:
			if(!d.containsParam("2D_X_OFFSET"))
				d.putParam("2D_X_OFFSET",cleanParam);
			else
				d.putParam("2D_Y_OFFSET",cleanParam);
			break;
		case 26:
			if(!d.containsParam("2D_X_NUCLEUS"))
				d.putParam("2D_X_NUCLEUS",cleanParam);
			else
				d.putParam("2D_Y_NUCLEUS",cleanParam);
			break;
		case 27:
			if(!d.containsParam("2D_X_FREQUENCY"))
				d.putParam("2D_X_FREQUENCY",cleanParam);
			else
				d.putParam("2D_Y_FREQUENCY",cleanParam);			
		}
	}
}
