/*
 * Maps NMR nucleus labels and atomic numbers to a fixed set of constants, with UNDEF as the result
 * for anything that is not recognised. The toString output of every constant parses back to the
 * same constant through determineNucleus(String). determineNucleus(int) and getAtomicNo are
 * inverses only where one constant stands for an element. Each constant also carries HTML text and
 * a detection bound, and getStandardErrors holds a standard error for three of them.
 */
package org.obvobex.hook.nemo.nmr;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public enum Nucleus {
  UNDEF,
  NUC_1H,
  NUC_13C,
  NUC_15N,
  NUC_19F,
  NUC_31P,
  NUC_17O,
  NUC_29Si,
  NUC_10B,
  NUC_11B,
  NUC_23Na,
  NUC_35Cl,
  NUC_195Pt,
  NUC_27Al;
  
  /**
   * Every character that is not an ASCII letter or digit is stripped and the rest is uppercased
   * before matching, so "^13C", "13-C" and "13c" all give NUC_13C, and "29Si" is matched as
   * "29SI". Bare element letters are accepted only for H, C and N. The argument must not be null,
   * because replaceAll is called on it.
   */
  public static Nucleus determineNucleus( String nucleusString ) {
    
    Nucleus nucleus = Nucleus.UNDEF;
    
    String nucleusTestString = nucleusString.replaceAll("[^a-zA-Z0-9]", "").toUpperCase();
    
    if(nucleusTestString.equals("1H") || nucleusTestString.equals("H")) {
       nucleus = Nucleus.NUC_1H;
    } 
    else if (nucleusTestString.equals("13C") || nucleusTestString.equals("C")) {
       nucleus = Nucleus.NUC_13C;
    }  
    else if (nucleusTestString.equals("15N") || nucleusTestString.equals("N")) {
       nucleus = Nucleus.NUC_15N;
    }     
    else if (nucleusTestString.equals("19F")) {
      nucleus = Nucleus.NUC_19F;
    }     
    else if (nucleusTestString.equals("31P")) {
      nucleus = Nucleus.NUC_31P;
    }      
    else if (nucleusTestString.equals("17O")) {
      nucleus = Nucleus.NUC_17O;
    }     
    else if (nucleusTestString.equals("29SI")) {
      nucleus = Nucleus.NUC_29Si;
    }  
    else if (nucleusTestString.equals("10B")) {
      nucleus = Nucleus.NUC_10B;
    }  
    else if (nucleusTestString.equals("11B")) {
      nucleus = Nucleus.NUC_11B;
    }  
    else if (nucleusTestString.equals("23NA")) {
         nucleus = Nucleus.NUC_23Na;
    }
    else if (nucleusTestString.equals("35CL")) {
         nucleus = Nucleus.NUC_35Cl;
    }
    else if (nucleusTestString.equals("195PT")) {
      nucleus = Nucleus.NUC_195Pt;
    }
    else if (nucleusTestString.equals("27AL")) {
      nucleus = Nucleus.NUC_27Al;
   }
    
    
    return(nucleus);
  }

  /**
   * Atomic number 5 resolves to NUC_10B, so NUC_11B is never returned here; for example,
   * NUC_11B.getAtomicNo() gives 5, which comes back as NUC_10B. Numbers without a branch give
   * UNDEF.
   */
  public static Nucleus determineNucleus( int atomicno ) {

    Nucleus nucleus = Nucleus.UNDEF;
    
    if(atomicno == 1) {
       nucleus = Nucleus.NUC_1H;
    } 
    else if (atomicno == 6) {
       nucleus = Nucleus.NUC_13C;
    }  
    else if (atomicno == 7) {
       nucleus = Nucleus.NUC_15N;
    }     
    else if (atomicno == 9) {
      nucleus = Nucleus.NUC_19F;
    }  
    else if (atomicno == 15) {
      nucleus = Nucleus.NUC_31P;
    }     
    else if (atomicno == 8) {
      nucleus = Nucleus.NUC_17O;
    }   
    else if (atomicno == 14) {
      nucleus = Nucleus.NUC_29Si;
    }   
    else if (atomicno == 5) {
      nucleus = Nucleus.NUC_10B;
    }  
    else if (atomicno == 11) {
         nucleus = Nucleus.NUC_23Na;
    }
    else if (atomicno == 17) {
      nucleus = Nucleus.NUC_35Cl;
    }    
    else if (atomicno == 78) {
      nucleus = Nucleus.NUC_195Pt;
    }      
    else if (atomicno == 13) {
      nucleus = Nucleus.NUC_27Al;
    }
    return(nucleus);
  }  
  
  /** Creates a placeholder JSONObject for this nucleus
   * Test impl., todo...
   * @return  JSONObject
   */
  public final JSONObject toJSON(){
	  JSONObject result = null ;
	  try {
		  result = new JSONObject("{value:'xxx'}");
	  } catch (JSONException e) {
			e.printStackTrace();
		}
	  return result;
  }
  
  /**
   * Labels keep the element's case ("29Si", "195Pt"), and UNDEF gives an empty string, which
   * determineNucleus(String) maps back to UNDEF. The return after the switch is required because
   * javac does not treat a switch over an enum as exhaustive.
   */
  @Override
  public final String toString(){
    
	  
    switch(this){
      case UNDEF:       return "";
      case NUC_1H:      return "1H";
      case NUC_13C:     return "13C";
      case NUC_15N:     return "15N";
      case NUC_19F:     return "19F";
      case NUC_31P:     return "31P";
      case NUC_17O:     return "17O";
      case NUC_29Si:    return "29Si";
      case NUC_10B:     return "10B";
      case NUC_11B:     return "11B";
      case NUC_23Na:    return "23Na"; 
      case NUC_35Cl:    return "35Cl";
      case NUC_195Pt:   return "195Pt";
      case NUC_27Al:    return "27Al";
    }
    
    return "";
    
  }
  
  /**
   * Only 1H, 13C and 15N get superscript markup; every other constant, UNDEF included, yields an
   * empty string.
   */
  public final String toHtml(){
    
    switch(this){
    
      case UNDEF:       return "";
      case NUC_1H:      return "<sup>1</sup>H";
      case NUC_13C:     return "<sup>13</sup>C";
      case NUC_15N:     return "<sup>15</sup>N";
      case NUC_19F:     return "";
      case NUC_31P:     return "";
      case NUC_17O:     return "";
      case NUC_29Si:    return "";
      case NUC_10B:     return "";
      case NUC_11B:     return "";
      case NUC_23Na:    return ""; 
      case NUC_35Cl:    return "";
      case NUC_195Pt:   return "";
      case NUC_27Al:    return "";
    }
    
    return "";
      
    
  }

  /** Returns the atomic number of this nucleus, 0 if not known
   * @return  atomic number
   */
  public final int getAtomicNo(){
    
    switch(this){
      case UNDEF:       return 0;
      case NUC_1H:      return 1;
      case NUC_13C:     return 6;
      case NUC_15N:     return 7;
      case NUC_19F:     return 9;
      case NUC_31P:     return 15;
      case NUC_17O:     return 8;
      case NUC_29Si:    return 14;
      case NUC_10B:     return 5;
      case NUC_11B:     return 5;
      case NUC_23Na:    return 11; 
      case NUC_35Cl:    return 17;
      case NUC_195Pt:   return 78;
      case NUC_27Al:    return 13;
    }
    
    return 0;
      
    
    }
/**
 * Builds a fresh raw map on each call, keyed by Nucleus in declaration order, holding 0.001 for
 * 1H, 13C and 15N only. A lookup for any other nucleus returns null, so callers need their own
 * fallback.
 */
public static TreeMap getStandardErrors()
{
  TreeMap errmap = new TreeMap();
  
  errmap.put(Nucleus.NUC_1H , 0.001);
  errmap.put(Nucleus.NUC_13C, 0.001);
  errmap.put(Nucleus.NUC_15N, 0.001);
  
  return errmap;
}
 
/**
 * Returns 0.01 for 1H and 0.1 for every other constant, UNDEF included.
 */
public final double getDetectionBounds() 
{
  switch(this) {
    case NUC_1H: return 0.01; 
    default: return 0.1;
  }
}
}
