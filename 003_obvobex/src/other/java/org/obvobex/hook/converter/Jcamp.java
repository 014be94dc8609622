/*
 * Reads JCAMP-DX text into a SpectraData. The URL overload opens the stream, sending the query as
 * a POST body when the URL is long, and passes a buffered reader to the reader overload. That
 * overload splits each line at its first '=' into label and value, maps the normalized label to a
 * numeric code, applies header values to the spectrum and fills a VariableTable from per-variable
 * records. On a data-table label it reads the following lines itself through readDataLine,
 * decoding compressed Y values or peak pairs. Fields carry units, symbols and X range from earlier
 * records to each PAGE record.
 */
package org.obvobex.hook.converter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

import org.obvobex.hook.DelimitedTokenizer;
import org.obvobex.hook.DoubleParameters;
import org.obvobex.hook.nemo.SpectraData;

/**
 *
 *    Converter for JCAMP-DX files.
 *
 */
public class Jcamp extends Converter
{
    /**
     * Set from the UNITS record and, like the symbols and X range below, copied onto the spectrum
     * by each PAGE record.
     */
    private String xUnits;
    private String yUnits;
    /**
     * Taken from the first SYMBOL record only; later SYMBOL records go straight to the spectrum.
     */
    private String
        abscissaSymbol,
        ordinateSymbol;

    /**
     * Set from the first value of the FIRST and LAST records.
     */
    private double
        firstX,
        lastX;

    @Override
    public boolean convert(java.net.URL url,SpectraData s) {
        BufferedReader reader;
        boolean returnValue=false;
        // The URL is stored before any reading, so it is set even when reading fails.
        s.setURL(url);
        try {
            // URLs over 2000 characters become a POST: the part before '?' is the target and the
            // query string is the body.
            if (url.toString().length() > 2000) {
                System.out.println("Very long URL, we use POST");
                URL postURL;
                URLConnection connection;
                // Drops '?' and all after it, e.g. ".../p?a=1" becomes ".../p".
                postURL=new URL(url.toString().replaceAll("\\?.*",""));
                connection = postURL.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter out;
                out=new OutputStreamWriter(connection.getOutputStream());
                // send the query part of the URL as the POST body
                out.write(url.toString().replaceFirst("[^\\?]*\\?",""));
                // Closing the writer completes the request body before the response is read.
                out.close();
                reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // The reader is closed even if conversion throws; any exception, including one
                // from opening, is printed and gives false.
                try {
                    returnValue = convert(reader,s);
                } finally {
                    reader.close();
                }
            } else {
                // Large buffer for large files; it also holds the 200-character mark used by
                // readDataLine.
                reader=new BufferedReader(new InputStreamReader(url.openStream()),256*1024);
                try {
                    returnValue = convert(reader,s);
                } finally {
                    reader.close();
                }
            }
            return returnValue;
        } catch(Exception e) {
            System.out.println(e.toString()+", cause: url: "+url);
            return false;
        }

    }

