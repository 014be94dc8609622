/*
 * Base class for format readers: each subclass parses a reader in convert(BufferedReader), and
 * convert(URL) opens the URL and hands the reader over. getConverter builds a converter from a
 * simple class name in this package by reflection and sets its storeTotalJcamp flag.
 */
package org.obvobex.hook.converter;

import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.obvobex.hook.nemo.SpectraData;

/**
 * Abstract class used for converting data in a generic way. <br>
 */
public abstract class Converter {
	
	public final static String CONVERTER_PACKAGE_NAME = "org.obvobex.hook.converter.";
	public final static int REDRAW_EVENT=1102, END_RUN=1103,START_RUN=1104;

	/**
	 * Tells subclasses to keep the whole raw text in spectraData; set by getConverter.
	 */
	protected boolean storeTotalJcamp;

	public boolean convert(URL url, SpectraData spectraData) {
		spectraData.setURL(url);
		
		BufferedReader br = null;
		try {
			URL postUrl = url;

			// Above 2000 characters the query moves into a POST body: for "base?a=1&b=2" the
			// request goes to "base" with body "a=1&b=2".
			if(url.toString().length() > 2000) {
				// very long URLs are sent as POST, the query becomes the request body
				System.out.println("Very long URL, we use POST");
				String sURL = url.toString().replaceAll("\\?.*", "");

				// Send data
				postUrl = new URL(sURL);
				URLConnection conn = postUrl.openConnection();
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

				String data = url.toString().replaceFirst("[^\\?]*\\?", "");
				
				wr.write(data);
				wr.close();
	 
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				boolean result = convert(br, spectraData);
				br.close();
				return result;
				
			} else {
				br = new BufferedReader(new InputStreamReader(url.openStream()), 256 * 1024);
				boolean result = convert(br, spectraData);
				br.close();
				return result;
			}
		} catch (Exception e) {			
			System.out.println(e.toString() + ", cause: url: " + url);
			return false;
		} finally {
			// Closing again here also covers early exits; a second close of the reader has no
			// effect.
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		
	}

	/**
	 * Reads the data from the reader into spectraData.
	 * 
	 * @param br
	 * @param spectraData
	 * @return
	 */
	public abstract boolean convert(BufferedReader br, SpectraData spectraData);

	boolean create(SpectraData spectraData) {
		return false;
	}

	protected void addActionListener(ActionListener AL) {
	}

	protected void removeActionListener(ActionListener AL) {
	}

	public boolean isStoreTotalJcamp() {
		return storeTotalJcamp;
	}

	public void setStoreTotalJcamp(boolean storeTotalJcamp) {
		this.storeTotalJcamp = storeTotalJcamp;
	}

	public static Converter getConverter(String converterName) {
		return getConverter(converterName, false);
	}


	/**
	 * The name is appended to the package prefix, e.g. "Bruker" gives
	 * "org.obvobex.hook.converter.Bruker"; an unknown class, a failed no-argument instantiation or
	 * a class that is not a Converter each return null after a message.
	 */
	public static Converter getConverter(String converterName, boolean storeTotalJcamp) {
		Class classCommande;
		String classString = CONVERTER_PACKAGE_NAME+converterName;

		try {
			classCommande = Class.forName(classString);
		} catch (ClassNotFoundException cnfe) {
			System.out.println("XXX Format unknown "+classString);
			return null;
		}

		Object objCommande;
		try {
			objCommande = classCommande.newInstance();
		} catch (Throwable errorCommande) {
			System.out.println("Conversion not possible");
			return null;
		}
		try {
			Converter converter = (Converter) objCommande;
			converter.setStoreTotalJcamp(storeTotalJcamp);
			return converter;
		} catch (ClassCastException cce) {
			System.out.println("This command is not a converter");
			return null;
		}
	}

}
