package com.dorlavan.pubsub.sdkperf.core;

/**
 * A received message as the API-independent code reads it.
 */
public abstract class AbstractWrappedMessage {

	public abstract byte[] getAttachmentBytes();
}
