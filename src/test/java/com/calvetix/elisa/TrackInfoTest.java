package com.calvetix.elisa;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The "Track info" job of both screens (context menu group 6): the progress dialog (3), the
 * lookup of a bundled track, a remote file or a live stream (whose Shoutcast status page a
 * loopback server answers), and the track info dialog (2) it ends in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Every test runs the same checks on both screens, and each screen keeps its own playlist and
     * playlist manager.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio280655.class, Audio280661.class);
    /**
     * Heading and text ids for each field, in the same order as the fields passed to assertInfo.
     */
    private static final int[][] FIELDS = {{R.id.artist_heading, R.id.artist_text}, {R.id.album_heading, R.id.album_text},
            {R.id.year_heading, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_text}};

    /**
     * Counts status page fetches, so a test can show that a failed stream is not asked for again.
     */
    private final AtomicInteger statusHits = new AtomicInteger();
    /**
     * Written by the test thread and read on the server's handler thread, or the other way round.
     */
    private volatile String statusPage;
    private volatile String userAgent;
    private HttpServer server;
    private String base;
    private Host host;
    private Activity activity;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusHits.incrementAndGet();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Each test sets statusPage before its first lookup; a null page would make this
            // handler throw.
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The shadow keys a descriptor by its number; which bundled track was opened shows in the dialog's title.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        // Every bundled file maps to this one data source, so any bundled track reads the first
        // three values below.
        DataSource bundled = DataSource.toDataSource((FileDescriptor) null, 0, 0);
        DataSource remote = DataSource.toDataSource(base + "song.mp3", new HashMap<>());
        int[] keys = {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
        // The first three values are for bundled tracks and the last three for the remote file.
        // The null album leaves that field hidden.
        String[] values = {"Bell Choir", "Dawn", "2019", "Ann Lee", null, "2001"};
        for (int i = 0; i < 3; i++) {
            ShadowMediaMetadataRetriever.addMetadata(bundled, keys[i], values[i]);
            ShadowMediaMetadataRetriever.addMetadata(remote, keys[i], values[3 + i]);
        }
        // Opening broken.mp3 makes the retriever throw, which leads to the failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "broken.mp3", new HashMap<>()),
                new IllegalArgumentException("not audio"));
    }

    @After
    public void stopServing() {
        // A fresh server and port for every test; 0 stops it without waiting.
        server.stop(0);
    }

    // Job: Track info on a bundled track, a remote file and a live stream opens dialog 2 with that track's fields.
    @Test
    public void trackInfoShowsTheFieldsOfEachKindOfTrack() {
        // The expected text below reads this page as 7 listeners, status 1 shown as "Station is
        // online", peak 12, max 100, 5 unique and 128 kbps. The song title keeps its own comma.
        statusPage = "<html><body>7,1,12,100,5,128,Night Train, Live</body></html>";
        for (Class<? extends Activity> screen : SCREENS) {
            start(screen);
            // Bundled tracks come from each screen's own playlist, so titles and descriptions
            // differ per screen.
            String bundled = screen == Audio280655.class ? "Morning Bell" : "First Light";
            String about = screen == Audio280655.class ? "A bright bell tone to start the day."
                    : "Two quiet pieces for the end of the day.";
            assertInfo(trackInfo(0), bundled, "Bell Choir", "Dawn", "2019", "", about);

            // A fresh screen for the stream: Robolectric's showDialog runs onPrepareDialog, which fills dialog 2
            // for a stream, only when it creates the dialog.
            start(screen);
            load("live", "radio", "remote", "song.mp3");
            // The stream's title is the playlist name, a blank line, then the song title from the
            // status page.
            assertInfo(trackInfo(0), "radio\n\nNight Train, Live", "", "", "", "Station is online\n"
                    + "Listeners: 7 (5 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps", "About radio");
            assertInfo(trackInfo(1), "song.mp3", "Ann Lee", "", "2001", "", "About song.mp3");
            // The status page request must carry a browser-like User-Agent.
            assertTrue(userAgent.startsWith("Mozilla/"));
        }
    }

    // Failures: a missing bundled file, an unreadable remote file or a stream server that sends no status
    // page close the progress dialog and show only what the playlist knows; a bad stream is not asked again.
    @Test
    public void failedLookupsCloseTheProgressDialogAndShowThePlaylistFields() {
        // No comma-separated fields, so the stream lookup fails.
        statusPage = "<html><body>Stream moved</body></html>";
        for (Class<? extends Activity> screen : SCREENS) {
            start(screen);
            // The counter is shared by both screens, so it starts at zero for each.
            statusHits.set(0);
            load("live", "radio", "remote", "broken.mp3", "asset", "missing.wav");
            assertInfo(trackInfo(0), "radio", "", "", "", "", "About radio");
            // asked again, the stream that failed is not fetched again (one hit below)
            assertInfo(trackInfo(0), "radio", "", "", "", "", "About radio");
            assertInfo(trackInfo(1), "broken.mp3", "", "", "", "", "About broken.mp3");
            assertInfo(trackInfo(2), "missing.wav", "", "", "", "", "About missing.wav");
            // One fetch, although the stream was looked up twice.
            assertEquals(1, statusHits.get());

            // After a restart the framework prepares the restored progress dialog again (Robolectric's dialog
            // shadow does not, so the call is made here); with no lookup pending it closes and tells the user.
            ShadowToast.reset();
            // onPrepareDialog is protected, hence the reflective call; 3 is the progress dialog.
            ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, 3),
                    ClassParameter.from(Dialog.class, new ProgressDialog(activity)));
            Host.idle();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    // A screen restored while a lookup was pending prepares the progress dialog again before its playlist manager
    // has delivered the list; the bundled track is still read from the list's folder.
    @Test
    public void restoredLookupOfABundledTrackRunsBeforeTheListLoads() {
        Bundle saved = new Bundle();
        // A lookup pending at save time, under the key the screen restores it from.
        saved.putParcelable("GettingTrackInfo", new AudioItem("first_light.wav", "First Light", "Dawn set", "asset"));
        host = new Host();
        // setup(saved) builds the screen as if it were restored from this state, and no playlist
        // is ever loaded.
        activity = Robolectric.buildActivity(Audio280661.class).setup(saved).get();
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, 3),
                ClassParameter.from(Dialog.class, new ProgressDialog(activity)));
        Host.waitFor(() -> Integer.valueOf(2).equals(shadowOf(activity).getLastShownDialogId()));
        assertInfo((AlertDialog) shadowOf(activity).getDialogById(2), "First Light", "Bell Choir", "Dawn", "2019", "",
                "Dawn set");
    }

    private void start(Class<? extends Activity> screen) {
        host = new Host();
        activity = Robolectric.buildActivity(screen).setup().get();
        host.runServices();
    }

    /**
     * Hands the screen a playlist of (type, name) tracks as its playlist manager does after a load:
     * the manager's current playlist and its PLAYLIST_LOADED broadcast. Names are served by the loopback server.
     */
    private void load(String... typesAndNames) {
        // Arguments come in (type, name) pairs; an odd last argument is dropped.
        int n = typesAndNames.length / 2;
        String[] urls = new String[n], names = new String[n], about = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = typesAndNames[2 * i];
            names[i] = typesAndNames[2 * i + 1];
            // Asset tracks keep their bare file name. Other tracks get a loopback URL, so
            // "song.mp3" becomes the remote data source registered in serve.
            urls[i] = types[i].equals("asset") ? names[i] : base + names[i];
            about[i] = "About " + names[i];
        }
        String name = activity.getClass().getSimpleName();
        Playlist list = new Playlist.Builder(name + "/loopback", "Loopback").addTracks(urls, names, about, types).build();
        if (activity instanceof Audio280655) {
            Audio280655_PlaylistManager.setCurrentPlaylist(list);
        } else {
            Audio280661_PlaylistManager.setCurrentPlaylist(list);
        }
        // The action is built from the screen's class name and must match the one its receiver
        // listens for.
        host.app.sendBroadcast(new Intent("com.calvetix.elisa." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.runServices();
    }

    /** Long-presses a row, picks "Track info" and waits until the progress dialog gives way to dialog 2. */
    private AlertDialog trackInfo(int row) {
        // The recycler holds one vertical layout, whose children are the playlist rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertTrue(rows.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        // Robolectric keeps the screen's dialogs by id; its removeDialog drops the dialog without dismissing it.
        ShadowActivity screen = shadowOf(activity);
        // The progress dialog must be shown before the lookup ends.
        assertEquals(Integer.valueOf(3), screen.getLastShownDialogId());
        assertTrue(screen.getDialogById(3) instanceof ProgressDialog);
        Host.waitFor(() -> screen.getLastShownDialogId() == 2);
        // Dialog 3 must be removed, not only hidden.
        assertNull(screen.getDialogById(3));
        AlertDialog info = (AlertDialog) screen.getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    /** The dialog's title and fields (artist, album, year, Shoutcast, description); an empty one is hidden. */
    private static void assertInfo(AlertDialog dialog, String title, String... fields) {
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        for (int i = 0; i < FIELDS.length; i++) {
            // An empty expected field means both its heading and its text are hidden; fields needs
            // all five entries.
            int shown = fields[i].isEmpty() ? View.GONE : View.VISIBLE;
            assertEquals(shown, dialog.findViewById(FIELDS[i][0]).getVisibility());
            TextView text = dialog.findViewById(FIELDS[i][1]);
            assertEquals(shown, text.getVisibility());
            assertEquals(fields[i], shown == View.GONE ? "" : text.getText().toString());
        }
        // OK closes it, as the user does before the next lookup
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }
}
