package com.calvetix.elisa;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio280661$19 implements Runnable {
    final Audio280661 activity;

    Audio280661$19(Audio280661 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
	
}
