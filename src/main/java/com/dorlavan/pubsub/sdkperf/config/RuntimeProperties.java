package com.dorlavan.pubsub.sdkperf.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's settings, kept as strings under their keys. Each getter returns null when the key
 * is unset.
 */
public class RuntimeProperties {

	private Map<String, String> _props = new HashMap<String, String>();

	public void setProperty(String key, String value) {
		_props.put(key, value);
	}

	public String getStringProperty(String key) {
		return _props.get(key);
	}

	public Integer getIntegerProperty(String key) {
		String value = _props.get(key);
		if (value == null) {
			return null;
		}
		return Integer.valueOf(value);
	}

	public Boolean getBooleanProperty(String key) {
		String value = _props.get(key);
		if (value == null) {
			return null;
		}
		return Boolean.valueOf(value);
	}
}
