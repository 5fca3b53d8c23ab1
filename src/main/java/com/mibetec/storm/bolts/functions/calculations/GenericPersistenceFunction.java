/*
 * Registers a message's project, dimension, key and raw value in Redis, then records which
 * calculations apply to the key and at which intervals. Unlike the bucket-based functions, it
 * reads only the JSON in field 0 and no bucket map. One true is emitted per tuple.
 */
package com.mibetec.storm.bolts.functions.calculations;

import backtype.storm.tuple.Values;

import com.mibetec.storm.utils.RedisAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import storm.trident.operation.BaseFunction;
import storm.trident.operation.TridentCollector;
import storm.trident.operation.TridentOperationContext;
import storm.trident.tuple.TridentTuple;

public class GenericPersistenceFunction extends BaseFunction {
	
	private RedisAPI api;
    
    public void prepare(Map conf, TridentOperationContext context) 
	{
        api = new RedisAPI();
	}
	
	private void persist(TridentTuple tuple)
	{
		JSONObject message = (JSONObject)tuple.getValue(0);
		String projectId = message.get("project_id").toString();
		String dimension = message.get("dimension").toString();
		String key = message.get("key").toString();
		String value = message.get("value").toString();
        String created_at = message.get("created_at").toString();
        // Brackets and double quotes are stripped and the rest is split on commas, so the text
        // ["mean","count"] gives mean and count. A space after a comma is not trimmed and stays on
        // the next item.
        List<String> calculations = new ArrayList<String>(Arrays.asList(message.get("calculation").toString().replace("[", "").replace("]", "").replace("\"", "").split(",")));
        List<String> intervals = new ArrayList<String>(Arrays.asList(message.get("interval").toString().replace("[", "").replace("]", "").replace("\"", "").split(",")));
        String dbnumber = message.get("dbnumber").toString();
		
		api.setDatabase(dbnumber);
		
        // Registration runs from the outside in: project first, then dimension, then key, and
        // finally the value with its created_at stamp.
        api.addProject(projectId);
        api.addProjectDimension(projectId, dimension);
        api.addDimensionKey(projectId, dimension, key);
        api.addValue(projectId, dimension, key, value, created_at);

        // The loops are nested so every calculation is paired with every interval; two
        // calculations and three intervals give six periodicity calls.
        for (String calculation : calculations) {
            api.addKeyCalculation(projectId, dimension, key, calculation);

            for (String interval : intervals)
                api.addCalculationPeriodicity(projectId, dimension, key, calculation, interval);

        }
	}

    public void execute(TridentTuple tuple, TridentCollector collector)
    {
        persist(tuple);
        collector.emit(new Values(true));
    }
}
