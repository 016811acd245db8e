package com.calvetix.elisa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs of a screen's context menu (groups 11-19) on remote tracks served from a
 * loopback HTTP server: download, refused HTML, cancel, delete, and the cache file's save and load.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * These are not real mp3 bytes. The tests only compare the cached file with them byte for
     * byte.
     */
    private static final byte[] TRACK = "ID3 not really an mp3, but audio bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * The cache file the service saves on destroy; a new service instance reads it back in
     * downloadedItemSurvivesSaveAndLoad.
     */
    private static final String CACHE_FILENAME = "Audio280655_cache.dat";

    /**
     * A cached pool, so the slow handler blocking on the latch does not hold up other requests.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    // the slow track sends its rest only once the test has asked to cancel
    private final CountDownLatch cancelAsked = new CountDownLatch(1);
    /**
     * Volatile because the server's handler threads read it while the test thread replaces it for
     * the overwrite check.
     */
    private volatile byte[] track = TRACK;
    private HttpServer server;
    private ShadowMediaPlayer player;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg", track));
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html",
                "<html>Not found</html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends the body chunked, with no announced length, so the download
            // stays open while the handler waits.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1 KiB lets the download reach DOWNLOADING before the cancel is sent.
                out.write(new byte[1024]);
                out.flush();
                // If no cancel comes within 10 seconds, the rest is sent anyway: 256 x 8192 bytes,
                // 2 MiB.
                cancelAsked.await(10, TimeUnit.SECONDS);
                for (int i = 0; i < 256; i++) {
                    out.write(new byte[8192]);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up after the cancel
            }
        });
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServing() {
        // Releases a slow handler still waiting on the latch, so stopping the server does not
        // leave it blocked.
        cancelAsked.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    // Protects download (group 12), an overwriting download, delete (group 19) and the menu items that
    // follow the cache.
    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() throws IOException {
        Host host = new Host();
        Audio280655 activity = open(host, "track.mp3");
        String url = base + "track.mp3";
        // Before any download, group 11 is offered and delete (group 19) is not.
        assertNotNull(item(activity, 0, 11));
        assertNull(item(activity, 0, 19));

        select(activity, 0, 12);
        host.runServices();
        // The download runs on a background thread; waitFor keeps the main looper turning until it
        // finishes.
        Host.waitFor(() -> host.cacheService.getStatus(url) == CacheItem.Status.DOWNLOADED);
        File file = new File(host.cacheService.getPath(url));
        assertEquals(new File(host.cacheService.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(host.cacheService.getItem(url).complete);
        assertNotNull(item(activity, 0, 19));
        assertNull(item(activity, 0, 11));
        assertNull(item(activity, 0, 12));

        // a DOWNLOAD that asks to overwrite fetches the cached file again
        track = "a newer take".getBytes(StandardCharsets.UTF_8);
        // The same URL with OVERWRITE set, so the already cached file is replaced by the new body.
        host.start(new Intent("com.calvetix.elisa.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.calvetix.elisa.extra.FROM_URI", url).putExtra("com.calvetix.elisa.extra.OVERWRITE", true));
        host.runServices();
        Host.waitFor(() -> host.cacheService.getStatus(url) == CacheItem.Status.DOWNLOADED);
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));

        select(activity, 0, 19);
        // The delete completes in the background, so the file and the item are polled for.
        Host.waitFor(() -> !file.exists() && !host.cacheService.getItem(url).complete);
        assertFalse(host.cacheService.hasCachedFile(url));
        assertNotNull(item(activity, 0, 12));
        assertNull(item(activity, 0, 19));
    }

    // Protects the download failures: an HTML answer is refused, a 404 is told to the user, and a
    // cancelled download leaves no file.
    @Test
    public void htmlAnswerIsRefusedAndCancelLeavesNoFile() {
        Host host = new Host();
        // Rows are in this order: 0 page, 1 slow, 2 missing.
        Audio280655 activity = open(host, "page.mp3", "slow.mp3", "missing.mp3");
        String page = base + "page.mp3";
        String slow = base + "slow.mp3";
        String missing = base + "missing.mp3";

        select(activity, 0, 12);
        host.runServices();
        Host.waitFor(() -> host.cacheService.getStatus(page) == CacheItem.Status.ERROR);
        assertFalse(host.cacheService.getItem(page).complete);
        // A refused HTML answer leaves nothing in the cache directory.
        assertEquals(0, new File(host.cacheService.getCacheDirectory()).list().length);

        select(activity, 2, 12);
        host.runServices();
        Host.waitFor(() -> host.cacheService.getStatus(missing) == CacheItem.Status.ERROR);
        // The server has no context for missing.mp3, so it answers 404.
        assertEquals("HTTP 404 for " + missing, ShadowToast.getTextOfLatestToast());

        // Started by hand, not through runServices, so the test keeps the live downloader instance
        // to deliver the cancel to.
        select(activity, 1, 12);
        // the running downloader gets the cancel too, as the system delivers it to the live service
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        // Reached once the first 1 KiB has arrived. Download (group 12) must then be gone for that
        // row.
        Host.waitFor(() -> host.cacheService.getStatus(slow) == CacheItem.Status.DOWNLOADING);
        assertNull(item(activity, 1, 12));
        select(activity, 1, 13);
        // Hands the cancel started by group 13 to the same downloader, with start id 2.
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Only now may the server send the rest, so the cancel lands mid-download.
        cancelAsked.countDown();
        Host.waitFor(() -> host.cacheService.getStatus(slow) == CacheItem.Status.CANCELLED);
        assertFalse(host.cacheService.hasCachedFile(slow));
        assertEquals(0, new File(host.cacheService.getCacheDirectory()).list().length);
        downloader.destroy();
    }

    // Protects the cache file: what was downloaded (group 11) is known again after the service ends.
    @Test
    public void downloadedItemSurvivesSaveAndLoad() throws IOException {
        Host host = new Host();
        downloadAndPlay(host);
        String url = base + "track.mp3";
        String path = host.cacheService.getPath(url);

        // the system destroys the service once unbound; it saves the cache it opened
        host.cacheService.onDestroy();
        host.runServices();
        // A fresh instance knows no items until openCache loads the saved file.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(next.containsItem(url));
        next.openCache(CACHE_FILENAME);
        host.runServices();
        Host.waitFor(() -> next.hasCachedFile(url));
        assertTrue(next.getItem(url).complete);
        assertEquals(path, next.getPath(url));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
    }

    // Protects download and play (group 11) and the current track's items: the track plays from its
    // file, also once the server is gone, and the items follow the player.
    @Test
    public void downloadedTrackPlaysFromItsFile() {
        // Every source lasts 3000 ms. player keeps the shadow of the most recently created
        // MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        Host host = new Host();
        Audio280655 activity = downloadAndPlay(host);
        String url = base + "track.mp3";
        host.runServices();
        DataSource file = DataSource.toDataSource(host.cacheService.getPath(url));
        assertTrue(host.audioService.isPlaying());
        assertEquals(file, player.getDataSource());
        // Group 14 is not offered while the track plays.
        assertNull(item(activity, 0, 14));

        // paused a second in, "Play from the start" starts it again from the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        select(activity, 0, 16);
        host.runServices();
        assertTrue(host.audioService.isPaused());
        select(activity, 0, 15);
        host.runServices();
        assertTrue(host.audioService.isPlaying());
        // A position under 1000 ms shows a restart, not a resume from the pause.
        assertTrue(host.audioService.getPosition() < 1000);

        select(activity, 0, 17);
        host.runServices();
        assertNull(item(activity, 0, 15));
        // With the server gone, a second play can only come from the cached file.
        server.stop(0);
        select(activity, 0, 14);
        host.runServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals(file, player.getDataSource());
    }

    /** Starts the screen and loads a playlist of remote tracks into it as its playlist manager does. */
    private Audio280655 open(Host host, String... names) {
        Audio280655 activity = Robolectric.buildActivity(Audio280655.class).setup().get();
        host.runServices();
        String[] urls = new String[names.length];
        String[] descriptions = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            urls[i] = base + names[i];
            descriptions[i] = "";
            types[i] = "remote";
        }
        Audio280655_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(
                "Audio280655/playlist_766116_540178_280655", "Remote").addTracks(urls, names, descriptions, types).build());
        // Announces the list the way the playlist manager does, with the default category the
        // screen's filter needs.
        host.app.sendBroadcast(new Intent("com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.runServices();
        return activity;
    }

    /** Opens the screen on track.mp3 and picks "Download and play" (group 11); returns once the file is cached. */
    private Audio280655 downloadAndPlay(Host host) {
        Audio280655 activity = open(host, "track.mp3");
        select(activity, 0, 11);
        host.runServices();
        Host.waitFor(() -> host.cacheService.hasCachedFile(base + "track.mp3"));
        return activity;
    }

    /** The item of the given group in the context menu of a row, built as a long press builds it. */
    private static MenuItem item(Audio280655 activity, int row, int group) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        Menu menu = new ContextMenuBuilder(activity);
        ((ViewGroup) recycler.getChildAt(0)).getChildAt(row).createContextMenu((ContextMenuBuilder) menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null when the row's menu does not offer the group.
        return null;
    }

    private static void select(Audio280655 activity, int row, int group) {
        MenuItem item = item(activity, row, group);
        assertNotNull("context menu group " + group, item);
        // The screen must report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The declared length must match body.length, as sendResponseHeaders was given it.
            out.write(body);
        } catch (IOException e) {
            // a refused answer is not read to its end
        }
    }
}
