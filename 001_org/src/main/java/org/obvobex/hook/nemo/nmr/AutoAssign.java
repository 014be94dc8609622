package org.obvobex.hook.nemo.nmr;

import cern.colt.list.IntArrayList;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds every way to split the result rows into disjoint groups of fragments whose sizes add up to
 * each row. Candidates are then filtered and scored against the COSY and HMBC tables. A group of
 * fragments is an int mask in which bit i stands for fragment i.
 */
public class AutoAssign {

    //cosyT is CosyTable, the binary matrix of the 2D-COSY spectra, a matrix with 1 if the corresponding positions are conected and zeros otherwise
    //cosyE is CosyExperiment, the eperimental attachement, a binary matrix with the 2D-COSY
    private byte[][] cosyT = null;
    private byte[][] cosyE = null;

    // the same definitions for HMBC
    private byte[][] hmbcT = null;
    private byte[][] hmbcE = null;

    // each moiety with the correlations between the diferent positions
    private TreeMap cosyMap;
    private TreeMap hmbcMap;

    /**
     * Size of each fragment. It must be non-empty, and every value must be positive and no larger
     * than resultRows[0].
     */
    private int[] rowLabels;
    /**
     * Target size of each result row, with the largest first, because resultRows[0] sizes the item
     * table.
     */
    private int[] resultRows;

    private boolean countSolutions = false;
    private int maxNumberRows = 50;
    private double minLikelihood = 0.85;
    /**
     * Number of table mismatches tolerated. It starts at MAXERRORS and grows by one on each retry.
     */
    private int errorOffset = 0;
    private int MAXERRORS = 0;
    private static boolean debugMode = false;

    public AutoAssign(int[] rowLabels, int[] resultRows) {
        super();
        this.rowLabels = rowLabels;
        this.resultRows = resultRows;
    }

    /**
     * rowLabels is a vector with the number of carbons in each fragment, resultRows are the rows in the final assignment
     */
    public AutoAssign(int[] rowLabels, int[] resultRows, byte[][] cosyT, byte[][] cosyE) {
        this.rowLabels = rowLabels;
        this.resultRows = resultRows;
        this.cosyE = cosyE;
        this.cosyT = cosyT;
    }


