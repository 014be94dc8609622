/*
 * Builds the shape of a predicted peak from Lorentzian lines (gamma 0.005, factor 100), split by
 * each coupling with Pascal-row weights divided by 2^(n-1). The array factory samples the shape
 * and applies each coupling by multiplying Fourier transforms, which is a circular convolution
 * with a stick kernel. The other factory keeps the lines as a list that eval sums. Instances come
 * only from these factories, and each factory fills just one of the two fields.
 */
package org.obvobex.hook.nemo.nmr;

import java.util.Arrays;
import java.util.Vector;

import org.obvobex.hook.FastFourierTransform;
import org.obvobex.hook.math.functions.Lorentzian;
import org.obvobex.hook.math.functions.ScalarFunction;
import org.obvobex.hook.math.functions.Symmetry;
import org.obvobex.hook.math.util.MathUtils;

public class Multiplet implements ScalarFunction {
	
	/**
	 * Lorentzian lines built by getInstance(pred, hz) and summed by eval; this stays null for the
	 * array factory.
	 */
	private Vector functions = null;
	private double[] data = null;
	
	private Multiplet(){
		
	}
	
	public double[] getData() {
		return this.data;
	}
	
	public static Multiplet getInstance (PeakPrediction pred, double left, double right, double hz, int dest) {
		Multiplet multiplet = new Multiplet();
		multiplet.data = new double[dest];
		Arrays.fill(multiplet.data, 0);
		Lorentzian lorentzian = new Lorentzian();
		lorentzian.setGamma(0.005);
		lorentzian.setLocation(pred.getCenter());
		lorentzian.setFactor(100);
		
		// r is the step per sample and m the sample nearest the center; left 0, right 1 and dest
		// 1000 give r 0.001, so a center at 0.25 gives m 250.
		double r = (right - left) / dest;
		int m = (int)Math.round((pred.getCenter() - left) / r);
		for (int i=m; i < dest/2; i++) {
			multiplet.data[i] = lorentzian.eval((i-m) * r);
		}
		for (int i=0; i < m; i++) {
			multiplet.data[i] = lorentzian.eval((i-m) * r);
		}
		
		if (pred.getCouplings() > 0) {
		
			FastFourierTransform fft = new FastFourierTransform(dest);
			fft.forward(multiplet.data);

			double[] kernel = new double[dest];
			for (int i=0; i < pred.getCouplings(); i++) {
				Coupling coup = pred.getCoupling(i);
				Arrays.fill(kernel, 0);
				int pasc = coup.getMultiplicityAsInt();
				int[] a = MathUtils.getPascalsTriangleRow(pasc - 1);
				double scale = Math.pow(2, pasc-1);
				// The coupling in samples: 8 over hz 400 is 0.02, and 0.02 over r 0.0005 gives 40.
				int cp = (int)Math.round(coup.getCouplingConstant()/hz/r);
				//index in the Pascal row of the first line beside the center
				int ki = 0;
				//kernel position of the first line beside the center
				int start = 0;
				// Odd multiplicities keep a center line at index 0 with side lines at multiples of
				// cp; even ones start half a spacing out. With a = [1,2,1] and scale 4, a triplet
				// puts 0.5 at 0 and 0.25 at cp and dest-1-cp.
				if (pasc % 2 == 1) {
					kernel[0] = a[pasc/2]/scale;
					ki = 1;
					ki += pasc/2;
					start = cp;
				} else {
					start = cp/2;
					ki = pasc/2;
				}
				for (int k=0; k < pasc / 2; k++) {
					double t = a[ki + k]/scale;
					int p = start + k * cp ;
					kernel[p] = t;
					// Mirroring at dest-1-p wraps negative offsets to the array end.
					kernel[dest - 1 - p] = t;
				}
				fft.forward(kernel);
				int len = dest/2;
				// Multiplies in the packed layout indexed here: a real term at 0, real and
				// imaginary pairs at 2l-1 and 2l, and a real last term when dest is even.
				multiplet.data[0] *= kernel[0];
				for (int l=1; l < len; l++){
					double re = multiplet.data[2 * l - 1] * kernel[2 * l - 1] 
					    - multiplet.data[2 * l] * kernel[2 * l];
					double im = multiplet.data[2 * l - 1] * kernel[2 * l] 
					    + multiplet.data[2 * l] * kernel[2 * l - 1];
					multiplet.data[2 * l - 1] = re;
					multiplet.data[2 * l] = im;
				}
				if (dest % 2 == 0) {
					multiplet.data[dest-1] *= kernel[dest-1];
				}
			}
			fft.inverse(multiplet.data);
			for (int i=0; i < dest; i++) {
				multiplet.data[i] /= dest;
			}
		}
		return multiplet;
	}
	
	public static Multiplet getInstance(PeakPrediction pred, double hz){
		Multiplet multiplet = new Multiplet();
		Lorentzian lorentzian = new Lorentzian();
		lorentzian.setGamma(0.005);
		lorentzian.setLocation(pred.getCenter());
		lorentzian.setFactor(100);
		
		multiplet.functions = new Vector();
		multiplet.functions.add(lorentzian);
		Vector functions = multiplet.functions;
		for (int i=0; i<pred.getCouplings(); i++) {
			Coupling coup = pred.getCoupling(i);
			int pasc = coup.getMultiplicityAsInt();
			int [] a = MathUtils.getPascalsTriangleRow(pasc - 1);
			double scale = Math.pow(2, pasc-1);
			int size = multiplet.functions.size();
			for (int k=0; k<size; k++) {
				double cp = coup.getCouplingConstant() / hz;
				//distance from center to first
				double distCenterFirst = (-1.0) * Math.abs((double)(pasc-1) * cp/2.0);
				for (int j=0; j<1; j++) {
					// The list works as a queue: the head is split, its children are appended and
					// the head is removed, so after size passes each older line is replaced, and
					// two doublets give four lines.
					Lorentzian lorentzianCenter = (Lorentzian)functions.get(0);
					double centerPosition = lorentzianCenter.getLocation();
					double factor = lorentzianCenter.getFactor();
					for (int l=0; l<pasc; l++) {
						Lorentzian sublo = new Lorentzian();
						sublo.setLocation(centerPosition + distCenterFirst + (double)l * cp);
						sublo.setGamma(0.005);
						sublo.setFactor(factor * a[l] / scale);
						functions.add(sublo);
					}
				}
				functions.remove(0);
			}
		}
		
		return multiplet;
	}
	
	@Override
	public double eval(double x) {
		double sum = 0.0d;
		for (int i=0; i<functions.size(); i++) {
			sum += ((Lorentzian)functions.get(i)).eval(x);
		}
		return sum;
	}
		

	@Override
	public double[] getSupportRegion() {
		return null;
	}


	@Override
	public Symmetry getSymmetry() {
		return Symmetry.EVEN;
	}


}
