package com.calvetix.elisa;

/**
 * Receives the tags read by {@link AssetFetchTask} or {@link RemoteFetchTask}, on the main thread.
 */
public interface TrackInfoCallback {
    /** {@code info} is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
