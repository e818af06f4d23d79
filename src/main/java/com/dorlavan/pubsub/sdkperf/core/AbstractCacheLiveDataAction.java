/*
 * Marker base type passed to cacheRequest; it declares no members.
 */
package com.dorlavan.pubsub.sdkperf.core;

public abstract class AbstractCacheLiveDataAction {
}
