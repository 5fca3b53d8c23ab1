/*
 * Unit test of ComparatorMonitor against Redis database 9. For each case it seeds a count of 5 in
 * a fresh project's day bucket and runs the monitor on one tuple naming that bucket. It then
 * checks that an event set exists exactly when the case expects one.
 */
package com.mibetec.storm.monitors;

import static org.junit.Assert.*;

import backtype.storm.tuple.Fields;

import com.mibetec.storm.utils.RedisAPI;

import java.util.HashMap;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import storm.trident.tuple.TridentTuple;
import storm.trident.tuple.TridentTupleView;

public class ComparatorMonitorTest {

	@SuppressWarnings("unchecked")
	@Test
	public void comparesCountWithThresholdByOperator() {
		RedisAPI api = new RedisAPI();
		api.setDatabase("9");
		Jedis redis = new Jedis("localhost", 6379);
		redis.select(9);
		String[][] cases = { { "<", "6", "true" }, { "<", "5", "false" }, { "<=", "5", "true" },
				{ "<=", "4", "false" }, { "=", "5", "true" }, { "=", "4", "false" }, { ">", "4", "true" },
				{ ">", "5", "false" }, { ">=", "5", "true" }, { ">=", "6", "false" }, { "!=", "4", "false" } };
		for (String[] comparison : cases) {
			// A new project per case keeps an event from an earlier case from satisfying exists.
			String project = "operators-" + UUID.randomUUID();
			// The count the monitor compares; the field is the day label also passed in the
			// tuple's buckets.
			redis.hset("hash:" + project + ":d:k:count:days", "2026-12-17", "5");
			JSONObject message = new JSONObject();
			message.put("project_id", project);
			message.put("dimension", "d");
			message.put("key", "k");
			message.put("value", "1");
			message.put("created_at", "2026-12-17 10:15:00 +0000");
			HashMap<String, String> buckets = new HashMap<String, String>();
			buckets.put("days", "2026-12-17");
			TridentTuple tuple = TridentTupleView.createFreshTuple(
					new Fields("object", "calculations", "intervals", "timestamp", "buckets"), message, "", "", "", buckets);
			HashMap<String, String> rule = new HashMap<String, String>();
			rule.put("dimension", "d");
			rule.put("key", "k");
			rule.put("interval", "days");
			rule.put("calculation", "count");
			rule.put("threshold", comparison[1]);
			rule.put("operator", comparison[0]);

			new ComparatorMonitor("rule:" + project + ":comparator:1", rule, api).execute(tuple);
			assertEquals("5 " + comparison[0] + " " + comparison[1], Boolean.valueOf(comparison[2]),
					redis.exists(project + ":d:k:set"));
		}
	}
}