    // main algorithm,
    public JSONArray allPosibleAssignments() {
        errorOffset = MAXERRORS;
        long t = System.currentTimeMillis();
        Vector allpos;
        try {
            int[] labels = rowLabels;
            int[] rows = resultRows;

            Vector<Integer> uniq = new Vector();
            int last = 0;
            int lbSize = labels.length;
            uniq.add(labels[0]);

            // keep only one copy of consecutive equal labels
            for (int i = 1; i < labels.length; i++) {
                uniq.add(labels[i]);
                if (uniq.get(last) != uniq.get(last + 1)) {
                    last++;
                } else {
                    uniq.remove(last + 1);

                }
            }
            Integer[] uq = uniq.toArray(new Integer[uniq.size()]);

            int lb = uq.length;
            int maxLabel = rows[0];
            // Indexes 0..maxLabel by size. Size 0 is marked done so it is never expanded, and it
            // stands for "no second part" in a pair.
            Vector<JSONObject> itemsv = new Vector<JSONObject>(maxLabel + 1);
            itemsv.add(new JSONObject("{done:true}"));
            for (int j = 1; j <= maxLabel; j++) {
                itemsv.add(null);
            }

            for (int i = rows.length - 1; i >= 0; i--) {
                itemsv.set(rows[i], new JSONObject("{done:false}"));
            }


            // Runs downward because every size created inside is smaller than i, so it is expanded
            // later in this same loop. Example: labels {3,2,1} and i = 5 give the pairs (1,4) and
            // (2,3), and also create items 1 to 4.
            for (int i = maxLabel; i > 0; i--) {
                JSONObject curr = itemsv.get(i);
                if (curr != null && !(curr.getBoolean("done"))) {
                    // generar todas las parejas posibles de ests rows anteriores
                    int[] arasta = new int[lb];
                    for (int j = lb - 1; j >= 0; j--) {
                        arasta[j] = i - uq[j];
                    }
                    curr.put("done", true);
                    curr.put("i", i);
                    List<int[]> nuposesv = new Vector<int[]>();
                    for (int j = lb - 1; j >= 0; j--) {
                        if (arasta[j] >= 0) {
                            int[] parejap = new int[2];
                            parejap[0] = Math.min(uq[j], arasta[j]);
                            parejap[1] = Math.max(uq[j], arasta[j]);
                            nuposesv.add(parejap);
                            if (itemsv.get(uq[j]) == null) {
                                JSONObject toadd = new JSONObject("{done:false}");
                                itemsv.set(uq[j], toadd);
                            }
                            if (itemsv.get(arasta[j]) == null) {
                                JSONObject toadd = new JSONObject("{done:false}");
                                itemsv.set(arasta[j], toadd);
                            }
                        }
                    }
                    // The removal below only drops adjacent equal pairs, so it relies on this sort
                    // bringing them together.
                    Collections.sort(nuposesv, new IntArrayComparator(this));
                    //eliminar los repeditos:
                    for (int j = nuposesv.size() - 1; j > 0; j--) {
                        if (nuposesv.get(j)[0] == nuposesv.get(j - 1)[0] && nuposesv.get(j)[1] == nuposesv.get(j - 1)[1]) {
                            nuposesv.remove(j);
                        }
                    }
                    curr.put("pairs", nuposesv);
                }
            }

            /*
              para cada label poner un Bitset con 1 y el resto de ceros
              el primer bit a 1 es el bit correspondiente a la primera fila
            */

            for (int i = lbSize - 1; i >= 0; i--) {
                // Each item starts with the single-fragment masks of the labels equal to its size.
                // (int) Math.pow(2, i) equals 1 << i only up to i = 30, so at most 31 fragments
                // fit.
                if (itemsv.get(labels[i]).has("a")) {
                    ((IntArrayList) (itemsv.get(labels[i]).get("a"))).add((int) Math.pow(2, i));
                } else {
                    IntArrayList tmpbitset = new IntArrayList();
                    tmpbitset.add((int) Math.pow(2, i));
                    itemsv.get(labels[i]).put("a", tmpbitset);
                }
            }


            // Runs upward so that both parts of a pair, being smaller than i, already hold their
            // full mask sets. Example: labels {3,2,2,2,1} give item 3 the masks {1} plus 16|2,
            // 16|4 and 16|8.
            for (int i = 1; i <= maxLabel; i++) { // from 1 due that zero it is the null row
                //For each row, we have "a" the assignments, the posible set of rows that jointed generate this pair and the two columns that are used (the smallest and the biggest).
                JSONObject curr = itemsv.get(i);
                if (curr != null && curr.has("pairs")) { //If a label does not have a pair, then that one is not important to be analysed
                    JSONArray listcasas = (JSONArray) curr.get("pairs");
                    // Runs downward so that removing pair j leaves the indexes still to be visited
                    // unchanged.
                    for (int j = listcasas.length() - 1; j >= 0; j--) {
                        JSONArray casa = (JSONArray) listcasas.get(j);
                        // A pair starting with 0 means the item is a single label, whose bits were
                        // already added above.
                        if (casa.getInt(0) != 0) {
                            IntArrayList nuposes = combineRows(itemsv.get(casa.getInt(0)), itemsv.get(casa.getInt(1)));
                            if (nuposes != null)
                                if (curr.has("a")) {
                                    IntArrayList currposes = (IntArrayList) curr.get("a");
                                    for (int k = nuposes.size() - 1; k >= 0; k--) {
                                        if (!(currposes.contains(nuposes.get(k)))) {
                                            currposes.add(nuposes.get(k));
                                        }
                                    }
                                } else {
                                    curr.put("a", nuposes);
                                }
                            else {
                                //Eliminating the casas who are imposibel
                                listcasas.remove(j);
                            }
                        }
                    }
                }
            }
            allpos = new Vector();
            for (int i = 0; i < rows.length; i++) {
                allpos.add((((IntArrayList) itemsv.get(rows[i]).get("a")).copy()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            allpos = null;
            return new JSONArray();
        }

        TreeSet encontradas = null;
        // Retries with one more tolerated error per pass until a solution appears or the offset
        // reaches 10. With MAXERRORS 0, the offsets used are 0 to 9. Each pass prunes a fresh
        // copy of the candidates.
        while (true) {
            Vector passpos = new Vector(allpos.size());
            for (int i = 0; i < allpos.size(); i++) {
                passpos.add(((IntArrayList) allpos.get(i)).copy());
            }

            if ((hmbcE != null) && (hmbcT != null)) {
                this.hmbcMap = new TreeMap();
                buildCorrelationMap(passpos, hmbcT, hmbcE, hmbcMap, false);
            }
            if ((cosyE != null) && (cosyT != null)) {
                this.cosyMap = new TreeMap();
                buildCorrelationMap(passpos, cosyT, cosyE, cosyMap, true);
            }

            encontradas = enumerateSolutions(passpos);

            errorOffset++;
            if (encontradas.isEmpty() && errorOffset < 10) {
                // no solution yet, retry allowing one more error
            } else {
                break;
            }
        }
        JSONArray soluciones = new JSONArray();
        Iterator it = encontradas.iterator();
        while (it.hasNext()) {
            try {
                soluciones.put(((AssignmentCandidate) it.next()).toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        System.out.println("Time " + (System.currentTimeMillis() - t));
        return soluciones;


    }

    /**
     * Builds the correlation vector of every candidate mask of row i, and removes the candidate
     * from allpos when the vector has too few zeros or too few non-zeros compared with row i of
     * expTable. The table needs one row per fragment, and expTable needs one row per result row.
     */
    private void buildCorrelationMap(Vector allpos, byte[][] table, byte[][] expTable, TreeMap correlationMap, boolean cosy) {
        boolean tempok;
        for (int i = allpos.size() - 1; i >= 0; i--) {
            IntArrayList iCandidates = (IntArrayList) allpos.get(i);
            for (int j = iCandidates.size() - 1; j >= 0; j--) {
                int currElem = iCandidates.get(j);
                tempok = true;
                //Create the real row using the correlation table
                int k;
                int lb = table.length;
                int lb2 = table[0].length;
                byte[] vector = new byte[lb2];
                int errorsleftl = errorOffset;
                if (!cosy) {
                    // For HMBC, each column by which the table is wider than the experiment counts
                    // as one extra allowed error.
                    errorsleftl += lb2 - expTable[0].length;
                }
                //Add each row
                for (k = lb - 1; k >= 0; k--) {
                    if ((((currElem >>> k) & 1) != 0)) {
                        // self corr
                        if (cosy) {
                            // For COSY, fragments in the mask are set to 2 before their own table
                            // row is ORed in. This overwrites whatever higher-numbered members had
                            // set at that position, so members end with 2 or 3.
                            vector[k] = (byte) 2;
                        }
                        for (int l = lb2 - 1; l >= 0; l--) {
                            vector[l] |= table[k][l];
                        }
                    }
                }
                //Now check that the number of zeroes are the same of the ones present in the experimental
                k = 0;
                int lb3 = 0;
                int numErrs = 0;
                int numErrs2 = 0;
                for (int l = lb2 - 1; l >= 0; l--) {
                    if (vector[l] == 0) {
                        k++;
                    } else {
                        lb3++;
                    }
                }
                for (int l = expTable[0].length - 1; l >= 0; l--) {
                    if (expTable[i][l] == 1) {
                        numErrs++;
                    } else {
                        numErrs2++;
                    }
                }
                // Example: an experimental row {1,0,0} with an allowance of 0 needs at least 2
                // zeros and at least 1 non-zero in the vector.
                if (k < (numErrs2 - errorsleftl) || (lb3 < (numErrs - errorsleftl))) {
                    tempok = false;
                } else {
                    correlationMap.put(currElem, vector);
                }
                //Delete incompatible positions (available in the exp table)
                if (!tempok) {
                    // j runs downward, so removing this candidate leaves the unvisited indexes
                    // valid.
                    iCandidates.remove(j);
                }


            }
        }

    }

    //Main function to create solutions using the positions in allpos
    private TreeSet enumerateSolutions(Vector allpos) {
        // Depth-first backtracking. poss[r] is the candidate index being tried for row r, with -1
        // meaning unassigned. lastcon is the OR of the masks of rows before actT. The masks are
        // disjoint, so subtracting a mask removes exactly its bits.
        TreeSet nuevas = new TreeSet();

        int n = resultRows.length;
        int numLabels = rowLabels.length;
        int[] ajs = new int[n];
        int[] poss = new int[n];
        double[] likelihoods = new double[n];
        for (int i = 0; i < n; i++) {
            likelihoods[i] = -1;
            poss[i] = -1;
            // A row with no candidates gets -1 here, which makes the search back out at once.
            ajs[i] = ((IntArrayList) allpos.get(i)).size() - 1;
        }

        int actT = 0;
        int lastcon = 0; // labels already used by the rows before actT
        int numposibles = 0;
        int numSolutions = 0;
        double maxprob = 0;
        while (actT >= 0) {

            if (actT < n) {
                IntArrayList posiciones = (IntArrayList) allpos.get(actT);  //All the possible assignments rows of the actT row
                // A score of 0 or less leaves actT in place, so the next pass tries the next
                // candidate of the same row.
                if (poss[actT] < ajs[actT]) { //move the pointer of the actual row to incorporate a new possible assignment
                    poss[actT]++;
                    numposibles++;
                    //actualizar el like
                    if ((maxprob = scoreCandidate(lastcon, actT, allpos, poss, likelihoods)) > 0) {
                        // the candidate is compatible with the rows already assigned, continue with the next row
                        lastcon |= posiciones.get(poss[actT]);
                        actT++;

                    }
                } else {
                    // Resetting to -1 drops this row from the mean likelihood and from the COSY
                    // comparisons.
                    poss[actT] = -1;
                    likelihoods[actT] = -1;
                    actT--; //Move back to the previous row
                    if (actT >= 0) {
                        lastcon -= ((IntArrayList) allpos.get(actT)).get(poss[actT]);
                    }
                }
            } else {  //are the n rows compatible to be a solution?
                numSolutions++;
                if (!isCountSolutions()) {
                    JSONArray posiciones = new JSONArray(); //Create the array for the solution
                    for (int i = 0; i < n; i++) {
                        JSONArray lfila = new JSONArray();
                        int laq = ((IntArrayList) allpos.get(i)).get(poss[i]);
                        for (int j = numLabels - 1; j >= 0; j--) {
                            if (((laq >>> j) & 1) == 1) {
                                lfila.put(j);
                            }
                        }
                        posiciones.put(lfila);
                    }
                    // At this point maxprob holds the score of the last row, which is the mean
                    // over all n rows.
                    AssignmentCandidate k2 = new AssignmentCandidate(this, posiciones, maxprob);
                    //we verified we can add one solution, all the n rows were compatible between them
                    if (nuevas.size() >= maxNumberRows) {
                        if (maxprob > ((AssignmentCandidate) nuevas.last()).likelihood) {
                            nuevas.pollLast();
                            nuevas.add(k2);
                        }
                    } else {
                        nuevas.add(k2);
                    }
                }

                actT--;
                lastcon -= ((IntArrayList) allpos.get(actT)).get(poss[actT]);
            }

        }
        // In count mode, a single candidate holds the number of solutions and the number of
        // candidates tried.
        if (isCountSolutions()) { // just returns the counted
            JSONArray com = new JSONArray();
            com.put(numSolutions);
            com.put(numposibles);
            nuevas.add(new AssignmentCandidate(this, com, 0));
        }
        return nuevas;
    }

    /**
     * Returns -1 when the mask overlaps rows already assigned. Otherwise it returns the mean
     * likelihood of all assigned rows, negated when that mean is below maxlike * minLikelihood.
     * With neither map built, the score is always 0 and no row is ever accepted.
     */
    private double scoreCandidate(int lastcon, int actT, Vector allpos, int[] poss, double[] likelihoods) {

        int q = ((IntArrayList) allpos.get(actT)).get(poss[actT]);


        if ((lastcon & q) != 0) {
            //can't combine information contained in the new row to combine
            return -1;
        } else {
            double hmbcfact = 0;
            double cosyfact = 0;
            double cosyagree = 0;
            double maxlike = 0;
            double sd = 0, snoco = 0;
            if (cosyMap != null) {
                maxlike = 1;
                byte[] corr = (byte[]) cosyMap.get(q);

                int m = corr.length - 1;
                //posible connects
                for (int i = poss.length - 1; i >= 0; i--) {
                    if (poss[i] != -1 && i != actT) {
                        int q1 = ((IntArrayList) allpos.get(i)).get(poss[i]);
                        byte[] corr2 = (byte[]) cosyMap.get(q1);
                        // check if they are connected
                        boolean connect = false;
                        // Connected when a member position of this candidate (value 3) is non-zero
                        // in the other row's vector.
                        for (int j = m; j >= 0; j--) {
                            if (corr[j] == 3 && corr2[j] != 0) {
                                connect = true;
                            }
                        }
                        if (connect) {
                            sd++;  //they have positive connection
                        } else {
                            snoco++; // they dont connect
                        }
                        if ((cosyE[actT][i] == 0) && connect) {
                            cosyagree -= 0.5; // penalty if they have connection between them but the exp count to them to be disconnected
                        }
                        if ((cosyE[actT][i] == 1) && !connect) {
                            cosyagree -= 0.5; // penalty if the exp connects them but they do not connect
                        }
                        if ((cosyE[actT][i] == 1) && connect) {
                            cosyagree += 1; // add the probability that they could connect
                        }
                        if ((cosyE[actT][i] == 0) && !connect) {
                            cosyagree += 0.5;
                        }

                    }
                }
                // Full agreement makes cosyagree equal sd + snoco / 2, so the factor is 1.
                // Example: one connected row that agrees and one unconnected row that the
                // experiment connects give 1 + 0.5 - 0.5 = 1, so the factor is exp(-0.5), about
                // 0.61.
                cosyfact = (sd + snoco / 2. - cosyagree);
                // weighting 1 in case of connected and 0.5 in the case of the linear part
                cosyfact = Math.exp(-Math.abs(cosyfact) / 2.);
            }

            if (hmbcMap != null) {
                maxlike++;
                byte[] corr = (byte[]) hmbcMap.get(q);
                //count the number of shared
                int m2 = corr.length - 1; //Number of possible carbons to there exist a connection
                int m = hmbcE[0].length - 1;  //Number of possible carbons to which the current fragment can connect
                //what is the real number of errors that have in this hmbc?
                int expected = m2 - m + errorOffset;
                int valor = 0;
                for (int j = m2; j >= 0; j--)
                    if (corr[j] == 1) {
                        valor++;
                    }
                for (int j = m; j >= 0; j--)
                    if (hmbcE[actT][j] == 1) {
                        valor--;
                    }
                if (valor < expected)
                    valor = expected;
                hmbcfact += Math.exp(-Math.abs(valor - expected) / (double) corr.length);
            }
            likelihoods[actT] = hmbcfact + cosyfact;

            double like = 0;
            int m = likelihoods.length - 1;
            int last = 0;
            for (int i = m; i >= 0; i--) {
                if (likelihoods[i] != -1) {
                    like += likelihoods[i];
                    last++;
                }
            }
            like = like / last; //mean likelihood of the rows assigned so far
            // below the threshold the candidate is rejected with a negative score
            if (like < (maxlike * minLikelihood)) {
                like = -like;
            }

            return like;
        }
    }

    /**
     * Combines every disjoint pair of the assignments of both positions
     *
     * @return the combined assignments, or null if there is none
     * @throws JSONException
     */
    private static IntArrayList combineRows(JSONObject posicion1, JSONObject posicion2) throws JSONException {
        // Returns every distinct union of one mask from each side that shares no fragment. It
        // returns null when either side has no masks or no pair is disjoint.
        if (posicion1.has("a") && posicion2.has("a")) {
            IntArrayList p1o = (IntArrayList) posicion1.get("a");
            IntArrayList p2o = (IntArrayList) posicion2.get("a");
            int n1 = p1o.size();
            int n2 = p2o.size();
            IntArrayList posiciones = new IntArrayList();
            for (int j = n1 - 1; j >= 0; j--) {
                for (int k = n2 - 1; k >= 0; k--) {
                    if ((p1o.get(j) & p2o.get(k)) == 0) {
                        int aa = p1o.get(j) | p2o.get(k);
                        if (!posiciones.contains(aa)) {
                            posiciones.add(aa);
                        }
                    }
                }
            }
            if (posiciones.size() == 0) {
                return null;
            }
            return posiciones;
        }
        return null;
    }


    public void setCosyT(byte[][] cosyT) {
        this.cosyT = cosyT;
    }


    public void setCosyE(byte[][] cosya) {
        this.cosyE = cosya;
    }


    public void setHmbcT(byte[][] hmbcT) {
        this.hmbcT = hmbcT;
    }


    public void setHmbcE(byte[][] hmbcE) {
        this.hmbcE = hmbcE;
    }


    public boolean isCountSolutions() {
        return countSolutions;
    }


    public void setCountSolutions(boolean countSolutions) {
        this.countSolutions = countSolutions;
    }


    /**
     * Demo: five fragments of sizes 3, 2, 2, 2 and 1 assigned to rows of sizes 5, 3 and 2, using a
     * 5x5 COSY table, a 3x3 COSY experiment, a 5x6 HMBC table and a 3x6 HMBC experiment.
     */
    public static void main(String[] args) {
        String[] moi2 = new String[]{
                "did@`APDjU^nBBH@FHFP@",
                "did@`APDjUZnBBH@FHFP@",
                "did@`NPDjUfaBB`cJ@Xci@",
                "did@`JPDjYUaBH`@FHjP@",
                "did@`APLdbRQk``b@AbAd@"
        };


        String[] moi1 = new String[]{
                "daD@@LdRTIT@E@@q@Q@",
                "daD@@DieZXBB@Ab@b@",
                "daD@@DeeVz`@@Ab@b@",
                "daD@@DimVz`@@Ab@b@",
                "daD@@DjUZxHH@Ab@b@",
                "daD@@DiWRh@J@Ab@b@"
        };
        int[] moi1r = new int[]{
                3, 2, 2, 2, 1
        };
        byte[][] cosyT = new byte[][]{
                {1, 0, 1, 0, 0},
                {0, 1, 0, 1, 1},
                {1, 0, 1, 0, 0},
                {0, 1, 0, 1, 0},
                {0, 1, 0, 0, 1}
        };
        int[] moi1a = new int[]{
                5, 3, 2
        };
        byte[][] cosya = new byte[][]{
                {1, 0, 0},
                {0, 1, 1},
                {0, 1, 1},
        };
        byte[][] hmbcT = new byte[][]{
                {0, 0, 1, 1, 1, 0},
                {1, 1, 0, 0, 1, 1},
                {0, 1, 1, 1, 1, 0},
                {1, 1, 0, 1, 1, 1},
                {1, 1, 0, 0, 0, 1}
        };
        byte[][] hmbcE = new byte[][]{
                {0, 1, 1, 1, 1, 1},
                {1, 1, 0, 0, 0, 1},
                {1, 1, 0, 1, 0, 1}
        };

        AutoAssign caer = new AutoAssign(moi1r, moi1a);
        caer.setCosyE(cosya);
        caer.setCosyT(cosyT);
        caer.setHmbcE(hmbcE);
        caer.setHmbcT(hmbcT);
        caer.setCountSolutions(false);
        System.out.println("N: " + " Result:" + caer.allPosibleAssignments());


    }


    public int getMaxNumberRows() {
        return maxNumberRows;
    }


    public void setMaxNumberRows(int maxNumberRows) {
        this.maxNumberRows = maxNumberRows;
    }


    public double getMinLikelihood() {
        return minLikelihood;
    }


    public void setMinLikelihood(double minLikelihood) {
        this.minLikelihood = minLikelihood;
    }

    public int getMAXERRORS() {
        return MAXERRORS;
    }

    public void setMAXERRORS(int mAXERRORS) {
        MAXERRORS = mAXERRORS;
    }


}
