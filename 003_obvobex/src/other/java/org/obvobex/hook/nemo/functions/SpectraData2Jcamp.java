/*
 * Serializes a SpectraData into JCAMP-DX text. The string overload maps a format name to a FORMAT
 * code and delegates to the int overload. The int overload writes the common header lines, then
 * either a multi-page NTUPLES block over every sub spectrum or a SIMPLE block for element 0. The
 * data goes out as a peak table of x,y pairs, or as XY data scaled to integers and compressed by
 * JcampEncoder. The active element changes during the work and is set back to 0 before a text
 * result is returned; an unknown data class yields null.
 */
package org.obvobex.hook.nemo.functions;

import org.obvobex.hook.ScriptBase;
import org.obvobex.hook.converter.JcampEncoder;
import org.obvobex.hook.nemo.SpectraData;

public class SpectraData2Jcamp extends ScriptBase{

	/**
	 * These codes select the JcampEncoder method used to write the Y values.
	 */
	public static final int FORMAT_FIX = 1;
	public static final int FORMAT_SQZ = 2;
	public static final int FORMAT_DIF = 3;
	public static final int FORMAT_DIFDUP = 4;
	public static final int FORMAT_CSV = 5;
	public static final int FORMAT_PAC = 6;

	public static final int FORMAT_DEFAULT = FORMAT_FIX;

	public static String convert(SpectraData data, String strformat, double scale, String dataClass, String[] fields){
		int format;		
		String upperFormat = strformat.toUpperCase().trim();
		format = FORMAT_FIX;
		// Matching ignores case and surrounding spaces, so " sqz" selects FORMAT_SQZ. Any
		// unrecognized name keeps FORMAT_FIX.
		if(upperFormat.equalsIgnoreCase("FIX")) format = FORMAT_FIX;
		if(upperFormat.equalsIgnoreCase("SQZ")) format = FORMAT_SQZ;
		if(upperFormat.equalsIgnoreCase("DIF")) format = FORMAT_DIF;
		if(upperFormat.equalsIgnoreCase("DIFDUP")) format = FORMAT_DIFDUP;
		if(upperFormat.equalsIgnoreCase("CSV")) format = FORMAT_CSV;
		if(upperFormat.equalsIgnoreCase("PAC")) format = FORMAT_PAC;
		appendInfo("SpectraData2Jcamp.convert","Encode format:" + strformat + "(" + format + ")");
		return convert(data, format, scale, dataClass, fields);
	}

