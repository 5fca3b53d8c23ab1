/*
 * Checks against a broker on localhost that ExclusiveQueueWithBinding declares a server-named
 * queue bound to an existing exchange, so a message published with the routing key reaches it. It
 * also checks that naming a missing exchange fails with IOException.
 */
package com.lanralor.storm.amqp;

import static org.junit.Assert.*;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ExclusiveQueueWithBindingTest {

	@Test
	public void bindsServerNamedQueueToExistingExchangeOnly() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("localhost");
		try (Connection connection = factory.newConnection()) {
			Channel channel = connection.createChannel();
			// The exchange is non-durable and auto-deleted, so the broker drops it once nothing is
			// bound.
			channel.exchangeDeclare("exclusive-queue-test", "direct", false, true, null);
			String queue = new ExclusiveQueueWithBinding("exclusive-queue-test", "rk").declare(channel).getQueue();
			channel.basicPublish("exclusive-queue-test", "rk", null, "hello".getBytes(StandardCharsets.UTF_8));
			GetResponse response = null;
			// basicGet returns null until the message is routed, so the loop polls up to 50 times
			// at 100 ms, about five seconds.
			for (int i = 0; i < 50 && response == null; i++) {
				response = channel.basicGet(queue, true);
				Thread.sleep(100);
			}
			assertEquals("hello", new String(response.getBody(), StandardCharsets.UTF_8));

			try {
				// A failed passive declare closes the channel it ran on, so this runs on a new
				// channel.
				new ExclusiveQueueWithBinding("no-such-exchange", "rk").declare(connection.createChannel());
				fail("a missing exchange must throw IOException");
			} catch (IOException expected) {
			}
		}
	}
}
