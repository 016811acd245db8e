package com.calvetix.elisa;

/**
 * The audio cache as seen by the screens: one entry per track, keyed by the track URL.
 * Implemented by {@link AudioCacheMap} and by {@link AudioCacheService}, which delegates to its map.
 */
public interface CacheSession {
    void setListener(StatusListener listener);

    /** The entry's status, or {@code NONE} for an unknown URL. */
    CacheItem.Status getStatus(String filename);

    /**
     * The filename parameters throughout are the track URLs that key the entries.
     */
    boolean containsItem(String filename);

    /** True when the entry records a completely downloaded file. */
    boolean hasCachedFile(String filename);

    /** The entry, or {@link CacheItem#empty()} for an unknown URL. */
    CacheItem getItem(String filename);

    /** The folder that holds the downloaded files. */
    String getCacheDirectory();

    void setProgress(String filename, int progress);

    /**
     * Sets both values of one entry in a single call.
     */
    void setProgressAndStatus(String filename, int progress, CacheItem.Status status);

    void setStatus(String filename, CacheItem.Status status);

    /** Path of the entry's file, or "" when it has none. */
    String getPath(String filename);

    void setPath(String filename, String path);

    /** The file extension of the URL, without the dot, or "" when it has none. */
    String getExtension(String url);

    /** A full path inside {@link #getCacheDirectory()} for the URL's file, the same each time. */
    String generateFileName(String url);

    /**
     * Sets the flag that hasCachedFile reports.
     */
    void setComplete(String filename, boolean complete);
}
