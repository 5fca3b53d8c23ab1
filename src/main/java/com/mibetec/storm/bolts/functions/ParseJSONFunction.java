/*
 * Emits one field holding the text form of the message's value under the configured key.
 */
package com.mibetec.storm.bolts.functions;

import backtype.storm.tuple.Values;

import org.json.simple.JSONObject;

import storm.trident.operation.BaseFunction;
import storm.trident.operation.TridentCollector;
import storm.trident.tuple.TridentTuple;

public class ParseJSONFunction extends BaseFunction {
	private String key;
	
	public ParseJSONFunction(String key){
		this.key = key;
	}
	
	public String parse(TridentTuple tuple){
		JSONObject message = (JSONObject) tuple.getValue(0);
		// toString turns a json-simple array into its JSON text, so an interval list comes out as
		// ["days","hours"], not a list.
		return message.get(key).toString();
	}
	
	public void execute(TridentTuple tuple, TridentCollector collector) {
		collector.emit(new Values(parse(tuple)));
	}
}