    @Override
    public boolean convert(BufferedReader reader,SpectraData spectra) {
       VariableTable variables;
       int variableCode;
       String line,variable,content;
       Pattern varPattern;
       String [] attr;

       long startTime=System.currentTimeMillis();
       // returnValue is never changed below, so a run that completes returns true.
       boolean returnValue=true;

       variables=new VariableTable();
       try {
          // A read error is treated as empty input.
          line=reader.readLine();
       } catch(IOException e) {
          line=null;
       }

       // Splits at the first '=' and the spaces around it; the limit of 2 keeps later '=' signs in
       // the value, e.g. "##XUNITS= HZ" gives "##XUNITS" and "HZ".
       varPattern=Pattern.compile(" *= *");
       while(line!=null) {
          attr=varPattern.split(line,2);
          if (attr.length>0) {
              variable=attr[0];
              if (attr.length>1) content=attr[1];
              else content="";
          } else {variable="";content="";}

          // test and rawContent keep the label and value as read for the raw parameter store at
          // the end of the loop.
          String test=variable;
          String rawContent=content;
          // Spaces, underscores and hyphens are removed and case is raised before lookup, so
          // "##X_UNITS" and "##x units" both match XUNITS.
          variable=variable.replaceAll("[ _-]","");
          variable=variable.toUpperCase();

          if (variable.startsWith("##")) {
            variable = variable.substring(2,variable.length());
            // Each known label maps to a code used by the switches below; unknown labels get 0 and
            // are only stored as raw parameters.
            if( variable.equals("TITLE"))
               { variableCode=1; }
               else if( variable.equals("PAGE"))
               { variableCode=2; }
               else if( variable.equals("DATATABLE"))
               { variableCode=13; }
               else if( variable.equals("FIRST"))
               { variableCode=19; }
               else if( variable.equals("DATATYPE"))
               { variableCode=3; }
               else if( variable.equals("FIRSTX"))
               { variableCode=4; }
               else if( variable.equals("LASTX"))
               { variableCode=5; }
               else if( variable.equals("NPOINTS"))
               { variableCode=6; }
               else if( variable.equals("XUNITS"))
               { variableCode=7; }
               else if( variable.equals("YUNITS"))
               { variableCode=8; }
               else if( variable.equals(".OBSERVEFREQUENCY"))
               { variableCode=9; }
               else if( variable.equals("$OFFSET"))
               { variableCode=10; }
               else if( variable.equals("$REFERENCEPOINT"))
               { variableCode=23; }
               else if( variable.equals("XYDATA"))
               { variableCode=11; }
               else if( variable.equals("XYPOINTS"))
               { variableCode=21; }
               else if( variable.equals("PEAKTABLE"))
               { variableCode=12; }
               else if( variable.equals("DATACLASS"))
               { variableCode=14; }
               else if( variable.equals("NTUPLES"))
               { variableCode=15; }
               else if( variable.equals("SYMBOL"))
               { variableCode=16; }
               else if( variable.equals("VARDIM"))
               { variableCode=17; }
               else if( variable.equals("UNITS"))
               { variableCode=18; }
               else if( variable.equals("LAST"))
               { variableCode=20; }
               else if( variable.equals("VARTYPE"))
               { variableCode=22; }
            else if( variable.equals("MINY"))
               { variableCode=24; }
            else if( variable.equals("MAXY"))
               { variableCode=25; }
            else if( variable.equals("$NUC1"))
               { variableCode=26; }
            else if( variable.equals("$SFO1"))
               { variableCode=27; }
            else {
               variableCode=0;
            }
          } else {
             // Lines without '##' get code 0, and the raw store below skips them too.
             variableCode=0;
          }

          // treat the variable
          if (variableCode > 0) {
             // comment ?
             int testInt;
             // A '$$' after the first character starts an inline comment that is cut off, e.g. "HZ
             // $$ note" becomes "HZ"; a value starting with '$$' is kept because the index must be
             // above 0.
             if ((testInt=content.indexOf("$$"))>0) {
                 content = content.substring(0,testInt);
             }
             content=content.trim();

             // values given once per dimension: first X, then Y
             switch (variableCode) {
                 case 10 : // $OFFSET
                    if (spectra.containsParam("2D_X_OFFSET")==false) spectra.putParam("2D_X_OFFSET",content);
                    else spectra.putParam("2D_Y_OFFSET",content);
                    break;
                 case 26 : // $NUC1, nucleus for one dimension
                    if (spectra.containsParam("2D_X_NUCLEUS")==false) spectra.putParam("2D_X_NUCLEUS",content);
                    else spectra.putParam("2D_Y_NUCLEUS",content);
                    break;
                 case 27 : // $SFO1
                    if (spectra.containsParam("2D_X_FREQUENCY")==false) spectra.putParam("2D_X_FREQUENCY",content);
                    else spectra.putParam("2D_Y_FREQUENCY",content);
                    break;
                 default:
                    break;
             }

             switch (variableCode) {
                case 1 : // TITLE
                    // A new sub-spectrum is started when the current one already has points or
                    // none exists yet, so a title before any data reuses the empty first one.
                    if (spectra.getNbPoints()>0 || spectra.getNbSubSpectra()==0) spectra.createNewSubSpectraData();
                    spectra.setTitle(content);
                    break;
                 case 2 : // PAGE
                    // duplicateSubSpectraData is called only when the current sub-spectrum holds
                    // points; then the page value becomes the global coordinates and the
                    // remembered X range, units and symbols are applied.
                    if (spectra.getNbPoints()>0) spectra.duplicateSubSpectraData();
                    spectra.setTitle(content);
                    spectra.setGlobalCoord(new DoubleParameters(content));
                    spectra.setFirstX(firstX);
                    spectra.setLastX(lastX);
                    spectra.setXUnits(xUnits);
                    spectra.setAbscissaSymbol(abscissaSymbol);
                    spectra.setYUnits(yUnits);
                    spectra.setOrdinateSymbol(ordinateSymbol);
                    break;
                 case 3 : // DATATYPE
                    spectra.setDataType(content);
                    break;
                 case 4 : // FIRSTX
                    try {
                       // Unparsable FIRSTX or LASTX values fall back to 0.
                       spectra.setFirstX(Double.valueOf(content).doubleValue());
                    } catch(Exception e) { 
                       spectra.setFirstX(0);
                    }
                    break;
                 case 5 : // LASTX
                    try {
                       spectra.setLastX(Double.valueOf(content).doubleValue());
                    } catch(Exception e) { 
                       spectra.setLastX(0);
                    }
                    break;
                 case 6 : // NPOINTS
                    try {
                       // Parsed as a double and truncated, so "1024.0" gives 1024; on failure the
                       // count is left unchanged.
                       spectra.setNbPoints(Double.valueOf(content).intValue());
                    } catch(Exception e) {
                       System.out.println("Error getting NPOINTS");
                    }
                    break;
                 case 7 : // XUNITS
                    spectra.setXUnits(content);
                    break;
                 case 8 : // YUNITS
                    spectra.setYUnits(content);
                    break;
                 case 9 : // .OBSERVEFREQUENCY
                     try {
                        // observeFrequency is stored only when the value parses.
                        spectra.putParam("observeFrequency",Double.valueOf(content).doubleValue());
                     } catch(Exception e) {
                        System.out.println("Error getting observeFrequency");
                     }
                    break;
                 case 10 : // $OFFSET
                     try {
                        // Unparsable $OFFSET or $REFERENCEPOINT values are skipped without a
                        // message.
                        spectra.putParamIfNotExists("brukerReference",Double.valueOf(content).doubleValue());
                     } catch(Exception e) { 
                    }
                    break;
                 case 23 : // $REFERENCEPOINT
                     try {
                        spectra.putParam("varianReference",Double.valueOf(content).doubleValue());
                    } catch(Exception e) { 
                    }
                    break;
                 case 24 : // MINY
                     try {
                       // Unparsable MINY or MAXY values fall back to 0.
                       spectra.setDefinedMinY(Double.valueOf(content));
                    } catch(Exception e) { 
                       spectra.setDefinedMinY(0);
                    }
                    break;
                 case 25 : // MAXY
                     try {
                       spectra.setDefinedMaxY(Double.valueOf(content));
                    } catch(Exception e) { 
                       spectra.setDefinedMaxY(0);
                    }
                    break;
                 case 11 : // XYDATA
                    // Data-table headings only set the data class and variable names here; the
                    // data lines are read further down, after the column switch.
                    parseVariables(spectra,content);
                    break;
                 case 21 : // XYPOINTS
                    parseVariables(spectra,content);
                    break;
                 case 13 : // DATATABLE
                    parseVariables(spectra,content);
                    break;
                 case 19 : // FIRST
                    DelimitedTokenizer t;
                    t=new DelimitedTokenizer(content);
                    // The X start is kept in firstX for later PAGE records and a second value is
                    // stored as firstY; an unparsable first value throws NumberFormatException out
                    // of this method.
                    firstX=Double.valueOf((String)t.nextElement()).doubleValue();
                    if (t.hasMore()) {
                        String st=(String)t.nextElement();
                        spectra.putParam("firstY",Double.valueOf(st).doubleValue());
                    }
                    break;
                 case 20 : // LAST
                    t=new DelimitedTokenizer(content);
                    lastX=Double.valueOf((String)t.nextElement()).doubleValue();
                    if (t.hasMore()) spectra.putParam("lastY",Double.valueOf((String)t.nextElement()).doubleValue());
                    break;
                 case 18 : // UNITS
                    t=new DelimitedTokenizer(content);
                    // The first two tokens become X and Y units; the full list also fills the
                    // units column below.
                    xUnits=(String)t.nextElement();
                    yUnits=(String)t.nextElement();
                    break;
                 case 14 : // DATACLASS
                    break;
                 case 15 : // NTUPLES, not handled
                    break;
                 case 17 : // VARDIM
                    t=new DelimitedTokenizer(content);
                    int nbPointsX=Integer.valueOf((String)t.nextElement()).intValue();
                    // Only a second VARDIM value, if present, is stored, as nbPointsY.
                    if (t.hasMore()) spectra.putParam("nbPointsY",Integer.valueOf((String)t.nextElement()).intValue());
                    break;
                 case 16 : // SYMBOL
                    t=new DelimitedTokenizer(content);
                    if (abscissaSymbol==null) {
                       abscissaSymbol=(String)t.nextElement();
                       ordinateSymbol=(String)t.nextElement();
                    } else {
                       spectra.setAbscissaSymbol((String)t.nextElement());
                       spectra.setOrdinateSymbol((String)t.nextElement());
                    }
                    break;
                 case 12 : // PEAKTABLE
                    parseVariables(spectra,content);
                    break;
                 default:
                    break;
             }

             // columns of the NTUPLES variable table
             switch (variableCode) {
                 // Each of these records is spread over the table one token per variable, so
                 // SYMBOL, VARDIM, UNITS, FIRST and LAST must list variables in the same order.
                 case 16 : variables.fillColumn(1,content); break; // name
                 case 17 : variables.fillColumn(2,content); break; // size
                 case 18 : variables.fillColumn(3,content); break; // units
                 case 19 : variables.fillColumn(4,content); break; // first
                 case 20 : variables.fillColumn(5,content); break; // last
             }

             // DataTable finish
             if (variableCode==13) {
                 // The table is matched against the X and Y names that parseVariables just set, so
                 // it only sees records that came before the DATATABLE heading.
                 variables.applyToSpectra(spectra);
             }

             // After any data-table heading the following lines are consumed here, not by the
             // outer loop: XY data is decoded point by point, peak data goes to readPeakTable.
             if (variableCode==13 || variableCode==11 || variableCode==12 || variableCode==21) {
                  if (spectra.isDataClassXY()) {

                    // Decoder state: chainData builds the current number, the mode flags say
                    // whether it is a difference, a repetition count or an exponent, and
                    // currentCheck holds the last Y for differences and the next line's check
                    // value.
                    int readPointNumber=0;
                    int i,l;
                    String chainData="";
                    boolean yCheckPending=false;
                    boolean modeDifference=false;
                    boolean modeRepetition=false;
                    boolean treatData=false;
                    boolean modeExponentialData=false;

                    double
                       currentCheck=0,
                       delta=0.,
                       lastY=0;

                    // The loop stops after getNbPoints() values or when readDataLine returns null
                    // at the next '##' record, which the outer loop then reads again.
                    line = readDataLine(reader);

                    while (readPointNumber<spectra.getNbPoints() && line!=null) {
                        // lastY and delta reset on each line, while yCheckPending and currentCheck
                        // carry over so the next line's leading value can be checked.
                        lastY=0;
                        delta=0;
                        int column=0;
                        l=line.length();

                       // afterH is true only while the current character is a repetition code,
                       // meaning the number just ended must not be added yet.
                       boolean afterH=false;
                       for(i=0;i<l;i++) {
                          byte c=(byte)line.charAt(i);
                          // repetition characters (S-Z, s)
                          if (c>82) {
                              if (c>90) {
                                  if (c==115) {
                                      afterH=true;
                                  } else afterH=false;
                              } else afterH=true;
                          } else afterH=false;

                          // If the character after an 'E' is a sign, treatData is set before the
                          // pending number is flushed, so that number becomes a power of ten
                          // applied to the previous point.
                          if (modeExponentialData==true) {
                             modeExponentialData=false;
                             if (c=='+' || c=='-') treatData=true;
                          }

                          // Any character other than a digit or '.' ends the number being built,
                          // signs and compressed letters included; the letter's own digit then
                          // starts the next number.
                          if ((c<'0' || c>'9') && (c!='.')) { // ascii character ?
                             if (chainData.length()>0) { // do we have a full data ?
                                 // column counts numbers on the line; the first one is the X value
                                 // and is never stored.
                                 column++;
                                 if (column==2 && yCheckPending==true) { // it is a y check
                                     yCheckPending=false;
                                     lastY=Double.valueOf(chainData).doubleValue();
                                     // A mismatch only prints a warning; currentCheck takes the
                                     // check value and no point is added.
                                     if (lastY!=currentCheck) {
                                         System.out.println("Suspicious file. A check value is wrong ("+lastY+"!="+currentCheck+") !");
                                         System.out.println(line);
                                     }
                                     currentCheck=lastY;
                                 } else if (column>1) { // it is not the first row -> Y data
                                     if (treatData==true) {
                                         // The previous point is multiplied by ten to this power,
                                         // e.g. 2 multiplies it by 100.
                                         double mult=Math.pow(10,Double.valueOf(chainData));
                                         spectra.addYPoint(readPointNumber-1,spectra.getY(readPointNumber-1)*mult);
                                     } else if (modeRepetition==true) {
                                         // The held value is added n times, e.g. "1000A5T" adds 15
                                         // at two points, since A5 gives 15 and T gives 2; with a
                                         // pending difference delta is added before each repeat.
                                         int nbRepetition=Integer.valueOf(chainData).intValue();
                                         for (int iii=0;iii<nbRepetition;iii++) {
                                             if (modeDifference==true) {
                                                lastY=lastY+delta;
                                             }
                                             spectra.addYPoint(readPointNumber,lastY);
                                             readPointNumber++;
                                         }
                                         modeDifference=false;
                                     } else if (modeDifference==true) {
                                        // The difference is added to the previous Y and the next
                                        // line's first Y becomes a check, e.g. "1000A5J" adds 15
                                        // then 16; if a repetition follows, the difference stays
                                        // pending for the repetition loop.
                                        yCheckPending=true;
                                        delta=Double.valueOf(chainData).doubleValue();
                                        if (afterH==false) {
                                            lastY=delta+currentCheck;
                                            spectra.addYPoint(readPointNumber,lastY);
                                            readPointNumber++;
                                            modeDifference=false;
                                        }
                                     } else {
                                        yCheckPending=false;
                                        // An absolute value; if a repetition follows, it is only
                                        // added by the repetition loop.
                                        lastY=Double.valueOf(chainData).doubleValue();
                                        if (afterH==false) {
                                            spectra.addYPoint(readPointNumber,lastY);
                                            readPointNumber++;
                                        }
                                     }

                                     // Differences and the next check both build on the most
                                     // recently decoded Y.
                                     currentCheck=lastY;
                                 }
                                 chainData="";
                                 treatData=false;
                                 modeRepetition=false;
                             }
                          }

                          // After any flush, the current character starts the next number: digits,
                          // signs and '.' are copied and letters are decoded into a digit and a
                          // mode.
                          if (c=='+' || c=='-' || c=='.' || (c>='0' && c<='9')) {
                             chainData+=(char)c;
                          } else if (c>='@' && c<='I') { // positive compressed digit
                             // '@' to 'I' give digits 0 to 9, e.g. 'C' gives 3.
                             chainData+=(char)(c-('@'-'0'));
                             if (c=='E' || c=='e') modeExponentialData=true;
                          } else if (c>='a' && c<='i') { // negative compressed digit
                             // 'a' to 'i' give -1 to -9, e.g. 'c' gives "-3".
                             chainData+="-"+(char)(c-('a'-'1'));
                          } else if (c=='%') { // differential zero
                             chainData+="0";
                             modeDifference=true;
                          } else if (c>='J' && c<='R') { // differential positive
                             // 'J' to 'R' give differences 1 to 9 and 'j' to 'r' give -1 to -9,
                             // after '%' as 0.
                             chainData+=(char)(c-('J'-'1'));
                             modeDifference=true;
                          } else if (c>='j' && c<='r') { // differential negative
                             chainData+="-"+(char)(c-('j'-'1'));
                             modeDifference=true;
                          } else if (c=='s') { // repetitions
                             // 's' is a repetition count of 9 and 'S' to 'Z' give 1 to 8.
                             chainData+="9";
                             modeRepetition=true;
                          } else if (c>='S' && c<='Z') {
                             chainData+=(char)(c-('S'-'1'));
                             modeRepetition=true;
                          }
                       }
                       // A line is read only while points are still missing, so the line after the
                       // last point goes to the outer loop.
                       if (readPointNumber<spectra.getNbPoints())
                        line = readDataLine(reader);
                    }
                 } else if (spectra.isDataClassPeak()) {
                     readPeakTable(reader, spectra);
                 }
             }
          }

          // Put the general parameter in the registry
          if( test.startsWith("##")) {
             // Every '##' record, handled or not, is also stored with its uncut raw value under
             // the upper-cased label minus '##'; spaces and underscores stay, so "##X_UNITS" is
             // stored as X_UNITS.
             spectra.putParamIfNotExists(test.toUpperCase().substring(2), rawContent);
          }
          try {
             line=reader.readLine();
          } catch(IOException e) {
             line=null;
             break;
          }
       }

       // After all records, Y values are finalized, 2D ranges applied and Hz values converted to
       // ppm; applyToSpectra2D needs a second $NUC1 record to have been seen.
       spectra.updateY();

       variables.applyToSpectra2D(spectra);

       spectra.convertHzToPPM();
       
       return returnValue;
    }

