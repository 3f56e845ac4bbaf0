/*
 * A mutable record of one cached download. Its path stays empty until set, and its status starts
 * at READY. AudioCacheMap changes these fields and writes them to its index file.
 */
package com.mimenia.hamzan;

/**
 * One entry of an AudioCacheMap, keyed by the URI it was downloaded from.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key;
    public String path = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean cached;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
