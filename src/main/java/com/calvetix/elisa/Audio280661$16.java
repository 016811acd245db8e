package com.calvetix.elisa;

/**
 * Media lookup listener for one track: the result goes to the track info display, and only codes
 * -3 and -1 store their message on the activity.
 */
final class Audio280661$16 implements MediaLookup.MediaListener {
    final Audio280661 activity;
    final AudioItem item;

    Audio280661$16(Audio280661 audio, AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public void onResult(PlaylistResult result) {
        Audio280661.showTrackInfo(activity, item, result);
    }

    @Override
    public void onStatus(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                activity.statusMessage = message;
                break;
            default:
                break;
        }
    }
}
