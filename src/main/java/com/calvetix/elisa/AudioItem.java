package com.calvetix.elisa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type (an entry of the screens' *_track_types arrays) says
 * where the file comes from: a bundled asset, a remote file, a live stream or a bundled playlist.
 */
public class AudioItem implements Parcelable {
    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";
    static final String TYPE_PLAYLIST = "playlist";

    // Shared "no item" sentinel; its empty url makes it match no track.
    private static final AudioItem EMPTY = new AudioItem("", "", "", "");

    public String title;
    /** Stream, remote or asset URL; also the cache key. */
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Never null. */
    public StreamInfo streamInfo;
    final String type;

    /**
     * What is known about the stream behind the URL; only whether it is live is used.
     */
    public static class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        /** A live stream is not cached, not used as a ringtone and has Shoutcast metadata. */
        public boolean isLive() {
            return live;
        }
    }

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.streamInfo = new StreamInfo(TYPE_LIVE.equals(type));
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Bundled file, read from the APK assets inside the playlist folder. */
    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    /** Only remote files can be downloaded to the cache; live streams never end. */
    public boolean isCacheable() {
        return TYPE_REMOTE.equals(type);
    }

    /** An asset path means nothing outside the app, so only remote and live URLs are shared. */
    public boolean hasShareableUrl() {
        return TYPE_REMOTE.equals(type) || TYPE_LIVE.equals(type);
    }

    /** Same track means same url; the empty item (empty url) matches nothing. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && url != null && url.length() > 0 && url.equals(other.url);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
