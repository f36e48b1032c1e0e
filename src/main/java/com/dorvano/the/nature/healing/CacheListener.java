package com.dorvano.the.nature.healing;

/**
 * The audio cache as its clients use it; keys are track uris.
 */
public interface CacheListener {
    /**
     * Told of a track's new cache state, keyed by the same track uri as the other methods.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem getItem(String key);

    boolean queueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    boolean contains(String key);

    boolean isDownloaded(String key);

    String getPath(String key);

    void mergeCache(String cacheName);

    void selectCache(String cacheName);
}
