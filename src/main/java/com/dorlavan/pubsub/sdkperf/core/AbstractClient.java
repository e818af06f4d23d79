/*
 * Holds what every messaging API's client shares, and runs the test-data side of a performance
 * run. init reads the settings into the client name, the test-data flags and an optional
 * publish-on-receive topic; stamping uses the name it builds, so init is expected to come first.
 * On send, setToolDataAsAttachment puts a header carrying the client name and a rising sequence
 * number in front of the payload. On receive, processMessage passes the attachment to
 * checkToolData, which updates latency, payload, order, loss and duplicate counters under the
 * object's lock, and may queue the bytes on one background thread for republishing.
 * getToolDataResults and resetStats read and clear those counters under the same lock.
 */
package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;

import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What every messaging API's client shares: its settings and name, the test data stamped on
 * published messages and checked on received ones, and publish on receive.
 */
public abstract class AbstractClient {

	/**
	 * Logs failures of the background republish, which has no caller to throw to.
	 */
	private final static Log Trace = LogFactory.getLog(AbstractClient.class);

	/**
	 * The test-data flags, one field a setting of the same name.
	 */
	public static class ToolDataProps {
		/**
		 * Each flag is on only when its setting parses as true (case ignored); an unset key or any
		 * other value leaves it false, as isOn decides.
		 */
		public boolean WANT_PAYLOAD_CHECK;
		public boolean WANT_ORDER_CHECK;
		/**
		 * Read only by resetStats, where it keeps each publisher's sequence state across a reset.
		 */
		public boolean WANT_ORDER_MEMORY;
		public boolean WANT_LATENCY;
		public boolean WANT_LOSS_AND_DUPLICATE_DETECTION;

		/**
		 * Gates both checkToolData and getToolDataResults, so with every flag off received
		 * attachments are never parsed.
		 */
		public boolean wantAny() {
			return WANT_PAYLOAD_CHECK || WANT_ORDER_CHECK || WANT_ORDER_MEMORY || WANT_LATENCY ||
					WANT_LOSS_AND_DUPLICATE_DETECTION;
		}
	}

	/**
	 * What has been received from one publisher: the highest sequence number, and the numbers
	 * skipped below it that have not arrived since.
	 */
	private static class RxSequence {
		/**
		 * Seeded from the first sequence number seen from the publisher, and never lowered
		 * afterwards.
		 */
		public long highest;
		/**
		 * Filled when an arrival jumps past highest, and emptied one by one as late numbers
		 * arrive; the total size across publishers is reported as LOST_MSGS.
		 */
		public Set<Long> missing = new HashSet<Long>();
	}

	protected RuntimeProperties _rxProps;
	/**
	 * Prefix plus numeric id, for example "perf" and 1 give "perf1"; it is also the publisher name
	 * written into every header.
	 */
	protected String _clientIdStr;
	protected int _clientIdInt;
	/**
	 * Volatile because connection threads and caller threads both read it.
	 */
	protected volatile ChannelState _channelState;
	protected ToolDataProps _txToolDataProps = new ToolDataProps();
	protected boolean _wantStopOnError = false;
	/**
	 * Set on the publish-on-receive thread, so volatile makes the change visible to the threads
	 * that check it.
	 */
	protected volatile boolean _asyncExceptionOccured = false;

	/**
	 * Null when publish on receive is off; processMessage tests this before touching the executor.
	 */
	private String _publishOnReceiveTopic;
	private ExecutorService _publishOnReceiveExecutor;

	/**
	 * Pre-incremented before each stamp, so the first stamped message carries 1.
	 */
	private long _txSequence = 0;
	/**
	 * Keyed by the publisher name read from each header.
	 */
	private Map<String, RxSequence> _rxSequences = new HashMap<String, RxSequence>();
	private long _latencyCount = 0;
	private long _latencySumUs = 0;
	/**
	 * Min and max only mean something once _latencyCount is above zero; the first sample
	 * overwrites both.
	 */
	private long _latencyMinUs = 0;
	private long _latencyMaxUs = 0;
	private long _payloadErrors = 0;
	private long _outOfOrder = 0;
	private long _duplicates = 0;

