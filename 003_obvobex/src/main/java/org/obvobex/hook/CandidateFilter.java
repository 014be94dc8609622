/*
 * Decides whether a bond is accepted, judged against a given root atom.
 */
package org.obvobex.hook;

public interface CandidateFilter {
    boolean accept(ChemBond element, ChemAtom root);
}
