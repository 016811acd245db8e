package com.calvetix.elisa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, and saving playlists. The
 * current playlist is kept in memory by this service, so {@link #getCurrentPlaylist()} can be called
 * to retrieve it at any time.
 *
 * @see IntentService
 */
public class Audio280661_PlaylistManager extends IntentService {

    /**
     * The current status of the playlist; indicates the last action taken.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The task used in loading or saving playlists.
     */
    private volatile Playlist.PlaylistFileTask fileTask;

    /**
     * The task used in expanding playlists.
     */
    private volatile Playlist.Builder expandTask;

    /**
     * Keeps track of whether loading, expanding, or saving has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The current playlist; whether loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the currently loaded or expanded playlist.
     *
     * @return The current play list.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a file that contains a playlist.
     *
     * @param filename the name of the playlist file
     * @param maxAgeMillis the maximum age in milliseconds
     * @return a playlist if it was loaded successfully from the file; {@code null} otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Load playlist.
        fileTask = new Playlist.PlaylistFileTask();
        if (fileTask != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                // Load the playlist file.
                fileTask.readHeader(this, filename);
                // Check load task was successful.
                if (!fileTask.isCancelled() && !fileTask.hasError()) {
                    // The current time is taken before load, so the age excludes the time spent
                    // reading the file.
                    long playlistAgeMillis = nowMillis - fileTask.lastModified;
                    // A maxAgeMillis of zero or less disables the age check. A negative age,
                    // meaning a timestamp in the future, counts as stale. Example: a timestamp
                    // 90,000,000 ms old with the default 86,400,000 gives STALE, and null is
                    // returned.
                    if ((maxAgeMillis <= 0) || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillis))) {
                        // Get playlist from file.
                        loadedPlaylist = fileTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else { // Playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist the playlist to be saved
     * @param filename the name of the playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is recorded in preferences before writing, so that other components and onDestroy
        // can see a save is under way.
        setStatus(PlaylistStatus.SAVING);
        // Save playlist.
        fileTask = new Playlist.PlaylistFileTask(playlist);
        if (fileTask == null)
            return;
        try {
            fileTask.writePlaylist(this, filename);
            // Playlist was saved.
            setStatus(PlaylistStatus.SAVED);
            // Broadcast the status of the playlist.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            // There was an error saving the playlist.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts an error message that can be displayed to the user.
     *
     * @param filename the file where the error occured.
     * @param playlistId the playlist ID where the error occured.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus before broadcastError
        // for the error state to be reported.
        broadcastIntent.putExtra("com.calvetix.elisa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.calvetix.elisa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Creates the playlist manager service.
     */
    public Audio280661_PlaylistManager() {
        super("Audio280661_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel any ongoing tasks.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isRunning() || fileTask.isPending()) {
                    fileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
                }
            }
        }
        if (expandTask != null)
            if (expandTask.isRunning() || expandTask.isPending())
                expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvetix.elisa.Audio280661.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.calvetix.elisa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // If loading was cancelled, broadcast this fact.
                if (cancelled || ((fileTask != null) && fileTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    // Broadcast the status of the playlist.
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load. A
                        // stale, missing or failed load keeps the previous playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast the status of the playlist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.calvetix.elisa.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.calvetix.elisa.Audio280661.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so later writes to it do not affect this
                // expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                boolean isSavingEnabled;
                if (loadedPlaylist != null) {
                    // Playlist ID of the current playlist.
                    final String playlistId = loadedPlaylist.id;
                    // Resource IDs for expanding playlist.
                    final int filenamesResId = intent.getIntExtra("com.calvetix.elisa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.calvetix.elisa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.calvetix.elisa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.calvetix.elisa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    isSavingEnabled = !"".equals(filename) && intent.getBooleanExtra(
                            "com.calvetix.elisa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancelled task expands nothing; the check below broadcasts this fact.
                    if (!cancelled) {
                        Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.Builder(loadedPlaylist.id, loadedPlaylist.title);
                            if (expandTask != null) {
                                // Retrieve lists of resources.
                                final String[] filenames = res.getStringArray(filenamesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy playlist details and expand playlist.
                                expandTask.description = loadedPlaylist.description;
                                expandTask.album = loadedPlaylist.album;
                                expandTask.artist = loadedPlaylist.artist;
                                expandTask.genre = loadedPlaylist.genre;
                                Playlist.Builder builder = expandTask.addTracks(filenames, titles, descriptions, trackTypes);
                                expandedPlaylist = builder.build();
                            }
                        }
                    }

                    // If expanding was cancelled, broadcast this fact.
                    if (cancelled || ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Set status as playlist was successfully expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast the status of the playlist.
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before saving, so a failed save still leaves
                            // the expanded playlist current.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.calvetix.elisa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Check whether playlist should be saved.
                        if (isSavingEnabled)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        // There was an error expanding the playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There was an error expanding the playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.calvetix.elisa.Audio280661.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME");
                Playlist cPlaylist = currentPlaylist;
                savePlaylist(cPlaylist, filename);
            } else if ("com.calvetix.elisa.Audio280661.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
       }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calvetix.elisa.Audio280661.PlaylistManager.action.CANCEL".equals(action)) {
                // Set from onStartCommand on the main thread while onHandleIntent runs on the
                // worker thread, so the flag is volatile. It is never reset, so once set, every
                // later LOAD and EXPAND handled by this instance reports cancellation.
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass, so it is queued and reaches
        // onHandleIntent, where it does nothing. Only this early path, run before the queue, can
        // interrupt work already in progress.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each status change is written with a synchronous commit, so other components reading through
     * getStatus see it straight away. This runs on the worker thread, which keeps the blocking
     * write off the main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save playlist status in shared preferences.
        SharedPreferences preferences = getSharedPreferences("com.calvetix.elisa.Audio280661.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Because the value is persisted, it can
     * outlive the service, for example an EXPANDING status left behind after the process was
     * killed.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.calvetix.elisa.Audio280661.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null)
           if (preferences.contains("STATUS")) {
               String stringStatus = preferences.getString("STATUS",
                       PlaylistStatus.UNKNOWN.name());
               // A stored name that does not match a PlaylistStatus constant makes valueOf throw
               // IllegalArgumentException.
               status = PlaylistStatus.valueOf(stringStatus);
           }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE will use. It is not synchronized
     * with the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
