/*
 * Base type for format converters: both convert overloads report false unless overridden, and a
 * factory builds a converter from a class name in this package. getConverter loads the named
 * class, instantiates it with its no-argument constructor and casts it, printing a message and
 * returning null if any step fails.
 */
package org.obvobex.hook.converter;

import java.io.BufferedReader;
import java.net.URL;

import org.obvobex.hook.nemo.SpectraData;

/**
 *
 * Base class for converters. All converters must inherit from
 * this class.
 *
 */
public abstract class Converter
{
   public static final String CONVERTER_PACKAGE_NAME="org.obvobex.hook.converter.";
   public static final int REDRAW_EVENT=1102;
   public static final int END_RUN=1103;
   public static final int START_RUN=1104;

   public boolean convert(URL url, SpectraData coord) { return false; }

   public boolean convert(BufferedReader br,SpectraData coord) { return false;}


   public static Converter getConverter(String format) {
      Class c;
      // The format is a simple class name, e.g. "Jcamp" yields org.obvobex.hook.converter.Jcamp.
      String className=CONVERTER_PACKAGE_NAME+format;

      try {
         c=Class.forName(className);
      } catch(ClassNotFoundException  e) {
         System.out.println("XXX Format unknown "+className);
         return null;
      }

      Object o=null;
      try {
         o=c.newInstance();
      } catch(Throwable e) {
         System.out.println("Conversion not possible");
         return null;
      }

      Converter conv=null;

      try {
         conv=(Converter)o;
      } catch (ClassCastException e) {
         System.out.println("This command is not a converter");
         return null;
      }

      return conv;
   }





}
