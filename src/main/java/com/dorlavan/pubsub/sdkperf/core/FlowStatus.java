/*
 * Type returned by getFlowStatus; it declares no members here.
 */
package com.dorlavan.pubsub.sdkperf.core;

public class FlowStatus {
}
