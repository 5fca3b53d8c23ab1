/*
 * Checks LinearRegressionModel on small series with x = 1..n. It covers least-squares coefficients
 * (intercept, then slope), correlation, prediction and the slope confidence interval. It also
 * covers points added after construction and rejected inputs.
 */
package com.mibetec.storm.utils.regression;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.exception.OutOfRangeException;
import org.junit.Test;

public class LinearRegressionModelTest {

	private static LinearRegressionModel model(Double... y) {
		ArrayList<Double> x = new ArrayList<Double>();
		for (int i = 1; i <= y.length; i++) {
			x.add((double) i);
		}
		return new LinearRegressionModel(x, new ArrayList<Double>(Arrays.asList(y)));
	}

	@Test
	public void fitsLeastSquaresLineWithSlopeConfidenceInterval() {
		LinearRegressionModel model = model(2.0, 4.0, 5.0, 4.0, 5.0);
		model.compute();
		// For y = 2, 4, 5, 4, 5: Sxy = 6 and Sxx = 10 give slope 0.6, and the intercept is 4 −
		// 0.6·3 = 2.2. Syy = 6 gives r = 6/√60.
		assertArrayEquals(new double[] { 2.2, 0.6 }, model.getCoefficients(), 1e-12);
		assertEquals(6 / Math.sqrt(60), model.getCorrelationCoefficient(), 1e-12);
		// 2.2 + 0.6·6 = 5.8.
		assertEquals(5.8, model.evaluateAt(6), 1e-12);
		// residual mean square 2.4 / 3, so the slope's standard error is sqrt(0.8 / 10);
		// t(0.975, 3 degrees of freedom) = 3.182446305
		assertEquals(Math.sqrt(0.08) * 3.182446305, model.getSlopeConfidenceInterval(0.05), 1e-8);
	}

	@Test
	public void countsPointsAddedAfterConstruction() {
		LinearRegressionModel twoFirst = model(2.0, 4.0);
		LinearRegressionModel oneFirst = model(2.0);
		twoFirst.addData(3, 5);
		oneFirst.addData(2, 4);
		oneFirst.addData(3, 5);
		// Both models end with the same five points however they were split between constructor
		// and addData, so the first test's results must recur.
		for (LinearRegressionModel model : new LinearRegressionModel[] { twoFirst, oneFirst }) {
			model.addData(4, 4);
			model.addData(5, 5);
			model.compute();
			assertArrayEquals(new double[] { 2.2, 0.6 }, model.getCoefficients(), 1e-12);
			assertEquals(6 / Math.sqrt(60), model.getCorrelationCoefficient(), 1e-12);
		}
	}

	@Test
	public void refusesTooFewValuesEarlyResultsAndAlphaOutsideZeroToOne() {
		try {
			// One point cannot fit a line.
			model(1.0).compute();
			fail("one value");
		} catch (IllegalArgumentException expected) {
		}
		LinearRegressionModel model = model(1.0, 3.0, 2.0);
		try {
			model.getCoefficients();
			fail("coefficients before compute");
		} catch (IllegalStateException expected) {
		}
		// Alpha 0 and 1 both lie outside the open interval and are rejected.
		for (double alpha : new double[] { 0, 1 }) {
			try {
				model.getSlopeConfidenceInterval(alpha);
				fail("alpha " + alpha);
			} catch (OutOfRangeException expected) {
			}
		}
	}
}
