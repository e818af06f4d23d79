/*
 * Builds the version line that the main run prints first.
 */
package com.dorlavan.pubsub.sdkperf.mqttcore;

public class MqttSdkperfVersion {

	private final static String VERSION = "1.0.0";

	public static String getSdkPerfMqttVersion() {
		return "sdkperf-mqtt version " + VERSION;
	}
}
