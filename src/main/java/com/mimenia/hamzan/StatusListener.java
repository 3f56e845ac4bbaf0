/*
 * Receives a cached item's new status, keyed by its source URI.
 */
package com.mimenia.hamzan;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
