package com.mibetec.storm.utils.regression;

import com.mibetec.storm.utils.MathUtils;

import java.util.ArrayList;

/**
 * Base of the regression models: keeps the x and y values they are built from.
 * 
 */
public abstract class RegressionModel {

    protected double[] xValues;

    protected double[] yValues;

    /**
     * Set by compute(); until then the results are not available.
     */
    protected boolean computed = false;

    public RegressionModel(ArrayList<Double> x, ArrayList<Double> y) {
        this.xValues = MathUtils.toArray(x);
        this.yValues = MathUtils.toArray(y);
    }

    public abstract void addData(double x, double y);

    public abstract double[] getCoefficients();

    public abstract void compute();

    public abstract double evaluateAt(double x);
}
