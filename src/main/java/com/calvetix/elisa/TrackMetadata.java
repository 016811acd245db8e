package com.calvetix.elisa;

/**
 * What a live stream's server reports about it: listener counts, bitrate and the song now playing.
 */
public class TrackMetadata {
    // Shared "no metadata" result; the screens compare with it by reference.
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * Counts are stored as given and are not checked against maxListeners.
     */
    public final int currentListeners;
    /** Nonzero when the server has a source connected. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    // Arguments in the order of the Shoutcast status page.
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same instance, so comparing with == against empty() tells "no metadata" apart
     * from a real result.
     */
    public static TrackMetadata empty() {
        // A server that reports all zeros gives a separate instance, which is not EMPTY by
        // reference.
        return EMPTY;
    }

    /** The song now playing, "" when the server gives none. */
    public String getSongTitle() {
        return songTitle;
    }
}
