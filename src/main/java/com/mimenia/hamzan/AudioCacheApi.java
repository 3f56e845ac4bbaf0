/*
 * Declares what a bound caller can do with the cache, keyed by the URI an item was downloaded
 * from: start or queue a download, delete an item, look up an item, its path or its cached flag,
 * find the key for a path, read the cache folder, and set an item's size, status or cached flag.
 */
package com.mimenia.hamzan;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of AudioCacheService through ServiceBinder.getService().
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onSuccess);

    boolean queueDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemKey(String path);

    String getCacheDirectory();

    void setItemSize(String fromUri, int fileSize);

    void setItemSizeAndStatus(String fromUri, int fileSize, CacheItem.CacheStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemFlag(String fromUri, boolean flag);
}
