/*
 * Checks MQTTClient against an embedded broker started fresh before each test and stopped after
 * it. The tests cover subscribing and unsubscribing with topic suffixes, republishing on receive,
 * stopping after a failed republish, and receiving again after a broker restart.
 */
package com.dorlavan.pubsub.sdkperf.mqttcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.GenericStatType;
import com.dorlavan.pubsub.sdkperf.core.PubSubException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MQTTClientTest {

	private TestBroker _broker;

	@Before
	public void startBroker() throws Exception {
		_broker = new TestBroker();
	}

	@After
	public void stopBroker() {
		_broker.stop();
	}

	@Test
	public void subscribesAndUnsubscribes() throws Exception {
		MQTTClient client = _broker.connect();
		// Subscribes to t with a qos=1 suffix and to u plainly; both subscriptions must deliver.
		TestBroker.subscribe(client, true, "t<TOPIC_END/>qos=1", "u");
		client.publishMsg(TestBroker.msg("t", 1, 1), 0);
		client.publishMsg(TestBroker.msg("u", 1, 1), 0);
		assertEquals(2, TestBroker.awaitReceived(client, 2));

		TestBroker.subscribe(client, false, "t");
		client.publishMsg(TestBroker.msg("t", 1, 1), 0);
		client.publishMsg(TestBroker.msg("u", 1, 1), 0);
		// The message to t would arrive before the one to u.
		assertEquals(3, TestBroker.awaitReceived(client, 3));
		// The pause gives any message to t still arriving after the unsubscribe time to show up
		// before the count is checked again.
		Thread.sleep(200);
		assertEquals(3, TestBroker.awaitReceived(client, 3));

		// Both a QoS of 3 and a prio suffix are expected to be refused with
		// IllegalArgumentException before anything is sent.
		for (String topic : new String[] {"t<TOPIC_END/>qos=3", "t<TOPIC_END/>prio=1"}) {
			try {
				TestBroker.subscribe(client, true, topic);
				fail(topic + " was accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
		client.disconnect();
	}

	@Test
	public void republishesOnReceive() throws Exception {
		// The reflector republishes everything it receives on a to b at QoS 1, so five publishes
		// to a must yield five arrivals on b.
		MQTTClient reflector = _broker.connect("PUBLISH_ON_RECEIVE_TOPIC=b<TOPIC_END/>qos=1");
		TestBroker.subscribe(reflector, true, "a");
		MQTTClient subscriber = _broker.connect();
		TestBroker.subscribe(subscriber, true, "b");
		MQTTClient publisher = _broker.connect();
		for (int i = 0; i < 5; i++) {
			publisher.publishMsg(TestBroker.msg("a", 1, 4), 0);
		}
		assertEquals(5, TestBroker.awaitReceived(subscriber, 5));
	}

	@Test
	public void stopsPublishingAfterARefusedPublishOnReceive() throws Exception {
		MQTTClient reflector = _broker.connect("PUBLISH_ON_RECEIVE_TOPIC=b", "WANT_STOP_ON_ERROR=true");
		TestBroker.subscribe(reflector, true, "a");
		BasicMsgRep msg = TestBroker.msg("a", 1, 4);
		long deadline = System.currentTimeMillis() + 10000;
		// The test expects some publishMsg call to throw PubSubException once the background
		// republish has failed; reaching the ten-second deadline fails the test.
		try {
			// The refusal happens on another thread, after the message to a is received.
			while (System.currentTimeMillis() < deadline) {
				reflector.publishMsg(msg, 0);
				Thread.sleep(50);
			}
			fail("publishMsg went on after the refused publish on receive");
		} catch (PubSubException expected) {
		}
	}

	@Test
	public void resubscribesAfterReconnecting() throws Exception {
		// Fifty attempts 200 ms apart allow about ten seconds of reconnecting while the broker
		// restarts.
		MQTTClient client = _broker.connect("WANT_SUBSCRIPTION_MEMORY=true", "RECONNECT_ATTEMPTS=50",
				"RECONNECT_INTERVAL_MSEC=200");
		TestBroker.subscribe(client, true, "r");
		// start builds a new Server with persistence disabled, so the broker keeps no subscription
		// from before the restart.
		_broker.stop();
		_broker.start();
		MQTTClient publisher = _broker.connect();
		// Publishes up to 100 times, 100 ms apart, because the client may not have reconnected and
		// resubscribed when the first messages go out.
		for (int i = 0; i < 100 && client.getSdkStat(GenericStatType.TOTAL_MSGS_RECVED) == 0; i++) {
			publisher.publishMsg(TestBroker.msg("r", 0, 1), 0);
			Thread.sleep(100);
		}
		assertTrue(client.getSdkStat(GenericStatType.TOTAL_MSGS_RECVED) > 0);
	}
}
