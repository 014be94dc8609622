/*
 * Builds one processing filter per call from script arguments, hands it the caller's JSONArray
 * through setJsonResult, and passes it to SpectraData.applyFilter, returning that call's boolean.
 * The methods keep no state of their own, so each call acts only on the SpectraData it receives.
 * automaticPhase computes two angles and then goes through phaseCorrection. phaseCorrection reuses
 * a phase correction filter already applied to the data when one is found, rather than stacking a
 * second one.
 */
package org.obvobex.hook.scripting.apis;

import org.json.JSONArray;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.ApodizationFilter;
import org.obvobex.hook.nemo.filters.ApodizationFilter.ApodizationFunction;
import org.obvobex.hook.nemo.filters.BaselineCorrectionHWFilter;
import org.obvobex.hook.nemo.filters.BaselineCorrectionWFilter;
import org.obvobex.hook.nemo.filters.BrukerSpectraFilter;
import org.obvobex.hook.nemo.filters.CorrelationFilter;
import org.obvobex.hook.nemo.filters.EchoAntiechoFilter;
import org.obvobex.hook.nemo.filters.FilterType;
import org.obvobex.hook.nemo.filters.FourierTransformFilter;
import org.obvobex.hook.nemo.filters.PhaseCorrectionFilter;
import org.obvobex.hook.nemo.filters.PostFourierTransformFilter;
import org.obvobex.hook.nemo.filters.SNVFilter;
import org.obvobex.hook.nemo.filters.SpectraFilter;
import org.obvobex.hook.nemo.filters.ZeroFillingFilter;
import org.obvobex.hook.nemo.nmr.PhaseCorrectionByEntropy;

public class ProcessingAPI {
	/**
	 * Uses the same Haar-Whittaker filter as haarWhittakerBaselineCorrection but leaves its
	 * wavelet scale and lambda at whatever the filter defaults to.
	 */
	public static boolean autoBaseline(SpectraData data, JSONArray json) {
		BaselineCorrectionHWFilter filter = new BaselineCorrectionHWFilter();
		filter.setJsonResult(json);

		return data.applyFilter(filter);
	}

	public static boolean automaticPhase(SpectraData data, JSONArray json) {

		PhaseCorrectionByEntropy pc = new PhaseCorrectionByEntropy();
		pc.setNmrSpectrum(data);
		// The returned array is read positionally: element 0 becomes ph0 and element 1 becomes ph1
		// for phaseCorrection.
		double[] ph0ph1 = pc.getPhaseCorrection(0, 0);
		return phaseCorrection(data, ph0ph1[0], ph0ph1[1], json);
	}

	public static boolean phaseCorrection(SpectraData data, double ph0,
			double ph1, JSONArray json) {
		// Looking up the filter already applied for PHASE_CORRECTION lets repeated calls pass
		// their angles to that one filter; a new PhaseCorrectionFilter is created only when the
		// lookup returns null.
		SpectraFilter filter = data
				.getAppliedFilterByFilterType(FilterType.PHASE_CORRECTION);
		if (filter == null) {
			filter = new PhaseCorrectionFilter();
		}
		((PhaseCorrectionFilter) filter).setJsonResult(json);
		((PhaseCorrectionFilter) filter).addCorrection(ph0, ph1);
		// The casts above require any filter registered under PHASE_CORRECTION to be a
		// PhaseCorrectionFilter, or a ClassCastException is thrown before anything is applied.
		return data.applyFilter(filter);
	}

	public static boolean apodization(SpectraData data, String fun, double lb,
			JSONArray json) {
		ApodizationFilter filter = new ApodizationFilter();
		// The lb line-broadening value is only stored when the function string maps to something
		// other than NONE.
		ApodizationFunction f = ApodizationFunction.getTypeFromString(fun);
		// When fun maps to NONE, nothing is applied, json is left untouched and false is
		// returned.
		if (f != ApodizationFunction.NONE) {
			filter.setApodizationFunction(f);
			filter.setJsonResult(json);
			filter.setLineBroadening(lb);
			return data.applyFilter(filter);
		} else {
			return false;
		}
	}

	public static boolean fourierTransform(SpectraData data, JSONArray json) {
		FourierTransformFilter filter = new FourierTransformFilter();
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	/**
	 * Unlike phaseCorrection, this always creates a fresh filter, with ph1 handed to it through
	 * setPh1corr.
	 */
	public static boolean postFourierTransform(SpectraData data, double ph1,
			JSONArray json) {
		PostFourierTransformFilter filter = new PostFourierTransformFilter();
		filter.setJsonResult(json);
		filter.setPh1corr(ph1);
		return data.applyFilter(filter);
	}

	/**
	 * Only the X zero-filling amount is set here; the Y amount stays at the filter's default,
	 * while the four-argument overload below sets both.
	 */
	public static boolean zeroFilling(SpectraData data, int zf,
			JSONArray json) {
		ZeroFillingFilter filter = new ZeroFillingFilter();
		filter.setJsonResult(json);
		filter.setZeroFillingX(zf);
		return data.applyFilter(filter);
	}

	public static boolean zeroFilling(SpectraData data, int zx, int zy,
			JSONArray json) {
		ZeroFillingFilter filter = new ZeroFillingFilter();
		filter.setZeroFillingX(zx);
		filter.setZeroFillingY(zy);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean haarWhittakerBaselineCorrection(SpectraData data,
			int scale, double lambda, JSONArray json) {
		BaselineCorrectionHWFilter filter = new BaselineCorrectionHWFilter();
		filter.setWaveletScale(scale);
		filter.setWhittakerLambda(lambda);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean whittakerBaselineCorrection(SpectraData data,
			double lambda, String order, JSONArray json) {
		BaselineCorrectionWFilter filter = new BaselineCorrectionWFilter(
				lambda, order);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	/**
	 * The three brukerSpectra overloads differ only in which BrukerSpectraFilter constructor they
	 * call; any checks on the row values are left to that filter.
	 */
	public static boolean brukerSpectra(SpectraData data, int firstRow,
			int lastRow, JSONArray json) {
		BrukerSpectraFilter filter = new BrukerSpectraFilter(firstRow,
				lastRow);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean brukerSpectra(SpectraData data, int firstRows,
			JSONArray json) {
		BrukerSpectraFilter filter = new BrukerSpectraFilter(firstRows);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean brukerSpectra(SpectraData data, JSONArray json) {
		BrukerSpectraFilter filter = new BrukerSpectraFilter();
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean echoAntiechoFilter(SpectraData data, JSONArray json) {
		EchoAntiechoFilter filter = new EchoAntiechoFilter();
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean SNVFilter(SpectraData data, JSONArray json) {
		SNVFilter filter = new SNVFilter();
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}
	/**
	 * Each reference value is printed to standard output before the filter is built; a null ref
	 * throws a NullPointerException at ref.length, so no filter is applied.
	 */
	public static boolean CorrelationFilter(SpectraData data,double[] ref,JSONArray json){
		System.out.println("correlationFilter");
		for(int i=0;i<ref.length;i++){
			System.out.println(ref[i]);
		}
		CorrelationFilter filter=new CorrelationFilter(ref);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}
}
