/*
 * Starts, at most once per JVM, a Redis connection on database 9, a RabbitMQ channel and a
 * LocalCluster running the topology. Test classes call start in @BeforeClass, then publish bodies
 * built by message and wait with await or drain. start wipes the database and purges the queue
 * before submitting, so each run begins empty.
 */
package com.mibetec.storm;

import static org.junit.Assert.fail;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.LocalDRPC;

import com.lanralor.storm.amqp.SharedQueueWithBinding;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;

/**
 * One LocalCluster running MibetecTopology for all topology tests, fed through the RabbitMQ queue
 * "messages"; results are read from the tests' own Redis database.
 */
public final class TopologyHarness {
	/**
	 * Sent as dbnumber in every message and selected on the connection, so the topology and the
	 * tests use the same database.
	 */
	public static final String DB = "9";
	/**
	 * Every calculation; used by drain and by the regression test.
	 */
	public static final String ALL = "[\"count\",\"sum\",\"average\",\"standard_deviation\",\"linear_regression\"]";
	public static Jedis redis;
	private static Channel channel;
	private static LocalCluster cluster;

	public static synchronized void start() throws Exception {
		// Later calls return at once, so all test classes share the cluster and the data.
		if (cluster != null) {
			return;
		}
		redis = new Jedis("localhost", 6379);
		redis.select(Integer.parseInt(DB));
		// flushDB clears only the selected database 9.
		redis.flushDB();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("localhost");
		channel = factory.newConnection().createChannel();
		// With no exchange there is no binding; publishing to the default exchange with routing
		// key "messages" reaches the queue by name.
		new SharedQueueWithBinding("messages", "", "messages").declare(channel);
		// Drops messages left from earlier runs.
		channel.queuePurge("messages");
		cluster = new LocalCluster();
		cluster.submitTopology("prototype", new Config(), MibetecTopology.buildTopology(new LocalDRPC()));
	}

	public static String message(String project, String dimension, String key, String value, String createdAt,
			String calculations, String intervals) {
		// Values are spliced in without escaping, while calculations and intervals go in raw as
		// JSON arrays, so arguments must not contain quotes.
		return "{\"account_id\":\"1\",\"project_id\":\"" + project + "\",\"dimension\":\"" + dimension
				+ "\",\"key\":\"" + key + "\",\"value\":\"" + value + "\",\"created_at\":\"" + createdAt
				+ "\",\"calculation\":" + calculations + ",\"interval\":" + intervals + ",\"dbnumber\":\"" + DB + "\"}";
	}

	public static void publish(String body) throws Exception {
		channel.basicPublish("", "messages", null, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is 90 seconds; fail throws AssertionError, which ends the loop.
		long deadline = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Publishes a message of its own and waits until it has passed the chain, so that every
	 * message published before it has been processed too.
	 */
	public static void drain() throws Exception {
		// A fresh project per call means the awaited hash can only come from this message.
		String project = "drain-" + UUID.randomUUID();
		publish(message(project, "d", "k", "1", "2026-12-17 10:15:00 +0000", ALL, "[\"days\"]"));
		await("drain message", () -> redis.exists("hash:" + project + ":d:k:standard_deviation:days"));
	}
}
