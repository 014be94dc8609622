/*
 * Corrects type-2 vendor data by rotating every sub-spectrum circularly by a zero-padding count,
 * keeping the running total in the $$ZEROPADDING parameter. When no count was supplied, the first
 * apply derives one. A $GRPDLY parameter means no shift. Otherwise the DECIM and DSPFVS values
 * select an entry in the XML resource at brukerConfig, minus the shift already recorded. ph1corr
 * keeps either the group delay or the fractional part of the recorded shift for callers. After
 * apply, zeroPadding holds the cumulative shift, which is what getScriptingCommand writes.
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

public class BrukerSpectraFilter extends AbstractSpectraFilter {
	
	private double ph1corr=0;
	private int decim=-1;
	private int dspfvs=-1;
	// marker value meaning that the zero padding still has to be determined
	private int zeroPadding=-987541212;
	public static final String brukerConfig="/org/obvobex/hook/nemo/nmr/bruker.xml";
	
	/**
	 * Scans every zeropadding element, decoding its DECIM and DSPFVS attributes with
	 * Integer.decode. Returns the first match's value attribute truncated to an int, or 0 for an
	 * empty value. A missing resource, no match, or a parser or I/O error all give 0.
	 */
	private int lookupZeroPadding(int decim,int dspfvs) {
		try {
			//Get Document Builder
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is=getClass().getResourceAsStream(brukerConfig);
			if (is==null) {
				System.err.println("no access to config file");
				return 0;
			}
			Document doc;
			try {
				doc= builder.parse(is);
			} finally {
				is.close();
			}
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("zeropadding");
			int totalDevices = list.getLength();
			for (int i = 0; i < totalDevices; i++) {
				Node node = list.item(i);
				NamedNodeMap attributes=node.getAttributes();
				String dd=attributes.getNamedItem("DECIM").getNodeValue().trim();
				String dp=attributes.getNamedItem("DSPFVS").getNodeValue().trim();
				int ddd=Integer.decode(dd);
				int ddp=Integer.decode(dp);
				if ((decim==ddd) && (dspfvs==ddp) ) {
					String c2=attributes.getNamedItem("value").getNodeValue();
					double zp=0;
					if (c2.length()>0)	zp=Double.parseDouble(c2);
					return (int)zp;
				}				
			}
			is.close();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	

	public BrukerSpectraFilter() {
		super();
		decim=-1;
		dspfvs=-1;
		
	}
	public BrukerSpectraFilter(int decim,int dspfvs) {
		super();
		this.decim=decim;
		this.dspfvs=dspfvs;
	}	
	
	public BrukerSpectraFilter(int zeroPadding) {
		super();
		this.zeroPadding=zeroPadding;		
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData sd) {
		return true;
	}

	@Override
	public void apply(SpectraData sd) {
		// This marker means neither a constructor nor a setter supplied a count.
		if (zeroPadding==-987541212) {
			// we should associate the correct value
			this.ph1corr=sd.getParamDouble("$GRPDLY", -1);
			// A group delay parameter is present, so no shift is applied and ph1corr keeps that
			// delay.
			if (ph1corr!=-1) {				
				zeroPadding=0;
			} else {
				// we try to find the zeropadding based on DECIM and DSPFVS
				if (decim==-1) {
					decim=(int)sd.getParamDouble("$DECIM",0);
					dspfvs=(int)sd.getParamDouble("$DSPFVS",0);
				}
				ph1corr=sd.getParamDouble("$$ZEROPADDING",0);
				// A table value of 68 and a recorded $$ZEROPADDING of 67.98 give zeroPadding 68-67
				// = 1; the next line leaves ph1corr at 0.98.
				zeroPadding=lookupZeroPadding(decim,dspfvs)-(int)sd.getParamDouble("$$ZEROPADDING",0);	
				ph1corr-=(int)ph1corr;
			}
			
		}
		// Positive counts rotate left: with 8 points a..h and a count of 2, each sub-spectrum
		// becomes c d e f g h a b. The count must not exceed nbPoints.
		if (zeroPadding>0) {
			// we will apply the zeropadding
			sd.setParamDouble("$$ZEROPADDING", zeroPadding+(int)sd.getParamDouble("$$ZEROPADDING",0));
			int nbSpectra=sd.getNbSubSpectra();
			int nbPoints=sd.getNbPoints();
			double []temp=new double[nbPoints];
			for (int i=0;i<nbSpectra;i++) {
				double []y=sd.getSubSpectraDataY(i);
				System.arraycopy(y, zeroPadding, temp, 0, nbPoints-zeroPadding);
				System.arraycopy(y, 0, temp, nbPoints-zeroPadding, zeroPadding);
				System.arraycopy(temp, 0, y, 0, nbPoints);
			}
		} else if ((zeroPadding<0)&&(zeroPadding+(int)sd.getParamDouble("$$ZEROPADDING",0)>=0)) {
			// I need to keep some points at the end
			// we will apply the zeropadding
			sd.setParamDouble("$$ZEROPADDING", zeroPadding+(int)sd.getParamDouble("$$ZEROPADDING",0));
			// Negative counts rotate right, and only while the running total stays at or above
			// zero: with 8 points and -2, a..h becomes g h a b c d e f.
			int nbSpectra=sd.getNbSubSpectra();
			int nbPoints=sd.getNbPoints();
			double []temp=new double[nbPoints];
			for (int i=0;i<nbSpectra;i++) {
				double []y=sd.getSubSpectraDataY(i);
				// I will loose zeroPadding points at the end
				System.arraycopy(y, zeroPadding+nbPoints, temp, 0,-zeroPadding);
				System.arraycopy(y, 0, temp, -zeroPadding, zeroPadding+nbPoints);
				System.arraycopy(temp, 0, y, 0, nbPoints);
			}
		}
		// The field now holds the running total rather than the step just applied, so the
		// scripting command and getZeroPadding report the total.
		zeroPadding=(int)sd.getParamDouble("$$ZEROPADDING",0);
		if (jsonResult!=null) {
			JSONObject res=new JSONObject();
			try {
				res.put("filter", getScriptingCommand());
				res.put("status","OK");
				res.put("value", 0);
				jsonResult.put(jsonResult.length(),res);
			} catch (JSONException e) {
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
		return getCommandName()+"(spectraData,"+zeroPadding+");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData sd) {
		if (sd.getDataType()==2) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.VENDOR_BRUKER;
	}
	
	public static boolean isBrukerSpectrum(SpectraData sd) {
		// True when the lowercased ORIGIN parameter contains the vendor name; a missing parameter
		// counts as an empty string and gives false.
		String sign=sd.getParamString("ORIGIN","").toLowerCase();
		if (sign.indexOf("bruker")!=-1) return true;
		return false;
	}

	public static boolean applyBrukerIfNeeded(final SpectraData data) {
		// Only type-2 data with no filters applied yet gets a new instance, and the result of
		// applyFilter is returned. Any other data returns true untouched.
		if ((data.getDataType()==2) &&
			(data.getAppliedFilters().size()==0)) {
			return data.applyFilter(new BrukerSpectraFilter());
		} 
		return true;
	}
	
	
	public int getZeroPadding() {
		return zeroPadding;
	}

	public void setZeroPadding(int zeroPadding) {
		this.zeroPadding = zeroPadding;
	}
	
	public void setZeroPadding(double zeroPadding) {
		// Floors rather than truncating: 2.7 gives 2 and -2.3 gives -3.
		this.zeroPadding = (int)Math.floor(zeroPadding);
	}
	
	
}
