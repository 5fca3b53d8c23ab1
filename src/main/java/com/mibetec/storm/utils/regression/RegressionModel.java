package com.mibetec.storm.utils.regression;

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
        this.xValues = toArray(x);
        this.yValues = toArray(y);
    }

    private static double[] toArray(ArrayList<Double> list) {
        double[] array = new double[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    public abstract void addData(double x, double y);

    public abstract double[] getCoefficients();

    public abstract void compute();

    public abstract double evaluateAt(double x);
}
