/*
 * Adapts the generic publish/subscribe test client to MQTT through the Paho asynchronous client.
 * init() turns runtime properties into connect options and builds either a TCP/SSL client or a
 * WebSocket client, and must run before connect(), publishing or subscription changes. Every
 * network call blocks on its token for up to ten seconds. Paho calls back into messageArrived()
 * and connectionLost(): the first updates the shared counters in _mqttStats and hands the message
 * to processMessage(), and the second retries connect(). connect() restores topics kept in
 * _subMemory. Most transaction, browsing and cache operations are empty stubs.
 */
package com.dorlavan.pubsub.sdkperf.mqttcore;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.AbstractCacheLiveDataAction;
import com.dorlavan.pubsub.sdkperf.core.AbstractClient;
import com.dorlavan.pubsub.sdkperf.core.AbstractMessageAckData;
import com.dorlavan.pubsub.sdkperf.core.AbstractWrappedMessage;
import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.ChannelState;
import com.dorlavan.pubsub.sdkperf.core.FlowStatus;
import com.dorlavan.pubsub.sdkperf.core.GenericCapabilityType;
import com.dorlavan.pubsub.sdkperf.core.GenericStatType;
import com.dorlavan.pubsub.sdkperf.core.PubSubException;
import com.dorlavan.pubsub.sdkperf.core.ToolData;
import com.dorlavan.pubsub.sdkperf.util.SocketUtils;

import io.inventit.dev.mqtt.paho.jetty8.Jdk16MqttWebSocketAsyncClient;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

// Prereq: init()
public class MQTTClient extends AbstractClient implements MqttCallback {

	/**
	 * Shared by all instances; it logs protocol defaults, subscription mismatches and reconnect
	 * progress.
	 */
	private final static Log Trace = LogFactory.getLog(MQTTClient.class);

	/**
	 * The five timeouts are passed to waitForCompletion(), so each connect, disconnect, subscribe,
	 * unsubscribe or publish blocks the caller for at most ten seconds.
	 */
	private final static int CONNECT_TIMEOUT = 10000;// ms
	private final static int DISCONNECT_TIMEOUT = 10000;// ms
	private final static int SUBSCRIBE_TIMEOUT = 10000;// ms
	private final static int UNSUBSCRIBE_TIMEOUT = 10000;// ms
	private final static int PUBLISH_TIMEOUT = 10000;// ms

	/**
	 * Built once in init(); every method that touches the network assumes it is non-null, and only
	 * connect() checks this.
	 */
	private IMqttAsyncClient _mqttClient;
	private MqttConnectOptions _connOpts;
	/**
	 * Maps topic to requested QoS. It is filled and emptied on every subscription change, whatever
	 * _wantSubMemory says, but is only replayed by connect() when _wantSubMemory is on. As a
	 * TreeMap it replays topics in sorted order.
	 */
	private Map<String, Short> _subMemory = new TreeMap<String, Short>();
	/**
	 * A value of zero or less makes connectionLost() give up at once without retrying.
	 */
	private int _reconnectRetryValue = 3;// default retries
	/**
	 * Counts attempts within one reconnect loop; only a successful connect() sets it back to zero.
	 */
	private int _currentReconnRetries = 0;
	private int _retryWaitTimeMs = 3000;
	private Random _random = new Random();

	/**
	 * Set from WANT_SUBSCRIPTION_MEMORY; decides whether connect() re-subscribes the topics held
	 * in _subMemory.
	 */
	private boolean _wantSubMemory = false;

	/**
	 * One message object reused for every publish; buildMessage() overwrites its QoS and payload
	 * each time, and publishMsg() waits for completion before returning.
	 */
	private MqttMessage _pubMessage = new MqttMessage();

	/**
	 * Separates a topic from a "qos=N" suffix in subscription strings, for example
	 * "a/b<TOPIC_END/>qos=1".
	 */
	private static final String _subTopicEnd = "<TOPIC_END/>";

	/**
	 * publishMsg() and messageArrived() call get() on these keys without a null check, so
	 * resetMqttStats() must have put every key first, which the constructor does.
	 */
	private Map<GenericStatType,MutableLong> _mqttStats = new ConcurrentHashMap<GenericStatType, MutableLong>();
	
	public MQTTClient() {
		resetMqttStats();
	}
	
