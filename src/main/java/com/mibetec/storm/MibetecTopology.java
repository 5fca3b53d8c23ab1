/*
 * Builds and runs a Trident topology that reads JSON messages from a RabbitMQ queue, validates and
 * stores each one, derives its calculation list, intervals, timestamp and time buckets, then fans
 * out into one branch per calculation type. Each branch after the boxplot step projects the same
 * five fields, drops messages whose calculation list lacks its type, runs that type's persistence
 * function and passes the result to EventMonitorFunction for rule checks. main submits the
 * topology to an in-process LocalCluster.
 */
package com.mibetec.storm;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.LocalDRPC;
import backtype.storm.generated.StormTopology;
import backtype.storm.tuple.Fields;

import com.lanralor.storm.amqp.SharedQueueWithBinding;
import com.lanralor.storm.spout.AMQPSpout;
import com.mibetec.storm.bolts.filters.CalculationFilter;
import com.mibetec.storm.bolts.filters.JSONValidationFilter;
import com.mibetec.storm.bolts.functions.BucketFunction;
import com.mibetec.storm.bolts.functions.EventMonitorFunction;
import com.mibetec.storm.bolts.functions.ParseJSONFunction;
import com.mibetec.storm.bolts.functions.calculations.AggregatePersistenceFunction;
import com.mibetec.storm.bolts.functions.calculations.AveragePersistenceFunction;
import com.mibetec.storm.bolts.functions.calculations.BoxplotPersistenceFunction;
import com.mibetec.storm.bolts.functions.calculations.CountPersistenceFunction;
import com.mibetec.storm.bolts.functions.calculations.GenericPersistenceFunction;
import com.mibetec.storm.bolts.functions.calculations.LinearRegressionPersistenceFunction;
import com.mibetec.storm.bolts.functions.calculations.OrderKeysPersistenceFunction;
import com.mibetec.storm.bolts.functions.calculations.StandardDeviationPersistenceFunction;
import com.mibetec.storm.scheme.SimpleJSONScheme;

import java.io.IOException;

import storm.trident.Stream;
import storm.trident.TridentTopology;

public class MibetecTopology{
	/**
	 * Connection settings for the AMQP broker handed to the spout; they are fixed static values,
	 * not read from configuration or arguments.
	 */
	static String host = "localhost";
	static int port = 5672;
	static String username = "guest";
	static String password = "guest";
	static String vhost = "/";


