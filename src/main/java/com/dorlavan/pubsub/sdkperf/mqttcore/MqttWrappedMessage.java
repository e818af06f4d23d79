/*
 * Adapts a Paho MqttMessage so shared client code can read its payload as the attachment.
 */
package com.dorlavan.pubsub.sdkperf.mqttcore;

import com.dorlavan.pubsub.sdkperf.core.AbstractWrappedMessage;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A received MQTT message and the topic it arrived on.
 */
public class MqttWrappedMessage extends AbstractWrappedMessage {

	private MqttMessage _message;
	private String _topic;

	public MqttWrappedMessage(MqttMessage message) {
		_message = message;
	}

	/**
	 * Replacing the message lets one wrapper be reused for each arrival.
	 */
	public void setMessage(MqttMessage message) {
		_message = message;
	}

	public void setTopic(String topic) {
		_topic = topic;
	}

	@Override
	public byte[] getAttachmentBytes() {
		// The attachment is the MQTT payload itself, header included when the sender stamped one.
		return _message.getPayload();
	}
}