	public static String convert(SpectraData data, int format, double scale, String dataClass, String[] fields){
		// A null or empty data class is treated as SIMPLE. Any other value must match exactly,
		// case included.
		if(dataClass == null || dataClass.length() == 0){ dataClass = "SIMPLE"; }

		String CRLF = "\r\n";
		StringBuffer stringBuffer = new StringBuffer();
		int i, p;

		int maxNscale = 2147483647;
		double dScale = scale;

		// Element 0 supplies maxY for the scale, and the same dScale is then used for every page.
		data.setActiveElement(0);

		double maxPlus = 2*data.getMaxY();
		// When the scaled maximum would reach 2^30-1, the scale is reset so the largest value
		// lands near half of Integer.MAX_VALUE. For example, maxY=1e6 with scale 10000 gives 1e10,
		// so dScale becomes about 1073.7.
		if((data.getMaxY() * dScale) >= 1073741823){ // Scale is too big
			dScale = ((double)maxNscale) / maxPlus;	// avoid overflow
		}

		// Frequency units has a lower scale due to the Hz/KHz choice
		double freqConv = Math.abs(1. / data.getInterval());

		// Title
		stringBuffer.append("##TITLE= " + data.getTitle() + CRLF);
			
		stringBuffer.append("##JCAMP-DX= 5.00\tHook4 tools, Dec 2 2011" + CRLF);
			
		// Compound
		stringBuffer.append("##OWNER= " + data.getSubParamString("##OWNER=","") + CRLF);
			
		// Data type
		stringBuffer.append("##DATATYPE= " + data.getDataTypeAsString() + CRLF);
			
		// Each sub spectrum becomes a PAGE, and the shared axis description comes from one
		// reference element.
		if(dataClass.compareTo("NTUPLES") == 0){ // NTUPLES =====================================
			stringBuffer.append("##DATA CLASS= NTUPLES" + CRLF);
			
			java.lang.String datatype = data.getDataTypeAsString().trim();
			
			// ##UNITS=<x units>,<y units>,<z units>    ##LAST= <newx>,<xrange>

			// The X unit for the NTUPLES will be the unit of the majority of the data
			// So I loop over the data to check the major X unit
			java.util.Hashtable candidates = new java.util.Hashtable();
			// This counts how many sub spectra use each X unit.
			for(i=0; i<data.getNbSubSpectra(); i++){
				data.setActiveElement(i);
				if(candidates.containsKey(data.getXUnits())){
					candidates.put(data.getXUnits(), new Integer(((java.lang.Integer)candidates.get(data.getXUnits())).intValue()+1));
				}else{
					candidates.put(data.getXUnits(), new Integer(1));
				}
			}
			java.util.Enumeration e = candidates.keys();
			// At least one sub spectrum is needed, since the first key is taken unconditionally.
			// The comparison uses a strict >, so on a tie the key met first in Hashtable
			// enumeration order wins.
			String maxCandidate = (String)e.nextElement();
			java.lang.String xUnit = "";
			for(; e.hasMoreElements(); ){
				xUnit = (String)e.nextElement();
				if(((java.lang.Integer)candidates.get(xUnit)).intValue() > ((java.lang.Integer)candidates.get(maxCandidate)).intValue()){
					maxCandidate = xUnit;
				}
			}
			xUnit = maxCandidate;
			// Now xUnit contains the majority occurance of X axis unit

			// look for a spectrum with same xUnit than the main xUnit
			int xUnitRef = -1;
			// The first sub spectrum using the majority unit becomes the reference. A match always
			// exists because xUnit came from these same elements.
			for(i=0; i<data.getNbSubSpectra(); i++){
				data.setActiveElement(i);
				if(data.getXUnits().compareTo(xUnit) == 0){
					xUnitRef = i;
					break;
				}
			}

			// when the dataset holds real and imaginary parts, R and I are added to the dependent variables
			boolean acqstd = false;
			
			// The NMR parameter lines and the VAR_* header are read from the reference element.
			// Parameters missing from it are written as 0, and the integer casts drop fractions.
			data.setActiveElement(xUnitRef);
			if(data.getDataTypeAsString().contains("NMR")){
				stringBuffer.append("##.OBSERVE FREQUENCY= "	+ data.getParamDouble("observefrequency",0) + CRLF);
				stringBuffer.append("##.OBSERVE NUCLEUS= ^"		+ data.getNucleus().name() + CRLF);
				stringBuffer.append("##.$DECIM= "		+ (int)data.getParamDouble("$DECIM",0) + CRLF);
				stringBuffer.append("##.$DSPFVS= "		+ (int)data.getParamDouble("$DSPFVS",0) + CRLF);	
				stringBuffer.append("##.$FCOR= "		+ (int)data.getParamDouble("$FCOR",0) + CRLF);	
				stringBuffer.append("##.$SW_h= "		+ (int)data.getParamDouble("$SW_h",0) + CRLF);
				stringBuffer.append("##.$SW= "			+ (int)data.getParamDouble("$SW",0) + CRLF);
				stringBuffer.append("##.$TD= "			+ (int)data.getParamDouble("$TD",0) + CRLF);
				stringBuffer.append("##.$BF1= "			+ (int)data.getParamDouble("$BF1",0) + CRLF);
				stringBuffer.append("##.$SFO1= "		+ (int)data.getParamDouble("$SFO1",0) + CRLF);
			}
			stringBuffer.append("##NTUPLES=\t" + datatype + CRLF);			
			
			if(!data.is2D() && data.getNbSubSpectra() > 1 && data.getDataTypeAsString().contains("NMR")) acqstd = true;
			
			if(acqstd) stringBuffer.append("##VAR_NAME=\t" + data.getXUnits() + ",\t" +datatype.substring(4) + "/REAL,\t" + datatype.substring(4) + "/IMAG" + CRLF);
			else stringBuffer.append("##VAR_NAME=\t" + data.getXUnits() + ",\t" +data.getYUnits() + CRLF);
			if(acqstd) stringBuffer.append("##SYMBOL=\tX,\tR,\tI" + CRLF);
			else stringBuffer.append("##SYMBOL=\tX,\tY" + CRLF);
			if(acqstd) stringBuffer.append("##VAR_TYPE=\tINDEPENDENT,\tDEPENDENT,\tDEPENDENT"+ CRLF);
			else stringBuffer.append("##VAR_TYPE=\tINDEPENDENT,\tDEPENDENT"+ CRLF);
			
			// CSV and PAC declare all columns as AFFN; the other formats declare the dependent
			// columns as ASDF.
			if(format == FORMAT_CSV || format == FORMAT_PAC){
				if(acqstd) stringBuffer.append("##VAR_FORM=\tAFFN,\tAFFN,\tAFFN" + CRLF); // TODO test if affn OK
				else stringBuffer.append("##VAR_FORM=\tAFFN,\tAFFN" + CRLF);
			}else{
				if(acqstd) stringBuffer.append("##VAR_FORM=\tAFFN,\tASDF,\tASDF" + CRLF);
				else stringBuffer.append("##VAR_FORM=\tAFFN,\tASDF" + CRLF);
			}
						
			if(acqstd){
				stringBuffer.append("##VAR_DIM=\t" + data.getNbPoints() + ",\t" + data.getNbPoints() + ",\t" + data.getNbPoints()+ CRLF);
				stringBuffer.append("##UNITS=\t" + data.getXUnits() + ",\t" + data.getYUnits() + ",\t" + data.getYUnits() + CRLF);
				// The integers written later are multiplied by these factors to recover the
				// values. X is 1/freqConv, the absolute interval, and Y is 1/dScale.
				stringBuffer.append("##FACTOR=\t" + 1/freqConv + ",\t" + 1/dScale + ",\t" + 1/dScale + CRLF);
				// FIRST carries the reference element's raw Y(0), not the scaled value; the other
				// dependent entries are written as 0.
				stringBuffer.append("##FIRST=\t" + data.getFirstX() + ",\t" + data.getY(0) + ",\t0" + CRLF);
				stringBuffer.append("##LAST=\t" + data.getLastX() + ",\t0,\t0" + CRLF);
			}else{
				stringBuffer.append("##VAR_DIM=\t" + data.getNbPoints() + ",\t" + data.getNbPoints() + CRLF);
				stringBuffer.append("##UNITS=\t" + data.getXUnits() + ",\t" + data.getYUnits() + CRLF);
				stringBuffer.append("##FACTOR=\t" + 1/freqConv + ",\t" + 1/dScale + CRLF);
				stringBuffer.append("##FIRST=\t" + data.getFirstX() + ",\t" + data.getY(0) + CRLF);
				stringBuffer.append("##LAST=\t" + data.getLastX() + ",\t0" + CRLF);
			}
			
			// The loop emits one PAGE per sub spectrum. Peak-class elements list x,y pairs. XY
			// elements are encoded. An element of neither class gets only the PAGE and DATA TABLE
			// lines.
			for(i=0; i<data.getNbSubSpectra(); i++){
				data.setActiveElement(i);	
				stringBuffer.append("##PAGE= N=" + (i+1) + CRLF);
				stringBuffer.append("##DATA TABLE= ");
				if(data.isDataClassPeak()){
					stringBuffer.append("(XY..XY), PEAKS" + CRLF);
					for(p=0; p < data.getNbPoints(); p++){
						stringBuffer.append(data.getX(p) + ", " + data.getY(p) + CRLF);
					}
				}else if(data.isDataClassXY()){
					if(data.getDataTypeAsString().contains("NMR")){
						// For NMR data, labels follow position: even indices are marked real and
						// odd indices imaginary.
						if(i%2 == 0){
							stringBuffer.append("(X++(R..R)), XYDATA" + CRLF);
						}else{
							stringBuffer.append("(X++(I..I)), XYDATA" + CRLF);
						}
					}else{
						stringBuffer.append("(X++(Y..Y)), XYDATA" + CRLF);
					}
					StringBuffer currentStringBuffer = new StringBuffer();
					// the nScale is calculated again for each sub spectrum
					int[] nScale = new int[data.getNbPoints()];
					// The cast truncates toward zero; for example, y=0.0037 with dScale 1000 gives
					// 3.7, stored as 3.
					for(p=nScale.length-1; p>=0; p--){
						nScale[p] = (int)(data.getY(p) * dScale); // Transforms the y values in integers
					}
					switch(format){
						case FORMAT_FIX:
							// X is passed in units of the interval: interval 0.5 and firstX 100
							// give freqConv 2, so the encoder receives 200 with step 1. A negative
							// interval makes the step -1.
							currentStringBuffer.append(JcampEncoder.encodeFix(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
						break;
						case FORMAT_SQZ:
							currentStringBuffer.append(JcampEncoder.encodeSqz(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
						break;
						case FORMAT_DIF:
							currentStringBuffer.append(JcampEncoder.encodeDif(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
						break;
						case FORMAT_DIFDUP:
							currentStringBuffer.append(JcampEncoder.encodeDifDup(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
						break;
						case FORMAT_CSV:
							currentStringBuffer.append(JcampEncoder.encodeCsv(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
						break;
						case FORMAT_PAC:
							currentStringBuffer.append(JcampEncoder.encodePac(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
						break;
						default:
							// An unknown int code still produces output, using the FIX encoding
							// after logging a warning.
							appendWarning("SpectraData2Jcamp.convert","Format:" + format + " not recognized, using default!!");
							currentStringBuffer.append(JcampEncoder.encodeFix(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
						break;
					}		
					stringBuffer.append(currentStringBuffer + CRLF);
				}
			}
			// This closes the block opened by ##NTUPLES with the same data type string.
			stringBuffer.append("##END NTUPLES= " + datatype + CRLF);
			stringBuffer.append("##END= ");
			// This restores element 0, the one that was active when the method started its work.
			data.setActiveElement(0);

		} else if(dataClass.compareTo("SIMPLE")==0) { // SIMPLE =====================================
			// Data class
			if(data.isDataClassPeak()) stringBuffer.append("##DATA CLASS= PEAK TABLE"+ CRLF);
			// Both class lines are written if both tests are true; neither is written if both are
			// false.
			if(data.isDataClassXY()) stringBuffer.append("##DATA CLASS= XYDATA"+ CRLF);
			
			// All SIMPLE header values below come from element 0 only.
			data.setActiveElement(0);			
			if(data.getDataTypeAsString().contains("NMR")){
				stringBuffer.append("##.OBSERVE FREQUENCY= "	+ data.getParamDouble("observefrequency",0) + CRLF);
				stringBuffer.append("##.OBSERVE NUCLEUS= ^"		+ data.getNucleus().name() + CRLF);
				stringBuffer.append("##.$DECIM= "		+ (int)data.getParamDouble("$DECIM",0) + CRLF);
				stringBuffer.append("##.$DSPFVS= "		+ (int)data.getParamDouble("$DSPFVS",0) + CRLF);	
				stringBuffer.append("##.$FCOR= "		+ (int)data.getParamDouble("$FCOR",0) + CRLF);	
				stringBuffer.append("##.$SW_h= "		+ (int)data.getParamDouble("$SW_h",0) + CRLF);
				stringBuffer.append("##.$SW= "			+ (int)data.getParamDouble("$SW",0) + CRLF);
				stringBuffer.append("##.$TD= "			+ (int)data.getParamDouble("$TD",0) + CRLF);
				stringBuffer.append("##.$BF1= "			+ (int)data.getParamDouble("$BF1",0) + CRLF);
				stringBuffer.append("##.$SFO1= "		+ (int)data.getParamDouble("$SFO1",0) + CRLF);
			}			
			
			// X and Y units (this overwrite the unit of the first spectra), may create a problem in the XY calculation

			stringBuffer.append("##XUNITS=\t" + data.getXUnits() + CRLF);
			stringBuffer.append("##YUNITS=\t" + data.getYUnits() + CRLF);			
			stringBuffer.append("##NPOINTS=\t" + data.getNbPoints() + CRLF);
			stringBuffer.append("##FIRSTX=\t" + data.getFirstX() + CRLF);
			stringBuffer.append("##LASTX=\t" + data.getLastX() + CRLF);
			// XFACTOR and YFACTOR undo the X conversion and the Y scaling applied before encoding,
			// in the same way as the NTUPLES FACTOR line.
			stringBuffer.append("##XFACTOR= "+ 1/freqConv + CRLF);
			stringBuffer.append("##YFACTOR= "+ 1/dScale + CRLF);
			stringBuffer.append("##MAXY= " + data.getMaxY() + CRLF);
			
			// Extra fields are written in reverse array order as "name= value". Names not found
			// are skipped, with a warning.
			if(fields != null){
				for(p=fields.length-1; p>=0; p--){
					if(data.containsParam(fields[p])){
						stringBuffer.append(fields[p]+"= " + data.getParamString(fields[p],"") + CRLF);
					}else{
						appendWarning("SpectraData2Jcamp.convert","param not found: " + fields[p]);
					}
				}
			}
			
			// Peak tables are written as unscaled x,y pairs, so YFACTOR does not apply to them.
			if(data.isDataClassPeak()){
				stringBuffer.append("##PEAK TABLE= (XY..XY)"+ CRLF);
				// Peak table
				for(p=0; p < data.getNbPoints(); p++){
					stringBuffer.append(data.getX(p) + ", " + data.getY(p) + CRLF);
				}
				stringBuffer.append("##END= ");
				
			}else	if(data.isDataClassXY()){		
				// DELTAX keeps the sign of the interval, while XFACTOR uses its absolute value.
				stringBuffer.append("##DELTAX= " + data.getInterval() + CRLF);
				stringBuffer.append("##XYDATA=(X++(Y..Y))" + CRLF);

				StringBuffer currentStringBuffer = new StringBuffer();
				// This is the same integer scaling as in the NTUPLES pages, applied to element 0
				// only.
				int[] nScale = new int[data.getNbPoints()];
				for(p=nScale.length-1; p>=0; p--){
					nScale[p] = (int)(data.getY(p) * dScale); // Transforms the y values in integers
				}
				switch(format){
					case FORMAT_FIX:
						currentStringBuffer.append(JcampEncoder.encodeFix(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
					break;
					case FORMAT_SQZ:
						currentStringBuffer.append(JcampEncoder.encodeSqz(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
					break;
					case FORMAT_DIF:
						currentStringBuffer.append(JcampEncoder.encodeDif(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
					break;
					case FORMAT_DIFDUP:
						currentStringBuffer.append(JcampEncoder.encodeDifDup(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
					break;
					case FORMAT_CSV:
						currentStringBuffer.append(JcampEncoder.encodeCsv(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
					break;
					case FORMAT_PAC:
						currentStringBuffer.append(JcampEncoder.encodePac(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
					break;
					default:
						appendWarning("SpectraData2Jcamp.convert","Format:" + format + " not recognized, using default!!");
						currentStringBuffer.append(JcampEncoder.encodeFix(nScale, data.getFirstX()*freqConv, data.getInterval()*freqConv));
					break;
				}		
				// A line break ends the encoded block before ##END.
				stringBuffer.append(currentStringBuffer + CRLF);
				stringBuffer.append("##END= ");
			}
			data.setActiveElement(0);
		} else {
			// A data class other than NTUPLES or SIMPLE produces no text, and the caller receives
			// null.
			return null;
		}
		return stringBuffer.toString();
	}
}
