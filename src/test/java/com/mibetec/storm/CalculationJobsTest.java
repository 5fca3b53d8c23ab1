/*
 * End-to-end checks of the calculation chain. Each test publishes JSON messages through
 * TopologyHarness, calls drain so every earlier message has been processed, then reads the Redis
 * keys the topology wrote. Each test uses its own project id, so the tests share one topology and
 * database without reading each other's keys. Most keys run type, project, dimension, key, then
 * calculation or interval, with the bucket label as hash field or key suffix.
 */
package com.mibetec.storm;

import static com.mibetec.storm.TopologyHarness.*;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class CalculationJobsTest {
	/**
	 * All messages sharing this timestamp fall into the same bucket of each interval.
	 */
	private static final String AT = "2026-12-17 10:15:07 +0000";
	private static final String DAYS = "[\"days\"]";

	@BeforeClass
	public static void startTopology() throws Exception {
		start();
	}

	/**
	 * Redis returns numbers as strings, so the hash field is parsed here.
	 */
	private static double field(String hash, String field) {
		return Double.parseDouble(redis.hget(hash, field));
	}

	@Test
	public void filesMessageUnderBucketOfEachInterval() throws Exception {
		// One message asks for every interval except weeks, to check each label format at once.
		publish(message("buckets", "d", "k", "1", AT, "[\"count\"]",
				"[\"seconds\",\"minutes\",\"hours\",\"days\",\"months\",\"years\"]"));
		// Monday 2025-12-29 lies in the first week of 2026
		publish(message("weeks", "d", "k", "1", "2025-12-29 10:00:00 +0000", "[\"count\"]", "[\"weeks\"]"));
		drain();
		// The week bucket is labelled by year and week number, without zero padding.
		assertEquals("1", redis.hget("hash:weeks:d:k:count:weeks", "2026-1"));
		String[][] expected = { { "seconds", "2026-12-17 10:15:07" }, { "minutes", "2026-12-17 10:15" },
				{ "hours", "2026-12-17 10" }, { "days", "2026-12-17" }, { "months", "2026-12" }, { "years", "2026" } };
		for (String[] bucket : expected) {
			// Each interval's hash holds a count of 1 under its own label, which is the timestamp
			// cut down to that interval.
			assertEquals(bucket[0], "1", redis.hget("hash:buckets:d:k:count:" + bucket[0], bucket[1]));
		}
	}

	@Test
	public void ordersKeysByArrivals() throws Exception {
		publish(message("order", "d", "k1", "1", AT, "[\"count\"]", "[\"hours\"]"));
		publish(message("order", "d", "k1", "2", AT, "[\"count\"]", "[\"hours\"]"));
		publish(message("order", "d", "k2", "3", AT, "[\"count\"]", "[\"hours\"]"));
		drain();
		// The set lists the hour labels in which k1 occurred; its two messages add the label once.
		assertEquals("[2026-12-17 10]", redis.smembers("set:order:d:k1:hours").toString());
		// Scores count arrivals per key in the hour bucket: k1 twice, k2 once.
		assertEquals(2.0, redis.zscore("zset:order:d:keys:hours:2026-12-17 10", "k1"), 0);
		assertEquals(1.0, redis.zscore("zset:order:d:keys:hours:2026-12-17 10", "k2"), 0);
	}

	@Test
	public void keepsQuartilesFromTheThirdValue() throws Exception {
		String quartiles = "hash:box:d:k:quartiles:days:2026-12-17";
		publish(message("box", "d", "k", "1", AT, "[\"count\"]", DAYS));
		publish(message("box", "d", "k", "2", AT, "[\"count\"]", DAYS));
		drain();
		// Raw values are listed per day bucket even before any quartiles exist.
		assertEquals(2L, (long) redis.llen("list:box:d:k:days:2026-12-17:values"));
		assertFalse(redis.exists(quartiles));

		publish(message("box", "d", "k", "9", AT, "[\"count\"]", DAYS));
		publish(message("box", "d", "k", "5", AT, "[\"count\"]", DAYS));
		drain();
		// Sorted 1, 2, 5, 9; quartile p lies at position p * (n + 1) between the values.
		assertEquals(-8.875, field(quartiles, "lower_fence"), 1e-9);
		assertEquals(1.25, field(quartiles, "Q1"), 1e-9);
		assertEquals(3.5, field(quartiles, "median"), 1e-9);
		assertEquals(8.0, field(quartiles, "Q3"), 1e-9);
		assertEquals(18.125, field(quartiles, "upper_fence"), 1e-9);
	}

	@Test
	public void countsOnlyMessagesAskingForCount() throws Exception {
		publish(message("count", "d", "k", "1", AT, "[\"count\"]", DAYS));
		publish(message("count", "d", "k", "1", AT, "[\"count\"]", DAYS));
		publish(message("count", "d", "k", "1", AT, "[\"average\"]", DAYS));
		drain();
		// All three messages are listed as values, whatever calculations they ask for.
		assertEquals(3L, (long) redis.llen("list:count:d:k:days:2026-12-17:values"));
		// Only the two messages naming count are counted.
		assertEquals("2", redis.hget("hash:count:d:k:count:days", "2026-12-17"));
	}

	@Test
	public void sumsValues() throws Exception {
		publish(message("sum", "d", "k", "1.5", AT, "[\"count\",\"sum\"]", DAYS));
		publish(message("sum", "d", "k", "2.25", AT, "[\"count\",\"sum\"]", DAYS));
		drain();
		// 1.5 + 2.25 = 3.75.
		assertEquals(3.75, field("hash:sum:d:k:sum:days", "2026-12-17"), 1e-9);
	}

	@Test
	public void averagesValues() throws Exception {
		publish(message("average", "d", "k", "4", AT, "[\"count\",\"sum\",\"average\"]", DAYS));
		publish(message("average", "d", "k", "8", AT, "[\"count\",\"sum\",\"average\"]", DAYS));
		publish(message("average-alone", "d", "k", "5", AT, "[\"average\"]", DAYS));
		drain();
		// (4 + 8) / 2 = 6.
		assertEquals(6.0, field("hash:average:d:k:average:days", "2026-12-17"), 1e-9);
		// A message asking only for average, without count or sum, still gets one: 5 from its
		// single value.
		assertEquals(5.0, field("hash:average-alone:d:k:average:days", "2026-12-17"), 1e-9);
	}

	@Test
	public void keepsPopulationStandardDeviation() throws Exception {
		String calculations = "[\"count\",\"sum\",\"average\",\"standard_deviation\"]";
		publish(message("deviation", "d", "k", "1", AT, calculations, DAYS));
		publish(message("deviation", "d", "k", "3", AT, calculations, DAYS));
		drain();
		// Values 1 and 3 have mean 2 and squared deviations 1 and 1. The population variance 2/2 =
		// 1 gives deviation 1; a sample deviation would be √2.
		assertEquals(1.0, field("hash:deviation:d:k:standard_deviation:days", "2026-12-17"), 1e-9);
	}

	@Test
	public void regressesSevenDailyBucketsInTimeOrder() throws Exception {
		String regression = "hash:regression:d:k:linear_regression:days:";
		for (int day = 1; day <= 7; day++) {
			// Before day 7 is published only six daily buckets exist, so no regression may be
			// stored yet.
			if (day == 7) {
				drain();
				assertFalse("six buckets are too few", redis.exists(regression + "values"));
			}
			// day n holds n messages of value n
			for (int i = 0; i < day; i++) {
				// The day is appended as a single digit, so the loop must stay below day 10.
				publish(message("regression", "d", "k", String.valueOf(day), "2026-12-0" + day + " 12:00:00 +0000", ALL, DAYS));
			}
		}
		drain();
		Map<String, String> counts = redis.hgetAll(regression + "counts");
		// The counts n against x = 1..7 lie on y = x: slope 1, intercept 0, correlation 1, and
		// zero residuals give an interval width of 0.
		assertEquals(1.0, Double.parseDouble(counts.get("slope")), 1e-9);
		assertEquals(0.0, Double.parseDouble(counts.get("intercept")), 1e-9);
		assertEquals(1.0, Double.parseDouble(counts.get("correlation")), 1e-9);
		assertEquals(0.0, Double.parseDouble(counts.get("ci_95")), 1e-9);
		// Each day holds only the value n, so the values series also has slope 1.
		assertEquals(1.0, field(regression + "values", "slope"), 1e-9);
		// sums are n * n: least squares over x = 1..7 gives slope 8 and intercept -12
		assertEquals(8.0, field(regression + "sums", "slope"), 1e-9);
		// Sxy = Σx³ − 4Σx² = 784 − 560 = 224 and Sxx = 28, so the slope is 8. The mean of the sums
		// is 140/7 = 20, so the intercept is 20 − 8·4 = −12.
		assertEquals(-12.0, field(regression + "sums", "intercept"), 1e-9);
		// The sums hash must hold exactly six fields.
		assertEquals(6, redis.hgetAll(regression + "sums").size());
	}
}
