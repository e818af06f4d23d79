/*
 * Runs MqttSdkperfMain.run end to end against one embedded broker shared by the whole class, and
 * checks the printed lines. The tests cover counters, test data, a websocket URI, an upper-case
 * alias scheme and the refusal of smf. Each test uses its own topic under start/ so messages from
 * one test never reach another.
 */
package com.dorlavan.pubsub.sdkperf.mqttcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MqttSdkperfMainTest {

	private static TestBroker _broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		_broker = new TestBroker();
	}

	@AfterClass
	public static void stopBroker() {
		_broker.stop();
	}

	/**
	 * Appends CLIENT_IP_ADDR and a 500 ms wait after the given settings, then returns everything
	 * run printed.
	 */
	private static String run(String uri, String... settings) throws Exception {
		String[] args = new String[settings.length + 2];
		System.arraycopy(settings, 0, args, 0, settings.length);
		args[settings.length] = "CLIENT_IP_ADDR=" + uri;
		args[settings.length + 1] = "WAIT_AFTER_PUBLISH_MSEC=500";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush keeps every println in the buffer by the time it is read.
		MqttSdkperfMain.run(args, new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void publishesAndReceivesAndPrintsCounters() throws Exception {
		String out = run(_broker.uri(), "SUBSCRIBE_TOPIC_LIST=start/a", "PUBLISH_TOPIC_LIST=start/a",
				"PUBLISH_MSG_NUM=3", "PUBLISH_MSG_SIZE=10", "MQTT_PUBLISH_QOS=1");
		assertTrue(out, out.startsWith(MqttSdkperfVersion.getSdkPerfMqttVersion()));
		assertTrue(out, out.contains("Client name: paho"));
		// Three messages of 10 bytes each give 30 bytes sent. Subscribing to its own publish topic
		// makes the client receive the same 3 messages and 30 bytes.
		assertTrue(out, out.contains("TOTAL_MSGS_SENT: 3\n"));
		assertTrue(out, out.contains("TOTAL_MSGS_SENT_QOS1: 3\n"));
		assertTrue(out, out.contains("TOTAL_MSGS_RECVED: 3\n"));
		assertTrue(out, out.contains("TOTAL_BYTES_SENT: 30\n"));
		assertTrue(out, out.contains("TOTAL_BYTES_RECVED: 30\n"));
	}

	@Test
	public void stampsAndChecksTestData() throws Exception {
		String out = run(_broker.uri(), "CLIENT_NAME_PREFIX=perf", "SUBSCRIBE_TOPIC_LIST=start/data",
				"PUBLISH_TOPIC_LIST=start/data", "PUBLISH_MSG_NUM=5", "PUBLISH_MSG_SIZE=10",
				"WANT_PAYLOAD_CHECK=true", "WANT_ORDER_CHECK=true", "WANT_ORDER_MEMORY=true",
				"WANT_LATENCY=true", "WANT_LOSS_AND_DUPLICATE_DETECTION=true");
		// Each message is restamped with one 27-byte header for "perf1" in front of its 10 bytes.
		assertTrue(out, out.contains("TOTAL_BYTES_SENT: 185\n"));
		// One latency sample is taken per received message, so 5 messages give 5 samples.
		assertTrue(out, out.contains("LATENCY_SAMPLES: 5\n"));
		assertTrue(out, out.contains("PAYLOAD_ERRORS: 0\n"));
		assertTrue(out, out.contains("OUT_OF_ORDER_MSGS: 0\n"));
		assertTrue(out, out.contains("LOST_MSGS: 0\n"));
		assertTrue(out, out.contains("DUPLICATE_MSGS: 0\n"));
	}

	@Test
	public void publishesAndReceivesOverWebsocket() throws Exception {
		// The websocket listener is reached on the broker's second free port, under the /mqtt
		// path.
		String out = run("ws://127.0.0.1:" + _broker.websocketPort + "/mqtt", "SUBSCRIBE_TOPIC_LIST=start/ws",
				"PUBLISH_TOPIC_LIST=start/ws", "PUBLISH_MSG_NUM=2");
		assertTrue(out, out.contains("TOTAL_MSGS_RECVED: 2\n"));
	}

	@Test
	public void acceptsAnAliasSchemeInUpperCase() throws Exception {
		String out = run(_broker.uri().replace("tcp://", "MQTT://"), "SUBSCRIBE_TOPIC_LIST=start/alias",
				"PUBLISH_TOPIC_LIST=start/alias", "PUBLISH_MSG_NUM=2");
		assertTrue(out, out.contains("TOTAL_MSGS_RECVED: 2\n"));
	}

	@Test
	public void refusesTheSmfProtocol() throws Exception {
		try {
			// Only the URI is given, so the expected exception must come while the client is set
			// up. Reaching the throw below means the smf URI was accepted.
			run("smf://127.0.0.1");
		} catch (IllegalArgumentException e) {
			assertEquals("Cannot send mqtt messages using the smf protocol.", e.getMessage());
			return;
		}
		throw new AssertionError("smf:// was accepted");
	}
}
