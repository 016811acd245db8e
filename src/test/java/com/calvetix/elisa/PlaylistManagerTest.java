/*
 * Drives the two playlist managers with the intents their screens send, either by starting whole
 * screens or through startService. Every broadcast the managers answer with is recorded in heard
 * as a short text such as "PLAYLIST_NOT_LOADED:NOT_FOUND". Each test then checks that sequence
 * together with the manager's static current playlist, its status and the saved JSON file. setUp
 * clears both static playlists before building the Host. The cancel test calls onStartCommand and
 * onHandleIntent itself, to control which intent comes first.
 */
package com.calvetix.elisa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL, sent as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus a name such as STATUS, FILENAME or a resource-id name.
     */
    private static final String EXTRA = "com.calvetix.elisa.PlaylistManager.extra.";
    private static final String A55 = "Audio280655";
    private static final String A61 = "Audio280661";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The broadcasts in the order they arrived; only heard.clear() resets it within a test.
     */
    private final List<String> heard = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        // Both playlists are static, so a list left by an earlier test would otherwise count as
        // already loaded.
        Audio280655_PlaylistManager.setCurrentPlaylist(null);
        Audio280661_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcast names of both screens, ten actions in all.
        for (String screen : new String[] {A55, A61}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.calvetix.elisa." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // A broadcast that carries the DEFAULT category matches only if the filter lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the last dot of the action and appends ":" plus the STATUS
                // extra when present, so PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    // The manager job of Audio280661: first start expands the bundled .m3u and saves it, the next start loads the file
    @Test
    public void audio280661ExpandsSavesThenLoadsItsPlaylist() {
        ActivityController<Audio280661> first = Robolectric.buildActivity(Audio280661.class).setup();
        host.runServices();
        // With no saved file, the load fails first; the screen then expands the bundled list and
        // the manager saves it, in that order.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist expanded = Audio280661_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("First Light", expanded.getItem(0).title);
        assertEquals("last_call.wav", expanded.getItem(1).url);
        assertEquals(PlaylistStatus.SAVED, Audio280661_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("Audio280661_playlist.json").exists());
        // The first screen is paused and stopped so any intents it starts on the way are
        // delivered. The list is then cleared, so the second start has to read it from the file.
        first.pause().stop();
        host.runServices();
        heard.clear();
        Audio280661_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildActivity(Audio280661.class).setup();
        host.runServices();
        // loaded from the file, then saved again by the screen with its modes
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertSameList(expanded, Audio280661_PlaylistManager.getCurrentPlaylist());
    }

    // Refresh on Audio280661 while its second track plays: the new list keeps that track current
    @Test
    public void refreshKeepsThePlayingTrack() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Audio280661 activity = Robolectric.buildActivity(Audio280661.class).setup().get();
        host.runServices();
        rows(activity).getChildAt(1).performClick();
        host.runServices();
        // A reference to the list in use, so the refresh can be shown to replace the object.
        Playlist playing = host.audioService.getPlaylist();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.runServices();
        assertNotSame(playing, host.audioService.getPlaylist());
        // The new list keeps index 1, the row tapped above, and that row stays activated.
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(rows(activity).getChildAt(1).isActivated());
    }

    // LOAD as Audio280661 sends it: a fresh file becomes the current list; a stale, damaged or missing one is
    // reported with its cause, so the screen expands
    @Test
    public void loadTellsFreshFromStaleDamagedAndMissingFiles() throws Exception {
        File file = app.getFileStreamPath("Audio280661_playlist.json");
        Playlist saved = tracks(A61);
        // The list is written directly with the file task, so the first LOAD finds a fresh file.
        new Playlist.PlaylistFileTask(saved).writePlaylist(app, file.getName());
        send(load(A61));
        assertSameList(saved, Audio280661_PlaylistManager.getCurrentPlaylist());
        String body = new String(Files.readAllBytes(file.toPath()), UTF_8);
        // Replaces the header line, up to the first newline, with one whose savedAt is two days
        // old (2 × 86,400,000 ms). That is twice the one-day MAX_AGE_MILLISECS that load() sends,
        // so the next LOAD reports STALE.
        body = "{\"savedAt\":" + (System.currentTimeMillis() - 2 * 86400000L) + "}" + body.substring(body.indexOf('\n'));
        Files.write(file.toPath(), body.getBytes(UTF_8));
        send(load(A61));
        // A body that cannot be parsed is reported as ERROR_LOADING. Deleting the file, two steps
        // below, gives NOT_FOUND.
        Files.write(file.toPath(), "not a playlist".getBytes(UTF_8));
        send(load(A61));
        assertTrue(file.delete());
        send(load(A61));
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:ERROR_LOADING",
                "PLAYLIST_NOT_LOADED:NOT_FOUND"), heard);
        // a failed load keeps the last good list
        assertSameList(saved, Audio280661_PlaylistManager.getCurrentPlaylist());
    }

    // EXPAND with save (as expandPlaylist sends it), then the screens' SAVE of the list in use
    @Test
    public void expandThenSaveWritesTheList() throws Exception {
        // A list with an id and no tracks; EXPAND fills it from the four resource arrays that
        // expand() passes.
        Audio280655_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(A55 + "/playlist", null).build());
        send(expand());
        // SAVE_AFTER_EXPANDING makes the expand broadcast be followed by a save broadcast.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist expanded = Audio280655_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Harbour Horn", expanded.getItem(1).title);
        assertEquals(PlaylistStatus.SAVED, Audio280655_PlaylistManager.getStatus(app));

        // The current index and repeat mode are changed only in memory, so reading them back from
        // the file proves that SAVE wrote both.
        expanded.setCurrentIndex(2);
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(intent(A55, "SAVE"));
        Playlist read = saved();
        assertSameList(expanded, read);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);

        // a screen with no list yet saves nothing: an error, and the file is kept
        Audio280655_PlaylistManager.setCurrentPlaylist(null);
        // With no current list, SAVE broadcasts ERROR with status ERROR_SAVING, and the file
        // written by the previous save still reads back as the same list.
        send(intent(A55, "SAVE"));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "ERROR:ERROR_SAVING"), heard);
        assertSameList(expanded, saved());
    }

    // CANCEL is taken in onStartCommand at once; the manager's later EXPAND and LOAD report the cancellation
    @Test
    public void cancelMakesLaterExpandAndLoadReportCancelled() {
        // The manager is built directly, so these intents bypass Host and run in exactly the order
        // written here.
        Audio280655_PlaylistManager manager =
                Robolectric.buildService(Audio280655_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand. EXPAND and LOAD are then handled on this thread, so
        // both run after the cancel has been taken.
        manager.onStartCommand(intent(A55, "CANCEL"), 0, 1);
        Audio280655_PlaylistManager.setCurrentPlaylist(tracks(A55));
        manager.onHandleIntent(expand());
        manager.onHandleIntent(load(A55));
        // Idling delivers the broadcasts posted to the main looper before heard is checked.
        Host.idle();
        assertEquals(asList("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_LOADING"), heard);
        // The status is left by the last intent handled, the LOAD.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio280655_PlaylistManager.getStatus(app));
    }

    private static ViewGroup rows(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    /**
     * startService only queues the intent; runServices hands it to the manager, and the manager's
     * onHandleIntent runs synchronously.
     */
    private void send(Intent intent) {
        app.startService(intent);
        host.runServices();
    }

    /**
     * Any screen other than A55 is sent to Audio280661's manager. The file name is always the
     * screen followed by "_playlist.json".
     */
    private Intent intent(String screen, String action) {
        Intent intent = new Intent("com.calvetix.elisa." + screen + ".PlaylistManager.action." + action, null, app,
                A55.equals(screen) ? Audio280655_PlaylistManager.class : Audio280661_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        return intent;
    }

    /**
     * The header is read first, by file name, and readPlaylist then returns the list from that
     * same reader.
     */
    private Playlist saved() throws Exception {
        Playlist.PlaylistFileTask reader = new Playlist.PlaylistFileTask();
        reader.readHeader(app, "Audio280655_playlist.json");
        return reader.readPlaylist(app);
    }

    private Intent load(String screen) {
        // The maximum age is one day, 86,400,000 ms, against which the stale test's two-day-old
        // header is judged.
        return intent(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private Intent expand() {
        return intent(A55, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio280655_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio280655_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio280655_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio280655_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The same id and tracks, in a list object of its own (read from a file or expanded anew). */
    private static void assertSameList(Playlist expected, Playlist actual) {
        // The two lists must match in both tracks and track order, as checked by isSameAs and
        // isSameOrder, and may be different objects.
        assertTrue(actual.isSameAs(expected) && actual.isSameOrder(expected));
    }

    /**
     * The list takes its tracks from Audio280655's resource arrays even for A61; only the id,
     * screen plus "/playlist", differs.
     */
    private Playlist tracks(String screen) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = screen + "/playlist";
        return builder.withResources(app, R.array.Audio280655_track_files, R.array.Audio280655_track_titles,
                R.array.Audio280655_track_descriptions, R.array.Audio280655_track_types).build();
    }
}
