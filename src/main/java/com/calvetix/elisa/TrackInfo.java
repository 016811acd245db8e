package com.calvetix.elisa;

/**
 * The artist, album and year tags of an audio file; each is null when the file has no such tag.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /**
     * No checks or copies; a null argument stays null, meaning the tag is absent.
     */
    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
