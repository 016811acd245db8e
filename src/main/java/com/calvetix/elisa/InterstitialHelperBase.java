/*
 * Base class for interstitial ad helpers: show stores a caller's follow-up action, asks the
 * subclass to display the ad, and runs the action at once when nothing is shown or the ad is only
 * ready. When a shown ad later fails or is dismissed, subclasses call finishWithError or
 * finishDismissed, which run the stored action and then call AdsHelper.reset. A single static
 * receiver, added and removed through the static methods, listens for playback state broadcasts
 * and records the paused item while awaitingItem is set.
 */
package com.calvetix.elisa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

@SuppressWarnings("WeakerAccess")
public abstract class InterstitialHelperBase
{
    /**
     * Static, so it is created without a helper instance; it writes only the shared static fields.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            if (intent == null)
                return;

            final String action = intent.getAction();
            if (!"com.calvetix.elisa.broadcast.STATE_CHANGED".equals (action))
                return;

            final String state = intent.getStringExtra ("com.calvetix.elisa.extra.STATE");
            switch (AudioService.PlaybackState.valueOf (state))
            {
                case Paused:
                    // Remember the paused item once if it is awaited
                    if (awaitingItem)
                    {
                        currentItem = intent.getParcelableExtra ("com.calvetix.elisa.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    static boolean dismissed;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static Context appContext;

    static void registerReceiver (Context context)
    {
        // One static receiver is shared by every helper, so repeated calls register it only once.
        if (stateReceiver == null)
        {
            final IntentFilter filter = new IntentFilter ("com.calvetix.elisa.broadcast.STATE_CHANGED");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver (stateReceiver, filter);
        }
    }

    static void unregisterReceiver (Context context)
    {
        if (stateReceiver != null)
        {
            try
            {
                // Android throws IllegalArgumentException if the receiver is not registered with
                // this context; the field is cleared anyway, so a later registerReceiver starts
                // fresh.
                context.unregisterReceiver (stateReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }

            stateReceiver = null;
        }
    }

    private Runnable pendingAction;
    private static AudioServiceReceiver stateReceiver; // Monitors the current track

    boolean shouldShow = true;

    /**
     * Clearing the field after running means each stored action runs at most once, even when
     * several finish paths are reached.
     */
    private void runPendingAction()
    {
        if (pendingAction != null)
        {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean canShowAd (Activity host);

    protected abstract int getState();
    protected abstract boolean isAvailable();
    protected abstract boolean tryShow (Activity host);
    protected abstract void load();

    protected void onHidden() {}

    /**
     * Runs the pending action if the ad is loading or showing, then resets the ads state.
     */
    protected final void finishWithError()
    {
        if (getState() == AdState.LOADING || getState() == AdState.SHOWING)
            runPendingAction();

        AdsHelper.reset();
    }

    /**
     * Runs the pending action if the ad is showing, then resets the ads state.
     */
    protected final void finishDismissed()
    {
        if (getState() == AdState.SHOWING)
            runPendingAction();

        AdsHelper.reset();
    }

    public final boolean show (Activity host, Runnable action)
    {
        pendingAction = action;
        if (getState() == AdState.NONE)
        {
            // For NONE the action runs here and is cleared, so the later runPendingAction call
            // does nothing; tryShow is still attempted.
            runPendingAction();

            AdsHelper.reset();
        }

        boolean shown = false;
        if (tryShow (host))
        {
            shown = true;
        }

        // If tryShow succeeds and the state has moved on from READY, the action stays stored until
        // finishDismissed or finishWithError runs it.
        if (!shown || getState() == AdState.READY)
        {
            // Not shown (or still only ready): run the action now and reset
            runPendingAction();

            AdsHelper.reset();
        }

        return shown;
    }
}
