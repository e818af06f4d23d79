/*
 * Capability keys for getRtrCapabilities; it declares no constants.
 */
package com.dorlavan.pubsub.sdkperf.core;

public enum GenericCapabilityType {
}
