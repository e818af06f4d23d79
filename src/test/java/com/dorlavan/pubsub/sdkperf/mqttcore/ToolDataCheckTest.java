/*
 * Builds five stamped attachments from one publisher and feeds them, repeated, reordered, altered
 * or replaced, straight into messageArrived of receiving clients. The tests then read the error
 * counters from getToolDataResults. Counters build up across calls on the same receiver, so later
 * assertions depend on the messages delivered before them.
 */
package com.dorlavan.pubsub.sdkperf.mqttcore;

import static org.junit.Assert.assertEquals;

import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

/**
 * Crafted messages fed to the receive path of a client that checks every kind of test data.
 */
public class ToolDataCheckTest {

	private static final String NO_BROKER = "tcp://127.0.0.1:1";

	private static final String[] ALL_CHECKS = {"WANT_PAYLOAD_CHECK=true", "WANT_ORDER_CHECK=true",
			"WANT_LATENCY=true", "WANT_LOSS_AND_DUPLICATE_DETECTION=true"};

	/**
	 * Five attachments of one publisher, with sequence numbers 1 to 5.
	 */
	private static byte[][] stampFive() throws Exception {
		MQTTClient publisher = TestBroker.init(NO_BROKER, "CLIENT_NAME_PREFIX=pub");
		BasicMsgRep msg = TestBroker.msg("t", 0, 10);
		// The same message is restamped on each pass, so each attachment is copied out right after
		// it is stamped.
		byte[][] stamped = new byte[5][];
		for (int i = 0; i < stamped.length; i++) {
			publisher.setToolDataAsAttachment(msg);
			stamped[i] = msg.getAttachmentBytes();
		}
		return stamped;
	}

	private static Map<String, Long> receive(MQTTClient receiver, byte[]... payloads) {
		for (byte[] payload : payloads) {
			receiver.messageArrived("t", new MqttMessage(payload));
		}
		// Returns the receiver's running totals, which cover every message it has received so far.
		return receiver.getToolDataResults();
	}

	@Test
	public void countsEachKindOfError() throws Exception {
		byte[][] stamped = stampFive();
		byte[] changed = stamped[4].clone();
		// Flipping the lowest bit of the last byte breaks only the payload check; this copy and
		// the three-byte array make the two payload errors.
		changed[changed.length - 1] ^= 1;
		MQTTClient receiver = TestBroker.init(NO_BROKER, ALL_CHECKS);

		// The order 1, 2, 2, 4 gives one duplicate (the repeated 2) and one gap (3).
		Map<String, Long> results = receive(receiver, stamped[0], stamped[1], stamped[1], stamped[3]);
		assertEquals(1, (long) results.get("DUPLICATE_MSGS"));
		assertEquals(1, (long) results.get("LOST_MSGS"));
		assertEquals(0, (long) results.get("OUT_OF_ORDER_MSGS"));

		results = receive(receiver, stamped[2], changed, new byte[3]);
		// The late 3 fills the gap, so it now counts as out of order rather than lost.
		assertEquals(0, (long) results.get("LOST_MSGS"));
		assertEquals(1, (long) results.get("OUT_OF_ORDER_MSGS"));
		assertEquals(2, (long) results.get("PAYLOAD_ERRORS"));
		assertEquals(1, (long) results.get("DUPLICATE_MSGS"));
		assertEquals(5, (long) results.get("LATENCY_SAMPLES"));
	}

	@Test
	public void resetStatsKeepsSequencesOnlyWithOrderMemory() throws Exception {
		byte[][] stamped = stampFive();
		MQTTClient forgetting = TestBroker.init(NO_BROKER, ALL_CHECKS);
		MQTTClient remembering = TestBroker.init(NO_BROKER, "WANT_ORDER_MEMORY=true", "WANT_LOSS_AND_DUPLICATE_DETECTION=true");
		receive(forgetting, stamped[0], stamped[1]);
		receive(remembering, stamped[0], stamped[1]);
		forgetting.resetStats();
		remembering.resetStats();

		// Repeating 2 after the reset counts as a duplicate only for the client built with
		// WANT_ORDER_MEMORY.
		assertEquals(0, (long) receive(forgetting, stamped[1]).get("DUPLICATE_MSGS"));
		assertEquals(1, (long) receive(remembering, stamped[1]).get("DUPLICATE_MSGS"));
	}
}
