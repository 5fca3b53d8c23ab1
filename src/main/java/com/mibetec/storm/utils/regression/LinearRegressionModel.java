package com.mibetec.storm.utils.regression;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.exception.OutOfRangeException;
import org.apache.commons.math3.exception.util.LocalizedFormats;
import org.apache.commons.math3.util.FastMath;

/**
 * A regression model that solves the simple regression. The details of the regression are
 * accumulated in an online fashion as data points are added.
 * 
 */
public class LinearRegressionModel extends RegressionModel {

    private double intercept;

    private double slope;

    private double correlationCoefficient;

    private double sumX = 0;

    private double sumXX = 0;

    private double sumY = 0;

    private double sumYY = 0;

    private double sumXY = 0;

    private long n = 0;

    private double xbar = 0;

    private double ybar = 0;

    /**
     * Construct a linear model from the given x and y values.
     * 
     * @param x
     *            x values
     * @param y
     *            y values for these x's
     */
    public LinearRegressionModel(ArrayList<Double> x, ArrayList<Double> y) {
        // Each stored pair goes through addData so the running sums start from the constructor
        // data. computed is not set here, so the coefficient getters throw until compute() runs.
        super(x, y);
        for (int i = 0; i < this.xValues.length; i++) {
            addData(this.xValues[i], this.yValues[i]);
        }

        // Initialize the model
        this.slope = 0;
        this.intercept = 0;
    }

    /**
     * Add a data point to the model so we can recalculate the regression.
     * 
     * @param x
     *            x value of the point
     * @param y
     *            y value of the point
     */
    @Override
    public void addData(double x, double y) {
        // The first point only seeds the means, and the centered sums stay zero.
        if (this.n == 0) {
            this.xbar = x;
            this.ybar = y;
        } else {
            // sumXX, sumYY and sumXY accumulate squared deviations from the running means, while
            // sumX and sumY are raw totals. Adding (0,0) then (2,2) gives fact2 0.5 and dx 2, so
            // sumXX becomes 2 and xbar becomes 1.
            double fact1 = 1.0 + this.n;
            double fact2 = this.n / (1.0 + this.n);
            double dx = x - this.xbar;
            double dy = y - this.ybar;
            this.sumXX += dx * dx * fact2;
            this.sumYY += dy * dy * fact2;
            this.sumXY += dx * dy * fact2;
            this.xbar += dx / fact1;
            this.ybar += dy / fact1;
        }
        this.sumX += x;
        this.sumY += y;
        this.n++;
    }

    @Override
    public double[] getCoefficients() {
        if (!(this.computed)) {
            throw new IllegalStateException("Model has not yet computed");
        }

        return new double[] { this.intercept, this.slope };
    }

    public double getCorrelationCoefficient() {
        if (!(this.computed)) {
            throw new IllegalStateException("Model has not yet computed");
        }

        return this.correlationCoefficient;
    }

    @Override
    public void compute() {
        // Counts every point, including those added later through addData.
        if (this.n < 2) {
            throw new IllegalArgumentException("Must have more than two values");
        }

        // If all x values are equal, sumXX is zero and the slope is infinite or NaN.
        this.slope = this.sumXY / this.sumXX;
        // The spreads come from the running sums, so they cover the same points as the slope.
        this.correlationCoefficient = this.slope * Math.sqrt(this.sumXX)
                / Math.sqrt(this.sumYY);
        // Equivalent to ybar minus slope times xbar.
        this.intercept = (this.sumY - this.slope * this.sumX) / this.n;

        this.computed = true;
    }

    @Override
    public double evaluateAt(double x) {
        if (!(this.computed)) {
            throw new IllegalStateException("Model has not yet computed");
        }
        return this.intercept + this.slope * x;
    }

    public double getSumSquaredErrors() {
        // Clamped because rounding can push the difference slightly below zero. This method and
        // the error methods below read the sums directly and need no compute().
        return FastMath.max(0d, this.sumYY - this.sumXY * this.sumXY / this.sumXX);
    }

    public double getMeanSquareError() {
        // The divisor is n - 2, so fewer than three points gives NaN.
        if (this.n < 3) {
            return Double.NaN;
        }
        return getSumSquaredErrors() / (this.n - 2);
    }

    public double getSlopeStdErr() {
        return FastMath.sqrt(getMeanSquareError() / this.sumXX);
    }

    /**
     * Returns the half-width of a two-sided interval. Alpha 0.05 uses the 0.975 quantile of a t
     * distribution with n - 2 degrees of freedom.
     */
    public double getSlopeConfidenceInterval(double alpha) throws OutOfRangeException {
        if (this.n < 3) {
            return Double.NaN;
        }
        if ((alpha >= 1) || (alpha <= 0)) {
            throw new OutOfRangeException(LocalizedFormats.SIGNIFICANCE_LEVEL, Double.valueOf(alpha),
                    Integer.valueOf(0), Integer.valueOf(1));
        }
        TDistribution distribution = new TDistribution(this.n - 2);
        return getSlopeStdErr() * distribution.inverseCumulativeProbability(1d - alpha / 2d);
    }
}
