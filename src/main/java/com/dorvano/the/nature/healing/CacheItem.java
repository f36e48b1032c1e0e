package com.dorvano.the.nature.healing;

/**
 * The cache record of one track: where its file is, whether it is downloaded, and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Only instance handed out by empty(); every caller gets this same object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The stored file.
     */
    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int value;

    /**
     * Always returns the same shared record, never a fresh one.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
