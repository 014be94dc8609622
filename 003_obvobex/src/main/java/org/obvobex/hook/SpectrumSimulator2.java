/*
 * Simulates noisy NMR peak lists from a tab-separated table that gives each atom's label,
 * multiplicity, chemical shift and couplings. simulate adds Gaussian noise to the shifts and, for
 * any nucleus other than 13C, to the couplings, then formatSpectrum writes each trial back in the
 * same tab layout. The full constructor must run first: it parses the structure text into a bond
 * matrix, and the table into the labels, shifts, multiplicities, coupling matrix and equal-shift
 * groups that simulate and formatSpectrum then share. Labels are interned in first-seen order, so
 * each array and matrix index refers to the same atom. The static maxValue, hungarianAssignment
 * and clearCovers form a separate optimal-assignment solver over a rectangular double matrix.
 */
package org.obvobex.hook;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

public class SpectrumSimulator2 {

    /**
     * Gaussian source for shift noise, seeded from the clock, so repeated runs give different
     * spectra.
     */
    private Random shiftRandom;

    /**
     * Separate Gaussian source for coupling noise, so coupling draws do not shift the sequence of
     * shift draws.
     */
    private Random couplingRandom;

    private String table;

    /**
     * Distinct atom labels in first-seen order; a label's position here is its index into shifts,
     * multiplicities, groups and both axes of coupling.
     */
    private Vector labels;

    /**
     * Noise-free shift per label index; a label seen only as a coupling partner keeps the array
     * default 0.0.
     */
    private double[] shifts;

    /**
     * Multiplicity column per label, copied unchanged into the 1H output.
     */
    private int[] multiplicities;

    /**
     * Noise-free coupling constants; entry (i, j) is set only from row i of the table, so only the
     * directions written in the table are non-zero.
     */
    private Matrix coupling;

    private double shiftNoise;

    private double couplingNoise;

    /**
     * Result of the latest simulate call; each call replaces it.
     */
    private String[] spectra;

    private DecimalFormat formatter;

    /**
     * Adjacency matrix from parseBonds, with 1 at both (a, b) and (b, a) for each bond; it stays
     * null when no counts line is found.
     */
    private Matrix bonds;

    /**
     * Compared case-insensitively with "13C" and "1H" to choose the output layout.
     */
    private String nucleus;

    /**
     * For each index, the lowest index that has exactly the same shift, or -1 when no other atom
     * has that shift.
     */
    private int[] groups;

    /**
	 * Constructor.
	 * 
	 * @param table
	 *            coupling-table of the molecule.
	 * @param shiftNoise
	 *            standard-deviation of the chemical-shift values.
	 * @param couplingNoise
	 *            standard-deviation of the coupling-constant values.
	 */
    public SpectrumSimulator2(final String table, final String mol, final String nucleus, final double shiftNoise, final double couplingNoise) {
        this.table = table;
        this.shiftNoise = shiftNoise;
        this.couplingNoise = couplingNoise;
        this.shiftRandom = new Random(System.currentTimeMillis());
        this.couplingRandom = new Random(System.currentTimeMillis() / 735512);
        // Prints at most three fraction digits, e.g. 7.12345 as 7.123, using the default locale's
        // decimal separator.
        this.formatter = new DecimalFormat("###.###");
        this.nucleus = nucleus;
        this.parseBonds(mol);
        // This sets up labels, shifts and coupling, which simulate reads on every call.
        this.parseTable(this.table);
    }

    /**
     * Leaves every field unset, so simulate with a positive count throws NullPointerException at
     * its first read of nucleus.
     */
    public SpectrumSimulator2() {
    }

