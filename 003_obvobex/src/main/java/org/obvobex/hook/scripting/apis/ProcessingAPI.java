package org.obvobex.hook.scripting.apis;

import org.obvobex.hook.cX;
import org.obvobex.hook.nemo.AutomaticPhaseCorrectionAction;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.ApodizationFilter;
import org.obvobex.hook.nemo.filters.BaselineCorrectionHWFilter;
import org.obvobex.hook.nemo.filters.BaselineCorrectionWFilter;
import org.obvobex.hook.nemo.filters.BrukerSpectraFilter;
import org.obvobex.hook.nemo.filters.CorrelationFilter;
import org.obvobex.hook.nemo.filters.EchoAntiechoFilter;
import org.obvobex.hook.nemo.filters.FourierTransformFilter;
import org.obvobex.hook.nemo.filters.PhaseCorrectionFilter;
import org.obvobex.hook.nemo.filters.PostFourierTransformFilter;
import org.obvobex.hook.nemo.filters.SNVFilter;
import org.obvobex.hook.nemo.filters.ZeroFillingFilter;
import org.obvobex.hook.nemo.filters.a;
import org.obvobex.hook.nemo.filters.c;
import org.obvobex.hook.nemo.filters.e;

/**
 * Static wrappers for scripts. Each one builds a filter, attaches json as its result target before
 * the filter is applied, and returns what applyFilter returns.
 */
public class ProcessingAPI {
	public static boolean autoBaseline(SpectraData data, cX json) {
		// Uses the Haar-Whittaker filter with its default wavelet scale and lambda.
		// haarWhittakerBaselineCorrection sets both explicitly.
		BaselineCorrectionHWFilter filter = new BaselineCorrectionHWFilter();
		filter.setJsonResult(json);

		return data.applyFilter(filter);
	}

	public static boolean automaticPhase(SpectraData data, cX json) {

		return AutomaticPhaseCorrectionAction
				.autoCorrectPhase(data, json);
	}

	public static boolean phaseCorrection(SpectraData data, double ph0,
			double ph1, cX json) {
		// An already applied phase correction filter is reused, so the new ph0/ph1 pair is added
		// to it rather than stacking a second filter. The cast assumes the filter found for
		// PHASE_CORRECTION is a PhaseCorrectionFilter.
		e filter = data
				.getAppliedFilterByFilterType(c.PHASE_CORRECTION);
		if (filter == null) {
			filter = new PhaseCorrectionFilter();
		}
		((PhaseCorrectionFilter) filter).setJsonResult(json);
		((PhaseCorrectionFilter) filter).addCorrection(ph0, ph1);
		return data.applyFilter(filter);
	}

	public static boolean apodization(SpectraData data, String fun, double lb,
			cX json) {
		ApodizationFilter filter = new ApodizationFilter();
		a f = a.a(fun);
		// When fun maps to a.NONE, nothing is applied, json is left untouched and false is
		// returned.
		if (f != a.NONE) {
			filter.setApodizationFunction(f);
			filter.setJsonResult(json);
			filter.setLineBroadening(lb);
			return data.applyFilter(filter);
		} else {
			return false;
		}
	}

	public static boolean fourierTransform(SpectraData data, cX json) {
		FourierTransformFilter filter = new FourierTransformFilter();
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean postFourierTransform(SpectraData data, double ph1,
			cX json) {
		PostFourierTransformFilter filter = new PostFourierTransformFilter();
		filter.setJsonResult(json);
		filter.setPh1corr(ph1);
		return data.applyFilter(filter);
	}

	public static boolean zeroFilling(SpectraData data, int zf,
			cX json) {
		// Only the X dimension is set here, so Y keeps the filter's default.
		ZeroFillingFilter filter = new ZeroFillingFilter();
		filter.setJsonResult(json);
		filter.setZeroFillingX(zf);
		return data.applyFilter(filter);
	}

	public static boolean zeroFilling(SpectraData data, int zx, int zy,
			cX json) {
		ZeroFillingFilter filter = new ZeroFillingFilter();
		filter.setZeroFillingX(zx);
		filter.setZeroFillingY(zy);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean haarWhittakerBaselineCorrection(SpectraData data,
			int scale, double lambda, cX json) {
		BaselineCorrectionHWFilter filter = new BaselineCorrectionHWFilter();
		filter.setWaveletScale(scale);
		filter.setWhittakerLambda(lambda);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean whittakerBaselineCorrection(SpectraData data,
			double lambda, String order, cX json) {
		BaselineCorrectionWFilter filter = new BaselineCorrectionWFilter(
				lambda, order);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean brukerSpectra(SpectraData data, int firstRow,
			int lastRow, cX json) {
		BrukerSpectraFilter filter = new BrukerSpectraFilter(firstRow,
				lastRow);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean brukerSpectra(SpectraData data, int firstRows,
			cX json) {
		// The row-count constructor, unlike the row range above and the default below.
		BrukerSpectraFilter filter = new BrukerSpectraFilter(firstRows);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean brukerSpectra(SpectraData data, cX json) {
		BrukerSpectraFilter filter = new BrukerSpectraFilter();
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean echoAntiechoFilter(SpectraData data, cX json) {
		EchoAntiechoFilter filter = new EchoAntiechoFilter();
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}

	public static boolean SNVFilter(SpectraData data, cX json) {
		SNVFilter filter = new SNVFilter();
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}
	/**
	 * ref is printed to stdout before filtering. A null ref throws in the loop before any filter
	 * is built.
	 */
	public static boolean CorrelationFilter(SpectraData data,double[] ref,cX json){
		System.out.println("correlationFilter");
		for(int i=0;i<ref.length;i++){
			System.out.println(ref[i]);
		}
		CorrelationFilter filter=new CorrelationFilter(ref);
		filter.setJsonResult(json);
		return data.applyFilter(filter);
	}
}
