/*
 * Holds one task reference per slot of a worker's ring, and also bundles static helpers for
 * charset conversion, spectral transforms, graph clustering, mask-based interpolation, peak-table
 * parsing and compressed number encoding. Worker allocates its fixed slot array through
 * createSlots and empties entries with clearTask. The numeric helpers stand alone, except that
 * realFft2D passes each transformed row pair through splitSymmetric, and decodeDoubles reverses
 * encodeDoubles through parseDoubles.
 */
package app.workpool;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import net.iharder.Base64;
import org.netlib.err.Xerbla;
import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.FourierTransform;
import org.obvobex.hook.TridiagonalSolver;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.peaks.detect.SignalUtils;

public class TaskSlot {
    private volatile Task task;

    protected TaskSlot() {
    }

    protected final Task clearTask() {
        this.task = null;
        return null;
    }

    protected static TaskSlot[] createSlots(int capacity) {
        // Every element is filled, and the length 4096 is a power of two, which lets Worker map
        // any index into the array with slots.length - 1 & idx.
        TaskSlot[] ary = new TaskSlot[4096];
        for (int i = 4096; i > 0; i--) {
            ary[i - 1] = new TaskSlot();
        }
        return ary;
    }

    /**
     * A null string maps to null; an unknown encoding name is rethrown unchecked as an
     * IllegalStateException that names the encoding, and fromBytes mirrors both rules.
     */
    public static byte[] toBytes(String s, String enc) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes(enc);
        } catch (UnsupportedEncodingException e) {
            throw encodingError(enc, e);
        }
    }

    private static IllegalStateException encodingError(String enc, UnsupportedEncodingException e) {
        return new IllegalStateException(enc + ": " + e);
    }

    public static String fromBytes(byte[] bytes, String enc) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, enc);
        } catch (UnsupportedEncodingException e) {
            throw encodingError(enc, e);
        }
    }

    /**
     * Separates the spectrum of a complex buffer whose real and imaginary parts hold two real
     * sequences: even receives the spectrum of the real part and odd that of the imaginary part,
     * combining bin i with its mirror j = N - i. Each output holds conjugate pairs at i and j, and
     * bin 0 is purely real. The output arrays are replaced by new ones of length N =
     * data.real.length; e.g. N = 4 handles the pair (1,3) and the middle bin 2, where i = j makes
     * imDiff zero.
     */
    public static void splitSymmetric(ComplexSpectrumBuffer data, ComplexSpectrumBuffer even, ComplexSpectrumBuffer odd) {
        int N = data.real.length;
        even.real = new double[N];
        even.imag = new double[N];
        odd.real = new double[N];
        odd.imag = new double[N];
        even.real[0] = data.real[0];
        even.imag[0] = 0.0d;
        odd.real[0] = data.imag[0];
        odd.imag[0] = 0.0d;
        for (int i = 1; i <= N / 2; i++) {
            int j = N - i;
            double reDiff = 0.5d * (data.real[i] - data.real[j]);
            double reSum = 0.5d * (data.real[i] + data.real[j]);
            double imDiff = 0.5d * (data.imag[i] - data.imag[j]);
            double imSum = 0.5d * (data.imag[i] + data.imag[j]);
            even.real[i] = reSum;
            even.imag[i] = imDiff;
            even.real[j] = reSum;
            even.imag[j] = -imDiff;
            odd.real[i] = imSum;
            odd.imag[i] = -reDiff;
            odd.real[j] = imSum;
            odd.imag[j] = reDiff;
        }
    }

    /**
     * Computes a two-dimensional transform of a row-major ni by nj real array. Rows 2r and 2r+1
     * are packed as the real and imaginary parts of one complex row, transformed together along
     * nj, and separated with splitSymmetric. Only the first xMax = nj / 2 + 1 bins of each row are
     * kept, since the rest are conjugates; e.g. nj = 8 keeps 5 bins, so each row takes 10 doubles,
     * real bins first and then imaginary bins.
     */
    public static double[] realFft2D(double[] nmr, int ni, int nj) {
        int r;
        int xMax = (nj / 2) + 1;
        double[] half = new double[(ni * 2 * xMax)];
        FourierTransform fftj = new FourierTransform(nj);
        ComplexSpectrumBuffer stmp = new ComplexSpectrumBuffer();
        stmp.real = new double[nj];
        stmp.imag = new double[nj];
        ComplexSpectrumBuffer stmpH1 = new ComplexSpectrumBuffer();
        ComplexSpectrumBuffer stmpH2 = new ComplexSpectrumBuffer();
        // Each transformed row pair yields two half spectra.
        for (r = 0; r < ni / 2; r++) {
            System.arraycopy(nmr, (nj * 2) * r, stmp.real, 0, nj);
            System.arraycopy(nmr, (nj * 2) * r + nj, stmp.imag, 0, nj);
            fftj.transform(stmp);
            splitSymmetric(stmp, stmpH1, stmpH2);
            // Row 2r goes to offset 4 * xMax * r and row 2r + 1 follows 2 * xMax further on,
            // giving the 2 * xMax stride per row that the column pass reads.
            System.arraycopy(stmpH1.real, 0, half, (xMax * 4) * r, xMax);
            System.arraycopy(stmpH1.imag, 0, half, (xMax * 4) * r + xMax, xMax);
            System.arraycopy(stmpH2.real, 0, half, (xMax * 4) * r + (xMax * 2), xMax);
            System.arraycopy(stmpH2.imag, 0, half, (xMax * 4) * r + (xMax * 3), xMax);
        }
        double[] nmrProj = new double[(ni * 2 * xMax)];
        FourierTransform ffti = new FourierTransform(ni);
        stmp = new ComplexSpectrumBuffer();
        stmp.real = new double[ni];
        stmp.imag = new double[ni];
        // For each kept column c, the pass gathers the values across all ni rows, transforms them
        // along ni in place, and writes them back at the same positions, so the result keeps the
        // layout of half.
        for (int c = 0; c < xMax; c++) {
            for (r = 0; r < ni; r++) {
                stmp.real[r] = half[(xMax * 2) * r + c];
                stmp.imag[r] = half[(xMax * 2) * r + xMax + c];
            }
            ffti.transform(stmp);
            for (r = 0; r < ni; r++) {
                nmrProj[(xMax * 2) * r + c] = stmp.real[r];
                nmrProj[(xMax * 2) * r + xMax + c] = stmp.imag[r];
            }
        }
        return nmrProj;
    }

    /**
     * Groups rows into connected components, treating each nonzero entry (i, j) as a link from row
     * i to row j. The result is a sparse clusters-by-rows matrix with 1 wherever a row belongs to
     * a cluster. E.g. a 3 by 3 matrix whose only nonzeros are (0,1) and (1,0) gives the clusters
     * {0,1} and {2}, so the result is 2 by 3 with ones at (0,0), (0,1) and (1,2).
     */
    public static DoubleMatrix2D clusterLinkage(DoubleMatrix2D matrix) {
        IntArrayList notSeenRows = new IntArrayList();
        Vector<IntArrayList> clusters = new Vector();
        for (int i = 0; i < matrix.rows(); i++) {
            notSeenRows.add(i);
        }
        int nClusters = 0;
        // nClusters counts one cluster per pass and sets the row count of the result.
        while (notSeenRows.size() > 0) {
            nClusters++;
            IntArrayList cluster = new IntArrayList();
            // Each pass seeds a new cluster from the lowest unseen row, and expandCluster removes
            // every row it reaches from notSeenRows, so the loop ends once all rows are assigned.
            expandCluster(notSeenRows.get(0), cluster, notSeenRows, matrix);
            clusters.add(clusters.size(), cluster);
        }
        DoubleMatrix2D b = DoubleFactory2D.sparse.make(nClusters, matrix.rows());
        int clindex = 0;
        Enumeration<IntArrayList> e = clusters.elements();
        while (e.hasMoreElements()) {
            IntArrayList cl = (IntArrayList) e.nextElement();
            for (int j = 0; j < cl.size(); j++) {
                b.set(clindex, cl.get(j), 1.0d);
            }
            clindex++;
        }
        return b;
    }

    private static void expandCluster(int i, IntArrayList cluster, IntArrayList notSeenRows, DoubleMatrix2D matrix) {
        // A row is removed from notSeenRows before its neighbours are visited, so cycles in the
        // links do not revisit it. Only the nonzero columns of row i are followed, so for a
        // non-symmetric matrix a cluster holds the rows reachable from its seed. The recursion
        // goes one level deeper for each row along a chain.
        notSeenRows.remove(notSeenRows.indexOf(i));
        cluster.add(i);
        IntArrayList nb = new IntArrayList();
        matrix.viewRow(i).getNonZeros(nb, new DoubleArrayList());
        for (int jj = 0; jj < nb.size(); jj++) {
            if (notSeenRows.contains(nb.get(jj))) {
                expandCluster(nb.get(jj), cluster, notSeenRows, matrix);
            }
        }
    }

    /**
     * Smooths values with a kernel of windowSize, derives an integer mask from the smoothed data
     * by sigma clipping, and passes the original values, the mask and smoothFactor to the
     * tridiagonal solver. The two SignalUtils calls are different classes: convolveWithKernel
     * comes from the math package and sigmaClipMask from the peaks.detect package.
     */
    public static double[] interpolate(double[] values, int windowSize, double smoothFactor) {
        int i;
        double[] kernelData = org.obvobex.hook.math.SignalUtils.convolveWithKernel(values, windowSize);
        int[] mask = SignalUtils.sigmaClipMask(kernelData);
        // Turns the trailing run of zero entries into ones, stopping at the last nonzero entry;
        // e.g. [1, 0, 1, 0, 0] becomes [1, 0, 1, 1, 1], and an all-zero mask becomes all ones.
        for (i = mask.length - 1; i >= 0 && mask[i] == 0; i--) {
            mask[i] = 1;
        }
        return TridiagonalSolver.solveTridiagonal(values, mask, smoothFactor);
    }

    /**
     * Scans the text for successive "tableid" markers and reads the next two <td cells after each
     * one. The first cell gives an atom number and the second a number passed to the NMRSignal1D
     * constructor, each read from a fixed offset after "<td" (6 and 10 characters) up to the next
     * "</". Each signal is a carbon-13 signal whose assignment and atom ID are the atom number
     * minus one, e.g. "5" gives "4".
     */
    public static NMRSignal1D[] parseSignals(String peakTable) {
        int startIndice = peakTable.indexOf("tableid");
        int endIndice = peakTable.indexOf("tableid", startIndice + 1);
        Vector<NMRSignal1D> tmpSignals = new Vector();
        while (startIndice != -1) {
            int begin = peakTable.indexOf("<td", startIndice);
            int end = peakTable.indexOf("</", begin + 6);
            char[] atomNos = new char[(end - (begin + 6))];
            peakTable.getChars(begin + 6, end, atomNos, 0);
            begin = peakTable.indexOf("<td", end);
            end = peakTable.indexOf("</", begin + 10);
            char[] chemShift = new char[(end - (begin + 10))];
            peakTable.getChars(begin + 10, end, chemShift, 0);
            NMRSignal1D mySingal = new NMRSignal1D(Double.parseDouble(new String(chemShift)), Nucleus.NUC_13C, 1.0E8d, "PPM");
            mySingal.setPublicationAssignment(new StringBuilder(String.valueOf(Integer.parseInt(new String(atomNos)) - 1)).toString());
            mySingal.addAtomID(new StringBuilder(String.valueOf(Integer.parseInt(new String(atomNos)) - 1)).toString());
            tmpSignals.add(mySingal);
            // startIndice takes the marker already found ahead, and endIndice searches past it.
            // Once no marker remains, startIndice becomes -1 and the loop stops, so text with no
            // marker gives an empty array. Malformed numbers throw NumberFormatException.
            startIndice = endIndice;
            endIndice = peakTable.indexOf("tableid", endIndice + 1);
        }
        return (NMRSignal1D[]) tmpSignals.toArray(new NMRSignal1D[tmpSignals.size()]);
    }

    /**
     * Splits on commas and parses each piece. String.split drops trailing empty pieces, so "1,2,"
     * gives [1.0, 2.0], while an empty string yields one empty piece and a NumberFormatException.
     */
    public static double[] parseDoubles(String doubles) {
        String[] groups = doubles.split(",");
        double[] result = new double[groups.length];
        for (int i = 0; i < groups.length; i++) {
            result[i] = Double.parseDouble(groups[i]);
        }
        return result;
    }

    /**
     * Writes the values comma-separated, gzips the bytes and Base64-encodes them; on an
     * IOException it prints the trace and returns an empty string.
     */
    public static String encodeDoubles(double[] data) {
        try {
            StringBuffer buffer = new StringBuffer();
            for (double element : data) {
                if (buffer.length() != 0) {
                    buffer.append(",");
                }
                // The regex removes a trailing point followed only by zeros, so 3.0 is written as
                // 3, while 2.5 and 1.0E10 stay as they are.
                buffer.append(new StringBuilder(String.valueOf(element)).toString().replaceAll("\\.0*$", ""));
            }
            return Base64.encodeBytes(buffer.toString().getBytes(), Base64.GZIP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reverses encodeDoubles: it decodes the Base64 text, which the library also un-gzips, and
     * parses the comma-separated values. Any failure is printed and gives null, rather than the
     * empty string that encodeDoubles returns on failure.
     */
    public static double[] decodeDoubles(String base64) {
        try {
            return parseDoubles(new String(Base64.decode(base64)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reports a bad argument through Xerbla with the routine name and argument position, then ends
     * the JVM with exit status 0, so no caller regains control.
     */
    public static void reportIllegalArgument(String subroutine, int argument) {
        Vector<Object> v = new Vector();
        v.clear();
        v.addElement(new String(subroutine));
        v.addElement(new Integer(argument));
        Xerbla.xerbla(subroutine, argument);
        System.exit(0);
    }
}