    private void parseTable(final String text) {

        int n, i, k;
        // Splits on runs of CR/LF, so blank lines vanish; the line count n is an upper bound on
        // how many labels the rows can define.
        final String[] lines = text.split("[\r\n]+");
        n = lines.length;

        this.labels = new Vector();

        // Sized by line count before the number of distinct labels is known.
        this.coupling = MatrixFactory.instance.create(n, n);
        this.shifts = new double[n];
        this.multiplicities = new int[n];

        for (String line : lines) {
            // The limit -1 keeps trailing empty fields, so column positions stay fixed even when
            // the last fields are blank.
            final String[] row = line.split("[\t]", -1);

            // Only rows with at least six fields are treated as data; shorter lines are skipped.
            if (row.length > 5) {
                String label;
                int list;

                // A repeated label gets its existing index, so a later row for that label
                // overwrites its shift, multiplicity and any couplings it repeats.
                i = internIndex(this.labels, row[0]);

                this.shifts[i] = Double.valueOf(row[2]);
                this.multiplicities[i] = Integer.parseInt(row[1]);

                list = row.length;
                // each coupling takes three columns: label, (skipped), value
                for (k = 6; k < (list - 2); k++) {
                    // Trace: with k=6 the label comes from column 6, the second increment skips
                    // column 7, the value is read from column 8, and the loop step moves k to 9;
                    // the bound list - 2 leaves out an incomplete trailing triplet.
                    label = row[k++];
                    k++;

                    // Partner labels are interned as well, so a partner that never has its own row
                    // still gets an index.
                    this.coupling.set(i, SpectrumSimulator2.internIndex(this.labels, label), Double.parseDouble(row[k]));
                }
            }
        }

        // Trims both arrays to the number of distinct labels.
        this.shifts = Arrays.copyOf(this.shifts, this.labels.size());
        this.multiplicities = Arrays.copyOf(this.multiplicities, this.labels.size());
        this.groups = new int[this.shifts.length];

        for (i = 0; i < this.shifts.length; i++) {
            this.groups[i] = -1;
        }

        // Pairs atoms with exactly equal shifts; e.g. shifts [1.2, 3.4, 1.2] give groups [0, -1,
        // 0], and because index 2 is already marked it never starts a group of its own.
        for (i = 0; i < this.shifts.length; i++) {
            if (this.groups[i] == -1) {
                for (int j = i + 1; j < this.shifts.length; j++) {
                    if (this.groups[j] == -1) {
                        if (this.shifts[i] == this.shifts[j]) {
                            this.groups[i] = i;
                            this.groups[j] = i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the label's position, appending it first when absent; indexOf matches with equals,
     * so labels match by content. E.g. on ["1","2"], "2" gives 1 and "5" is appended at index 2.
     */
    private static int internIndex(final Vector labels, final String label) {
        int idx;

        if ((idx = labels.indexOf(label)) == -1) {
            idx = labels.size();
            labels.add(labels.size(), label);
        }

        return idx;
    }

    /**
     * Renders one spectrum; the result is an empty string when nucleus is neither 13C nor 1H.
     */
    private String formatSpectrum(final Matrix coupling, final double[] shifts, final Vector labels) {
        final StringBuffer spectrum = new StringBuffer();
        int i, j, lenght;
        lenght = shifts.length;

        // Carbon lines carry only the label, the literal 13C, the shift and a trailing 1; coupling
        // is not read in this branch, which is why simulate can pass null.
        if (this.nucleus.toUpperCase().compareTo("13C") == 0) {
            for (i = 0; i < lenght; i++) {
                spectrum.append((String) labels.get(i) + "\t13C\t" + this.formatter.format(shifts[i]) + "\t\t\t1\n");
            }
        }

        if (this.nucleus.toUpperCase().compareTo("1H") == 0) {

            // 1H lines are ordered by numeric label rather than by index, so every label must
            // parse as an int.
            final ArrayList crowd = new ArrayList();
            for (i = 0; i < lenght; i++) {
                final EntityCodec entry = new EntityCodec(this, Integer.parseInt((String) labels.get(i)), i);
                crowd.add(entry);

            }

            // LabelComparator orders entries ascending by their label field.
            Collections.sort(crowd, new LabelComparator(this));

            for (i = 0; i < lenght; i++) {
                final int bufferindex = ((EntityCodec) crowd.get(i)).label;
                final int finallist = ((EntityCodec) crowd.get(i)).index;
                // A group leader or ungrouped atom prints its own noisy shift, while other members
                // print the leader's, so equivalent atoms stay equal after noise; with groups [0,
                // -1, 0], atom 2 prints shifts[0].
                if (this.groups[finallist] == finallist || this.groups[finallist] == -1) {
                    spectrum.append((bufferindex) + "\t" + this.multiplicities[finallist] + "\t" + this.formatter.format(shifts[finallist]) + "\t\t\t1");
                } else {
                    spectrum.append((bufferindex) + "\t" + this.multiplicities[finallist] + "\t" + this.formatter.format(shifts[this.groups[finallist]]) + "\t\t\t1");

                }

                // Scans partners only from the atom's own index upward, including itself, so each
                // pair is written at most once, on the line of the lower-index atom, from entry
                // (low, high).
                for (j = finallist; j < shifts.length; j++) {
                    final int str = Integer.parseInt((String) labels.get(j));
                    // Both signs print as the magnitude with a "d" tag, and zero entries are
                    // omitted; the partner label, tag and value land in columns 6, 7 and 8, the
                    // layout parseTable reads.
                    if (coupling.get(finallist, j) > 0) {
                        spectrum.append("\t" + str + "\td\t" + this.formatter.format(coupling.get(finallist, j)));
                    }
                    if (coupling.get(finallist, j) < 0) {
                        spectrum.append("\t" + str + "\td\t" + this.formatter.format(-coupling.get(finallist, j)));
                    }
                }

                spectrum.append("\n");
            }
        }

        return spectrum.toString();
    }

    /**
	 * Generate spectra.
	 * 
	 * @param count
	 *            Number of spectra to generate.
	 * @return Generated spectra.
	 */
    public final String[] simulate(final int count) {
        int j;
        // A count of 0 yields an empty array; a negative count throws NegativeArraySizeException.
        spectra = new String[count];
        for (int i = 0; i < count; i++) {

            spectra[i] = new String();
            // A fresh array for each trial keeps this.shifts noise-free across trials.
            final double[] shifts = new double[this.shifts.length];

            // Any nucleus other than 13C takes the coupling branch below.
            if (this.nucleus.toUpperCase().compareTo("13C") == 0) {
                for (j = 0; j < this.shifts.length; j++) {
                    // Adds a standard normal draw scaled by shiftNoise; a shiftNoise of 0
                    // reproduces the shifts exactly.
                    shifts[j] = this.shifts[j] + (this.shiftRandom.nextGaussian() * this.shiftNoise);
                }
                spectra[i] = formatSpectrum(null, shifts, this.labels);

            } else {

                // Get a copy of the coupling-table.

                final Matrix coupling = this.coupling.copy();
                for (j = 0; j < this.shifts.length; j++) {
                    shifts[j] = this.shifts[j] + (this.shiftRandom.nextGaussian() * this.shiftNoise);
                }

                final IndexList rr = new IndexList();
                final IndexList cl = new IndexList();
                final ClusterRange sd = new ClusterRange();
                // Non-zero entries are read from the unperturbed this.coupling into parallel row,
                // column and value lists, so noise is applied to the original values and does not
                // build up across trials.
                this.coupling.getNonZeros(rr, cl, sd);

                // shake table!
                for (j = 0; j < sd.size(); j++) {
                    // Positions that are zero in this.coupling receive no noise.
                    coupling.set(rr.get(j), cl.get(j), sd.get(j) + (this.couplingRandom.nextGaussian() * this.couplingNoise));
                }

                // original matrix is supposed to be symmetric
                for (j = 0; j < sd.size(); j++) {

                    // Sets each listed entry to the mean of itself and its transposed entry in the
                    // perturbed copy; e.g. 7.0 at (r, c) and 7.4 at (c, r) put 7.2 at (r, c).
                    coupling.set(rr.get(j), cl.get(j), (coupling.get(rr.get(j), cl.get(j)) + coupling.get(cl.get(j), rr.get(j))) / 2);
                }

                spectra[i] = formatSpectrum(coupling, shifts, this.labels);
            }

        }

        return spectra;
    }

    /**
     * The counts line is taken to be the first line with more than ten space-separated fields; the
     * atom lines and then the bond lines follow it directly.
     */
    private void parseBonds(final String text) {
        int n = 0;
        int m = 0;
        String[] row;

        final String[] lines = text.split("[\r\n]+");

        // find the counts line; atoms and bonds follow right after it
        int line = 0;
        while (n == 0 && line < lines.length) {
            if ((row = lines[line++].trim().split("[ ]+")).length > 10) {
                // Field 0 is read as the atom count n and field 1 as the bond count m; line is
                // left pointing at the first atom line.
                n = Integer.parseInt(row[0]);
                m = Integer.parseInt(row[1]);
            }
        }

        if (n > 0) {
            int k = line;
            final String[] atoms = new String[n];

            for (int i = k; i < k + n; i++) {
                row = lines[i].trim().split("[ ]+");
                // Field 3 of each atom line is its element symbol.
                atoms[i - k] = row[3];
                if (row[3].compareTo("C") == 0) {
                }
                if (row[3].compareTo("H") == 0) {
                }
            }

            this.bonds = MatrixFactory.instance.create(n, n);
            for (int i = 0; i < m; i++) {
                row = lines[k + n + i].trim().split("[ ]+");
                // Bond lines give 1-based atom numbers in fields 0 and 1, shifted to 0-based and
                // set in both directions; "1 2 ..." sets (0, 1) and (1, 0).
                this.bonds.set(Integer.parseInt(row[1]) - 1, Integer.parseInt(row[0]) - 1, 1);
                this.bonds.set(Integer.parseInt(row[0]) - 1, Integer.parseInt(row[1]) - 1, 1);
            }
        }

    }

    /**
     * Largest value of the matrix, never less than zero.
     */
    public static double maxValue(final double[][] matrix) {
        // Starting at 0 makes an all-negative matrix return 0; {{-3, -1}} gives 0.0, while {{-3,
        // 5}} gives 5.0.
        double max = 0.0;
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                if (matrix[i][j] > max) {
                    max = matrix[i][j];
                }
            }
        }
        return max;
    }

    /**
     * Hungarian (Munkres) assignment. With mode "max" the total is maximised,
     * otherwise minimised. Returns for each row its {row, column} pair.
     */
    public static int[][] hungarianAssignment(final double[][] matrix, final String mode) {
        // Works on a copy, so the caller's matrix is not modified; each row is sized from row 0.
        final double[][] cost = new double[matrix.length][matrix[0].length];
        for (int i = 0; i < matrix.length; i++) {
            System.arraycopy(matrix[i], 0, cost[i], 0, matrix[i].length);
        }

        // Max mode turns value into cost as max minus value; with max 9, values 9 and 4 become
        // costs 0 and 5, so the largest value is cheapest.
        if (mode.equalsIgnoreCase("max")) {
            final double max = maxValue(cost);
            for (int i = 0; i < cost.length; i++) {
                for (int j = 0; j < cost[i].length; j++) {
                    cost[i][j] = max - cost[i][j];
                }
            }
        }

        // Serves only as the starting value of step 6's minimum search.
        final double max = Double.POSITIVE_INFINITY;
        // 1 = starred zero, 2 = primed zero
        final int[][] mask = new int[cost.length][cost[0].length];
        // 1 marks a covered row or column.
        final int[] rowCover = new int[cost.length];
        final int[] colCover = new int[cost[0].length];
        // Holds the uncovered primed zero from step 4 where step 5's path begins.
        final int[] zero = new int[2];
        // Steps 1 and 2 run once, then 3 leads to 4; step 4 goes to 6, which returns to 4, or to
        // 5, which returns to 3, until step 3 moves to 7.
        int step = 1;
        boolean done = false;

        while (!done) {
            switch (step) {
                case 1: {
                    // subtract the row minimum from each row
                    for (int i = 0; i < cost.length; i++) {
                        // After subtracting the row minimum each row holds at least one zero, e.g.
                        // [4, 2, 7] becomes [2, 0, 5].
                        double min = cost[i][0];
                        for (int j = 0; j < cost[i].length; j++) {
                            if (min > cost[i][j]) {
                                min = cost[i][j];
                            }
                        }
                        for (int j = 0; j < cost[i].length; j++) {
                            cost[i][j] = cost[i][j] - min;
                        }
                    }
                    step = 2;
                    break;
                }
                case 2: {
                    // star zeros that share no row or column with another star
                    for (int i = 0; i < cost.length; i++) {
                        for (int j = 0; j < cost[i].length; j++) {
                            // Covers serve here only to block a second star in a row or column,
                            // and are cleared right after.
                            if (cost[i][j] == 0.0 && colCover[j] == 0 && rowCover[i] == 0) {
                                mask[i][j] = 1;
                                colCover[j] = 1;
                                rowCover[i] = 1;
                            }
                        }
                    }
                    clearCovers(rowCover, colCover);
                    step = 3;
                    break;
                }
                case 3: {
                    // cover the columns holding a star
                    for (int i = 0; i < mask.length; i++) {
                        for (int j = 0; j < mask[i].length; j++) {
                            if (mask[i][j] == 1) {
                                colCover[j] = 1;
                            }
                        }
                    }
                    int covered = 0;
                    for (int j = 0; j < colCover.length; j++) {
                        covered += colCover[j];
                    }
                    // Once as many columns are covered as there are rows, every row holds a star
                    // in a distinct column, so the stars form a complete assignment.
                    step = covered >= mask.length ? 7 : 4;
                    break;
                }
                case 4: {
                    // prime uncovered zeros until one has no star in its row
                    int next = step;
                    final int[] position = new int[2];
                    boolean finished = false;
                    while (!finished) {
                        position[0] = -1;
                        position[1] = 0;
                        int row = 0;
                        boolean searched = false;
                        while (!searched) {
                            // The inner loop keeps scanning, so the last uncovered zero in the
                            // first row that has one is chosen.
                            for (int j = 0; j < cost[row].length; j++) {
                                if (cost[row][j] == 0.0 && rowCover[row] == 0 && colCover[j] == 0) {
                                    position[0] = row;
                                    position[1] = j;
                                    searched = true;
                                }
                            }
                            row++;
                            if (row >= cost.length) {
                                searched = true;
                            }
                        }

                        // No uncovered zero is left, so step 6 must create one.
                        if (position[0] == -1) {
                            finished = true;
                            next = 6;
                        } else {
                            mask[position[0]][position[1]] = 2;
                            boolean starInRow = false;
                            // If the primed zero's row holds a star, position[1] is moved to that
                            // star's column.
                            for (int j = 0; j < mask[position[0]].length; j++) {
                                if (mask[position[0]][j] == 1) {
                                    starInRow = true;
                                    position[1] = j;
                                }
                            }
                            if (starInRow) {
                                // Covering the row and uncovering the star's column exposes zeros
                                // in that column to the next search.
                                rowCover[position[0]] = 1;
                                colCover[position[1]] = 0;
                            } else {
                                // A primed zero with no star in its row starts the path that step
                                // 5 builds.
                                zero[0] = position[0];
                                zero[1] = position[1];
                                finished = true;
                                next = 5;
                            }
                        }
                    }
                    step = next;
                    break;
                }
                case 5: {
                    // build the alternating path of primes and stars, then flip it
                    int count = 0;
                    // Sized rows times columns, enough for a path that visits each cell at most
                    // once.
                    final int[][] path = new int[mask[0].length * mask.length][2];
                    path[0][0] = zero[0];
                    path[0][1] = zero[1];
                    boolean finished = false;
                    while (!finished) {
                        final int col = path[count][1];
                        int starRow = -1;
                        // From a prime, the path moves to the star in the same column; when there
                        // is none, the path ends on that prime.
                        for (int i = 0; i < mask.length; i++) {
                            if (mask[i][col] == 1) {
                                starRow = i;
                            }
                        }
                        if (starRow >= 0) {
                            count++;
                            path[count][0] = starRow;
                            path[count][1] = path[count - 1][1];
                        } else {
                            finished = true;
                        }
                        if (!finished) {
                            final int row = path[count][0];
                            int primeCol = -1;
                            // From a star, the path moves to the prime in the same row.
                            for (int j = 0; j < mask[row].length; j++) {
                                if (mask[row][j] == 2) {
                                    primeCol = j;
                                }
                            }
                            count++;
                            path[count][0] = path[count - 1][0];
                            path[count][1] = primeCol;
                        }
                    }
                    // Flipping unstars every star on the path and stars every prime; since the
                    // path starts and ends on a prime, the star count grows by one.
                    for (int p = 0; p <= count; p++) {
                        if (mask[path[p][0]][path[p][1]] == 1) {
                            mask[path[p][0]][path[p][1]] = 0;
                        } else {
                            mask[path[p][0]][path[p][1]] = 1;
                        }
                    }
                    clearCovers(rowCover, colCover);
                    // Leftover primes are erased before step 3 recounts the stars.
                    for (int i = 0; i < mask.length; i++) {
                        for (int j = 0; j < mask[i].length; j++) {
                            if (mask[i][j] == 2) {
                                mask[i][j] = 0;
                            }
                        }
                    }
                    step = 3;
                    break;
                }
                case 6: {
                    // shift by the smallest uncovered value
                    double min = max;
                    for (int i = 0; i < cost.length; i++) {
                        for (int j = 0; j < cost[i].length; j++) {
                            if (rowCover[i] == 0 && colCover[j] == 0 && min > cost[i][j]) {
                                min = cost[i][j];
                            }
                        }
                    }
                    // With min 2, an uncovered entry of 2 becomes 0, an entry in a covered row and
                    // covered column rises by 2, and entries covered only once are unchanged, so
                    // existing stars stay on zeros.
                    for (int i = 0; i < rowCover.length; i++) {
                        for (int j = 0; j < colCover.length; j++) {
                            if (rowCover[i] == 1) {
                                cost[i][j] = cost[i][j] + min;
                            }
                            if (colCover[j] == 0) {
                                cost[i][j] = cost[i][j] - min;
                            }
                        }
                    }
                    step = 4;
                    break;
                }
                case 7:
                    done = true;
                    break;
                default:
                    break;
            }
        }

        // A row without a star keeps the default {0, 0}.
        final int[][] assignment = new int[matrix.length][2];
        // Each row's starred column gives its pair; stars at (0, 1) and (1, 0) return {{0, 1}, {1,
        // 0}}.
        for (int i = 0; i < mask.length; i++) {
            for (int j = 0; j < mask[i].length; j++) {
                if (mask[i][j] == 1) {
                    assignment[i][0] = i;
                    assignment[i][1] = j;
                }
            }
        }
        return assignment;
    }

    /**
     * Resets both cover arrays in place; hungarianAssignment calls it after step 2 and after step
     * 5.
     */
    public static void clearCovers(final int[] rowCover, final int[] colCover) {
        for (int i = 0; i < rowCover.length; i++) {
            rowCover[i] = 0;
        }
        for (int i = 0; i < colCover.length; i++) {
            colCover[i] = 0;
        }
    }
}
