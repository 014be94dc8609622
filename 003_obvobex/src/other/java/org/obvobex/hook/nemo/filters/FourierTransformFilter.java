/*
 * Turns time-domain data, stored as sub-spectra in real/imaginary pairs, into frequency spectra.
 * apply runs a complex FFT on each pair, swaps the halves so zero frequency sits in the middle,
 * and sets a ppm axis from $BF1, $SFO1 and $SW. When there is more than one pair, it also
 * transforms each column along the second dimension and packs the results into the leading
 * sub-spectra. It then sets firstY/lastY through updateYScale. satisfyPrerequisites runs the
 * echo-antiecho step and then the Bruker step before this filter.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.ComplexBuffer;
import org.obvobex.hook.ComplexFft;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class FourierTransformFilter extends AbstractSpectraFilter{


	@Override
	public void apply(SpectraData spectraData) {
		ComplexBuffer buffer;
		ComplexFft fft;

		int nbPoints = spectraData.getNbPoints();
		int nbSpectraData = spectraData.getNbSubSpectra();
		// Data type is 1 for a single pair and 10 when there is more than one pair. For example, 8
		// sub-spectra give 4 pairs, so the type is 10.
		int dataType = 1;



		if ((nbSpectraData/2) > 1) {
			dataType = 10;
		}

		buffer = new ComplexBuffer();
		fft = new ComplexFft(nbPoints);

		// $FCOR scales the first point of both the real and the imaginary array. When the key is
		// missing, the default of 0 zeroes that point.
		double fcor = spectraData.getParamDouble("$FCOR", 0);
		double tempReal[] = new double[nbPoints/2];
		for (int i = 0; i < (nbSpectraData/2); i++) {

			// The transform works on the arrays returned for pair i. They are never set back
			// explicitly, so the result lives in those arrays.
			buffer.real = spectraData.getSubSpectraDataY(2*i);	
			buffer.imag = spectraData.getSubSpectraDataY((2*i)+1);
			buffer.real[0] *= fcor;
			buffer.imag[0] *= fcor;
			fft.transform(buffer);

			// swap both halves so that the zero frequency ends up in the middle
			System.arraycopy(buffer.real, 0, tempReal,  0, nbPoints/2);
			// The halves swap through tempReal, which needs an even nbPoints. With 8 points, the
			// old entries 4..7 move to 0..3 and the old 0..3 move to 4..7.
			System.arraycopy(buffer.real, nbPoints/2, buffer.real, 0, nbPoints/2);
			System.arraycopy(tempReal, 0, buffer.real, nbPoints/2, nbPoints/2);

			System.arraycopy(buffer.imag, 0, tempReal,  0, nbPoints/2);
			System.arraycopy(buffer.imag, nbPoints/2, buffer.imag, 0, nbPoints/2);
			System.arraycopy(tempReal, 0, buffer.imag, nbPoints/2, nbPoints/2);

			double bf1 = spectraData.getParamDouble("$BF1", Double.NaN);
			double sfo1 = spectraData.getParamDouble("$SFO1", Double.NaN);
			double sw = spectraData.getParamDouble("$SW", Double.NaN);
			// The center is SFO1's offset from BF1 in ppm, and the range is half the sweep width
			// scaled by SFO1/BF1. For sfo1 400.0004, bf1 400 and sw 20, the center is 1 and the
			// range is about 10, so the axis runs from about 11 down to -9.
			double centerProton = ((sfo1 - bf1)/bf1)*(1e6);
			double rangeProton = (sw*0.5*sfo1)/bf1;

			// Both arrays of the pair get the same axis and type. resetMinMax is called only while
			// the real element is active.
			spectraData.setActiveElement(2*i);
			spectraData.resetMinMax();
			spectraData.setDataType(dataType);
			spectraData.setFirstX(centerProton + rangeProton);
			spectraData.setLastX(centerProton - rangeProton);
			spectraData.setXUnits("PPM");

			spectraData.setActiveElement((2*i)+1);
			spectraData.setDataType(dataType);
			spectraData.setFirstX(centerProton + rangeProton);
			spectraData.setLastX(centerProton - rangeProton);
			spectraData.setXUnits("PPM");

		}


		if ((nbSpectraData/2) > 1) {

			double[][] resultY;
			double[][] resultsImY = null;
			double results[];
			double resultsIm[] = null;
			ComplexFft fftY;


			int acquPoints;

			String acquTypeBiDim = spectraData.getParamString(".ACQUISITION SCHEME", "undefined");

			boolean complex = true;


			// State-TPPI, State and Echo-Antiecho count as complex. Any other value, including the
			// default "undefined", takes the real-only path.
			if (acquTypeBiDim.compareTo("State-TPPI") == 0 || acquTypeBiDim.compareTo("State") == 0) complex = true;
			else
				if (acquTypeBiDim.compareTo("Echo-Antiecho") == 0) complex = true;
				else complex = false;

			if (!complex)
			{
				// On the real-only path every sub-spectrum becomes one row, in order.
				resultY = new double[(nbSpectraData/2)*2][];
				int index = 0;
				for (int i = 0; i < (nbSpectraData/2); i++) {
					resultY[2*i] = spectraData.getSubSpectraDataY(index);
					index++;
					resultY[(2*i) + 1] = spectraData.getSubSpectraDataY(index);
					index++;
				}
				acquPoints = (nbSpectraData/2)*2;
			}

			else
			{
				// On the complex path the sub-spectra are read in groups of four: two go to the
				// real rows and the next two to the imaginary rows. With 8 sub-spectra, rows 0-1
				// come from 0-1, imaginary rows 0-1 from 2-3, rows 2-3 from 4-5 and imaginary rows
				// 2-3 from 6-7.
				resultY = new double[nbSpectraData/2][];
				resultsImY =  new double[nbSpectraData/2][];

				int index = 0;
				for (int i = 0; i < (nbSpectraData/2); i += 2) {
					resultY[i] = spectraData.getSubSpectraDataY(index);
					index++;
					resultY[i + 1] = spectraData.getSubSpectraDataY(index);
					index++;
					resultsImY[i] = spectraData.getSubSpectraDataY(index);
					index++;
					resultsImY[i + 1] = spectraData.getSubSpectraDataY(index);
					index++;				 		
				}
				acquPoints = nbSpectraData / 2;
			}

			results = new double[acquPoints];
			fftY = new ComplexFft(acquPoints/2);

			if (!complex)
			{
				// Each column is gathered, transformed and written back rotated by half its
				// length. For acquPoints 8, row 0 receives result 4 and row 4 receives result 0.
				for (int i = 0; i < nbPoints; i++) {			
					for (int j = 0; j < acquPoints; j++) {  
						results[j] = resultY[j][i];		
					}
					fftY.transform(results);
					for (int j = 0; j < acquPoints; j++) {						
						resultY[j][i] = results[(j + acquPoints/2) % acquPoints];
					}
				}
			}
			else
			{
				resultsIm =  new double[acquPoints];
				for (int i = 0; i < nbPoints; i++) {			
					for (int j = 0; j < acquPoints; j++) {
						results[j] = resultY[j][i];
						resultsIm[j] = resultsImY[j][i];
					}
					fftY.transform(results);
					fftY.transform(resultsIm);
					// even rows add the imaginary part, odd rows subtract it
					for (int j = 0; j < acquPoints; j++) {
						if ((j % 2) == 0)
						{
							resultY[j][i] = results[(j + acquPoints/2) % acquPoints] + resultsIm[(j + acquPoints/2) % acquPoints];
						}
						else
						{
							resultY[j][i] = results[(j + acquPoints/2) % acquPoints] - resultsIm[(j + acquPoints/2) % acquPoints];
						}
						// The imaginary rows are cleared once they have been folded into the real
						// rows.
						resultsImY[j][i] = 0;
					}	
				}
			}
			// Slot i receives Y from sub-spectrum 2i and X from the Y array of 2i+1.
			// removeSubSpectraDatas is then called with half the original count.
			for (int i = 0; i < nbSpectraData / 2; i ++) {
				int index = 2*i;
				double[] dataY = spectraData.getSubSpectraDataY(index);
				spectraData.setSubSpectraDataX(i, spectraData.getSubSpectraDataY(index +1));
				spectraData.setSubSpectraDataY(i, dataY);
			}
			spectraData.removeSubSpectraDatas(nbSpectraData / 2);
			
			// For TPPI, slot i takes the entries from index nbSpectraData/4+i-1. With 8
			// sub-spectra, entries 1 and 2 move to slots 0 and 1.
			if (acquTypeBiDim.compareTo("TPPI") == 0)
			{
				for (int i = 0; i < (nbSpectraData/4 ); i++) {				
					double[] dataY = spectraData.getSubSpectraDataY((nbSpectraData/4)+i-1);
					spectraData.setSubSpectraDataX(i, spectraData.getSubSpectraDataX((nbSpectraData/4)+i-1));
					spectraData.setSubSpectraDataY(i, dataY);						
				}
				spectraData.removeSubSpectraDatas(nbSpectraData / 4);
			}
			updateYScale(spectraData);
		} 
		
		// When a result list is attached, each apply appends one OK entry holding the scripting
		// command.
		if (jsonResult != null) {
			JSONObject result = new JSONObject();
			try {
				result.put("filter", getScriptingCommand());
				result.put("status", "OK");
				result.put("value", 0);
				jsonResult.put(jsonResult.length(), result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}
 
	@Override
	public FilterType getFilterType() {
		return FilterType.FFT;
	}

	@Override
	public String getScriptingCommand() {
		StringBuilder scriptingCommand = new StringBuilder();
		scriptingCommand.append(getCommandName()).append("(");
		scriptingCommand.append("spectraData");
		scriptingCommand.append(");\r\n");
		return scriptingCommand.toString();
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// Only NMR FID data is accepted.
		if(spectraData.isNmrFid()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		// The echo-antiecho step runs before the Bruker step. A false from either one stops the
		// check.
		if (!EchoAntiechoFilter.applyEchoAntiechoIfNeeded(spectraData)) return false;
		if (!BrukerSpectraFilter.applyBrukerIfNeeded(spectraData)) return false;
		return true;
	}


	/**
	 * Uses the axis formula from apply with $BF2 and $SFO2. firstY gets center+range and lastY
	 * gets center-range, so the Y axis runs from high to low like X.
	 */
	public void  updateYScale(SpectraData sp) {
		double bf2 = sp.getParamDouble("$BF2", Double.NaN);
		double sfo2 = sp.getParamDouble("$SFO2", Double.NaN);
		double sw = sp.getParamDouble("$SW", Double.NaN);
		double centerProton = ((sfo2 - bf2)/bf2)*(1e6);
		double rangeProton = (sw*0.5*sfo2)/bf2;
		double firstX = centerProton - rangeProton;
		double lastX  = centerProton + rangeProton;
		sp.setParamDouble("firstY", lastX);
		sp.setParamDouble("lastY", firstX);
	}
}
