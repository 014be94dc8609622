/*
 * Pairs an image with a rectangular coordinate range and tests points against that range; the
 * bounds are fixed at construction and the image can be set later. The class also carries two
 * static spectral helpers. transform2D transforms a real row-major grid by running
 * FourierTransform over rows two at a time, packed as real and imaginary parts, and splitting each
 * result with separateHermitian. It then transforms each column of the kept half spectrum.
 */
package org.obvobex.hook;

import java.awt.image.BufferedImage;

public class ImageRegion {
    private BufferedImage image;
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    
    public ImageRegion() {
    }

    // Separates the Hermitian and anti-Hermitian parts of a complex buffer.
    public static void separateHermitian(ComplexSpectrumBuffer w, ComplexSpectrumBuffer herm, ComplexSpectrumBuffer aHerm) {
        // herm gets (W[k] + conj W[N-k]) / 2 and aHerm gets (W[k] - conj W[N-k]) / 2i; when w is
        // the transform of a + i·b with real a and b, these are the transforms of a and b.
        int N = w.real.length;
        
        // The output buffers receive fresh arrays of length N, so whatever they held before is
        // dropped.
        herm.real = new double[N];
        herm.imag = new double[N];
        aHerm.real = new double[N];
        aHerm.imag = new double[N];

        // Bin 0 pairs with itself, so its real and imaginary parts go straight to the two outputs.
        herm.real[0] = w.real[0];
        herm.imag[0] = 0;
        aHerm.real[0] = w.imag[0];
        aHerm.imag[0] = 0;

        double tmReal, tpReal, tmImag, tpImag;
        // Each step fills bins i and N-i; for even N, the step i = N/2 writes the same bin twice.
        for (int i = 1; i <= N / 2; i++) {
            tmReal = 0.5 * (w.real[i] - w.real[N - i]);
            tpReal = 0.5 * (w.real[i] + w.real[N - i]);
            tmImag = 0.5 * (w.imag[i] - w.imag[N - i]);
            tpImag = 0.5 * (w.imag[i] + w.imag[N - i]);
            herm.real[i] = tpReal;
            herm.imag[i] = tmImag;
            herm.real[N - i] = tpReal;
            herm.imag[N - i] = -tmImag;
            aHerm.real[i] = tpImag;
            aHerm.imag[i] = -tmReal;
            aHerm.real[N - i] = tpImag;
            aHerm.imag[N - i] = tmReal;
        }
    }

    // Two-dimensional transform of real data: rows are transformed in pairs,
    // packed as real and imaginary parts, then each column of the half spectrum.
    public static double[] transform2D(double[] x, int nRows, int nCols) {
        // Only bins 0..nCols/2 of each row are kept; for nCols = 8 that is 5 bins.
        int halfCols = nCols / 2 + 1;
        int rows2 = nRows * 2;
        // Row r's real parts go in block 2r and its imaginary parts in block 2r+1, each block
        // halfCols long.
        double[] rowSpectra = new double[rows2 * halfCols];
        FourierTransform rowFft = new FourierTransform(nCols);

        ComplexSpectrumBuffer packed = new ComplexSpectrumBuffer();
        packed.real = new double[nCols];
        packed.imag = new double[nCols];
        ComplexSpectrumBuffer herm = new ComplexSpectrumBuffer();
        ComplexSpectrumBuffer aHerm = new ComplexSpectrumBuffer();

        for (int r = 0; r < nRows / 2; r++) {
            System.arraycopy(x, 2 * r * nCols, packed.real, 0, nCols);
            System.arraycopy(x, (2 * r + 1) * nCols, packed.imag, 0, nCols);
            rowFft.transform(packed);
            separateHermitian(packed, herm, aHerm);
            System.arraycopy(herm.real, 0, rowSpectra, 4 * r * halfCols, halfCols);
            System.arraycopy(herm.imag, 0, rowSpectra, (4 * r + 1) * halfCols, halfCols);
            System.arraycopy(aHerm.real, 0, rowSpectra, (4 * r + 2) * halfCols, halfCols);
            System.arraycopy(aHerm.imag, 0, rowSpectra, (4 * r + 3) * halfCols, halfCols);
        }

        double[] toReturn = new double[rows2 * halfCols];
        FourierTransform colFft = new FourierTransform(nRows);

        ComplexSpectrumBuffer column = new ComplexSpectrumBuffer();
        column.real = new double[nRows];
        column.imag = new double[nRows];

        for (int c = 0; c < halfCols; c++) {
            for (int r = 0; r < nRows; r++) {
                // Gathers bin c down all rows as one complex column and writes the result back in
                // the same block layout.
                column.real[r] = rowSpectra[2 * r * halfCols + c];
                column.imag[r] = rowSpectra[(2 * r + 1) * halfCols + c];
            }
            colFft.transform(column);
            for (int r = 0; r < nRows; r++) {
                toReturn[2 * r * halfCols + c] = column.real[r];
                toReturn[(2 * r + 1) * halfCols + c] = column.imag[r];
            }
        }
        return toReturn;
    }


    public ImageRegion(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }
    
    public void setImage(BufferedImage image) {
        this.image = image;
    }
    
    public BufferedImage getImage() {
        return image;
    }
    
    public double getMinX() {
        return minX;
    }
    
    public double getMinY() {
        return minY;
    }
    
    /**
     * Bounds are inclusive and may be given in either order; with minX 5 and maxX 1, x = 3 is
     * inside.
     */
    public boolean contains(double x, double y) {
        if (x >= Math.min(minX, maxX) &&
                x <= Math.max(minX, maxX) &&
                y >= Math.min(minY, maxY) &&
                y <= Math.max(minY, maxY)) {
            return true;
        }
        return false;
    }
}
