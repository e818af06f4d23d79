/*
 * Connection states a client moves between; init starts it disconnected.
 */
package com.dorlavan.pubsub.sdkperf.core;

public enum ChannelState {
	CLIENT_STATE_CONNECTED,
	CLIENT_STATE_DISCONNECTED,
	CLIENT_STATE_RECONNECTING
}
