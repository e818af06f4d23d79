/*
 * Stand-in for a websocket MQTT client library that no package registry serves. Paho's
 * MqttAsyncClient carries ws:// and wss:// URIs itself, so this subclass only keeps the name and
 * constructor that MQTTClient calls.
 */
package io.inventit.dev.mqtt.paho.jetty8;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;

public class Jdk16MqttWebSocketAsyncClient extends MqttAsyncClient {

	public Jdk16MqttWebSocketAsyncClient(String serverURI, String clientId, MqttClientPersistence persistence)
			throws MqttException {
		super(serverURI, clientId, persistence);
	}
}
