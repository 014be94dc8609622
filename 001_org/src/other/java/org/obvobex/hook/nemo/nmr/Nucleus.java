package org.obvobex.hook.nemo.nmr;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/** a collection of the most important Nuclei for organic chemistry<br>
 *  also provide some static accessors, in particular @see #determineNucleus(String)
 */
public enum Nucleus {
    UNDEF, NUC_1H, NUC_13C, NUC_15N, NUC_19F, NUC_31P, NUC_17O, NUC_29Si, NUC_10B, NUC_11B, NUC_23Na, NUC_35Cl, NUC_195Pt, NUC_27Al;

    /**
     * @param nucleus a string naming a nucleus, e.g. 1H or 13C; the bare symbols H, C and N
     * are also accepted
     *
     * @return a Nucleus that is determined by the given string, UNDEF if none matches
     * @see #determineNucleus(int)
     */
    public static Nucleus determineNucleus(String nucleus) {
        // Everything but letters and digits is stripped and the rest upper-cased, so "1-H" matches
        // as "1H". That is why the comparisons below use forms such as 29SI and 23NA. A null
        // argument throws NullPointerException.
        final String n = nucleus.replaceAll("[^a-zA-Z0-9]", "").toUpperCase();
        // Only H, C and N are accepted without a mass number.
        if (n.equals("1H") || n.equals("H")) {
            return Nucleus.NUC_1H;
        } else if (n.equals("13C") || n.equals("C")) {
            return Nucleus.NUC_13C;
        } else if (n.equals("15N") || n.equals("N")) {
            return Nucleus.NUC_15N;
        } else if (n.equals("19F")) {
            return Nucleus.NUC_19F;
        } else if (n.equals("31P")) {
            return Nucleus.NUC_31P;
        } else if (n.equals("17O")) {
            return Nucleus.NUC_17O;
        } else if (n.equals("29SI")) {
            return Nucleus.NUC_29Si;
        } else if (n.equals("10B")) {
            return Nucleus.NUC_10B;
        } else if (n.equals("11B")) {
            return Nucleus.NUC_11B;
        } else if (n.equals("23NA")) {
            return Nucleus.NUC_23Na;
        } else if (n.equals("35CL")) {
            return Nucleus.NUC_35Cl;
        } else if (n.equals("195PT")) {
            return Nucleus.NUC_195Pt;
        } else if (n.equals("27AL")) {
            return Nucleus.NUC_27Al;
        }
        return Nucleus.UNDEF;
    }

    /** simply calculate a Nucleus object from a given atom number.
     * each atomic number is mapped to the NMR nucleus used for that element
     * @param atomicNo
     * @return the Nucleus for the element, UNDEF if none is known
     * @see #determineNucleus(String)
     */
    public static Nucleus determineNucleus(int atomicNo) {
        // Each atomic number maps to one nucleus; boron gives NUC_10B, so NUC_11B is never returned
        // here.
        if (atomicNo == 1) {
            return Nucleus.NUC_1H;
        } else if (atomicNo == 6) {
            return Nucleus.NUC_13C;
        } else if (atomicNo == 7) {
            return Nucleus.NUC_15N;
        } else if (atomicNo == 9) {
            return Nucleus.NUC_19F;
        } else if (atomicNo == 15) {
            return Nucleus.NUC_31P;
        } else if (atomicNo == 8) {
            return Nucleus.NUC_17O;
        } else if (atomicNo == 14) {
            return Nucleus.NUC_29Si;
        } else if (atomicNo == 5) {
            return Nucleus.NUC_10B;
        } else if (atomicNo == 11) {
            return Nucleus.NUC_23Na;
        } else if (atomicNo == 17) {
            return Nucleus.NUC_35Cl;
        } else if (atomicNo == 13) {
            return Nucleus.NUC_27Al;
        } else if (atomicNo == 78) {
            return Nucleus.NUC_195Pt;
        }
        return Nucleus.UNDEF;
    }

    /** some kind of JSON solution to remember the values of this enum
     * @return a placeholder JSON object
     */
    public final JSONObject toJSON() {
        JSONObject ret = null;
        try {
            // The unquoted key and single quotes are accepted by the org.json parser. Every
            // constant returns the same content.
            ret = new JSONObject("{value:'xxx'}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public final String toString() {
        // determineNucleus(String) maps each of these strings back to the same constant; UNDEF
        // gives an empty string.
        switch (this) {
        case NUC_1H:
            return "1H";

        case NUC_13C:
            return "13C";
        case NUC_15N:
            return "15N";
        case NUC_19F:
            return "19F";
        case NUC_31P:
            return "31P";
        case NUC_17O:
            return "17O";
        case NUC_29Si:
            return "29Si";
        case NUC_10B:
            return "10B";
        case NUC_11B:
            return "11B";
        case NUC_23Na:
            return "23Na";
        case NUC_35Cl:
            return "35Cl";
        case NUC_195Pt:
            return "195Pt";
        case NUC_27Al:
            return "27Al";
        default:
            return "";
        }
    }

    public final String toHtml() {
        // Only 1H, 13C and 15N have an HTML form; all others, including UNDEF, give an empty
        // string.
        switch (this) {
        case NUC_1H:
            return "<sup>1</sup>H";
        case NUC_13C:
            return "<sup>13</sup>C";
        case NUC_15N:
            return "<sup>15</sup>N";
        default:
            return "";
        }
    }

    /** get an atomic number for this nucleus
     * @return the atomic number of this nucleus
     */
    public final int getAtomicNo() {
        // Both boron isotopes give 5; UNDEF and any constant without a case give 0.
        switch (this) {
        case NUC_1H:
            return 1;
        case NUC_13C:
            return 6;
        case NUC_15N:
            return 7;
        case NUC_19F:
            return 9;
        case NUC_31P:
            return 15;
        case NUC_17O:
            return 8;
        case NUC_29Si:
            return 14;
        case NUC_10B:
            return 5;
        case NUC_11B:
            return 5;
        case NUC_23Na:
            return 11;
        case NUC_35Cl:
            return 17;
        case NUC_195Pt:
            return 78;
        case NUC_27Al:
            return 13;
        default:
            return 0;
        }
    }

    /** @return Tree map of the most common nuclei and the standard errors for the chemical shift
     */
    public static TreeMap getStandardErrors() {
        // Keys are enum constants, so iteration follows declaration order: 1H, 13C, 15N. Other
        // nuclei have no entry and get returns null for them.
        TreeMap ret = new TreeMap();
        ret.put(Nucleus.NUC_1H, 0.001);
        ret.put(Nucleus.NUC_13C, 0.001);
        ret.put(Nucleus.NUC_15N, 0.001);

        return ret;
    }

    /**
     * return the upper bound for a detection threshold
     * @return the detection bound
     */
    public final double getDetectionBounds() {
        // 1H uses a bound ten times smaller than every other nucleus.
        switch (this) {
        case NUC_1H:
            return 0.01;
        default:
            return 0.10;
        }
    }

}
