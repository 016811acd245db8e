package com.calvetix.elisa;

/**
 * Shows the track info dialog (2) after the lookup; the progress dialog (3) is removed first.
 */
final class Audio280661$17 implements TrackInfoCallback {
    final Audio280661 activity;
    final AudioItem item;

    Audio280661$17(Audio280661 audio, AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
	TrackInfo info = trackInfo;
        activity.removeDialog(3);
        Audio280661.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are refreshed before showingTrackInfo is set and the dialog is shown.
        Audio280661.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio280661.updateDialogViews(activity);
        activity.showDialog(2);
    }
}
