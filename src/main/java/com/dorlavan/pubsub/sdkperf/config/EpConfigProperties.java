package com.dorlavan.pubsub.sdkperf.config;

import java.util.List;

/**
 * A subscription update: the topics, and whether they are added or removed.
 */
public class EpConfigProperties {

	private List<String> _subscriptions;
	private boolean _isAdding;

	public EpConfigProperties(List<String> subscriptions, boolean isAdding) {
		_subscriptions = subscriptions;
		_isAdding = isAdding;
	}

	public List<String> getSubscriptions() {
		return _subscriptions;
	}

	public boolean getIsAdding() {
		return _isAdding;
	}
}
