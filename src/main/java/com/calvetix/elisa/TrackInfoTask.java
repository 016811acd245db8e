package com.calvetix.elisa;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups ({@link AssetFetchTask}, {@link RemoteFetchTask},
 * {@link MetadataFetchTask}), so a screen can hold and cancel whichever one is running.
 *
 * @param <P> what the lookup reads from
 * @param <R> what it hands to its listener
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
