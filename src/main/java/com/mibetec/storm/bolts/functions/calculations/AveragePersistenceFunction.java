/*
 * Recomputes the mean of the values already stored under each of a tuple's interval buckets and
 * writes it back. The Redis client is built once in prepare and reused across tuples, so
 * setDatabase is called for each message to point it at that message's database before any read.
 * Execute emits one true per tuple.
 */
package com.mibetec.storm.bolts.functions.calculations;

import backtype.storm.tuple.Values;

import com.mibetec.storm.utils.MathUtils;
import com.mibetec.storm.utils.RedisAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import storm.trident.operation.BaseFunction;
import storm.trident.operation.TridentCollector;
import storm.trident.operation.TridentOperationContext;
import storm.trident.tuple.TridentTuple;

public class AveragePersistenceFunction extends BaseFunction {
    private RedisAPI api;

    public void prepare(Map conf, TridentOperationContext context) {
        api = new RedisAPI();
    }

    private void persist(TridentTuple tuple) {
        JSONObject message = (JSONObject) tuple.getValue(0);
        String dbnumber = message.get("dbnumber").toString();

        String projectId = message.get("project_id").toString();
        String dimension = message.get("dimension").toString();
        String key = message.get("key").toString();
        HashMap<String, String> buckets = (HashMap<String, String>) tuple.getValue(4);
        api.setDatabase(dbnumber);

        for (String interval: buckets.keySet()) {
            String timestamp = buckets.get(interval);
            List<Double> values = api.getIntervalKeyValues(projectId, dimension, key, interval, timestamp);

            // An empty bucket is skipped, so no average is written for it rather than a mean over
            // zero values.
            if (values.size() != 0) {
                // MathUtils.mean takes a primitive array, so the boxed list is copied element by
                // element; for example, [2.0, 5.0] becomes {2.0, 5.0}.
                double[] target = new double[values.size()];
                for (int i=0; i < target.length; i++) {
                    target[i] = values.get(i);                // java 1.5+ style (unboxing)
                }
                Double average = MathUtils.mean(target);
                api.persistAverage(projectId, dimension, key, interval, average, timestamp);
            }
        }
    }

    public void execute(TridentTuple tuple, TridentCollector collector) {
        persist(tuple);
        collector.emit(new Values(true));
    }
}
