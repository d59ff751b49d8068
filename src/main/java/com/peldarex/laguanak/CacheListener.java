/*
 * Callback interface for cache status changes, keyed by the entry's uri.
 */
package com.peldarex.laguanak;

/**
 * Told about every status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChange(String uri, CacheItem.CacheStatus status);
}
