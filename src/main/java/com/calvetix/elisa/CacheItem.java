package com.calvetix.elisa;

/**
 * The cache state of one track.
 */
public class CacheItem {

    /** Download and playback states of a cached track. The names travel in the STATUS extra. */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // Returned for unknown URLs; it is never stored in a map.
    private static final CacheItem EMPTY = new CacheItem();

    /** The file was fully downloaded. */
    public boolean complete;
    /**
     * A new item has no status until the cache records one.
     */
    public Status status = Status.NONE;
    /** Playback position saved for the track. */
    public int progress;
    /** Path of the downloaded file, "" when there is none. */
    public String path = "";

    /**
     * Shared by every unknown URL, so callers must not change its fields.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