    /**
     * Reads X,Y pairs until getNbPoints() pairs are added or a '##' line is reached; text after
     * '$$' on a line is a label for that line's last X.
     */
    private void readPeakTable(BufferedReader br, SpectraData spectra) {
       int readPointNumber=0;
       int i,l;
       String line,chainData="";
       String label="";
       
       line=readDataLine(br);

       while (readPointNumber<spectra.getNbPoints() && line != null) {
           // The text after '$$' becomes the label; the cut line gets a trailing space so its last
           // number is still flushed.
           if ((i=line.indexOf("$$"))>=0) {
               if (line.length()>i+1) {
                   label=line.substring(i+2).trim();
               }
               line=line.substring(0,i)+" ";
           } else {
               label="";
           }

          chainData="";
          l=line.length();
          // Each line starts with an X; numbers then alternate X and Y, e.g. "1.2 3.4 5.6 7.8"
          // adds (1.2,3.4) and (5.6,7.8).
          boolean column2=true;
          double x=0;
          double y=0;
          
          for(i=0;i<l;i++) {
            byte c=(byte)line.charAt(i);
            // Unlike the XY decoder, 'E' and 'e' stay inside the number, so "1.5E3" parses
            // directly.
            if (c=='+' || c=='-' || c=='.' || c=='E' || c=='e' || (c>='0' && c<='9')) {
               chainData=chainData+(char)c;
            } else if (chainData.length()>0) {
               try {
                   if (column2==true) x=Double.valueOf(chainData).doubleValue();
                   else {
                       spectra.addXYPoint(x,Double.valueOf(chainData).doubleValue());
                       readPointNumber++;
                   }
               } catch(Exception e2) {
                   // Any unparsable number aborts the whole conversion with a RuntimeException.
                   throw new RuntimeException(e2.toString());
               }
               column2=!column2;
               chainData="";
            }
          }
          if (label.equals("")==false) {
              spectra.putLabel(x,label);
              System.out.println("Add: "+x+" - "+label);
              label="";
          }
          // The next line is read only while pairs are still missing.
          if (readPointNumber<spectra.getNbPoints()) line = readDataLine(br);
       }
}

