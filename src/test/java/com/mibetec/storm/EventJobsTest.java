/*
 * End-to-end checks of the rule monitors. Rules are stored as Redis hashes and listed in a
 * per-project, per-interval set; messages are then published through the harness, and after drain
 * the raised events are read back. An event is a hash at project:dimension:key:<id>, with each id
 * listed in the set project:dimension:key:set. Its fields echo the rule, the triggering message
 * and the calculated value that fired it.
 */
package com.mibetec.storm;

import static com.mibetec.storm.TopologyHarness.*;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventJobsTest {
	/**
	 * Both timestamps are a minute apart inside one day bucket.
	 */
	private static final String FIRST = "2026-12-17 10:15:00 +0000";
	private static final String SECOND = "2026-12-17 10:16:00 +0000";
	private static final String DAYS = "[\"days\"]";

	@BeforeClass
	public static void startTopology() throws Exception {
		start();
	}

	/**
	 * Pairs consecutive arguments as field and value: hash("a", "1", "b", "2") gives {a=1, b=2}.
	 * An odd count throws.
	 */
	private static Map<String, String> hash(String... fields) {
		Map<String, String> hash = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			hash.put(fields[i], fields[i + 1]);
		}
		return hash;
	}

	/** Stores a rule hash and lists it under its project's rules for the interval. */
	private static void rule(String ruleKey, String interval, String... fields) {
		redis.hmset(ruleKey, hash(fields));
		// The project is the second colon-separated part of the rule key, so rule:cmp:comparator:0
		// is listed in set:cmp:rules:days.
		redis.sadd("set:" + ruleKey.split(":")[1] + ":rules:" + interval, ruleKey);
	}

	private static Map<String, String> onlyEvent(String projectDimensionKey) {
		Set<String> primaryKeys = redis.smembers(projectDimensionKey + ":set");
		// Fails unless exactly one event exists for this project, dimension and key.
		assertEquals(1, primaryKeys.size());
		return redis.hgetAll(projectDimensionKey + ":" + primaryKeys.iterator().next());
	}

	@Test
	public void comparatorRuleRaisesEventOnItsDimensionAndKeyOnly() throws Exception {
		String[] countAtLeastTwo = { "interval", "days", "calculation", "count", "threshold", "2", "operator", ">=" };
		String[][] dimensionAndKey = { { "d", "k" }, { "other", "k" }, { "d", "other" } };
		for (int i = 0; i < dimensionAndKey.length; i++) {
			rule("rule:cmp:comparator:" + i, "days", "dimension", dimensionAndKey[i][0], "key", dimensionAndKey[i][1]);
			// Adds the shared comparison fields to the hash that rule() already filled with
			// dimension and key.
			redis.hmset("rule:cmp:comparator:" + i, hash(countAtLeastTwo));
		}

		publish(message("cmp", "d", "k", "5", FIRST, "[\"count\"]", DAYS));
		drain();
		// After one message the count is 1, below the threshold 2, so nothing fires.
		assertFalse(redis.exists("cmp:d:k:set"));
		publish(message("cmp", "d", "k", "7", SECOND, "[\"count\"]", DAYS));
		drain();
		// Only rule 0 matches d and k. Threshold and count come back as doubles, while value and
		// created_at are copied from the second message.
		assertEquals(hash("rule", "rule:cmp:comparator:0", "event_type", "comparator", "dimension", "d", "key", "k",
				"calculation", "count", "threshold", "2.0", "operator", ">=", "interval", "days", "count", "2.0",
				"value", "7", "created_at", SECOND), onlyEvent("cmp:d:k"));
		// Rules for another dimension or key do not fire on messages for d and k.
		assertFalse(redis.exists("cmp:other:k:set"));
		assertFalse(redis.exists("cmp:d:other:set"));
	}

	@Test
	public void observerRuleRaisesEventWhenCountEqualsTrigger() throws Exception {
		rule("rule:obs:observer:1", "days", "dimension", "d", "key", "k", "interval", "days", "watch", "keys",
				"trigger", "2");
		publish(message("obs", "d", "k", "5", FIRST, "[\"count\"]", DAYS));
		drain();
		// The observer fires only once the count reaches the trigger 2.
		assertFalse(redis.exists("obs:d:k:set"));
		publish(message("obs", "d", "k", "7", SECOND, "[\"count\"]", DAYS));
		drain();
		assertEquals(hash("rule", "rule:obs:observer:1", "event_type", "observer", "dimension", "d", "key", "k",
				"watch", "keys", "trigger", "2.0", "interval", "days", "count", "2.0", "value", "7",
				"created_at", SECOND), onlyEvent("obs:d:k"));
	}

	@Test
	public void keepsOneEventPerInterval() throws Exception {
		for (String interval : new String[] { "days", "hours" }) {
			rule("rule:once:comparator:" + interval, interval, "dimension", "d", "key", "k", "interval", interval,
					"calculation", "count", "threshold", "1", "operator", ">=");
		}
		publish(message("once", "d", "k", "5", FIRST, "[\"count\"]", "[\"days\",\"hours\"]"));
		publish(message("once", "d", "k", "7", SECOND, "[\"count\"]", "[\"days\",\"hours\"]"));
		drain();
		// Each message matches both rules, yet only two events exist: one per interval. The
		// TreeSet sorts the intervals into a stable string.
		assertEquals(2, redis.smembers("once:d:k:set").size());
		assertEquals("[days, hours]", new TreeSet<String>(redis.smembers("once:d:k:intervals")).toString());
	}

	@Test
	public void averageAndDeviationComparatorsReadCurrentBucket() throws Exception {
		String[][] projectAndCalculation = { { "avg", "average" }, { "sd", "standard_deviation" } };
		for (String[] pair : projectAndCalculation) {
			rule("rule:" + pair[0] + ":comparator:1", "days", "dimension", "d", "key", "k", "interval", "days",
					"calculation", pair[1], "threshold", "10", "operator", ">");
			// Each project's first value 4 stays under the threshold 10.
			publish(message(pair[0], "d", "k", "4", FIRST, "[\"" + pair[1] + "\"]", DAYS));
		}
		drain();
		assertFalse(redis.exists("avg:d:k:set"));
		assertFalse(redis.exists("sd:d:k:set"));
		for (String[] pair : projectAndCalculation) {
			publish(message(pair[0], "d", "k", "30", SECOND, "[\"" + pair[1] + "\"]", DAYS));
		}
		drain();
		// The average of 4 and 30 is 17, above 10.
		assertEquals("17.0", onlyEvent("avg:d:k").get("average"));
		// Mean 17 and deviations ±13 give population variance 169, so the deviation is 13, above
		// 10.
		assertEquals("13.0", onlyEvent("sd:d:k").get("standard_deviation"));
	}
}
