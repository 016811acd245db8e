package com.calvetix.elisa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

/**
 * The tracks of a screen with the current index, play modes and play order. Built from the
 * screen's resource arrays by {@link Builder}, saved and loaded by {@link PlaylistFileTask}.
 */
public class Playlist {
    /**
     * ShuffleMode and RepeatMode are saved by name in the playlist file. An unknown name makes
     * readPlaylist throw IOException.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Both screens build their lists from resources; no other kind exists yet. */
    public enum PlaylistType { AUTOMATIC }

    /**
     * Only COMPLETED keeps ONE_TRACK on its track; MANUAL always moves.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    // Set by Builder(Context): the playlist managers expand on a Builder made without a Context,
    // and the screens always make a Builder(Context) before a manager expands.
    private static volatile Context appContext;

    // Urls of the tracks already played in shuffle mode, shared by every list, so that a
    // reshuffle puts the tracks not yet heard first.
    private static final Set<String> shuffleHistory = Collections.synchronizedSet(new HashSet<String>());
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String genre;
    /** Asset sub-folder: the part of id before '/'; null when id has none. */
    public String folder;
    public String className;
    public PlaylistType playlistType = PlaylistType.AUTOMATIC;
    /** Index into the list order (the adapter's rows); -1 = none. */
    public int currentIndex = -1;
    public int flags;
    public int playMode;
    public String extras;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    // Play order as item indexes, made by shuffle(); used only while shuffleMode is SHUFFLE.
    private List<Integer> order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // Worked out once here, so a later change to id does not move folder.
        folder = folderOf(id);
    }

    // "Audio280655/playlist_..." -> "Audio280655"
    static String folderOf(String id) {
        // A null id or an id without '/' gives null; "a/b/c" gives "a".
        int slash = id != null ? id.indexOf('/') : -1;
        return slash >= 0 ? id.substring(0, slash) : null;
    }

    /** True when a track type is "playlist": the list must be expanded by a playlist manager. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only the types decide; the files array is part of the callers' signature.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TYPE_PLAYLIST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static void clearHistory() {
        shuffleHistory.clear();
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out of range gives null, never an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** A new current track while shuffled starts a new play order from it (see shuffle()). */
    public void setCurrentIndex(int index) {
        boolean moved = index != currentIndex;
        currentIndex = index;
        // The index is not checked here. Without an order no reshuffle happens; advance() or
        // previous() makes one later.
        if (moved && order != null && shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /** The same entry: the very item, or one with the same url and title. */
    public int indexOf(AudioItem item) {
        // A null item gives -1. With duplicate tracks the first one wins.
        for (int i = 0; item != null && i < items.size(); i++) {
            AudioItem entry = items.get(i);
            if (entry == item || (Objects.equals(entry.url, item.url) && Objects.equals(entry.title, item.title))) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches the first track whose url is null.
            if (Objects.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Describes the same playlist (same id); false for null. */
    public boolean isSameAs(Playlist other) {
        // Two different lists with null ids never match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very playlist object; a new list with the same id and tracks is not. */
    public boolean matches(Playlist other) {
        return other == this;
    }

    /** Both lists play the same tracks in the same play order (so one shuffle is enough). */
    public boolean isSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int pos = 0; pos < items.size(); pos++) {
            // Each list is read through its own play order, compared by url only.
            if (!Objects.equals(items.get(indexAt(pos)).url, other.items.get(other.indexAt(pos)).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * New play order: the current track first, then the tracks not yet played in shuffle, then
     * the played ones, each part in random order. Once every other track was played the history
     * starts over.
     */
    public void shuffle() {
        List<Integer> fresh = new ArrayList<>();
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                (shuffleHistory.contains(items.get(i).url) ? played : fresh).add(i);
            }
        }
        // No unplayed track is left, so the history starts over for every list. With 4 tracks,
        // current 0 and 1..3 played: order = [0, 1..3 shuffled].
        if (fresh.isEmpty()) {
            clearHistory();
            fresh = played;
            played = new ArrayList<>();
        }
        Collections.shuffle(fresh, random);
        Collections.shuffle(played, random);
        List<Integer> newOrder = new ArrayList<>(items.size());
        // With no current track, every index is in fresh or played, so the order still holds each
        // index once.
        if (isValidIndex(currentIndex)) {
            newOrder.add(currentIndex);
        }
        newOrder.addAll(fresh);
        newOrder.addAll(played);
        // Always a permutation of 0..size-1, which indexAt and positionOf rely on.
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. At the end it wraps unless repeat is OFF, in which
     * case it returns false and keeps the index. ONE_TRACK stays on the track when it completed.
     * With no current track it moves to the first one.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returns true without moving; the history is not updated.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null) {
                shuffle();
            }
            if (isValidIndex(currentIndex)) {
                // Marks the track being left as played before moving on.
                shuffleHistory.add(items.get(currentIndex).url);
            }
        }
        // Counted in play order. With order [2,0,3,1] and current 3, position 2+1 = 3 gives track
        // 1. A wrap goes back to position 0 of the same order; it does not reshuffle.
        int pos = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (pos >= items.size()) {
            // The end with repeat OFF: false, and the index stays where it is.
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            pos = 0;
        }
        currentIndex = indexAt(pos);
        return true;
    }

    /** The mirror of advance: wraps to the last track unless repeat is OFF. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
        // With no current track this goes to the first position, not the last. previous() never
        // adds to the history.
        int pos = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (pos < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            pos = items.size() - 1;
        }
        currentIndex = indexAt(pos);
        return true;
    }

    // Item index at a play-order position; the list order unless shuffled.
    private int indexAt(int pos) {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order.get(pos) : pos;
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order.indexOf(index) : index;
    }

    // A saved or built index out of range falls back to the first track (-1 when empty).
    private void setStartIndex(int index) {
        // Index 5 in a 3-track list gives 0; an empty list gives -1.
        currentIndex = isValidIndex(index) ? index : (items.isEmpty() ? -1 : 0);
    }

    /** The asset path of a bundled file: inside the playlist folder when there is one. */
    static String assetPath(String folder, String file) {
        // An empty folder counts as none: ("a", "x.m3u") gives "a/x.m3u", ("", "x.m3u") gives
        // "x.m3u".
        return folder != null && folder.length() > 0 ? folder + "/" + file : file;
    }

    /**
     * The state of a job that the playlist managers run on their worker thread and cancel from
     * the main thread: the expansion ({@link Builder}) and the playlist file ({@link PlaylistFileTask}).
     */
    public abstract static class Job {
        public enum TaskState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /** Written from the main thread to cancel. */
        public volatile TaskState state = TaskState.PENDING;

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        // The state is also written from the main thread (cancel), so CANCELLED is kept.
        synchronized boolean start() {
            // A cancel that comes before start wins: the job stays CANCELLED.
            if (state == TaskState.CANCELLED) {
                return false;
            }
            state = TaskState.RUNNING;
            return true;
        }

        synchronized void finish(TaskState end) {
            if (state != TaskState.CANCELLED) {
                state = end;
            }
        }
    }

    /**
     * Makes a playlist from the screens' resource arrays. It is also the cancellable expansion
     * job of the playlist managers: addTracks reads each bundled playlist file on their worker
     * thread, and cancel() comes from the main thread.
     */
    public static class Builder extends Job {
        public String id;
        public String title;
        public String className;
        public PlaylistType playlistType = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Unlike Playlist's -1, a built list starts on its first track.
         */
        public int currentIndex = 0;
        public int flags;
        public int playMode;
        public String extras;
        public String description;
        public String album;
        public String artist;
        public String genre;

        private final List<AudioItem> items = new ArrayList<>();
        private boolean failed;

        public Builder(Context context) {
            // Keeps the application context, so the static field holds no screen.
            appContext = context.getApplicationContext();
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** One track per entry of the four parallel arrays; nothing is expanded. */
        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // titles, descriptions and types must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * Like withResources, but a "playlist" entry is replaced by the tracks of the .m3u file it
         * names (in the assets, inside the playlist folder). A read failure makes build() return
         * null; cancel() stops between entries.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The result is ignored. A job cancelled before this call still adds nothing, because
            // the loop checks isCancelled() first.
            start();
            for (int i = 0; i < files.length && !isCancelled() && !failed; i++) {
                if (AudioItem.TYPE_PLAYLIST.equals(types[i])) {
                    try {
                        readM3u(files[i], descriptions[i]);
                    } catch (IOException e) {
                        // Stops the remaining entries. Tracks added so far stay, but build()
                        // returns null.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            // DONE even after a failure, since failed is kept on its own; a CANCELLED state is
            // kept.
            finish(TaskState.DONE);
            return this;
        }

        /**
         * Lines are "#EXTINF:seconds,title" followed by the entry. An http(s) entry is a remote
         * file, or a live stream when seconds is -1; any other entry is an asset path relative to
         * the playlist folder. Each track gets the description of the playlist entry.
         */
        private void readM3u(String file, String description) throws IOException {
            // Uses the builder's own id, so a builder without an id reads the file outside any
            // folder.
            String path = assetPath(folderOf(id), file);
            if (appContext == null) {
                throw new IOException("No context to open " + path);
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(appContext.getAssets().open(path), StandardCharsets.UTF_8));
            try {
                String entryTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    // a byte-order mark would make the first line look like an entry
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The 8 chars of "#EXTINF:" are skipped. "#EXTINF:-1 x=y,Radio" gives
                        // seconds "-1 x=y", whose first token "-1" marks a live stream.
                        String seconds = comma >= 0 ? line.substring(8, comma) : line.substring(8);
                        live = "-1".equals(seconds.trim().split("\\s+")[0]);
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String type = AudioItem.TYPE_ASSET;
                        if (line.startsWith("http://") || line.startsWith("https://")) {
                            type = live ? AudioItem.TYPE_LIVE : AudioItem.TYPE_REMOTE;
                        }
                        String name = entryTitle != null && entryTitle.length() > 0 ? entryTitle : line;
                        items.add(new AudioItem(line, name, description, type));
                        // Reset, so an #EXTINF applies to the next entry only.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** Null when cancelled or when a playlist file could not be read. */
        public Playlist build() {
            if (isCancelled() || failed) {
                return null;
            }
            // A copy, so a later addTracks on this builder does not change a built list.
            Playlist list = new Playlist(id, title, new ArrayList<>(items));
            list.className = className;
            list.playlistType = playlistType;
            list.shuffleMode = shuffleMode;
            list.repeatMode = repeatMode;
            list.flags = flags;
            list.playMode = playMode;
            list.extras = extras;
            list.description = description;
            list.album = album;
            list.artist = artist;
            list.genre = genre;
            list.setStartIndex(currentIndex);
            return list;
        }

        // Synchronized with finish() so a finishing job never overwrites CANCELLED.
        public synchronized void cancel() {
            // Overrides every state, DONE included, so build() after a cancel always returns null.
            state = TaskState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file in app storage: a header line {"version":1,"savedAt":ms},
     * then the playlist as one JSON object. Reading is two-phase (header, then body) so that the
     * managers can reject a stale file without building it.
     */
    public static class PlaylistFileTask extends Job {
        private static final int VERSION = 1;

        /** Save time of the file read by readHeader, in ms. */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject body;

        public PlaylistFileTask() {
            this(null);
        }

        public PlaylistFileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file; a missing file throws FileNotFoundException. A damaged file is an
         * error (hasError) that throws IOException too, so the manager reports ERROR_LOADING
         * rather than leaving LOADING behind, and the screen rebuilds the list.
         */
        public void readHeader(Context context, String filename) throws IOException {
            // Cancelled: nothing is read, body stays null, and readPlaylist returns null.
            if (!start()) {
                return;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
            try {
                String header = reader.readLine();
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
                // An empty file ends in ERROR and IOException like any damaged one.
                if (header == null) {
                    throw new JSONException("Empty playlist file");
                }
                // The version is not checked; a header without savedAt throws and is treated as
                // damage.
                lastModified = new JSONObject(header).getLong("savedAt");
                body = new JSONObject(text.toString());
                finish(TaskState.DONE);
            } catch (JSONException e) {
                finish(TaskState.ERROR);
                throw new IOException(e);
            } finally {
                reader.close();
            }
        }

        /** The playlist read by readHeader; null when cancelled; a damaged body throws IOException. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Also null when readHeader did not succeed.
            if (body == null || !start()) {
                return null;
            }
            try {
                Playlist list = fromJson(body);
                finish(TaskState.DONE);
                return list;
            } catch (JSONException | IllegalArgumentException e) {
                finish(TaskState.ERROR);
                throw new IOException(e);
            }
        }

        /** Not cancellable: a save is left to finish so the file is not left half written. */
        public void writePlaylist(Context context, String filename) throws IOException {
            // Set without the lock, so it replaces a CANCELLED state and the save goes ahead.
            state = TaskState.RUNNING;
            try {
                JSONObject header = new JSONObject();
                header.put("version", VERSION);
                header.put("savedAt", System.currentTimeMillis());
                // JSONObject.toString() writes no line breaks, so the header stays the single
                // first line that readHeader takes.
                String text = header.toString() + "\n" + toJson(playlist).toString() + "\n";
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                finish(TaskState.DONE);
            } catch (JSONException e) {
                finish(TaskState.ERROR);
                throw new IOException(e);
            } catch (IOException e) {
                finish(TaskState.ERROR);
                throw e;
            }
        }

        public boolean hasError() {
            return state == TaskState.ERROR;
        }

        private static String nameOf(Enum<?> value) {
            // A null value removes the key in JSONObject.put, so on load the field gets its
            // default.
            return value != null ? value.name() : null;
        }

        private static JSONObject toJson(Playlist list) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", list.id);
            json.put("title", list.title);
            json.put("description", list.description);
            json.put("album", list.album);
            json.put("artist", list.artist);
            json.put("genre", list.genre);
            json.put("className", list.className);
            json.put("playlistType", nameOf(list.playlistType));
            // The play order is not saved, so a shuffled list gets a new order on its first
            // advance() or previous().
            json.put("currentIndex", list.currentIndex);
            json.put("flags", list.flags);
            json.put("playMode", list.playMode);
            json.put("extras", list.extras);
            json.put("shuffleMode", nameOf(list.shuffleMode));
            json.put("repeatMode", nameOf(list.repeatMode));
            json.put("playbackState", nameOf(list.playbackState));
            JSONArray array = new JSONArray();
            for (AudioItem item : list.items) {
                JSONObject entry = new JSONObject();
                entry.put("url", item.url);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // A missing key gives null.
                AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
                        entry.optString("description", null), entry.optString("type", null));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist list = new Playlist(json.optString("id", null), json.optString("title", null), items);
            list.description = json.optString("description", null);
            list.album = json.optString("album", null);
            list.artist = json.optString("artist", null);
            list.genre = json.optString("genre", null);
            list.className = json.optString("className", null);
            list.playlistType = PlaylistType.valueOf(json.optString("playlistType", PlaylistType.AUTOMATIC.name()));
            // A missing number gives 0.
            list.flags = json.optInt("flags");
            list.playMode = json.optInt("playMode");
            list.extras = json.optString("extras", null);
            list.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            list.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            list.playbackState = AudioService.PlaybackState.valueOf(
                    json.optString("playbackState", AudioService.PlaybackState.Stopped.name()));
            // A missing index gives -1, which setStartIndex turns into the first track, or -1 for
            // an empty list.
            list.setStartIndex(json.optInt("currentIndex", -1));
            return list;
        }
    }
}
