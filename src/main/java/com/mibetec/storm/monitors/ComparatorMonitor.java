package com.mibetec.storm.monitors;

import com.mibetec.storm.utils.RedisAPI;

import java.util.HashMap;
import java.util.Map;

import storm.trident.tuple.TridentTuple;

/**
 * The ComparatorMonitor class inherits from our AbstractEventMonitor class and 
 * is instantiated from a rule hash.
 * 
 * We will receive a tuple with each incoming message. Among the data 
 * available to us in the tuple is a hash of interval buckets. We will use 
 * the calculation and interval specified by the input rule to determine 
 * from which redis hash to pull data, and compare that value against the 
 * rule's threshold using the rule's operator.
 *
 */
public class ComparatorMonitor extends AbstractEventMonitor {
	final static String LESS_THAN = "<";
	final static String LESS_THAN_OR_EQUAL = "<=";
	final static String EQUAL = "=";
	final static String GREATER_THAN = ">";
	final static String GREATER_THAN_OR_EQUAL = ">=";
	private String calculation;
	private Double threshold;
	private String operator;

	public ComparatorMonitor(String rule, Map<String,String> ruleHash, RedisAPI api) {
		super(rule,ruleHash,api);
		this.eventType = "comparator";
		this.calculation = ruleHash.get("calculation");
		// A missing threshold makes Double.valueOf throw NullPointerException, and a non-numeric
		// one throws NumberFormatException, so the rule cannot be built.
		this.threshold = Double.valueOf(ruleHash.get("threshold"));
		this.operator = ruleHash.get("operator");
	}

	public void execute(TridentTuple tuple) {
		HashMap<String,String> message = parse(tuple);
		HashMap<String,String> values = new HashMap<String,String>();
		String projectId = message.get("projectId");
		String value = message.get("value");
		String createdAt = message.get("createdAt");
		boolean event = false;
		
		// Tuple field 4 maps each interval name to its current bucket. The rule's interval picks
		// the bucket whose count, sum, average or standard deviation is read.
		String bucket = ((HashMap<String,String>) tuple.getValue(4)).get(this.interval);
		// A null calculation makes the switch throw NullPointerException. An unmatched
		// calculation, or linear_regression, leaves event false, so no event is written.
		switch(this.calculation) {
			case "count":
				double count = this.api.getCount(projectId, this.dimension, this.key,this.interval,bucket);
				values.put("count",String.valueOf(count));
				event = compare(count,this.threshold,this.operator);
				break;
			case "sum":
				double sum = this.api.getSum(projectId, this.dimension, this.key,this.interval,bucket);
				values.put("sum",String.valueOf(sum));
				event = compare(sum,this.threshold,this.operator);
				break;
			case "average":
				double average = this.api.getAverage(projectId, this.dimension, this.key,this.interval,bucket);
				values.put("average",String.valueOf(average));
				event = compare(average,this.threshold,this.operator);
				break;
			case "standard_deviation":
				double standardDeviation = this.api.getStandardDeviation(projectId, this.dimension, this.key,this.interval,bucket);
				values.put("standard_deviation",String.valueOf(standardDeviation));
				event = compare(standardDeviation,this.threshold,this.operator);
				break;
			case "linear_regression":
				break;
		}

		if (event) {
			values.put("value", value);
			values.put("created_at", createdAt);
			this.createEvent(message, values);
		}

	}

	/**
	 * Adds the rule's settings to the computed value and the message's value and created_at.
	 * addEvent then keeps at most one event per interval for this project, dimension and key.
	 */
	public void createEvent(HashMap<String,String> message, HashMap<String,String> values) {
		String projectId = message.get("projectId");
		
		// Now create and enter event
		
		values.put("rule",this.rule);
		values.put("event_type",this.eventType);
		values.put("dimension",this.dimension);
		values.put("key",this.key);
		values.put("calculation",this.calculation);
		values.put("threshold",String.valueOf(this.threshold));
		values.put("operator",this.operator);
		values.put("interval",this.interval);
		this.api.addEvent(projectId, this.dimension, this.key, values);
	}

	/**
	 * Returns how many standard deviations the value lies from the mean: value 14, average 10 and
	 * deviation 2 give 2.0. A deviation of 0 gives an infinite or NaN result.
	 */
	private double calculate(double value, double average, double standardDeviation) {
		// number of standard deviations the value lies from the mean
		double standardDeviationsFromMean = (value-average)/standardDeviation;
		return standardDeviationsFromMean;		
	}

	/**
	 * An operator that matches none of the five cases returns false. "=" is exact double equality,
	 * so 0.1 + 0.2 does not equal a threshold of 0.3, while whole-number counts compare exactly.
	 */
	private boolean compare(double value, double threshold, String operator) {
		boolean result = false;

		switch(operator) {
			case LESS_THAN:
				if (value < threshold) {result=true;}
				break;
			case LESS_THAN_OR_EQUAL:
				if (value <= threshold) {result=true;}
				break;
			case EQUAL:
				if (value == threshold) {result=true;}
				break;
			case GREATER_THAN:
				if (value > threshold) {result=true;}
				break;
			case GREATER_THAN_OR_EQUAL:
				if (value >= threshold) {result=true;}
				break;
		}

		return result;
	}

}