    // Sets the data class and the X and Y variable names from a data table heading
    private static void parseVariables(SpectraData spectra, String content) {
       String upper=content.toUpperCase();
       // A '+' after the first character selects class 1, otherwise 2.
       if (upper.indexOf("+")>0) spectra.setDataClass(1);
       else spectra.setDataClass(2);
       // e.g. "(X++(Y..Y))" loses its parentheses to give "X++Y..Y", is cut at the first '.' to
       // "X++Y", and the '+' run collapses to "X+Y"; "(XY..XY)" gets a '+' between adjacent
       // letters and also gives "X+Y".
       String names=upper.replaceAll("[()]","").replaceAll("\\..*$","")
               .replaceAll("([A-Z])([A-Z])","$1+$2").replaceAll("\\++","+");
       // X is the part before the first '+' and Y the part after the last one.
       spectra.setXVariable(names.replaceAll("\\+.*$",""));
       spectra.setYVariable(names.replaceAll("^.*\\+",""));
    }

    // Returns the next data line, "" for a "$" line, or null when a new "##" record starts
    private static String readDataLine(BufferedReader br) {
       try {
           // The mark lets a '##' line be pushed back with reset so the outer loop reads it next;
           // the line must fit within the 200-character limit, and an IOException also returns
           // null.
           br.mark(200);
           String line=br.readLine();
           if (line==null) return line;
           
           // A trailing space makes the decoders flush the last number, since a number only ends
           // at a following non-digit.
           line=line+" ";

           if (line.startsWith("##")) {
               br.reset();
               return null;
           }

           // '$' lines come back empty, so the data loops add no points from them.
           if (line.startsWith("$")) return "";
           return line;
       } catch(IOException e) {
           return null;
       }
    }
}
