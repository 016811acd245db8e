package com.calvetix.elisa;

/**
 * Shows the track info dialog (2) after the lookup; the progress dialog (3) is removed first.
 */
final class Audio280655$17 implements TrackInfoCallback {
    final Audio280655 activity;
    final AudioItem item;

    Audio280655$17(Audio280655 audio, AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio280655.resetTrackInfo(activity);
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
        Audio280655.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio280655.updateDialogViews(activity);
        activity.showDialog(2);
    }
}
