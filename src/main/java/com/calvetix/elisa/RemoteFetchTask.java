package com.calvetix.elisa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote (not live) audio file, off the main thread,
 * and hands them to the callback on the main thread (null when the file cannot be read). A
 * cancelled task calls nothing.
 */
public class RemoteFetchTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // A new retriever for each call, released in finally even when setDataSource throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that accepts http(s) URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // extractMetadata gives null for a missing tag, and TrackInfo keeps that null.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // setDataSource throws when the file cannot be fetched or read
            return null;
        } finally {
            // release declares IOException, so it has to be caught here.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread; AsyncTask skips it for a cancelled task.
        callback.onTrackInfo(info);
    }
}
