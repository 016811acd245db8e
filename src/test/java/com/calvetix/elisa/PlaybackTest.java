package com.calvetix.elisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the bundled tracks of Audio280655 through its controls, as a user does, with the service
 * bound by Host and the tracks registered with Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every track lasts 3000 ms, so play(TRACK_MS) runs a track to its end.
     */
    private static final int TRACK_MS = 3000;

    private Host host;
    private Audio280655 activity;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // player always holds the shadow of the latest MediaPlayer, the one playing the current
        // track.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        host = new Host();
        activity = Robolectric.buildActivity(Audio280655.class).setup().get();
        // Drains the playlist manager's work so the rows exist before the first tap.
        host.runServices();
    }

    // Job: tap a track, pause and resume it, skip, seek, stop from the menu.
    @Test
    public void controlsDriveThePlayer() {
        // Rows are Morning Bell (0), Harbour Horn (1) and Night Chime (2).
        tapRow(1);
        assertPlaying("Harbour Horn");
        assertEquals("Harbour Horn", text(R.id.track_title));

        play(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        assertShown(R.id.play, true);
        // the elapsed time blinks while paused
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // 500 ms later the blinking elapsed time is visible again.
        play(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertPlaying("Harbour Horn");
        // resumed where it paused, not restarted
        assertTrue(host.audioService.getPosition() >= 1000);

        click(R.id.next);
        assertPlaying("Night Chime");
        click(R.id.prev);
        assertPlaying("Harbour Horn");

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as from a drag; 2000 ms shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Host.idle();
        assertTrue(player.getCurrentPositionRaw() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertShown(R.id.play, true);
        // A stopped service reports position -1.
        assertEquals(-1, host.audioService.getPosition());
    }

    // Job: a finished track leads to the next one as the repeat button says.
    @Test
    public void completionFollowsRepeatMode() {
        // Night Chime is the last row; with repeat off, its end stops playback.
        tapRow(2);
        play(TRACK_MS);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertShown(R.id.play, true);

        // Each click on repeat moves to the next mode: ONE_TRACK, then ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        tapRow(2);
        play(TRACK_MS);
        assertPlaying("Night Chime");

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // ALL_TRACKS wraps from the last row to Morning Bell.
        play(TRACK_MS);
        assertPlaying("Morning Bell");
    }

    // Job: with shuffle on and repeat off, a tapped track is followed by each other track once, then playback stops.
    @Test
    public void shuffleAfterATappedRowPlaysEachTrackOnce() {
        // Static state shared across tests is cleared, so this run does not depend on test order.
        Playlist.clearHistory();
        click(R.id.indicator_shuffle);
        // the shuffle started on the first row, so the tapped one comes later in that order
        tapRow(2);
        Set<String> heard = new HashSet<>();
        // Runs until playback stops; add fails if a title plays twice.
        while (host.audioService.isPlaying()) {
            assertTrue(heard.add(host.audioService.getCurrentItem().title));
            play(TRACK_MS);
        }
        assertEquals(3, heard.size());
    }

    // Job: a track that cannot be played says why in the screen's title.
    @Test
    public void playerErrorsReachTheTitle() {
        // a source the player does not take
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertEquals("Unable to play Morning Bell", text(R.id.track_title));

        // an error reported by the player while it plays
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        // Reports what 1 (MEDIA_ERROR_UNKNOWN) and extra -1004 (MEDIA_ERROR_IO) at 500 ms. The
        // title shows them as "(1, -1004)".
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> info);
        tapRow(1);
        assertPlaying("Harbour Horn");
        // 1000 ms passes the error scheduled at 500 ms.
        play(1000);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertShown(R.id.play, true);
        assertEquals("Unable to play Harbour Horn (1, -1004)", text(R.id.track_title));
    }

    private void tapRow(int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ((ViewGroup) recycler.getChildAt(0)).getChildAt(index).performClick();
        host.runServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    /** Lets the player run for this long on the main looper's clock. */
    private static void play(int ms) {
        // ShadowMediaPlayer advances only with the main looper's clock, so this is the player's
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertPlaying(String title) {
        // The message is the title text, so a failure shows any error the screen put there.
        assertEquals(text(R.id.track_title), AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals(title, host.audioService.getCurrentItem().title);
        assertTrue(player.isReallyPlaying());
        assertShown(R.id.play, false);
        assertShown(R.id.pause, true);
    }

    private void assertShown(int id, boolean shown) {
        assertEquals(shown, activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
