/*
 * Provides static wrappers that each build a new similarity measurer from their arguments and
 * return its score for two data sets, so no state carries over between calls. clustering wraps a
 * distance matrix in a Colt matrix and hands it with the ids to ClusterJsonBuilder, returning that
 * builder's JSON.
 */
package org.obvobex.scripting.distance;

import org.obvobex.hook.BinnedCumulativeSimilarity;
import org.obvobex.hook.ClusterJsonBuilder;
import org.obvobex.hook.HistogramIntersectionSimilarity;
import org.obvobex.hook.PeakShapeOverlapSimilarity;
import org.obvobex.hook.PeakShapeSimilarity;
import org.obvobex.hook.PeakTreeSimilarity;
import org.obvobex.hook.JsFunctionBase;
import org.obvobex.hook.TriangularKernelSimilarity;
import org.json.JSONObject;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

public class Distance extends JsFunctionBase {
	public static double crossCorrelation(int[] dataA, int[] dataB, int threshold) {
		TriangularKernelSimilarity similarityMeasurer = new TriangularKernelSimilarity(
				threshold);
		return similarityMeasurer.similarity(dataA, dataB);
	}

	/**
	 * Uses PeakShapeOverlapSimilarity; areaOverlap2 takes the same arguments but scores with
	 * PeakShapeSimilarity.
	 */
	public static double correlation(double[][] sd1, double[][] sd2,
			double signalLength, double threshold, boolean useMatching) {
		PeakShapeOverlapSimilarity similarityMeasurer = new PeakShapeOverlapSimilarity(signalLength,
				threshold, useMatching);
		return similarityMeasurer.compare(sd1, sd2);
	}

	public static double areaOverlap2(double[][] sd1, double[][] sd2,
			double signalLength, double threshold, boolean useMatching) {
		PeakShapeSimilarity similarityMeasurer = new PeakShapeSimilarity(signalLength,
				threshold, useMatching);
		return similarityMeasurer.compare(sd1, sd2);
	}

	/**
	 * Unlike the other wrappers, this one takes no parameters and calls histogramIntersection
	 * rather than similarity.
	 */
	public static double areaOverlap(int[] dataA, int[] dataB) {
		HistogramIntersectionSimilarity similarityMeasurer = new HistogramIntersectionSimilarity();
		return similarityMeasurer.histogramIntersection(dataA, dataB);
	}

	public static double binning(int[] dataA, int[] dataB, double threshold) {
		BinnedCumulativeSimilarity similarityMeasurer = new BinnedCumulativeSimilarity(
				threshold);
		return similarityMeasurer.similarity(dataA, dataB);
	}

	public static double treeSimilarity(int[] dataA, int[] dataB) {
		// Delegates with fixed settings: signalLength 16, then thresholds 4250, 0.33 and 0.5 in
		// that order.
		return treeSimilarity(dataA, dataB, 16, 4250, 0.33, 0.5);
	}

	public static double treeSimilarity(int[] dataA, int[] dataB,
			int signalLength, double threshold1, double threshold2,
			double threshold3) {
		PeakTreeSimilarity similarityMeasurer = new PeakTreeSimilarity(signalLength,
				threshold1, threshold2, threshold3);
		// Normalization is enabled with 1 before scoring, so the returned value comes from the
		// configured measurer.
		similarityMeasurer.enableNormalization(1);
		return similarityMeasurer.similarity(dataA, dataB);
	}

	public static JSONObject clustering(double[][] distanceMatrix, String[] idList) {
		// DoubleFactory2D.dense.make needs a rectangular array; rows of unequal length make Colt
		// throw IllegalArgumentException.
		DoubleMatrix2D distanceM = DoubleFactory2D.dense.make(distanceMatrix);
		ClusterJsonBuilder  jsonBuilder = new ClusterJsonBuilder (distanceM, idList);
		return jsonBuilder.toJson();
	}
}
