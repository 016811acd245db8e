package com.calvetix.elisa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * Issue 8 on Audio280655: the track context menu's sound items, through the screen's permission
 * flow and SetRingtoneService, and sharing from the context menu and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * TYPES, DIRS and FLAGS follow the order of ITEMS: index 0 ringtone, 1 notification, 2 alarm.
     */
    private static final String[] ITEMS = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

    private Host host;
    private Audio280655 activity;

    @Before
    public void setUp() {
        // Copies go to shared storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets 3000 ms of media and no prepare delay, so the service can play
        // any track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new Host();
        activity = Robolectric.buildActivity(Audio280655.class).setup().get();
        host.runServices();
        // Each test starts without the write-settings grant.
        setCanWriteSettings(false);
    }

    // Job: each sound item, after the write-settings and storage grants, copies its track to shared
    // storage, adds it to the media store and makes it the default sound of its type only.
    @Test
    public void eachSoundItemMakesItsTrackTheDefaultSound() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Grants are reset every round, so each item walks the whole flow: write-settings
            // dialog, settings screen, storage request.
            setCanWriteSettings(false);
            shadowOf(host.app).denyPermissions(STORAGE);
            choose(i, ITEMS[i]);   // row i, so the chosen row must be carried through both grants
            confirm(R.string.write_settings_permission_request);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            setCanWriteSettings(true);
            // Granted before the result arrives, as the settings screen would.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            answerStorageRequest(true);
            // Runs SetRingtoneService, which copies the track and sets the sound.
            host.runServices();

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[i]);
            List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
            // The latest broadcast is the service's done signal, carrying the URI now set as
            // default.
            Intent done = broadcasts.get(broadcasts.size() - 1);
            assertEquals(SetRingtoneService.RINGTONE_SET, done.getAction());
            assertEquals(done.getStringExtra(SetRingtoneService.RINGTONE_URI), String.valueOf(uri));
            // Defaults set in earlier rounds stay; only later types are still unset, e.g. at i = 1
            // ringtone and notification are set and alarm is null.
            for (int t = 0; t < 3; t++) {
                assertEquals(t <= i, RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[t]) != null);
            }
            AudioItem track = ReflectionHelpers.<Playlist>getField(activity, "playlist").getItem(i);
            // The copy keeps the track's file name in the public folder of its type.
            File copy = new File(Environment.getExternalStoragePublicDirectory(DIRS[i]), track.url);
            // Asset tracks live under the screen's folder, and the copy must match them byte for
            // byte.
            assertArrayEquals(activity.getAssets().open("Audio280655/" + track.url).readAllBytes(),
                    Files.readAllBytes(copy.toPath()));
            List<ShadowContentResolver.InsertStatement> inserts =
                    shadowOf(activity.getContentResolver()).getInsertStatements();
            ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            ContentValues values = insert.getContentValues();
            assertEquals(track.title, values.getAsString(MediaStore.MediaColumns.TITLE));
            // The relative path ends with a slash.
            assertEquals(DIRS[i] + "/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            for (int f = 0; f < 3; f++) {
                // All three flags must be present: the chosen one true, the others false rather
                // than missing.
                assertEquals(f == i, values.getAsBoolean(FLAGS[f]));
            }
        }
        // The last round was the alarm item.
        assertEquals("The track is now the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    // Job: a remote track whose server answers 404 sets no sound, and the user is told.
    @Test
    public void failedSoundIsReported() throws IOException {
        // Port 0 takes a free port; with no handler registered every request gets 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        setCanWriteSettings(true);
        // Both grants are already given, so the item goes straight to the service.
        shadowOf(host.app).grantPermissions(STORAGE);
        show(new Playlist.Builder("remote", "Remote").addTracks(new String[]{"http://127.0.0.1:"
                        + server.getAddress().getPort() + "/gone.mp3"}, new String[]{"Gone"}, new String[]{""},
                new String[]{AudioItem.TYPE_REMOTE}).build());
        choose(0, ITEMS[2]);
        // The service runs before the server stops, so the 404 is what fails it.
        host.runServices();
        server.stop(0);
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    // Job: a write-settings grant refused on the settings screen, a storage grant denied after the
    // rationale dialog and a live stream all start no service and leave every default sound unset.
    @Test
    public void deniedGrantsAndLiveStreamsSetNothing() {
        // Storage is granted, so only the refused write-settings grant stops this item.
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(0, ITEMS[0]);
        confirm(R.string.write_settings_permission_request);
        // The settings screen returns CANCELED and no grant was given.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        setCanWriteSettings(true);
        shadowOf(host.app).denyPermissions(STORAGE);
        // With a rationale due, the file-save dialog comes before the storage request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, ITEMS[1]);
        confirm(R.string.file_save_permission_request);
        answerStorageRequest(false);

        // The screen's list becomes one holding a live stream, made by the Playlist.Builder call the
        // playlist managers use. Only the screen's field and its adapter are set, as the
        // PLAYLIST_LOADED receiver does, leaving out that receiver's file save and service sync,
        // which would only queue services unrelated to this job.
        shadowOf(host.app).grantPermissions(STORAGE);
        show(new Playlist.Builder("live", "Live").addTracks(new String[]{"https://radio.example/live"},
                new String[]{"Live Radio"}, new String[]{""}, new String[]{AudioItem.TYPE_LIVE}).build());
        // Both grants hold now, so only the live type refuses the item.
        choose(0, ITEMS[2]);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        // None of the three cases started a service or set a default.
        assertNull(shadowOf(host.app).peekNextStartedService());
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        }
    }

    // Job: the share item sends the chosen track; the share menu item sends the screen's current
    // track, or the track the service is playing.
    @Test
    public void shareSendsTheTrackText() {
        // Row 1 is not the current track, so the context item must use the pressed row.
        choose(1, "Share");
        assertSent("Listening to Harbour Horn");
        // Before any row is played, the menu item shares the screen's current track.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertSent("Listening to Morning Bell");
        // Tapping row 2 has the service play it; once the services run, the menu shares that track
        // instead.
        rows().getChildAt(2).performClick();
        host.runServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertSent("Listening to Night Chime");
    }

    /** The screen's list becomes this one: its field and its adapter, as the PLAYLIST_LOADED receiver sets them. */
    private void show(Playlist list) {
        // Private field, set by reflection; the adapter gets the same list so the rows show it.
        ReflectionHelpers.setField(activity, "playlist", list);
        ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).setPlaylist(list);
    }

    private ViewGroup rows() {
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void choose(int row, String item) {
        assertTrue(rows().getChildAt(row).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                // Idled so the work the item posts runs before the caller checks it.
                Host.idle();
                return;
            }
        }
        // A missing item fails rather than passing silently.
        throw new AssertionError("no item " + item);
    }

    /** Presses OK on the permission dialog showing this message. */
    private void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        // OK on the dialog starts the next step of the flow.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Answers the storage request from the system's permission screen, which the screen started. */
    private void answerStorageRequest(boolean grant) {
        // The screen's permission request shows up as an activity started for a result.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{STORAGE}, names);
        if (grant) {
            // Granted before the result arrives, so a check of the permission agrees with the
            // result array.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** Settings.System.canWrite follows the WRITE_SETTINGS app op. */
    private void setCanWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for not allowed.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Checked here so a shadow that ignored the app op fails at once, not in a later step.
        assertEquals(allowed, Settings.System.canWrite(activity));
    }

    private void assertSent(String text) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

