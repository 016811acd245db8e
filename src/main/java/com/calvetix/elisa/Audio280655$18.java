package com.calvetix.elisa;

/**
 * Fallback that opens the track info dialog with title and description from the item only.
 */
final class Audio280655$18 implements Runnable {
    final Audio280655 activity;
    final AudioItem item;

    Audio280655$18(Audio280655 audio, AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio280655.resetTrackInfo(activity);
        // Here dialog views are refreshed before the fields are filled; only updateTrackInfoViews
        // sees the new values.
        Audio280655.updateDialogViews(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio280655.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
