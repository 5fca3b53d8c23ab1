package com.mibetec.storm.bolts.functions;

import backtype.storm.tuple.Values;

import com.mibetec.storm.monitors.AbstractEventMonitor;
import com.mibetec.storm.monitors.ComparatorMonitor;
import com.mibetec.storm.monitors.ObserverMonitor;
import com.mibetec.storm.utils.RedisAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

import storm.trident.operation.BaseFunction;
import storm.trident.operation.TridentCollector;
import storm.trident.operation.TridentOperationContext;
import storm.trident.tuple.TridentTuple;

/**
 * Execute a function based on the type of event that is received
 */
public class EventMonitorFunction extends BaseFunction{
	private RedisAPI api;
	private String calculation;
	
	public EventMonitorFunction(String calculation){
		this.calculation = calculation;
	}
	
	/**
	 * Create the Redis API used to look up and apply rules
	 */
	@Override  
	public void prepare(Map conf, TridentOperationContext context) {
		// Set here rather than in the constructor, so the field is still null when the function is
		// serialized with the topology.
		api = new RedisAPI(); 
	}
	 
	@SuppressWarnings("unchecked")
	public void execute(TridentTuple tuple, TridentCollector collector) {
		JSONObject message = (JSONObject) tuple.getValue(0);
		String dbnumber = message.get("dbnumber").toString();
		String projectId = message.get("project_id").toString();
		String dimension = message.get("dimension").toString();
		String key = message.get("key").toString();
		// Position 4 must hold "buckets", which the topology's input field lists keep in place.
		HashMap<String,String> buckets = (HashMap<String,String>) tuple.getValue(4);
		
		// Each message names its own database, so the selection is reset on every tuple.
		api.setDatabase(dbnumber);
		
		for(String interval: buckets.keySet()){
			// Only the interval name selects rules; the bucket value itself travels on inside the
			// tuple.
			Set<String> rules = api.getProjectIntervalRules(projectId, dimension, key, calculation, interval);
			
			for(String rule: rules){
				HashMap<String,String> ruleHash = (HashMap<String, String>) api.getRuleHash(rule);
				applyRule(rule,ruleHash,tuple,dimension,key);
			}
		}
		// Emits true whether or not any rule matched.
		collector.emit(new Values(true));
	}
	
	/**
	 * Per rule apply the actions
	 * @param ruleKey
	 * @param ruleHash
	 * @param tuple
	 * @param dimension
	 * @param key
	 */
	public boolean applyRule(String ruleKey, HashMap<String,String> ruleHash, TridentTuple tuple, String dimension, String key){ 
		boolean apply = false;
		String ruleType = identifyRule(ruleKey);
		AbstractEventMonitor eventMonitor = null;
		
		switch (ruleType){ // identify if it's a comparator or an observer
		case "comparator":
			// only apply if the event mentions the key and dimension
			if(ruleHash.get("dimension").equals(dimension) && ruleHash.get("key").equals(key)){
				eventMonitor = new ComparatorMonitor(ruleKey,ruleHash,api);
				eventMonitor.execute(tuple);
			}
			break;
		case "observer":
			// watch aggregate ignoring key
			if(ruleHash.get("dimension").equals(dimension)){
				eventMonitor = new ObserverMonitor(ruleKey,ruleHash,api);
				eventMonitor.execute(tuple);
			}
			break;
		default:
			break;
		}
		return apply;
	}
	
	/**
	 * Identify if a rule is either comparator or observer
	 * @param ruleKey
	 * @return
	 */
	private String identifyRule(String ruleKey){
		// The rule type is the third colon-separated part, e.g. "a:b:observer" gives observer;
		// fewer parts throw ArrayIndexOutOfBoundsException.
		String[] array = ruleKey.split(":");
		return array[2];
	}
	
	
}