	public void init(RuntimeProperties rp, int clientIdInt) throws Exception {
		super.init(rp, clientIdInt);

		_connOpts = new MqttConnectOptions();
		_wantSubMemory = isOn(rp, "WANT_SUBSCRIPTION_MEMORY");

		// Several brokers may be given as a comma-separated list; the parts are not trimmed, so
		// spaces stay in the URIs.
		String clientIpAddr = rp.getStringProperty("CLIENT_IP_ADDR");
		String[] clientIpAddresses = {clientIpAddr};
		if(clientIpAddr.contains(",")){
			clientIpAddresses = clientIpAddr.split(",");
		}
		for (int i = 0; i < clientIpAddresses.length; i++){
			// First check valid protocol
			if (clientIpAddresses[i].toLowerCase().startsWith("smf://")) {
				throw new IllegalArgumentException("Cannot send mqtt messages using the smf protocol.");
			} else if (!clientIpAddresses[i].toLowerCase().startsWith("tcp://") &&
					!clientIpAddresses[i].toLowerCase().startsWith("mqtt://") &&
					!clientIpAddresses[i].toLowerCase().startsWith("ssl://") &&
					!clientIpAddresses[i].toLowerCase().startsWith("mqtts://") &&
					!clientIpAddresses[i].toLowerCase().startsWith("ws://") &&
					!clientIpAddresses[i].toLowerCase().startsWith("mqttws://") &&
					!clientIpAddresses[i].toLowerCase().startsWith("wss://") &&
					!clientIpAddresses[i].toLowerCase().startsWith("mqttwss://")) {
				Trace.debug("Host IP must be prefixed with 'tcp://', 'ssl://', 'ws://' or 'wss://' or 'mqtt://' or 'mqtts://' or 'mqttws://' or 'mqttwss://'. Defaulting to 'tcp://'.");
				clientIpAddresses[i] = "tcp://" + clientIpAddresses[i];
			}

			// Paho understands only tcp, ssl, ws and wss, so the mqtt* aliases are rewritten to
			// those. The scheme is lower-cased first, as the check above ignores its case.
			int schemeEnd = clientIpAddresses[i].indexOf("://");
			clientIpAddresses[i] = clientIpAddresses[i].substring(0, schemeEnd).toLowerCase() + clientIpAddresses[i].substring(schemeEnd);
			if (clientIpAddresses[i].startsWith("mqtt://")) {
				clientIpAddresses[i] = clientIpAddresses[i].replace("mqtt://", "tcp://");
			} else if (clientIpAddresses[i].startsWith("mqtts://")) {
				clientIpAddresses[i] = clientIpAddresses[i].replace("mqtts://", "ssl://");
			} else if (clientIpAddresses[i].startsWith("mqttws://")) {
				clientIpAddresses[i] = clientIpAddresses[i].replace("mqttws://", "ws://");
			} else if (clientIpAddresses[i].startsWith("mqttwss://")) {
				clientIpAddresses[i] = clientIpAddresses[i].replace("mqttwss://", "wss://");
			}

			// Any secure address installs one SSL socket factory on the shared options; the
			// factory applies to the whole connection, not to a single URI.
			if (clientIpAddresses[i].toLowerCase().startsWith("ssl") || clientIpAddresses[i].toLowerCase().startsWith("wss")) {
				SSLContext sc = SocketUtils.configSSLSocket(rp, true);
				SSLSocketFactory sf = sc.getSocketFactory();
				_connOpts.setSocketFactory(sf);
			}
		}
		// Paho reads a server list from the options only when more than one URI was given; with
		// one URI the client is pointed at it through the constructor below.
		if(clientIpAddresses.length > 1) {
			_connOpts.setServerURIs(clientIpAddresses);
		}


		if(rp.getIntegerProperty("RECONNECT_ATTEMPTS") != null) {
		    _reconnectRetryValue = rp.getIntegerProperty("RECONNECT_ATTEMPTS");
		}

		if(rp.getIntegerProperty("RECONNECT_INTERVAL_MSEC") != null) {
			_retryWaitTimeMs = rp.getIntegerProperty("RECONNECT_INTERVAL_MSEC");
		}

		if(rp.getStringProperty("CLIENT_NAME_PREFIX") == null ||
				rp.getStringProperty("CLIENT_NAME_PREFIX").length() == 0) {
			// Without a name prefix, a random Paho client id replaces the id chosen by
			// super.init().
			_clientIdStr = MqttClient.generateClientId();
		}

		if(clientIpAddresses[0].toLowerCase().startsWith("ws://") || clientIpAddresses[0].toLowerCase().startsWith("wss://")) {
			_mqttClient = new Jdk16MqttWebSocketAsyncClient(clientIpAddresses[0],_clientIdStr, new MemoryPersistence());
		} else {
			_mqttClient = new MqttAsyncClient(clientIpAddresses[0],_clientIdStr, new MemoryPersistence());
		}
		// Registers this object for messageArrived(), connectionLost() and deliveryComplete().
		_mqttClient.setCallback(this);
		_connOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);

