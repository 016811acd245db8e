package com.calvetix.elisa;

/**
 * The stream-metadata lookup done by {@link MetadataFetchTask}; holds its listener type.
 */
public interface MediaLookup {

    /** Receives the lookup's outcome on the main thread. */
    interface MediaListener {
        /** Always called once, with {@link TrackMetadata#empty()} when the lookup failed. */
        void onResult(TrackMetadata result);

        /**
         * Called before {@link #onResult} when the lookup failed: code -1 for a network failure,
         * -3 for a status page that could not be read; {@code message} is the stream URL.
         */
        void onStatus(String message, int code);
    }
}
