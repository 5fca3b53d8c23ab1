/*
 * Checks each incoming tuple to see whether the stored count for the rule's dimension, key and
 * current interval bucket equals the rule's trigger, and records an event in Redis when it does.
 * The constructor reads the watch and trigger settings from the rule hash. execute finds the
 * bucket from tuple field 4, reads its count and, on a match, passes the message and the collected
 * values to createEvent. createEvent adds the rule's settings and hands the result to addEvent.
 */
package com.mibetec.storm.monitors;

import com.mibetec.storm.utils.RedisAPI;

import java.util.HashMap;
import java.util.Map;

import storm.trident.tuple.TridentTuple;

/**
 * Counts data over an interval and creates an event when the count 
 * equals the rule's trigger value.
 *
 */
public class ObserverMonitor extends AbstractEventMonitor {
	private String watch;
	private Double trigger;

	public ObserverMonitor(String rule, Map<String,String> ruleHash, RedisAPI api) {
		super(rule,ruleHash,api);
		this.eventType = "observer";
		this.watch = ruleHash.get("watch");
		this.trigger = Double.valueOf(ruleHash.get("trigger"));
	}

	public void execute(TridentTuple tuple) {
		HashMap<String,String> message = parse(tuple);
		HashMap<String,String> values = new HashMap<String,String>();
		String projectId = message.get("projectId");
		String value = message.get("value");
		String createdAt = message.get("createdAt");
		boolean event = false;
		
		String bucket = ((HashMap<String,String>) tuple.getValue(4)).get(this.interval);
		// Only the "keys" watch is handled; any other watch value leaves event false, so nothing
		// is written.
		switch(this.watch) {
			case "keys":
				double keys = this.api.getCount(projectId, this.dimension, this.key,this.interval,bucket);
				values.put("count",String.valueOf(keys));
				event = check(keys,this.trigger);
				break;
		}

		if (event) {
			values.put("value", value);
			values.put("created_at", createdAt);
			this.createEvent(message, values);
		}

	}

	public void createEvent(HashMap<String,String> message, HashMap<String,String> values) {
		String projectId = message.get("projectId");

		// Now create and enter event
		
		values.put("rule",this.rule);
		values.put("event_type",this.eventType);
		values.put("dimension",this.dimension);
		values.put("key",this.key);
		values.put("watch",this.watch);
		values.put("trigger",String.valueOf(this.trigger));
		values.put("interval",this.interval);
		this.api.addEvent(projectId, this.dimension, this.key, values);
	}

	public boolean check(double value, double trigger) {
		// Exact double equality: a count read back as 5.0 fires for trigger 5, but never once the
		// count has moved past it.
		return value == trigger;
	}

}
