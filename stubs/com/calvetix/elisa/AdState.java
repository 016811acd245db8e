package com.calvetix.elisa;

// Stand-in for the ad network's interstitial states (ads are not rebuilt); the values only need
// to be distinct.
final class AdState {
    static final int NONE = 0;
    static final int LOADING = 1;
    static final int READY = 2;
    static final int SHOWING = 3;

    private AdState() {
    }
}
