package org.obvobex.hook.nemo.nmr.cluster;

import org.obvobex.hook.JsFunctionBase;

/**
 * Functions that produces heatmap image data
 *
 */
public final class HeatmapBuilder extends JsFunctionBase {

	/**
	 * Builds a heatmap from tab-separated peak data
	 * 
	 * @param spectrumCSV
	 *            peak lines; column 1 is the assignment index, column 2 the
	 *            shift
	 * @param mappingCSV
	 *            assignment lines; column 0 is the index, column 2 the value
	 * @param width
	 *            Kernel width along the shift axis
	 * @param widthI
	 *            Kernel width along the value axis
	 * @return The 1024x1024 heat map
	 */
	public static int[][] buildHeatmap(final String spectrumCSV,
			final String mappingCSV, final double width, final double widthI) {
		// Runs of CR and LF are treated as one break, so blank lines vanish. The -1 limit on the
		// tab splits keeps trailing empty fields.
		String[]        spectrumLines = spectrumCSV.split("[\r\n]+");
		String[]        mappingLines  = mappingCSV.split("[\r\n]+");
		int[]			integerData   = new int[mappingLines.length];
		double[]		doubleData    = new double[mappingLines.length];
		int             counter       = 0;
		for(String mappingLine : mappingLines){
			String[] mappingLineArr = mappingLine.split("[\t]",-1);
			// Only lines with at least four fields are used. counter keeps the accepted entries
			// packed at the front, and unused trailing slots stay 0.
			if(mappingLineArr.length > 3){
				integerData[counter] = Integer.parseInt(mappingLineArr[0]);
				doubleData[counter++] = Double.parseDouble(mappingLineArr[2]);
			}
		}
		int          x     = 0;
		int          y     = 0;
		int[][]      heat  = new int[1024][1024];
		final double MAX_X = 10;
		final double MAX_Y = 200;
		double       shift;
		double       integral = 0;
		// Example: widthI 5 gives kY = 5*1024/200 = 25 rows, and width 0.1 gives kX = 0.1*1024/10
		// = 10 columns.
		int          kY       = (int) (widthI * heat[0].length / MAX_Y);
		int          kX       = (int) (width * heat.length / MAX_X);
		int[][]      kernel   = new int[kY][kX];
		for (int i = kY - 1; i >= 0; i--) {
			for (int k = kX - 1; k >= 0; k--) {
				// The product of two half sine waves is 0 on the kernel borders and peaks near 255
				// in the middle.
				kernel[i][k] = (int) (255 * Math.sin(Math.PI * i / (kY - 1))
						* Math.sin(Math.PI * k / (kX - 1)));
			}
		}

		for (String spectrumLine : spectrumLines) {
			String[] spectrumArr = spectrumLine.split("[\t]", -1);
			if(spectrumArr.length > 3) {
				integral = 0;
				int              index = Integer.parseInt(spectrumArr[1]);
				// The first assignment with a matching index wins. If none matches, integral stays
				// 0.
				for (int k = 0; k < integerData.length; k++) {
					if (index == integerData[k]) {
						integral = doubleData[k];
						break;
					}
				}
				shift = Double.parseDouble(spectrumArr[2]);
			
				// Shift 0..10 maps to columns 0..1024 and value 0..200 to rows; shift 5.0 gives
				// column 512. The kernel is then centred on that point.
				y = (int) (integral * heat[0].length / MAX_Y)-kY / 2;
				x = (int) (shift * heat.length / MAX_X)-kX / 2;
				for (int i = kY - 1; i >= 0; i--) {
					for (int k = kX - 1; k >= 0; k--) {
						// Kernel cells falling outside the 1024x1024 grid are dropped, and
						// overlapping peaks add up without a cap.
						if (y + i >= 0 && y + i < heat.length && x + k >= 0
								&& x + k < heat[0].length) {
							heat[y + i][x + k] += kernel[i][k];
						}
					}
				}
			}
			
		}
		return heat;
	}

}
