package com.calvetix.elisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * InterstitialHelperBase's promise that the action behind an interstitial always runs, once.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final int[] STATES = { AdState.NONE, AdState.LOADING, AdState.READY, AdState.SHOWING };

    private int runs;
    private final Runnable action = () -> runs++;

    // with no ad to show, the action runs at once, once, whatever the ad state, and the state resets
    @Test
    public void showWithoutAnAdRunsTheActionOnce() {
        // A shared static helper; the test sets its state directly before each call.
        NoAdInterstitial interstitial = AdsHelper.interstitial;
        for (int state : STATES) {
            interstitial.state = state;
            runs = 0;
            // false means no ad was shown, and the action has already run by the time show
            // returns.
            assertFalse(interstitial.show(null, action));
            assertEquals("state " + state, 1, runs);
            assertEquals(AdState.NONE, interstitial.state);
        }
    }

    // a shown ad holds the action: an error runs it while loading or showing, a dismissal only
    // while showing, and never twice
    @Test
    public void finishingAShownAdRunsTheHeldActionInItsStates() {
        for (int state : STATES) {
            assertEquals(state == AdState.LOADING || state == AdState.SHOWING ? 1 : 0,
                    finish(state, true));
            assertEquals(state == AdState.SHOWING ? 1 : 0, finish(state, false));
        }
    }

    /** Shows an ad, ends it in the given state (twice) and returns how often the action ran. */
    private int finish(int state, boolean withError) {
        ShowingAd ad = new ShowingAd();
        runs = 0;
        // true means an ad took over, so the action must still be waiting.
        assertTrue(ad.show(null, action));
        assertEquals(0, runs);
        // The state is set after show, so the finish calls see each state instead of the SHOWING
        // that tryShow set.
        ad.state = state;
        // Finishing twice checks that the action is cleared after its first run.
        for (int i = 0; i < 2; i++) {
            if (withError) {
                ad.finishWithError();
            } else {
                ad.finishDismissed();
            }
        }
        return runs;
    }

    /** An ad that starts showing when asked, so show leaves the action waiting for it. */
    private static final class ShowingAd extends InterstitialHelperBase {
        /**
         * Starts as LOADING; tryShow moves it to SHOWING.
         */
        int state = AdState.LOADING;

        @Override
        protected boolean canShowAd(Activity host) {
            return true;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isAvailable() {
            return true;
        }

        @Override
        protected boolean tryShow(Activity host) {
            state = AdState.SHOWING;
            return true;
        }

        @Override
        protected void load() {
        }
    }
}
