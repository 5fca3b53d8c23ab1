package com.mibetec.storm.utils;

import java.util.List;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * Statistics used by the calculations, handed on to commons-math3.
 *
 */
public class MathUtils {

	public static double[] toArray(List<Double> values) {
		double[] array = new double[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		return array;
	}

	public static double mean(double[] values) {
		return StatUtils.mean(values);
	}

	public static double populationVariance(double[] values) {
		return StatUtils.populationVariance(values);
	}

	/**
	 * Returns lower fence, Q1, median, Q3 and upper fence, the fences lying 1.5 interquartile
	 * ranges below Q1 and above Q3.
	 */
	public static double[] quartiles(List<Double> values) {
		Percentile percentile = new Percentile();
		percentile.setData(toArray(values));
		double q1 = percentile.evaluate(25);
		double median = percentile.evaluate(50);
		double q3 = percentile.evaluate(75);
		double fence = 1.5 * (q3 - q1);
		return new double[] { q1 - fence, q1, median, q3, q3 + fence };
	}
}