	public void init(RuntimeProperties rp, int clientIdInt) throws Exception {
		_rxProps = rp;
		_clientIdInt = clientIdInt;
		_clientIdStr = rp.getStringProperty("CLIENT_NAME_PREFIX") + clientIdInt;
		// Every client starts disconnected; connect is left to the subclass.
		_channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
		_txToolDataProps.WANT_PAYLOAD_CHECK = isOn(rp, "WANT_PAYLOAD_CHECK");
		_txToolDataProps.WANT_ORDER_CHECK = isOn(rp, "WANT_ORDER_CHECK");
		_txToolDataProps.WANT_ORDER_MEMORY = isOn(rp, "WANT_ORDER_MEMORY");
		_txToolDataProps.WANT_LATENCY = isOn(rp, "WANT_LATENCY");
		_txToolDataProps.WANT_LOSS_AND_DUPLICATE_DETECTION = isOn(rp, "WANT_LOSS_AND_DUPLICATE_DETECTION");
		_wantStopOnError = isOn(rp, "WANT_STOP_ON_ERROR");

		_publishOnReceiveTopic = rp.getStringProperty("PUBLISH_ON_RECEIVE_TOPIC");
		if (_publishOnReceiveTopic != null) {
			// One daemon thread republishes in arrival order, off the API's receive thread.
			_publishOnReceiveExecutor = Executors.newSingleThreadExecutor(r -> {
				Thread thread = new Thread(r, "publish-on-receive");
				// A daemon thread does not keep the JVM running after the main work ends.
				thread.setDaemon(true);
				return thread;
			});
		}
	}

	protected static boolean isOn(RuntimeProperties rp, String key) {
		// Comparing against Boolean.TRUE turns the null returned for an unset key into false,
		// without unboxing.
		return Boolean.TRUE.equals(rp.getBooleanProperty(key));
	}

	/**
	 * Puts a test-data header in front of the message's payload, replacing the header of an
	 * earlier publish. Returns the attachment's size.
	 */
	public int setToolDataAsAttachment(BasicMsgRep msgRep) {
		byte[] attachment = msgRep.getAttachmentBytes();
		byte[] payload = new byte[0];
		if (attachment != null) {
			// Strips the header of an earlier stamp, whose length the message records. For
			// example, a 37-byte attachment with tool data size 27 leaves 10 payload bytes, so
			// restamping does not stack headers.
			payload = Arrays.copyOfRange(attachment, msgRep.getToolDataSize(), attachment.length);
		}
		// Header is 2 length bytes, the UTF-8 name, then 20 bytes of sequence, time and CRC. For
		// "perf1" that is 2 + 5 + 20 = 27 bytes, so a 10-byte payload becomes 37 bytes.
		attachment = ToolData.attach(_clientIdStr, ++_txSequence, payload);
		// Records the header length as total minus payload, 37 - 10 = 27 in the example, for the
		// next restamp.
		msgRep.setAttachmentBytes(attachment, attachment.length - payload.length);
		return attachment.length;
	}

	/**
	 * Checks the test data of a received message and republishes it when publish on receive is
	 * set. The message may be reused by the caller, so nothing of it is kept.
	 */
	public void processMessage(AbstractWrappedMessage msg) {
		if (_txToolDataProps.wantAny()) {
			checkToolData(msg.getAttachmentBytes());
		}
		if (_publishOnReceiveTopic != null) {
			// A fresh message is built so the queued task does not depend on the received wrapper,
			// which the caller may reuse.
			BasicMsgRep reply = new BasicMsgRep();
			reply.setDestinationString(_publishOnReceiveTopic);
			// A tool data size of 0 makes any header in the received bytes part of the republished
			// payload.
			reply.setAttachmentBytes(msg.getAttachmentBytes(), 0);
			// A single-thread executor runs the tasks one at a time in submission order, so
			// republishes keep arrival order.
			_publishOnReceiveExecutor.execute(() -> {
				try {
					publishOnReceive(null, reply);
				} catch (Exception e) {
					Trace.error("CLIENT " + _clientIdStr + ": publish on receive to '" + _publishOnReceiveTopic + "' failed.", e);
					// The failure is only flagged here; what reacts to the flag is up to the
					// subclass.
					_asyncExceptionOccured = true;
				}
			});
		}
	}

