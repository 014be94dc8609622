/*
 * Stores string-keyed values in a Hashtable and reads them back converted to String, int, double
 * or float. Numbers put in as int or double are boxed as Integer or Double, and the getters branch
 * on that exact class, parsing the value as a String otherwise. Conversion failures are caught,
 * printed to standard output, and turned into 0. Serialization writes and reads a custom sequence
 * of UTF strings rather than the table's default form.
 */
package org.obvobex.hook.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * A extended Hashtable class for easy saving and restoring
 * of information between two classes.
 */

public final class StringHashTable extends Hashtable implements Serializable
{
	/**
	 * Boxing to Integer here is what lets the getters' Integer branch match this value.
	 */
	public final void put(String key, int inputValue)
	{
		put(key,new Integer(inputValue));
	}
	public final void put(String key, double inputValue)
	{
		put(key,new Double(inputValue));
	}
	/**
	 * An existing key keeps its old value, whatever its type.
	 */
	public final void putIfNotExists(String key, String value)
	{
		if (containsKey(key) == false)
		put(key,value);
	}
	public final void putIfNotExists(String key, double value)
	{
		if (containsKey(key) == false)
		put(key,new Double(value));
	}
	
	/**
	 * A missing key makes get return null, so toString throws NullPointerException here.
	 */
	public final String getAsString(String keyword)
	{
		return (get(keyword).toString());
	}
	public final String getAsString(String keyword, String defaultValue)
	{
		Object string;
		if ((string = get(keyword)) == null) return defaultValue;
		else return (string.toString());
	}
	public final int getAsInt(String keyword)
	{
		Object object = get(keyword);
		// Exact class checks: Integer 7 gives 7, Double 3.9 gives 3, String "42" gives 42. "4.2"
		// or any other type throws, is caught and gives 0, as does a missing key via the null
		// getClass call.
		try{
			if (object.getClass() == Integer.class) return ((Integer)object).intValue();
			else if (object.getClass() == Double.class) return ((Double)object).intValue();
			else return Integer.parseInt((String)object);
		}catch(Exception e)
		{ System.out.println("Exception in StringHashTable: "+e.toString());}
		return 0;
	}	
	public final int getAsInt(String keyword, int defaultValue)
	{
		Object object;
		// The default is used only for an absent key; a value that fails to convert still yields
		// 0.
		if ((object = get(keyword)) == null) return defaultValue;
		else
		{
			try{
				if (object.getClass() == Integer.class) return ((Integer)object).intValue();
				else if (object.getClass() == Double.class) return ((Double)object).intValue();
				else return Integer.parseInt((String)object);
			}catch(Exception e)
			{ System.out.println("Exception in StringHashTable: "+e.toString());}
		}
		return 0;
	}
	public final double getAsDouble(String keyword)
	{
		Object object = get(keyword);
		try{
			// An Integer is widened, so 5 becomes 5.0.
			if (object.getClass() == Integer.class) return ((Integer)object).intValue();
			else if (object.getClass() == Double.class) return ((Double)object).doubleValue();
			else return Double.valueOf((String)object).doubleValue();
		}catch(Exception e)
		{ System.out.println("Exception in StringHashTable: "+e.toString());}    
		return 0;
	}        
	public final double getAsDouble(String keyword, double defaultValue)
	{
		Object object;
		if ((object = get(keyword)) == null) return defaultValue;
		else {
			try{
				if (object.getClass() == Integer.class) return ((Integer)object).intValue();
				else if (object.getClass() == Double.class) return ((Double)object).doubleValue();
				else return Double.valueOf((String)object).doubleValue();
			}catch(Exception e)
			{ System.out.println("Exception in StringHashTable: "+e.toString());}    
		}
		return 0;
	}
	public final float getAsFloat(String keyword)
	{
		Object object = get(keyword);
		try{
			// Only this getter accepts a stored Float; a Double is narrowed to float.
			if (object.getClass() == Integer.class) return ((Integer)object).intValue();
			else if (object.getClass() == Double.class) return (float)((Double)object).doubleValue();
			else if (object.getClass() == Float.class) return ((Float)object).floatValue();
			else 	return Float.valueOf((String)object).floatValue();
		}catch(Exception e)
		{ System.out.println("Exception in StringHashTable: "+e.toString());}    
		return 0;
	}
	public final float getAsFloat(String keyword, float defaultValue)
	{
		Object object;
		if ((object = get(keyword)) == null) return defaultValue;
		else {
			try{
				if (object.getClass() == Integer.class) return ((Integer)object).intValue();
				else if (object.getClass() == Double.class) return (float)((Double)object).doubleValue();
				else if (object.getClass() == Float.class) return ((Float)object).floatValue();
				else 	return Float.valueOf((String)object).floatValue();
			}catch(Exception e)
			{ System.out.println("Exception in StringHashTable: "+e.toString());}    
		}
		return 0;
	}
	/**
	 * Only a fixed marker string is written, not the table's entries.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException
	{
		out.writeUTF("TEST TEST TEST");
	}
	private void readObject(java.io.ObjectInputStream in) throws IOException
	{
		String dataType, key;
		int i, dataSize;
        
		// The stream must start with "size", then the entry count as a string; otherwise nothing
		// more is read.
		if ((key = in.readUTF()).compareTo("size") == 0)
		{
			// The count is decimal text, so "3" runs three passes; non-numeric text throws
			// NumberFormatException out of readObject.
			dataSize = new Integer(in.readUTF()).intValue();
        	
			for (i = 0; i < dataSize; i++)
			{
				key = in.readUTF();
				// Each entry is key, type name, then value text, stored through the typed put
				// overloads so getters see Integer or Double.
				if ((dataType = in.readUTF()).compareTo("Integer") == 0) put(key,new Integer(in.readUTF()).intValue());
				else if (dataType.compareTo("Double") == 0) put(key,new Double(in.readUTF()).doubleValue());
				else if (dataType.compareTo("String") == 0) put(key,in.readUTF());
				else System.out.println("Warning! Unrecognized datatype");
        	
			}
		}
	}
}
