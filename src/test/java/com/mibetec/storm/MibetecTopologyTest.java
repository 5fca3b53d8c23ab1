/*
 * Checks that valid messages are indexed in Redis under their project, dimension and key. It also
 * checks that a message lacking account_id and a truncated JSON body leave their projects
 * unrecorded.
 */
package com.mibetec.storm;

import static com.mibetec.storm.TopologyHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MibetecTopologyTest {

	@BeforeClass
	public static void startTopology() throws Exception {
		start();
	}

	@Test
	public void validMessagesReachRedisWhileInvalidOnesLeaveNoTrace() throws Exception {
		String missingField = message("invalid", "d", "k", "1", "2026-12-17 10:15:00 +0000", "[\"count\"]", "[\"days\"]")
				.replace("\"account_id\":\"1\",", "");
		publish(missingField);
		publish("{\"project_id\": \"malformed\",");
		publish(message("valid", "temperature", "room1", "21.5", "2026-12-17 10:15:00 +0000", "[\"count\"]", "[\"days\"]"));
		publish(message("valid", "temperature", "room2", "19", "2026-12-17 10:16:00 +0000", "[\"count\"]", "[\"days\"]"));

		// Waits for the value hash of the last valid message, then checks the rest directly.
		await("both valid messages", () -> redis.exists("hash:valid:temperature:room2:values"));
		assertTrue(redis.sismember("set:projects", "valid"));
		assertEquals("[temperature]", redis.smembers("set:valid:dimensions").toString());
		assertEquals(2, redis.smembers("set:valid:temperature:keys").size());
		assertEquals("21.5", redis.hget("hash:valid:temperature:room1:values", "2026-12-17 10:15:00 +0000"));
		assertEquals("19", redis.hget("hash:valid:temperature:room2:values", "2026-12-17 10:16:00 +0000"));
		assertFalse(redis.sismember("set:projects", "invalid"));
		assertFalse(redis.sismember("set:projects", "malformed"));
	}
}
