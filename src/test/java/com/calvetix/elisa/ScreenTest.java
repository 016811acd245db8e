package com.calvetix.elisa;

import static com.calvetix.elisa.Playlist.RepeatMode.ALL_TRACKS;
import static com.calvetix.elisa.Playlist.RepeatMode.OFF;
import static com.calvetix.elisa.Playlist.RepeatMode.ONE_TRACK;
import static com.calvetix.elisa.Playlist.ShuffleMode.SEQUENTIAL;
import static com.calvetix.elisa.Playlist.ShuffleMode.SHUFFLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The controls of both screens that the screen base and the track list join: shuffle and repeat
 * (buttons and menu), the options menu and the track context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Both screens share these controls, so every control test runs on each.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio280655.class, Audio280661.class);

    private Host host;
    private Activity activity;

    // the shuffle button toggles and the repeat button cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
    @Test
    public void shuffleAndRepeatButtonsChangeTheMode() {
        // Each round ends at shuffle off and repeat OFF, so the next screen's clicks are checked
        // from the same modes.
        for (Class<? extends Activity> screen : SCREENS) {
            start(screen);
            click(R.id.indicator_shuffle);
            assertModes(SHUFFLE, OFF, R.string.audio_shuffle_is_on);
            click(R.id.indicator_repeat);
            assertModes(SHUFFLE, ONE_TRACK, R.string.repeating_current_song);
            click(R.id.indicator_repeat);
            assertModes(SHUFFLE, ALL_TRACKS, R.string.repeating_all_songs);
            click(R.id.indicator_repeat);
            assertModes(SHUFFLE, OFF, R.string.repeat_is_off);
            click(R.id.indicator_shuffle);
            assertModes(SEQUENTIAL, OFF, R.string.audio_shuffle_is_off);
        }
    }

    // the shuffle and repeat menu items set the mode silently, and the menu checks the current one
    @Test
    public void modeMenuItemsChangeTheModeAndCheckIt() {
        for (Class<? extends Activity> screen : SCREENS) {
            start(screen);
            // Menu items change the mode without a toast, so 0 is passed below.
            select(R.id.shuffle_mode_on);
            select(R.id.repeat_mode_single);
            assertModes(SHUFFLE, ONE_TRACK, 0);
            // Checked after a rebuild of the menu, so the checked state must come from the current
            // modes, not from the last tap.
            assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);
            select(R.id.repeat_mode_all);
            assertModes(SHUFFLE, ALL_TRACKS, 0);
            assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_all);
            select(R.id.shuffle_mode_off);
            select(R.id.repeat_mode_off);
            assertModes(SEQUENTIAL, OFF, 0);
            assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_off);
        }
    }

    // the options menu keeps refresh only for a playlist that expands, and share while sharing is on
    @Test
    public void optionsMenuKeepsRefreshOnlyForAnExpandableList() {
        // Audio280655's list does not expand, so its menu drops refresh; share stays on both.
        start(Audio280655.class);
        assertNotNull(menu().findItem(R.id.share));
        assertNull(menu().findItem(R.id.refresh));
        start(Audio280661.class);
        assertNotNull(menu().findItem(R.id.share));
        assertNotNull(menu().findItem(R.id.refresh));
    }

    // a long press on a row opens that track's context menu, and the chosen item acts on that track
    @Test
    public void longPressOpensTheTrackContextMenu() {
        for (Class<? extends Activity> screen : SCREENS) {
            start(screen);
            ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
            // Row 1 is used so the menu must follow the pressed row rather than the first.
            View row = rows.getChildAt(1);
            // Read before the long press: the dialog title must be this row's title.
            String title = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
            assertTrue(row.performLongClick());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(title, shadowOf(dialog).getTitle().toString());
            ListView items = dialog.getListView();
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                texts.add(items.getAdapter().getItem(i).toString());
            }
            assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                    "Set as alarm sound", "Share"), texts);
            // Share is picked by its text, not by a fixed position.
            shadowOf(items).performItemClick(texts.indexOf("Share"));
            Intent sent = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // The share text must name the pressed track.
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(title));
        }
    }

    // a row's image keeps its drawable's shape inside the width when its height is unbounded, as in a scroll view
    @Test
    public void rowImageFitsTheWidthWhenItsHeightIsUnbounded() {
        start(Audio280655.class);
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        View image = rows.getChildAt(0).findViewById(R.id.row_image);
        // Width capped at 96 and height left free: the height follows the drawable's ratio, here
        // 96 as well.
        image.measure(View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(96, image.getMeasuredWidth());
        assertEquals(96, image.getMeasuredHeight());
    }

    private void start(Class<? extends Activity> screen) {
        host = new Host();
        activity = Robolectric.buildActivity(screen).setup().get();
        // Services run after setup, so the service exists when its list is replaced below.
        host.runServices();
        // the service holds a list of its own, as after playing from the other screen
        host.audioService.setPlaylist(new Playlist.Builder(activity).withResources(activity,
                R.array.Audio280655_track_files, R.array.Audio280655_track_titles,
                R.array.Audio280655_track_descriptions, R.array.Audio280655_track_types).build());
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private Menu menu() {
        // The options menu is the toolbar's, not the activity's.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int id) {
        menu().performIdentifierAction(id, 0);
    }

    /** Rebuilds the options menu as the system does and checks which modes it shows as chosen. */
    private void assertChecked(int shuffleId, int repeatId) {
        // invalidateOptionsMenu only queues the rebuild; idling lets it run before the items are
        // read.
        activity.invalidateOptionsMenu();
        Host.idle();
        assertTrue(menu().findItem(shuffleId).isChecked());
        assertTrue(menu().findItem(repeatId).isChecked());
    }

    /**
     * Both modes in the screen's and the service's playlists, the saved preferences, the icons
     * (tinted like the play button when on) and the latest toast (0: none shown).
     */
    private void assertModes(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, int toast) {
        // The screen's list is a private field, read by reflection.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        assertEquals(shuffle, playlist.shuffleMode);
        // The service's list is a separate object set in start, so each mode change must reach
        // both.
        assertEquals(shuffle, host.audioService.getPlaylist().shuffleMode);
        assertEquals(repeat, playlist.repeatMode);
        assertEquals(repeat, host.audioService.getRepeatMode());
        SharedPreferences prefs = activity.getSharedPreferences("com.calvetix.elisa.AudioActivity",
                Context.MODE_PRIVATE);
        // Shuffle is read with a null default, so it must have been saved; repeat defaults to OFF,
        // so an unsaved repeat passes as OFF.
        assertEquals(shuffle.name(), prefs.getString("PLAYLIST_MODE", null));
        assertEquals(repeat.name(), prefs.getString("REPEAT_MODE", OFF.name()));

        // The play button's filter is the on tint; a mode button is on when its filter equals it.
        Object activeTint = ((ImageButton) activity.findViewById(R.id.play)).getColorFilter();
        ImageButton shuffleButton = activity.findViewById(R.id.indicator_shuffle);
        // The shuffle icon never changes; only its tint shows the mode.
        assertEquals(R.drawable.ic_shuffle_black_24dp, shadowOf(shuffleButton.getDrawable()).getCreatedFromResId());
        assertEquals(shuffle == SHUFFLE, activeTint.equals(shuffleButton.getColorFilter()));
        ImageButton repeatButton = activity.findViewById(R.id.indicator_repeat);
        // Only ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon and
        // differs from OFF by tint alone.
        assertEquals(repeat == ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                shadowOf(repeatButton.getDrawable()).getCreatedFromResId());
        assertEquals(repeat != OFF, activeTint.equals(repeatButton.getColorFilter()));

        // 0 expects no toast at all.
        assertEquals(toast == 0 ? null : activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }
}
