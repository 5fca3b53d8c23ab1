/*
 * Re-parses the message's "calculation" field from its text form into a JSON array for each tuple
 * and keeps the tuple only when that array holds the configured name.
 */
package com.mibetec.storm.bolts.filters;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import storm.trident.operation.Filter;
import storm.trident.operation.TridentOperationContext;
import storm.trident.tuple.TridentTuple;

/**
 * Keeps only messages whose calculation list contains the given calculation
 */
public class CalculationFilter implements Filter{
	private String calculation;
	
	public CalculationFilter(String calc){
		this.calculation = calc;
	}
	
	public void prepare(Map conf, TridentOperationContext context) {
		
	}

	public void cleanup() {
		
	}

	public boolean isKeep(TridentTuple tuple) {
		boolean keep = false;
		JSONParser parser = new JSONParser();
		JSONObject message = (JSONObject) tuple.getValue(0);
		String calculationString = message.get("calculation").toString();
		JSONArray calculations = new JSONArray();
		
		try {
			calculations = (JSONArray) parser.parse(calculationString);
			// contains uses String equality: with calculation "sum", ["count","sum"] keeps the
			// tuple while ["Sum"] does not.
			if(calculations.contains(calculation)){
				keep = true;
			}
		} catch (ParseException e) {
			// Text that is not valid JSON drops the message instead of failing the batch.
			keep = false;
		}
		return keep;
	}  
}
