/*
 * Snapshots a SpectraDisplay's view limits, 2D and scale flags, and each spectrum's colours,
 * orientation, multiplication factor and offset, then writes them back in restore. Static helpers
 * create integrals, count them and rescale them.
 */
package org.obvobex.hook.nemo;

import java.awt.Color;
import java.util.Vector;

/**
 * This class allows the user to save and recall the last view of the spectrum.<br> 
 * 
 * 
 */

public class DisplayState {
	Double leftLimit, rightLimit, topLimit, bottomLimit;
	boolean is2D, hasVScale, hasHScale;
	Color[] primaryColors, secondaryColors;
	boolean[] vertical;
	double[] multFactors, offsets;
	
    public DisplayState() { }
    
    /**
     * Creates an integral on the spectrum and adds it as its first entity.
     */
    public static Integral createIntegral (double left, double right, final Spectra s) {
		Integral integ = new Integral (left, right, s);
		// countIntegrals runs before addEntity. Otherwise the new integral would count itself and
		// the first integral's area would never become the reference.
		if (countIntegrals(s) == 0)
			s.setIntegralReference(integ.getArea());
		s.addEntity (integ,  0);
		integ.setPrimaryColor(Spectra.DEFAULT_INTEGRAL_COLOR);
		return integ;
	}

	public static int countIntegrals (final Spectra s) {
    	int r = 0;
    	for (int i=0; i<s.getEntitiesCount(); i++)
    		if (s.getEntity(i) instanceof Integral) r++;
    	return r;
    }
	
    /**
     * Rescales the integrals of the spectrum so that the given integral gets the specified value.  
     */
	public static void scaleToIntegral (Spectra s, Integral i, double f) {
		// With relArea 2 and f 4, amount is 2, so both the reference and the factor are halved.
		double amount = f / i.getRelArea();
		s.setIntegralReference(s.getIntegralReference() / amount);
		s.setIntegralFactor(s.getIntegralFactor() / amount);
	}

	DisplayState (final SpectraDisplay disp) {
		leftLimit    = disp.getCurrentLeftLimit();
		rightLimit   = disp.getCurrentRightLimit();
		topLimit     = disp.getCurrentTopLimit();
		bottomLimit  = disp.getCurrentBottomLimit();
		is2D         = disp.is2D();
		hasVScale    = disp.hasVScale();
		hasHScale    = disp.hasHScale();

		// The arrays are sized by getNbSpectra but filled in getAllSpectra order, one slot per
		// spectrum.
		primaryColors = new Color[disp.getNbSpectra()];
		secondaryColors = new Color[disp.getNbSpectra()];
		vertical = new boolean[disp.getNbSpectra()];
		multFactors = new double[disp.getNbSpectra()];
		offsets = new double[disp.getNbSpectra()];

		int index = 0;
		for (Spectra s: (Vector<Spectra>)disp.getAllSpectra()) {
			primaryColors[index] = s.getPrimaryColor();
			secondaryColors[index] = s.getSecondaryColor();
			vertical[index] = s.isVertical();
			multFactors[index] = s.getMultFactor();
			offsets[index] = s.getOffset();
			index++;
		}
	}
	
	void restore (SpectraDisplay disp) {
	    // limits and scales
		disp.setCurrentLimits(leftLimit.doubleValue(), rightLimit.doubleValue(), topLimit.doubleValue(), bottomLimit.doubleValue());
		disp.set2D(is2D);
		disp.setHasVScale(hasVScale);
		disp.setHasHScale(hasHScale);
		
		// per-spectrum settings
		int index = 0;
		for (Spectra s: (Vector<Spectra>)disp.getAllSpectra()) {
			// Spectra beyond the snapshot's length keep their current settings.
			if (index < primaryColors.length) {
				s.setPrimaryColor(primaryColors[index]);
				s.setSecondaryColor(secondaryColors[index]);
				// This isVertical overload takes a boolean and acts as the setter.
				s.isVertical(vertical[index]);
				s.setMultFactor(multFactors[index]);
				s.setOffset(offsets[index]);
			}
			index++;
		}
	}
}
