package com.dorlavan.pubsub.sdkperf.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.zip.CRC32;

/**
 * The test data one message carries, as a header in front of its payload: the publisher's name,
 * its sequence number, the send time in microseconds of the wall clock and a CRC32 of the payload.
 */
public class ToolData {

	private String _publisher;
	private long _sequence;
	private long _sendTimeUs;
	private boolean _payloadIntact;

	private ToolData(String publisher, long sequence, long sendTimeUs, boolean payloadIntact) {
		_publisher = publisher;
		_sequence = sequence;
		_sendTimeUs = sendTimeUs;
		_payloadIntact = payloadIntact;
	}

	public static long nowUs() {
		Instant now = Instant.now();
		return now.getEpochSecond() * 1000000L + now.getNano() / 1000;
	}

	/**
	 * Returns the header, stamped now, followed by the payload.
	 */
	public static byte[] attach(String publisher, long sequence, byte[] payload) {
		byte[] name = publisher.getBytes(StandardCharsets.UTF_8);
		CRC32 crc = new CRC32();
		crc.update(payload);
		ByteBuffer buf = ByteBuffer.allocate(2 + name.length + 20 + payload.length);
		buf.putShort((short) name.length).put(name);
		buf.putLong(sequence).putLong(nowUs()).putInt((int) crc.getValue());
		buf.put(payload);
		return buf.array();
	}

	/**
	 * Reads the header of a received attachment and checks the payload after it against the CRC.
	 * Throws BufferUnderflowException when the attachment is too short to hold a header.
	 */
	public static ToolData read(byte[] attachment) {
		ByteBuffer buf = ByteBuffer.wrap(attachment);
		byte[] name = new byte[buf.getShort() & 0xffff];
		buf.get(name);
		long sequence = buf.getLong();
		long sendTimeUs = buf.getLong();
		int expectedCrc = buf.getInt();
		CRC32 crc = new CRC32();
		crc.update(buf);
		return new ToolData(new String(name, StandardCharsets.UTF_8), sequence, sendTimeUs,
				(int) crc.getValue() == expectedCrc);
	}

	public String getPublisher() {
		return _publisher;
	}

	public long getSequence() {
		return _sequence;
	}

	public long getSendTimeUs() {
		return _sendTimeUs;
	}

	public boolean isPayloadIntact() {
		return _payloadIntact;
	}
}