	/**
	 * Synchronized because receive threads update the counters that getToolDataResults and
	 * resetStats read and clear.
	 */
	private synchronized void checkToolData(byte[] attachment) {
		ToolData toolData;
		try {
			toolData = ToolData.read(attachment);
		} catch (BufferUnderflowException e) {
			// An attachment too short for a header is handled like one whose CRC fails.
			toolData = null;
		}
		// A header that fails its CRC can't be trusted, so nothing else is read from it.
		if (toolData == null || !toolData.isPayloadIntact()) {
			// A bad header counts only when payload checking is on; otherwise the message is
			// skipped without affecting any other counter.
			if (_txToolDataProps.WANT_PAYLOAD_CHECK) {
				_payloadErrors++;
			}
			return;
		}
		if (_txToolDataProps.WANT_LATENCY) {
			// Both ends use wall-clock microseconds, so results across hosts depend on their
			// clocks agreeing. For example, sent at 1000000 and read at 1000250 gives 250.
			long latencyUs = ToolData.nowUs() - toolData.getSendTimeUs();
			// The count check lets the first sample replace the zero that min and max start from.
			if (_latencyCount == 0 || latencyUs < _latencyMinUs) {
				_latencyMinUs = latencyUs;
			}
			if (_latencyCount == 0 || latencyUs > _latencyMaxUs) {
				_latencyMaxUs = latencyUs;
			}
			_latencyCount++;
			_latencySumUs += latencyUs;
		}
		if (!_txToolDataProps.WANT_ORDER_CHECK && !_txToolDataProps.WANT_LOSS_AND_DUPLICATE_DETECTION) {
			return;
		}
		long sequence = toolData.getSequence();
		RxSequence rx = _rxSequences.get(toolData.getPublisher());
		if (rx == null) {
			// The first message seen from a publisher is where its count starts.
			rx = new RxSequence();
			// The first message only seeds the publisher's state; it is never counted as out of
			// order, lost or duplicate.
			rx.highest = sequence;
			_rxSequences.put(toolData.getPublisher(), rx);
			return;
		}
		// Only a number strictly below highest counts as out of order; a repeat of highest does
		// not.
		if (_txToolDataProps.WANT_ORDER_CHECK && sequence < rx.highest) {
			_outOfOrder++;
		}
		if (_txToolDataProps.WANT_LOSS_AND_DUPLICATE_DETECTION) {
			if (sequence > rx.highest) {
				// With highest 3, an arrival of 6 adds 4 and 5 to missing, and highest becomes 6.
				for (long skipped = rx.highest + 1; skipped < sequence; skipped++) {
					rx.missing.add(skipped);
				}
			} else if (!rx.missing.remove(sequence)) {
				_duplicates++;
			}
		}
		// Max keeps highest from dropping when a late number arrives.
		rx.highest = Math.max(rx.highest, sequence);
	}

	/**
	 * The test-data results, by name; empty when no test-data flag is on. Lost messages are the
	 * skipped sequence numbers that have not arrived yet.
	 */
	public synchronized Map<String, Long> getToolDataResults() {
		// LinkedHashMap keeps the insertion order below, which is the order the results are
		// printed in.
		Map<String, Long> results = new LinkedHashMap<String, Long>();
		if (!_txToolDataProps.wantAny()) {
			return results;
		}
		long lost = 0;
		// Lost is derived at read time, so a number that arrives late stops counting as lost.
		for (RxSequence rx : _rxSequences.values()) {
			lost += rx.missing.size();
		}
		results.put("LATENCY_SAMPLES", _latencyCount);
		results.put("LATENCY_MIN_USEC", _latencyMinUs);
		// Integer division in microseconds, guarded so no samples give 0 rather than a division by
		// zero.
		results.put("LATENCY_AVG_USEC", _latencyCount == 0 ? 0 : _latencySumUs / _latencyCount);
		results.put("LATENCY_MAX_USEC", _latencyMaxUs);
		results.put("PAYLOAD_ERRORS", _payloadErrors);
		results.put("OUT_OF_ORDER_MSGS", _outOfOrder);
		results.put("LOST_MSGS", lost);
		results.put("DUPLICATE_MSGS", _duplicates);
		return results;
	}

	/**
	 * Clears the test-data results. The sequence state of each publisher stays when
	 * WANT_ORDER_MEMORY is on.
	 */
	public synchronized void resetStats() {
		_latencyCount = 0;
		_latencySumUs = 0;
		_latencyMinUs = 0;
		_latencyMaxUs = 0;
		_payloadErrors = 0;
		_outOfOrder = 0;
		_duplicates = 0;
		// With order memory on, the sequences and their missing sets survive the reset. A later
		// message then continues its publisher's count, and gaps from before the reset still show
		// in LOST_MSGS.
		if (!_txToolDataProps.WANT_ORDER_MEMORY) {
			_rxSequences.clear();
		}
	}

	public abstract long getSdkStat(GenericStatType statName) throws Exception;

	public abstract void clearSubscriptionMemory() throws Exception;

	public abstract BasicMsgRep[] cloneToApiSpecificMsgRep(BasicMsgRep[] msgs) throws PubSubException;

	public abstract void connect() throws Exception;

	public abstract void disconnect() throws Exception;