		String username = rp.getStringProperty("CLIENT_USERNAME");
		String password = rp.getStringProperty("CLIENT_PASSWORD");

		if(username != null && username.length() > 0) {
			_connOpts.setUserName(username);
		}
		if(password != null && password.length() > 0) {
			_connOpts.setPassword(password.toCharArray());
		}
		if(rp.getIntegerProperty("KEEPALIVE_INTERVAL_MSEC") != null) {
			int ka_ms = rp.getIntegerProperty("KEEPALIVE_INTERVAL_MSEC");
			// The property is in milliseconds and MQTT takes whole seconds, so integer division
			// truncates: 1500 ms gives 1 s and 999 ms gives 0 s.
			int ka_second = ka_ms/1000;
			_connOpts.setKeepAliveInterval(ka_second);
		}
		if(rp.getBooleanProperty("MQTT_WANT_CLEAN_CONNECT") != null) {
			_connOpts.setCleanSession(rp.getBooleanProperty("MQTT_WANT_CLEAN_CONNECT"));
		}

		// A will is only set when a topic is given; size, QoS and retained flag fall back to 0, 0
		// and false when missing or out of range.
		String willTopic = rp.getStringProperty("MQTT_WILL_TOPIC");
		if(willTopic != null && willTopic.length() >0) {
			// need to send will message
			int willMsgSize = 0;
			int willMsgQos = 0;
			boolean willRetained = false;
			if(rp.getIntegerProperty("MQTT_WILL_MSG_SIZE") != null &&
					rp.getIntegerProperty("MQTT_WILL_MSG_SIZE") > 0){
				willMsgSize = rp.getIntegerProperty("MQTT_WILL_MSG_SIZE");
			}
			// A QoS outside 0 to 2, such as 3, is ignored and the will keeps QoS 0.
			if(rp.getIntegerProperty("MQTT_WILL_QOS") != null &&
					(rp.getIntegerProperty("MQTT_WILL_QOS") >= 0
					&& rp.getIntegerProperty("MQTT_WILL_QOS") <= 2) ) {
				willMsgQos = rp.getIntegerProperty("MQTT_WILL_QOS");
			}
			if(rp.getBooleanProperty("MQTT_WILL_RETAINED") != null) {
				willRetained = rp.getBooleanProperty("MQTT_WILL_RETAINED");
			}
			// The will payload is random bytes of the asked-for size; a size of 0 gives an empty
			// payload.
			byte[] payload  = new byte[willMsgSize];
			_random.nextBytes(payload);

			_connOpts.setWill(willTopic, payload, willMsgQos, willRetained);
		}
	}

	@Override
	public long getSdkStat(GenericStatType statName) throws Exception {
		// Keys that resetMqttStats() never fills, which is any type other than the seven sent and
		// received counters, return 0.
		MutableLong statVal = _mqttStats.get(statName);
		if (statVal != null) {
			return statVal.longValue();
		}
		return 0;
	}


	@Override
	public void clearSubscriptionMemory() throws Exception {
		// Only the local list is cleared; the broker keeps its subscriptions.
		_subMemory.clear();
	}

	////////////////////////////////////////////////////////////////////////
	@Override
	public BasicMsgRep[] cloneToApiSpecificMsgRep(BasicMsgRep[] msgs)
			throws PubSubException {
		// Builds a new array and clones each entry, so later changes to the clones leave the input
		// messages untouched.
		BasicMsgRep[] msgClone = new BasicMsgRep[msgs.length];
		for (int i=0; i<msgs.length; i++) {
			msgClone[i] = msgs[i].clone();
		}
		return msgClone;
	}

	@Override
	public void connect() throws Exception {
		if (_mqttClient == null) {
			Trace.error("Tried to connect without first initializing client.");
			throw new IllegalStateException("Tried to connect without first initializing client.");
		}
		// A repeat call on a live connection makes no network call but still resets the retry
		// counter and marks the channel connected.
		if (_mqttClient.isConnected()) {
			Trace.warn("Attempted to connect while already connected");
			_currentReconnRetries = 0;
			_channelState = ChannelState.CLIENT_STATE_CONNECTED;
			return;
		}

		// Blocks until the broker acknowledges or the ten-second wait ends; a failure throws
		// before the subscription replay and before the state changes.
		IMqttToken token = _mqttClient.connect(_connOpts);
		token.waitForCompletion(CONNECT_TIMEOUT);
		if (_wantSubMemory && _subMemory.size() > 0) {
			// Restore subscriptions
			// send saved subscriptions
			Iterator<Map.Entry<String, Short>> it = _subMemory.entrySet().iterator();
			// The map is copied into parallel topic and QoS arrays in iteration order, so index i
			// of each array belongs to the same subscription.
			String[] arrayTopic = new String[_subMemory.size()];
			int[] arrayQos = new int[_subMemory.size()];
			int i = 0;
			while (it.hasNext()) {
				Map.Entry<String, Short> pair = it.next();
				arrayTopic[i] = pair.getKey();
				arrayQos[i] = pair.getValue();
				i++;
			}
			subscriptionUpdate(arrayTopic, arrayQos);
		}

		// Success
		_currentReconnRetries = 0;
		_channelState = ChannelState.CLIENT_STATE_CONNECTED;

	}

	@Override
	public void disconnect() throws Exception {
		// The state is marked disconnected before waiting, so it reads disconnected even if the
		// wait then throws.
		IMqttToken token = _mqttClient.disconnect();
		_channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
		token.waitForCompletion(DISCONNECT_TIMEOUT);
	}

	@Override
	public String getClientName() throws Exception {
		// Returns the id the Paho client was built with, which may be the generated one from
		// init().
		return _mqttClient.getClientId();
	}

	@Override
	public String getFormattedVersionInfo() {
		StringBuilder sb = new StringBuilder();
		// The version string and the fixed protocol note are joined by the platform line
		// separator.
		sb.append(MqttSdkperfVersion.getSdkPerfMqttVersion() + System.getProperty("line.separator"));
		sb.append("Built on Paho MqttClient using MQTT Protocol v.3.1.1");
		return sb.toString();
	}

	/**
	 * Holds one parsed subscription string; qos stays 0 unless the string or MQTT_SUBSCRIBE_QOS
	 * sets it.
	 */
	private static class SubMemory {
		public short qos = 0;
		public String topic;
	}

	private void subscriptionUpdate(String[] topicArray, int[] qosArray) throws MqttException{
		// Large lists are split into slices of at most 1024 topics, and each slice recurses into
		// the single-request path. For 2500 topics the slices are 0–1024, 1024–2048 and 2048–2500,
		// the last holding 452.
		if (topicArray.length > 1024) {
			// Batch into 1024
			for (int i = 0; i < topicArray.length; i += 1024) {
				int numSub = 1024;
				if(topicArray.length - i < 1024) {
					numSub = topicArray.length - i;
				}

				String[] topics = copyOfRange(topicArray, i, numSub+i);
				int[] qosValues = copyOfRange(qosArray, i, numSub+i);
				subscriptionUpdate(topics, qosValues);
			}
			return;
		}
		// The granted QoS values come back on the token and replace qosArray below, so we keep a
		// copy of the QoS values asked for
		int[] qosArrayCopy = new int[qosArray.length];
		System.arraycopy(qosArray, 0, qosArrayCopy, 0, qosArrayCopy.length);
		// Topics and QoS values go in one SUBSCRIBE request, so both arrays must have the same
		// length.
		IMqttToken token = _mqttClient.subscribe(topicArray, qosArray);
		token.waitForCompletion(SUBSCRIBE_TIMEOUT);
		qosArray = token.getGrantedQos();
		for (int i = 0; i < topicArray.length; i++) {
			// A granted QoS that differs from the one asked for only logs a warning; the method
			// returns normally and the topic stays in _subMemory.
			if (qosArrayCopy[i] != qosArray[i]) {
				// Error.
				if (qosArray[i] == MqttException.REASON_CODE_SUBSCRIBE_FAILED) {
					Trace.warn("Failed to add subscription '" + topicArray[i] + "' (QoS " + qosArrayCopy[i] + "); received 0x80.");
				} else {
					Trace.warn("Failed to add subscription '" + topicArray[i] + "' at QoS " + qosArrayCopy[i] +
							"; received QoS " + qosArray[i] + " instead.");
				}
			}
		}
	}

	@Override
	public void subscriptionUpdate(EpConfigProperties props) throws Exception {
		List<String> topics  = props.getSubscriptions();
		// Adding parses each "topic[<TOPIC_END/>qos=N]" string and records it in memory before
		// subscribing, so a topic is remembered even if the subscribe call then fails. A topic
		// listed twice is sent twice, and the later QoS wins in memory.
		if(props.getIsAdding()) {
			String[] topicArray = new String[topics.size()];
			int[] qosArray = new int[topics.size()];
			for(int i = 0; i < topics.size(); i++) {
				SubMemory mem = parseXmlTopic(topics.get(i));
				topicArray[i] = mem.topic;
				qosArray[i] = mem.qos;
			}

			for (int i = 0; i < topicArray.length; i++) {
				_subMemory.put(topicArray[i], (short)qosArray[i]);
			}

			subscriptionUpdate(topicArray, qosArray);
		} else { // Deleting
			// Duplicates are dropped here, so each topic is unsubscribed once; the QoS suffix is
			// parsed but ignored.
			Set<String> topicSet = new HashSet<String>(); // in case of two times
			for(int i = 0; i < topics.size(); i++) {
				SubMemory mem = parseXmlTopic(topics.get(i));
				topicSet.add(mem.topic);
			}
			// Reduce into batches
			String[] allTopics = topicSet.toArray(new String[topicSet.size()]);
			// Same 1024-topic batching as for subscribing; i moves forward by the size of each
			// chunk.
			for(int i = 0; i < allTopics.length;) {
				int numSub = 1024;
				if(allTopics.length - i < 1024) {
					numSub = allTopics.length - i;
				}
				String[] topicChunk = copyOfRange(allTopics, i, numSub+i);
				i+=numSub;
				IMqttToken token = _mqttClient.unsubscribe(topicChunk);
				token.waitForCompletion(UNSUBSCRIBE_TIMEOUT);
			}
			// Memory is pruned only after every chunk has been acknowledged; an exception in any
			// chunk leaves all of these topics remembered.
			for (String s : topicSet) {
				_subMemory.remove(s);
			}
		}
	}

	private SubMemory parseXmlTopic(String str) {
		SubMemory subMemory = new SubMemory();
		// split() drops trailing empty parts, so "a<TOPIC_END/>" yields one part and takes the
		// default-QoS branch, while a bare "<TOPIC_END/>" yields none and is rejected.
		String[] tmp = str.split(_subTopicEnd);
		if (tmp.length > 2 || tmp.length <= 0) {
			throw new IllegalArgumentException("Invalid topic provided: " + str);
		}
		if (tmp.length == 2) {
			subMemory.topic = tmp[0];
			// The suffix must be exactly one "key=value" pair with key "qos" in any case;
			// "qos=1=2" or "priority=1" throw.
			String[] params = tmp[1].split("=");
			if (params.length != 2) {
				throw new IllegalArgumentException("Invalid attachement in topic: '" + str + "'");
			}
			if (!params[0].toLowerCase().equals("qos")) {
				throw new IllegalArgumentException("Invalid attachement in topic '" + str + "', only 'qos' configuration is accepted.");
			}
			short qos = 0;
			try {
				qos = Short.parseShort(params[1]);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Failed to parse QoS value of topic: '" + str + "'");
			}
			// Only MQTT QoS levels 0, 1 and 2 are accepted.
			if (qos < 0 || qos > 2) {
				throw new IllegalArgumentException("Invalid QoS value provided in topic: '" + str + "'");
			}
			subMemory.qos = qos;
		} else {
			// Without a suffix the QoS comes from MQTT_SUBSCRIBE_QOS, or stays 0 when that
			// property is unset.
			if (_rxProps.getIntegerProperty("MQTT_SUBSCRIBE_QOS") != null) {
				subMemory.qos = _rxProps.getIntegerProperty("MQTT_SUBSCRIBE_QOS").shortValue();
			}
			subMemory.topic = tmp[0];
		}
		return subMemory;
	}

	private void buildMessage(BasicMsgRep msgRep) {
		// Overwrites the shared message's QoS from the request, since _pubMessage keeps values
		// from the previous publish.
		_pubMessage.setQos(msgRep.getMqttQos());
		
		// try putting performance data into the message. Might be replaced by attachment data.
		if (_txToolDataProps.wantAny()) {
			// setToolDataAsAttachment() reports the size it wrote; a positive size means the
			// attachment bytes now hold the tool data.
			int attachSize = setToolDataAsAttachment(msgRep);
			if(attachSize >0) {
				_pubMessage.setPayload(msgRep.getAttachmentBytes());
			} else {
				// Clearing keeps the previous publish's payload from being sent again.
				_pubMessage.clearPayload();
			}
		} else {
			if (msgRep.getAttachmentBytes() != null) {
				_pubMessage.setPayload(msgRep.getAttachmentBytes());
			} else {
				_pubMessage.clearPayload();
			}
		}	
	}

	@Override
	public void publishMsg(BasicMsgRep msgRep, int pubSessionIndex) throws Exception {

		// With stop-on-error set, one earlier asynchronous failure blocks every later publish
		// until that flag is cleared elsewhere.
		if (_wantStopOnError && _asyncExceptionOccured) {
			throw new PubSubException("CLIENT " + _clientIdStr + ": Async exception occured.  Aborting publish of message.");
		}
		if (Trace.isDebugEnabled()) {
			Trace.debug("CLIENT " + _clientIdStr + ": sendMessage() called");
		}
		buildMessage(msgRep);
		// pubSessionIndex is not used; every publish goes through the single Paho connection.
		IMqttToken token = _mqttClient.publish(msgRep.getDestinationString(), _pubMessage);
		token.waitForCompletion(PUBLISH_TIMEOUT);
		// Counters rise only after the publish completes, so a timed-out or failed publish counts
		// nothing.
		_mqttStats.get(GenericStatType.TOTAL_MSGS_SENT).increment();
		int qos = msgRep.getMqttQos();
		if (qos == 0) {
			_mqttStats.get(GenericStatType.TOTAL_MSGS_SENT_QOS0).increment();
		} else if (qos == 1) {
			_mqttStats.get(GenericStatType.TOTAL_MSGS_SENT_QOS1).increment();
		} else if (qos == 2) {
			_mqttStats.get(GenericStatType.TOTAL_MSGS_SENT_QOS2).increment();
		}
		if (msgRep.getAttachmentBytes() != null && msgRep.getAttachmentBytes().length > 0) {
			// Bytes are counted from the attachment after buildMessage(), so with tool data this
			// includes the tool-data bytes.
			_mqttStats.get(GenericStatType.TOTAL_BYTES_SENT).add(msgRep.getAttachmentBytes().length);
		}
	}

	@Override
	public void connectionLost(Throwable t) {
		Trace.warn("Connection lost.", t);
		// The retry loop runs on the Paho callback thread and sleeps _retryWaitTimeMs between
		// failed attempts. Because only a successful connect() clears the counter, a loop that
		// used every attempt leaves it at the limit.
		if (_reconnectRetryValue > 0) {
			_channelState = ChannelState.CLIENT_STATE_RECONNECTING;
			while (_currentReconnRetries < _reconnectRetryValue) {
				try {
					_currentReconnRetries++;
					Trace.info("Attempting to reconnect... Attempt " + _currentReconnRetries + " of " + _reconnectRetryValue);
					// A successful connect() also replays remembered subscriptions and sets the
					// state to connected before this returns.
					connect(); // reconnect.
					Trace.info("Reconnected successfully!");
					return;
				} catch (Exception e) {
					// On the last failed attempt the channel is marked disconnected, yet the sleep
					// below still runs once before the loop ends.
					if (_currentReconnRetries == _reconnectRetryValue) {
						Trace.warn("Failed to reconnect after " + _currentReconnRetries + " attempt(s).", e);
						_channelState = ChannelState.CLIENT_STATE_DISCONNECTED; // no reconnect :(
					}
					try {
						Thread.sleep(_retryWaitTimeMs); // wait a while.
					} catch (InterruptedException ie) {}
				}
			}
		} else {
			_channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {}
	
	/**
	 * One wrapper reused for every arriving message, so processMessage() must finish with it
	 * before the next arrival overwrites it.
	 */
	MqttWrappedMessage _wrappedMessage = new MqttWrappedMessage(null); 

	@Override
	public void messageArrived(String topic, MqttMessage msg) {
		_mqttStats.get(GenericStatType.TOTAL_MSGS_RECVED).increment();
		// Empty or missing payloads count as a message but add no bytes.
		if (msg.getPayload() != null && msg.getPayload().length > 0) {
			_mqttStats.get(GenericStatType.TOTAL_BYTES_RECVED).add(msg.getPayload().length);
		}
		_wrappedMessage.setMessage(msg);
		_wrappedMessage.setTopic(topic);
		processMessage(_wrappedMessage);
	}


	@Override
	public void resetStats() {
		// Clears the base-class statistics and then swaps in new zeroed counters, which also keeps
		// every key that publishMsg() and messageArrived() expect.
		super.resetStats();
		// Reset any stat specific to the api.
		resetMqttStats();
	}

	private void resetMqttStats() {
		_mqttStats.put(GenericStatType.TOTAL_MSGS_SENT, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_BYTES_SENT, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_MSGS_SENT_QOS0, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_MSGS_SENT_QOS1, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_MSGS_SENT_QOS2, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_MSGS_RECVED, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_BYTES_RECVED, new MutableLong(0));
	}

	private static String[] copyOfRange(String[] original, int from, int to) {
        // Same contract as Arrays.copyOfRange: a negative range throws, and positions past the end
        // of the source stay null. Copying [2, 5) from a 4-element array gives two copied entries
        // and one null.
        int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        String[] copy = new String[newLength];
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
    }

	private static int[] copyOfRange(int[] original, int from, int to) {
        int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        // As the String version; positions past the source end stay 0.
        int[] copy = new int[newLength];
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
    }

	// Unsupported features with the MQTT api
	@Override
	public void publishSendMultiple(List<BasicMsgRep> msgList, int producerIndex)
			throws Exception {
		// Nothing in msgList is sent; only a warning is logged.
		Trace.warn("publishSendMultiple() - unsupported feature in MqttClient, please use publishMsg() method instead.");
		return;
	}

	@Override
	public void publishPropsUpdateNotify(int producerIndex, String propsName)
			throws Exception {}

	@Override
	public boolean browseMsg(Integer browserIndex) throws Exception {
		// Browsing is not available over MQTT, so this always reports that no message was browsed.
		return false;
	}

	@Override
	public void cacheRequest(List<String> topics, boolean clearFirst, long startTime,
			long endTime, AbstractCacheLiveDataAction action, boolean wantAck)
					throws Exception {}

	@Override
	public void cancelCacheRequests() throws Exception {}

	@Override
	public void clearKeptMsgs() throws Exception {}

	@Override
	public void clearKeptMsgs(String sessionName, boolean wantAll) throws Exception {}

	@Override
	public void closeAllTransactedSessions() throws Exception {}

	@Override
	public void closeAllXaSessions() throws Exception {}

	@Override
	public void closeTransactedSession(String sessionName) throws Exception {}

	@Override
	public void closeXaSession(String sessionName) throws Exception {}

	@Override
	public void commitTransaction(String sessionName, boolean ignoreErrors)
			throws Exception {}

	@Override
	public void commitTransactionOnCurrPub(int pubSessionIndex,
			boolean ignoreErrors) throws Exception {}

	@Override
	public void commitXaSession(String xid, String sessionName, boolean onePhase)
			throws Exception {}

	@Override
	public void commitXaSessionOnCurrPub(int pubSessionIndex, boolean onePhase,
			boolean ignoreErrors, boolean wantRetry) throws Exception {}

	@Override
	public void createBrowsers(List<String> queueNames, String clientName,
			int browserCount, int browserBase) throws Exception {}

	@Override
	public String createXid(String prefix) throws Exception {
		// Callers receive null where an XA transaction id would be.
		return null;
	}

	@Override
	public void deleteBrowsers() throws Exception {}

	@Override
	public void endXaSession(String xid, String sessionName, int flags)
			throws Exception {}

	@Override
	public void endpointProvisioning(EpConfigProperties props) throws Exception {}

	@Override
	public void forgetXaSession(String xid, String sessionName) throws Exception {}

	@Override
	public FlowStatus getFlowStatus(String flowName) throws Exception {
		// No flow exists over MQTT, so callers always get null.
		return null;
	}

	@Override
	public long getLastAckedMsgId() {
		// MQTT delivery here keeps no ack ids, so the value is always 0; the setter below ignores
		// its argument.
		return 0;
	}

	@Override
	public Hashtable<GenericCapabilityType, String> getRtrCapabilities()
			throws Exception {
		// No broker capability list is read, so callers receive null.
		return null;
	}

	@Override
	public int getXaTransactionTimeout(String xid) throws Exception {
		return 0;
	}

	@Override
	protected void keepMsg(AbstractMessageAckData ackData) {}

	@Override
	public void mapTopics(String queueName, List<String> topics, boolean wantMap)
			throws Exception {}

	@Override
	public String openTransactedSession(RuntimeProperties props) throws Exception {
		// Transacted and XA sessions are not available; both open methods return null, and their
		// commit, end and rollback counterparts do nothing.
		return null;
	}

	@Override
	public String openXaSession(RuntimeProperties props) throws Exception {
		return null;
	}

	@Override
	public void prepareXaSession(String xid, String sessionName) throws Exception {}

	@Override
	public void processKeptMsgs(int sessionIndex, boolean wantAll) {}

	@Override
	public void queueUpdate(EpConfigProperties props) throws Exception {}

	@Override
	protected void readToolDataFromProperties(AbstractWrappedMessage msg,
			ToolData toolData) {}

	@Override
	public Vector<String> recoverXaSession(String sessionName, int flags)
			throws Exception {
		// XA recovery returns null rather than an empty list.
		return null;
	}

	@Override
	public void reflectMsg(AbstractWrappedMessage msg) {}

	@Override
	public String requestReply(String destination, String payload)
			throws Exception {
		// Request/reply is not provided; the payload is not sent and the caller gets null.
		return null;
	}

	@Override
	public void rollbackXaSession(String xid, String sessionName) throws Exception {}

	@Override
	public void setClientName(String clientName) throws Exception {}

	@Override
	public void setLastAckedMsgId(long id) {}

	@Override
	public void setXaTransactionTimeout(String xid, int timeoutSeconds)
			throws Exception {}

	/**
	 * start() and stop() do nothing, so message delivery is not paused between them.
	 */
	@Override
	public void start() throws Exception {}

	@Override
	public void startXaSession(String xid, String sessionName, int sessionIndex)
			throws Exception {}

	@Override
	public void stop() throws Exception {}

	@Override
	public void suspendXaSessionOnCurrPub(int pubSessionIndex) throws Exception {}

	@Override
	public Vector<String> tempEndpointUpdate(EpConfigProperties props)
			throws Exception {
		// No temporary endpoints exist, so callers get null.
		return null;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// The caret line gives a visual break ahead of the client number in dumps.
		buf.append("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^" + "\n");
		buf.append("MQTTclient: " + _clientIdInt);
		return buf.toString();
	}

	@Override
	public void topicUpdate(EpConfigProperties topicProps) throws Exception {}

	@Override
	public void unbindAllTempEndpoints() throws Exception {}

	@Override
	public void updateLastErrorResponse(Exception e) {}
	
	/**
	 * Republishes a received message when its destination carries a QoS
	 * attachment; any other destination is unsupported.
	 */
	@Override
	protected void publishOnReceive(Object producer, BasicMsgRep msg)
			throws Exception {
		
		// Only destinations with a QoS suffix can be republished: the suffix is parsed, its QoS
		// and bare topic replace the message's values, and the message is sent through
		// publishMsg(). A plain topic throws.
		if (msg.getDestinationString().contains(_subTopicEnd)) {
			SubMemory sm = parseXmlTopic(msg.getDestinationString());
			msg.setMqttQos(sm.qos);
			msg.setDestinationString(sm.topic);
			// The index -1 marks no publisher session; publishMsg() ignores it.
			publishMsg(msg, -1);
		} else {
			throw new NotImplementedException("Cannot publish on receive, method not implemented.");
		}
	}
    
}
