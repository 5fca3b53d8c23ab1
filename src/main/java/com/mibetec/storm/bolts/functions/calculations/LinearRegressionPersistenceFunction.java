/*
 * Fits straight-line trends over the per-bucket history of a key for each interval in the tuple.
 * For every interval it loads bucket sums and counts, derives a per-bucket mean, and runs
 * calculateLinearRegression three times: on those means, on the counts and on the sums, each
 * stored under its own variable label. A fit needs at least seven buckets, and shorter histories
 * are skipped silently. Each tuple ends with one emitted true.
 */
package com.mibetec.storm.bolts.functions.calculations;

import backtype.storm.tuple.Values;

import com.mibetec.storm.utils.RedisAPI;
import com.mibetec.storm.utils.regression.LinearRegressionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONObject;

import storm.trident.operation.BaseFunction;
import storm.trident.operation.TridentCollector;
import storm.trident.operation.TridentOperationContext;
import storm.trident.tuple.TridentTuple;

public class LinearRegressionPersistenceFunction extends BaseFunction {
    private RedisAPI api;
    
    public void prepare(Map conf, TridentOperationContext context)
	{
        api = new RedisAPI();
	}

    private void persist(TridentTuple tuple)
    {
        JSONObject message = (JSONObject) tuple.getValue(0);
        String dbnumber = message.get("dbnumber").toString();

        String projectId = message.get("project_id").toString();
        String dimension = message.get("dimension").toString();
        String key = message.get("key").toString();
        HashMap<String, String> buckets = (HashMap<String, String>) tuple.getValue(4);
        api.setDatabase(dbnumber);

        for (String interval : buckets.keySet())
        {
            // Only the interval name is used from the bucket map; the whole bucket history for
            // that interval is read, not just the current timestamp.
            Map<String, String> sumHash = api.getBucketSums(projectId, dimension, key, interval);
            Map<String, String> countHash = api.getBucketCounts(projectId, dimension, key, interval);
            Map<String, String> values = new TreeMap<String, String>();

            // Buckets are taken from the counts, so a bucket that has a sum but no count gets no
            // mean.
            for (String bucket : countHash.keySet())
            {
                String countString = countHash.get(bucket) == null ? "1" : countHash.get(bucket);
                // Null entries fall back to 1. For example, a sum of 12 over a count of 4 stores
                // "3.0", and a missing sum with a count of 4 stores "0.25".
                String sumString = sumHash.get(bucket) == null ? "1" : sumHash.get(bucket);
                Double count = Double.valueOf(countString);
                Double sum = Double.valueOf(sumString);
                values.put(bucket, String.valueOf(sum/count));
            }

            calculateLinearRegression(projectId, dimension, key, interval, values, "values");
            calculateLinearRegression(projectId, dimension, key, interval, countHash, "counts");
            calculateLinearRegression(projectId, dimension, key, interval, sumHash, "sums");
        }
    }

    public void execute(TridentTuple tuple, TridentCollector collector)
    {
        persist(tuple);

        collector.emit(new Values(true));
    }

    public void calculateLinearRegression(String projectId, String dimension, String key, String interval, Map<String, String> values, String variable)
    {
        int dataSize = values.size();

        // With fewer than seven points nothing is persisted for this variable.
        if (dataSize >= 7)
        {
            ArrayList<Double> xValues = new ArrayList<Double>();
            ArrayList<Double> yValues = new ArrayList<Double>();
            // x follows the buckets in time order, whatever the order of the map handed in
            ArrayList<String> data = new ArrayList<String>(new TreeMap<String, String>(values).values());

            for (int i = 0; i < dataSize; i++)
            {
                // x is the 1-based position of the bucket after its keys are sorted as strings, so
                // buckets are treated as evenly spaced whatever the gaps between their timestamps.
                xValues.add((double)i + 1);
                yValues.add(Double.parseDouble(data.get(i)));
            }

            LinearRegressionModel lrm = new LinearRegressionModel(xValues, yValues);
            lrm.compute();
            double[] coefficients = lrm.getCoefficients();
            double correlationCoefficient = lrm.getCorrelationCoefficient();

            // Slope confidence intervals at the 0.01, 0.05 and 0.10 levels occupy slots 0, 1 and
            // 2, in that order.
            double[] confidenceIntervals = new double[3];
            confidenceIntervals[0] = lrm.getSlopeConfidenceInterval(0.01);
            confidenceIntervals[1] = lrm.getSlopeConfidenceInterval(0.05);
            confidenceIntervals[2] = lrm.getSlopeConfidenceInterval(0.10);

            api.persistLinearRegression(projectId, dimension, key, interval, coefficients, confidenceIntervals, correlationCoefficient, variable);
        }
    }
}