	public abstract String getClientName() throws Exception;

	public abstract String getFormattedVersionInfo();

	public abstract void subscriptionUpdate(EpConfigProperties props) throws Exception;

	public abstract void publishMsg(BasicMsgRep msgRep, int pubSessionIndex) throws Exception;

	public abstract void publishSendMultiple(List<BasicMsgRep> msgList, int producerIndex) throws Exception;

	public abstract void publishPropsUpdateNotify(int producerIndex, String propsName) throws Exception;

	public abstract boolean browseMsg(Integer browserIndex) throws Exception;

	public abstract void cacheRequest(List<String> topics, boolean clearFirst, long startTime,
			long endTime, AbstractCacheLiveDataAction action, boolean wantAck) throws Exception;

	public abstract void cancelCacheRequests() throws Exception;

	public abstract void clearKeptMsgs() throws Exception;

	public abstract void clearKeptMsgs(String sessionName, boolean wantAll) throws Exception;

	public abstract void closeAllTransactedSessions() throws Exception;

	public abstract void closeAllXaSessions() throws Exception;

	public abstract void closeTransactedSession(String sessionName) throws Exception;

	public abstract void closeXaSession(String sessionName) throws Exception;

	public abstract void commitTransaction(String sessionName, boolean ignoreErrors) throws Exception;

	public abstract void commitTransactionOnCurrPub(int pubSessionIndex, boolean ignoreErrors) throws Exception;

	public abstract void commitXaSession(String xid, String sessionName, boolean onePhase) throws Exception;

	public abstract void commitXaSessionOnCurrPub(int pubSessionIndex, boolean onePhase,
			boolean ignoreErrors, boolean wantRetry) throws Exception;

	public abstract void createBrowsers(List<String> queueNames, String clientName,
			int browserCount, int browserBase) throws Exception;

	public abstract String createXid(String prefix) throws Exception;

	public abstract void deleteBrowsers() throws Exception;

	public abstract void endXaSession(String xid, String sessionName, int flags) throws Exception;

	public abstract void endpointProvisioning(EpConfigProperties props) throws Exception;

	public abstract void forgetXaSession(String xid, String sessionName) throws Exception;

	public abstract FlowStatus getFlowStatus(String flowName) throws Exception;

	public abstract long getLastAckedMsgId();

	public abstract Hashtable<GenericCapabilityType, String> getRtrCapabilities() throws Exception;

	public abstract int getXaTransactionTimeout(String xid) throws Exception;

	/**
	 * Called by this class only through subclasses; the base class never invokes it.
	 */
	protected abstract void keepMsg(AbstractMessageAckData ackData);

	public abstract void mapTopics(String queueName, List<String> topics, boolean wantMap) throws Exception;

	public abstract String openTransactedSession(RuntimeProperties props) throws Exception;

	public abstract String openXaSession(RuntimeProperties props) throws Exception;

	public abstract void prepareXaSession(String xid, String sessionName) throws Exception;

	public abstract void processKeptMsgs(int sessionIndex, boolean wantAll);

	public abstract void queueUpdate(EpConfigProperties props) throws Exception;

	protected abstract void readToolDataFromProperties(AbstractWrappedMessage msg, ToolData toolData);

	public abstract Vector<String> recoverXaSession(String sessionName, int flags) throws Exception;

	public abstract void reflectMsg(AbstractWrappedMessage msg);

	public abstract String requestReply(String destination, String payload) throws Exception;

	public abstract void rollbackXaSession(String xid, String sessionName) throws Exception;

	public abstract void setClientName(String clientName) throws Exception;

	public abstract void setLastAckedMsgId(long id);

	public abstract void setXaTransactionTimeout(String xid, int timeoutSeconds) throws Exception;

	public abstract void start() throws Exception;

	public abstract void startXaSession(String xid, String sessionName, int sessionIndex) throws Exception;

	public abstract void stop() throws Exception;

	public abstract void suspendXaSessionOnCurrPub(int pubSessionIndex) throws Exception;

	public abstract Vector<String> tempEndpointUpdate(EpConfigProperties props) throws Exception;

	public abstract void topicUpdate(EpConfigProperties topicProps) throws Exception;

	public abstract void unbindAllTempEndpoints() throws Exception;

	public abstract void updateLastErrorResponse(Exception e);

	/**
	 * Called on the publish-on-receive thread with a null producer; any exception is logged and
	 * sets _asyncExceptionOccured.
	 */
	protected abstract void publishOnReceive(Object producer, BasicMsgRep msg) throws Exception;
}
