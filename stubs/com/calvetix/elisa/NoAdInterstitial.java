package com.calvetix.elisa;

// Stand-in for the ad network's interstitial (ads are not rebuilt): it never has an ad, so
// InterstitialHelperBase.show always runs its action at once.
import android.app.Activity;

final class NoAdInterstitial extends InterstitialHelperBase {
    // NONE unless a test sets another state to reach the other branches of show
    int state = AdState.NONE;

    @Override
    protected boolean canShowAd(Activity host) {
        return false;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity host) {
        return false;
    }

    @Override
    protected void load() {
    }
}
