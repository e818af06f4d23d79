package com.dorlavan.pubsub.sdkperf.core;

/**
 * A message to publish: its destination, QoS and attachment. When test data is stamped, the
 * attachment starts with a header of getToolDataSize() bytes.
 */
public class BasicMsgRep implements Cloneable {

	private String _destinationString;
	private int _mqttQos = 0;
	private byte[] _attachmentBytes;
	private int _toolDataSize = 0;

	public String getDestinationString() {
		return _destinationString;
	}

	public void setDestinationString(String destinationString) {
		_destinationString = destinationString;
	}

	public int getMqttQos() {
		return _mqttQos;
	}

	public void setMqttQos(int mqttQos) {
		_mqttQos = mqttQos;
	}

	public byte[] getAttachmentBytes() {
		return _attachmentBytes;
	}

	/**
	 * Sets the attachment, of which the first toolDataSize bytes are a test-data header.
	 */
	public void setAttachmentBytes(byte[] attachmentBytes, int toolDataSize) {
		_attachmentBytes = attachmentBytes;
		_toolDataSize = toolDataSize;
	}

	public int getToolDataSize() {
		return _toolDataSize;
	}

	@Override
	public BasicMsgRep clone() {
		try {
			return (BasicMsgRep) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
