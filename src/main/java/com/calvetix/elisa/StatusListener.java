package com.calvetix.elisa;

/**
 * Told when the cache status of a track changes. The filename is the track URL, the cache key.
 */
public interface StatusListener {
    /**
     * Keyed by URL, so entries that share a URL also share one status.
     */
    void onStatusChanged(String filename, CacheItem.Status status);
}
