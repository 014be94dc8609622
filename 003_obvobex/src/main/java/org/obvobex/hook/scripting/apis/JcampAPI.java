/*
 * Script helpers that load a JCAMP file from a URL into a new SpectraData and look up the
 * SpectraData of a named spectrum on a display; each returns null on failure, and loadJCamp also
 * prints a message.
 */
package org.obvobex.hook.scripting.apis;

import java.net.MalformedURLException;
import java.net.URL;

import org.obvobex.hook.converter.a;
import org.obvobex.hook.nemo.Spectra;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.SpectraDisplay;

public class JcampAPI {

	public static SpectraData loadJCamp(String url){
		URL aURL;
		try {
			 aURL = new URL(url);
		}
		catch (MalformedURLException e) {
			/* there was an error */
			System.out.println("Not found : " + url);
			return null;
		}
		a converter = a.getConverter("Jcamp");
		if (converter == null){
			System.out.println("Converter -> null");
			return null;
		}
		SpectraData sd = new SpectraData();
		// Only after a successful conversion is the first sub-spectrum made active, followed by
		// prepareSpectraData and updateDefaults.
		if (converter.convert(aURL,sd)){
			sd.setActiveElement(0);
			sd.prepareSpectraData();
			sd.updateDefaults();
			return sd;
		}
		else{
			System.out.println("loading JCamp failed!");
			return null;
		}
	}

	public static SpectraData getSpectraData(SpectraDisplay display, String spectraName){
		Spectra s = display.getSpectra(spectraName);
		if (s == null){
			return null;
		}
		else{
			return s.getSpectraData();
		}
	}

}
