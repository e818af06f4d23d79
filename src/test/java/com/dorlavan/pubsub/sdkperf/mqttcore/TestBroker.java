package com.dorlavan.pubsub.sdkperf.mqttcore;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.GenericStatType;

import io.moquette.broker.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

/**
 * An embedded broker on 127.0.0.1 and free ports, and the clients the tests make for it.
 */
class TestBroker {

	/**
	 * A port that was free when probed stays in the settings across every restart.
	 */
	final int port = freePort();
	final int websocketPort = freePort();
	private Properties _config = new Properties();
	private Server _server;

	TestBroker() throws IOException {
		_config.setProperty("host", "127.0.0.1");
		_config.setProperty("port", Integer.toString(port));
		_config.setProperty("websocket_port", Integer.toString(websocketPort));
		// With persistence off, a restarted broker starts empty.
		_config.setProperty("persistence_enabled", "false");
		start();
	}

	/**
	 * A new Server on every start lets a stopped broker be started again.
	 */
	void start() throws IOException {
		_server = new Server();
		_server.startServer(_config);
	}

	void stop() {
		_server.stopServer();
	}

	String uri() {
		return "tcp://127.0.0.1:" + port;
	}

	private static int freePort() {
		// Binding port 0 makes the system pick a free port, which is released when the socket
		// closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A client initialised with CLIENT_IP_ADDR=uri and the given KEY=VALUE settings.
	 */
	static MQTTClient init(String uri, String... settings) throws Exception {
		// CLIENT_IP_ADDR goes last, so it replaces any value the settings give for the same key.
		String[] args = Arrays.copyOf(settings, settings.length + 1);
		args[settings.length] = "CLIENT_IP_ADDR=" + uri;
		MQTTClient client = new MQTTClient();
		// Every client gets id 1, and the settings are parsed by the same code the command line
		// uses.
		client.init(MqttSdkperfMain.parseSettings(args), 1);
		return client;
	}

	MQTTClient connect(String... settings) throws Exception {
		MQTTClient client = init(uri(), settings);
		client.connect();
		return client;
	}

	static void subscribe(MQTTClient client, boolean adding, String... topics) throws Exception {
		client.subscriptionUpdate(new EpConfigProperties(Arrays.asList(topics), adding));
	}

	static BasicMsgRep msg(String topic, int qos, int size) {
		BasicMsgRep msg = new BasicMsgRep();
		msg.setDestinationString(topic);
		msg.setMqttQos(qos);
		// A zero-filled payload of the given size, with no test-data header.
		msg.setAttachmentBytes(new byte[size], 0);
		return msg;
	}

	/**
	 * Waits up to ten seconds for the client to have received the given number of messages, and
	 * returns how many it has.
	 */
	static long awaitReceived(MQTTClient client, long count) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		// Polls every 20 ms and stops at the count or after ten seconds, whichever comes first.
		while (client.getSdkStat(GenericStatType.TOTAL_MSGS_RECVED) < count && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		// Returns the real count even on timeout, so a failing assertEquals shows how many
		// arrived.
		return client.getSdkStat(GenericStatType.TOTAL_MSGS_RECVED);
	}
}
