package com.calvetix.elisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** The playlist rules that playback, the shuffle button and the playlist managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    private static final Playlist.AdvanceReason COMPLETED = Playlist.AdvanceReason.COMPLETED;
    private final Application app = RuntimeEnvironment.getApplication();

    // Next / previous buttons and track completion follow the repeat mode
    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // Each expected value is "moved@index", so with repeat OFF a completed last track gives
        // false@2: no wrap, index kept.
        Playlist list = tracks("a/list", "t0", "t1", "t2");
        list.setCurrentIndex(2);
        assertEquals("false@2", at(list.advance(COMPLETED), list));
        list.setCurrentIndex(0);
        // Previous at the first track also stays put under OFF.
        assertEquals("false@0", at(list.previous(), list));
        assertEquals("true@1", at(list.advance(COMPLETED), list));

        // ONE_TRACK repeats only on completion; a manual next and previous still move and wrap, 2
        // -> 0 and 0 -> 2.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(2);
        assertEquals("true@2", at(list.advance(COMPLETED), list));
        assertEquals("true@0", at(list.advance(MANUAL), list));
        assertEquals("true@2", at(list.previous(), list));

        // ALL_TRACKS wraps on completion as well, from 2 back to 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("true@0", at(list.advance(COMPLETED), list));
        assertEquals("true@2", at(list.previous(), list));
    }

    // Shuffle: a reshuffle keeps the playing track, and every track plays once before the list ends
    @Test
    public void shufflePlaysEveryTrackOnceAcrossAReshuffle() {
        // clearHistory is static, so it runs first to keep state left by other tests out of this
        // shuffle.
        Playlist.clearHistory();
        Playlist list = tracks("a/list", "t0", "t1", "t2", "t3", "t4");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // Five tracks: two played before the reshuffle and three after make all five, and Set.add
        // returning false on a repeat fails the test.
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        assertTrue(list.advance(COMPLETED));
        assertTrue(played.add(list.getCurrentIndex()));
        int playing = list.getCurrentIndex();
        // Reshuffling mid-list must keep the current index, so the playing track does not jump.
        list.shuffle();
        assertEquals(playing, list.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            assertTrue(list.advance(MANUAL));
            assertTrue(played.add(list.getCurrentIndex()));
        }
        // the play order holds each track once: the played one is last, then OFF stops
        assertTrue(list.advance(MANUAL));
        assertFalse(list.advance(COMPLETED));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Wrapping goes to the head of the play order, which the reshuffle made the playing track.
        assertTrue(list.advance(COMPLETED));
        assertEquals(playing, list.getCurrentIndex());
    }

    // Same-list checks used when the screen hands its list to the audio service
    @Test
    public void sameListChecks() {
        Playlist list = tracks("a/list", "t0", "t1", "t2");
        // isSameAs compares only the list id: other tracks under the same id still match, and null
        // never does.
        assertTrue(list.isSameAs(tracks("a/list", "x")));
        assertFalse(list.isSameAs(tracks("a/other", "t0", "t1", "t2")));
        assertFalse(list.isSameAs(null));

        // the service holds this very list object: a new list with the same tracks is not it
        assertTrue(list.matches(list));
        assertFalse(list.matches(tracks("a/list", "t0", "t1", "t2")));

        // Reversed tracks under the same id are not the same order.
        assertFalse(list.isSameOrder(tracks("a/list", "t2", "t1", "t0")));
        assertFalse(list.isSameOrder(null));
        // a shuffled list has the order it plays in: a list built in that order is the same order
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffle();
        String[] played = new String[3];
        for (int i = 0; i < 3; i++) {
            played[i] = list.getCurrentItem().title;
            // Repeat is OFF, so the third advance may stop at the end of the order; its result is
            // not needed.
            list.advance(MANUAL);
        }
        // The copy has another id, so this checks order alone, in both directions.
        assertTrue(list.isSameOrder(tracks("b/copy", played)));
        assertTrue(tracks("b/copy", played).isSameOrder(list));
    }

    // The playlist file the managers save and load keeps the list; a damaged or missing file is reported
    @Test
    public void playlistFileRoundTrip() throws Exception {
        // The id's part before the slash becomes the folder, checked below as Audio280661.
        Playlist list = tracks("Audio280661/list", "t0", "t1", "t2");
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Taken before writing, so the saved time must fall between this and the read.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFileTask(list).writePlaylist(app, "list.json");

        Playlist.PlaylistFileTask reader = new Playlist.PlaylistFileTask();
        // The header is read first; readPlaylist then reads the rest from the same task.
        reader.readHeader(app, "list.json");
        assertTrue(reader.lastModified >= before && reader.lastModified <= System.currentTimeMillis());
        Playlist read = reader.readPlaylist(app);
        assertTrue(read.isSameAs(list) && read.isSameOrder(list));
        assertEquals("Audio280661", read.folder);
        // Built with type asset, so the track reads back as an asset.
        assertTrue(read.getItem(2).isAsset());
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);

        // cut short, or whole but without tracks: an IOException (the manager's ERROR_LOADING), not a crash
        Playlist.PlaylistFileTask damaged = new Playlist.PlaylistFileTask();
        // The file is a header line then a body line; here the body is cut inside the first track.
        write("{\"version\":1,\"savedAt\":1}\n{\"items\":[{\"url\":");
        assertThrows(IOException.class, () -> damaged.readHeader(app, "list.json"));
        assertTrue(damaged.hasError());
        // After a failed header the task reports an error, and readPlaylist returns null instead
        // of throwing.
        assertNull(damaged.readPlaylist(app));
        Playlist.PlaylistFileTask noTracks = new Playlist.PlaylistFileTask();
        // A complete body without items passes the header read but fails readPlaylist.
        write("{\"version\":1,\"savedAt\":1}\n{\"id\":\"a/list\"}");
        noTracks.readHeader(app, "list.json");
        assertThrows(IOException.class, () -> noTracks.readPlaylist(app));
        // the manager's NOT_FOUND
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFileTask().readHeader(app, "missing.json"));
    }

    private void write(String text) throws IOException {
        // Mode 0 is MODE_PRIVATE: the file the task reads is replaced.
        OutputStream out = app.openFileOutput("list.json", 0);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static String at(boolean moved, Playlist list) {
        return moved + "@" + list.getCurrentIndex();
    }

    // Track list of asset files named <title>.wav
    private static Playlist tracks(String id, String... titles) {
        // One entry per title in each array; descriptions are left null.
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = titles[i] + ".wav";
            types[i] = "asset";
        }
        return new Playlist.Builder(id, "List").addTracks(files, titles, new String[titles.length], types).build();
    }
}
