/*
 * Runs one performance pass from the command line. run parses KEY=VALUE arguments, creates an
 * MQTTClient, and calls init before connect. It then optionally subscribes to SUBSCRIBE_TOPIC_LIST
 * and publishes PUBLISH_MSG_NUM messages over PUBLISH_TOPIC_LIST. After a wait it prints every SDK
 * counter and test-data result, then disconnects. main turns the outcome of run into the exit
 * status.
 */
package com.dorlavan.pubsub.sdkperf.mqttcore;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.GenericStatType;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

/**
 * The command-line start: KEY=VALUE settings in, one client connected, subscribed, publishing and
 * receiving, its counters printed.
 */
public class MqttSdkperfMain {

	public static void main(String[] args) {
		try {
			run(args, System.out);
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			// Paho's threads outlive the client, so the exit status is given here.
			System.exit(1);
		}
		// Exit status 0 after a clean run; any exception from run exits with 1 instead.
		System.exit(0);
	}

	/**
	 * Puts each KEY=VALUE argument into the settings under its key.
	 */
	public static RuntimeProperties parseSettings(String[] args) {
		RuntimeProperties props = new RuntimeProperties();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			// Rejects both a missing '=' (index -1) and an empty key (index 0). "A=" gives A an
			// empty value, and "A=b=c" splits at the first '=' into A and "b=c"; a repeated key
			// keeps its last value.
			if (eq <= 0) {
				throw new IllegalArgumentException("Expected KEY=VALUE, got '" + arg + "'");
			}
			props.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
		}
		return props;
	}

	public static void run(String[] args, PrintStream out) throws Exception {
		RuntimeProperties props = parseSettings(args);
		MQTTClient client = new MQTTClient();
		// The version line is printed before init, which is why the output starts with it.
		out.println(client.getFormattedVersionInfo());
		client.init(props, 1);
		client.connect();
		out.println("Client name: " + client.getClientName());

		String subscribeTopics = props.getStringProperty("SUBSCRIBE_TOPIC_LIST");
		if (subscribeTopics != null) {
			// Splitting on commas does no trimming, so "a, b" subscribes to "a" and " b".
			client.subscriptionUpdate(new EpConfigProperties(Arrays.asList(subscribeTopics.split(",")), true));
		}

		String publishTopics = props.getStringProperty("PUBLISH_TOPIC_LIST");
		if (publishTopics != null) {
			String[] topics = publishTopics.split(",");
			int qos = intProperty(props, "MQTT_PUBLISH_QOS", 0);
			int size = intProperty(props, "PUBLISH_MSG_SIZE", 0);
			Random random = new Random();
			BasicMsgRep[] msgs = new BasicMsgRep[topics.length];
			for (int i = 0; i < topics.length; i++) {
				msgs[i] = new BasicMsgRep();
				msgs[i].setDestinationString(topics[i]);
				msgs[i].setMqttQos(qos);
				// Each topic gets one random payload built once; every send to that topic reuses
				// those bytes.
				byte[] payload = new byte[size];
				random.nextBytes(payload);
				msgs[i].setAttachmentBytes(payload, 0);
			}
			// Publishing uses whatever the client returns here, not the array built above.
			msgs = client.cloneToApiSpecificMsgRep(msgs);
			int msgNum = intProperty(props, "PUBLISH_MSG_NUM", 0);
			for (int i = 0; i < msgNum; i++) {
				// Round robin over topics: with 3 topics and 5 messages the indexes are 0, 1, 2,
				// 0, 1. With PUBLISH_MSG_NUM unset nothing is sent.
				client.publishMsg(msgs[i % msgs.length], 0);
			}
		}

		// Defaults to 1000 ms, giving in-flight messages time to arrive before the counters are
		// read.
		Thread.sleep(intProperty(props, "WAIT_AFTER_PUBLISH_MSEC", 1000));
		for (GenericStatType stat : GenericStatType.values()) {
			out.println(stat + ": " + client.getSdkStat(stat));
		}
		// Prints nothing when no test-data flag is on, because the results map is then empty.
		for (Map.Entry<String, Long> result : client.getToolDataResults().entrySet()) {
			out.println(result.getKey() + ": " + result.getValue());
		}
		client.disconnect();
	}

	/**
	 * Unset keys fall back to the default; a value that is not a number makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	private static int intProperty(RuntimeProperties props, String key, int defaultValue) {
		Integer value = props.getIntegerProperty(key);
		return value == null ? defaultValue : value;
	}
}
