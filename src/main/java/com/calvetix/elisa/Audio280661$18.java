package com.calvetix.elisa;

/**
 * Fallback that opens the track info dialog with title and description from the item only.
 */
final class Audio280661$18 implements Runnable {
    final Audio280661 activity;
    final AudioItem item;

    Audio280661$18(Audio280661 audio, AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio280661.resetTrackInfo(activity);
        // Here dialog views are refreshed before the fields are filled; only updateTrackInfoViews
        // sees the new values.
        Audio280661.updateDialogViews(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio280661.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
