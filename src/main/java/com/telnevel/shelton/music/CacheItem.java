/*
 * Holds the mutable cache record of one URI that AudioCacheMap stores and serialises. Its defaults
 * describe an uncached item.
 */
package com.telnevel.shelton.music;

/** The cache record of one URI: where its file is, its state and whether it is downloaded. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * One shared instance is returned for every URI that has no record.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The defaults are an empty name and path, state NONE, progress 0 and not downloaded.
     */
    public String filename = "";
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    public boolean downloaded;

    /** The record of a URI that is not in the cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
