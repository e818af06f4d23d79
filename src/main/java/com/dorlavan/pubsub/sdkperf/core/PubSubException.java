/*
 * Checked exception that cloneToApiSpecificMsgRep may throw for messaging failures.
 */
package com.dorlavan.pubsub.sdkperf.core;

public class PubSubException extends Exception {

	private static final long serialVersionUID = 1L;

	public PubSubException(String message) {
		super(message);
	}
}
