package com.calvetix.elisa;

// Stand-in for the ad network helper (ads are not rebuilt): no content ad is shown, and the
// interstitial never has an ad.
import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdsHelper {
    static final NoAdInterstitial interstitial = new NoAdInterstitial();

    private AdsHelper() {
    }

    /** No ad network: the content ad area stays empty and hidden. */
    static void setupContentAd(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    static void resume() {
    }

    /** Puts the interstitial back to its idle state. */
    static void reset() {
        interstitial.state = AdState.NONE;
    }
}