	public static StormTopology buildTopology (LocalDRPC drpc) throws IOException{
		TridentTopology topology = new TridentTopology();	
		SharedQueueWithBinding queue = new SharedQueueWithBinding("messages", "","messages");
		// The spout's scheme must emit a field named "object", since every step below selects it
		// and the shown operations read the message at position 0.
		AMQPSpout spout = new AMQPSpout(host,port,username,password,vhost,queue,new SimpleJSONScheme());
		Stream mainStream;
		Stream baseStream;
		Stream orderStream;
		Stream boxPlotStream;
		Stream countStream;
		Stream sumStream;
		Stream averageStream;
		Stream standardDeviationStream;

		mainStream = topology.newStream("spout", spout);  

		// Each step appends its output field, so the input lists grow step by step; "object" stays
		// first in each list because the filters and functions read the message with getValue(0).
		// Invalid messages are dropped before GenericPersistenceFunction stores anything, and the
		// ParseJSONFunction outputs are text, so "calculations" holds JSON text such as
		// ["count","sum"].
		baseStream = mainStream
				// Validate JSON message
				.each(new Fields("object"),
						new JSONValidationFilter())
						
				// Save to persistence
				.each(new Fields("object"),
						new GenericPersistenceFunction(),
						new Fields("result"))
						
				// Get Calculations to run
				.each(new Fields("object","result"),
						new ParseJSONFunction("calculation"), 
						new Fields("calculations"))
						
				// Get Intervals
				.each(new Fields("object","result","calculations"), 
						new ParseJSONFunction("interval"), 
						new Fields("intervals"))

				// Get Timestamp
				.each(new Fields("object","result","calculations","intervals"),
						new ParseJSONFunction("created_at"), 
						new Fields("timestamp"))
						
				// categorize message into time buckets
				.each(new Fields("object","result","calculations","intervals","timestamp"), 
						new BucketFunction(), 
						new Fields("buckets"));

		// OrderKeys Stream
		orderStream = baseStream
						.project(new Fields("object","calculations","intervals","timestamp","buckets"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new OrderKeysPersistenceFunction(), 
								new Fields("orderedKey_result"));
		
		// Projecting drops "result" and "orderedKey_result", so the boxplot step and the branches
		// below see only the five shared fields. Neither the order-key step nor the boxplot step
		// checks the calculation list, so both run for every valid message.
		boxPlotStream = orderStream
						// Calculate boxplot
						.project(new Fields("object","calculations","intervals","timestamp","buckets"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new BoxplotPersistenceFunction(), 
								new Fields("boxplot_result"));

		// EventMonitorFunction reads the bucket map with getValue(4), so "buckets" must stay fifth
		// in its input list; inserting a field before it would hand the monitor the wrong value.
		countStream = boxPlotStream
						// Count
						.project(new Fields("object","calculations","intervals","timestamp","buckets"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"), 
								new CalculationFilter("count"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new CountPersistenceFunction(), 
								new Fields("count_result"))
								
						// Process Count events
						.each(new Fields("object","calculations","intervals","timestamp","buckets","count_result"),
								new EventMonitorFunction("count"), 
								new Fields("count_event"));

		// Each calculation branches off the boxplot stream, so only its own filter decides whether a
		// message reaches it. A tuple runs through the branches in the order they are added, so the
		// regression reads the count and sum already written for its own message.
		sumStream = boxPlotStream
						// Aggregate event values
						.project(new Fields("object","calculations","intervals","timestamp","buckets"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new CalculationFilter("sum"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new AggregatePersistenceFunction(), 
								new Fields("sum_result")) 
						
						// Process Aggregation events
						.each(new Fields("object","calculations","intervals","timestamp","buckets","sum_result"),
								new EventMonitorFunction("sum"), 
								new Fields("sum_event"));
		
		// A message listing several calculations, such as ["count","average"], passes both the
		// count and average filters and is processed by each branch separately.
		averageStream = boxPlotStream
						// calculate average
						.project(new Fields("object","calculations","intervals","timestamp","buckets"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new CalculationFilter("average"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new AveragePersistenceFunction(), 
								new Fields("average_result"))	
								
						// Process Average events
						.each(new Fields("object","calculations","intervals","timestamp","buckets","average_result"),
								new EventMonitorFunction("average"), 
								new Fields("average_event"));
		
		// The type string must match both the entry in the message's calculation list and the
		// calculation name EventMonitorFunction uses for its rule lookup.
		standardDeviationStream = boxPlotStream
						// calculate standard deviation
						.project(new Fields("object","calculations","intervals","timestamp","buckets"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new CalculationFilter("standard_deviation"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new StandardDeviationPersistenceFunction(), 
								new Fields("sd_result"))	
								
						// Process Standard Deviation events
						.each(new Fields("object","calculations","intervals","timestamp","buckets","sd_result"),
								new EventMonitorFunction("standard_deviation"), 
								new Fields("sd_event"));
		
		// The result is not kept in a variable, yet the branch is still built because Trident
		// records each stream in the topology when it is created.
		boxPlotStream
						// calculate linear regression
						.project(new Fields("object","calculations","intervals","timestamp","buckets"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new CalculationFilter("linear_regression"))
						.each(new Fields("object","calculations","intervals","timestamp","buckets"),
								new LinearRegressionPersistenceFunction(), 
								new Fields("regression_result"))	
								
						// Process the regression events
						.each(new Fields("object","calculations","intervals","timestamp","buckets","regression_result"),
								new EventMonitorFunction("linear_regression"), 
								new Fields("r_event"));
		

		// build() turns the recorded stream graph into a StormTopology for submission.
		return topology.build();	
	}

	/**
	 * Runs the topology inside this JVM on a LocalCluster under the name "prototype".
	 */
	public static void main (String[] args) throws Exception{
		Config config = new Config();
		// With debug off, Storm does not log every emitted tuple.
		config.setDebug(false);
		LocalDRPC drpc = new LocalDRPC();
		LocalCluster cluster = new LocalCluster();
		cluster.submitTopology("prototype",config, buildTopology(drpc));
	}
}
