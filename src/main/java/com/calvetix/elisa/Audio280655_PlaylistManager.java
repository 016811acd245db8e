/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through broadcast intents. LOAD reads a playlist file through
 * Playlist.PlaylistFileTask and rejects it when it is too old. EXPAND rebuilds the current
 * playlist with tracks from four string-array resources through Playlist.Builder and can save the
 * result, while SAVE writes the current playlist to a file. The loaded or expanded playlist is
 * held in a static field, and the status name is stored in shared preferences so the static query
 * methods can check it from any context. A CANCEL is acted on in onStartCommand, on the main
 * thread, by flagging whichever tasks are running.
 */
package com.calvetix.elisa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280655_PlaylistManager extends IntentService {
    /**
     * Actions this service accepts in its start intents.
     */
    private static final String PAGE_LOAD = "com.calvetix.elisa.Audio280655.PlaylistManager.action.LOAD";
    private static final String PAGE_EXPAND = "com.calvetix.elisa.Audio280655.PlaylistManager.action.EXPAND";
    private static final String PAGE_SAVE = "com.calvetix.elisa.Audio280655.PlaylistManager.action.SAVE";
    private static final String PAGE_CANCEL = "com.calvetix.elisa.Audio280655.PlaylistManager.action.CANCEL";
    /**
     * Actions of the result broadcasts, each sent with the default category.
     */
    private static final String PAGE_PLAYLIST_LOADED = "com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PAGE_PLAYLIST_NOT_LOADED = "com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PAGE_PLAYLIST_EXPANDED = "com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PAGE_PLAYLIST_SAVED = "com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PAGE_BROADCAST_ERROR = "com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys shared by requests and broadcasts; the status extra carries a PlaylistStatus
     * name.
     */
    private static final String PAGE_EXTRA_FILENAME = "com.calvetix.elisa.PlaylistManager.extra.FILENAME";
    private static final String PAGE_EXTRA_MAX_AGE_MILLISECS = "com.calvetix.elisa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PAGE_EXTRA_PLAYLIST_ID = "com.calvetix.elisa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PAGE_EXTRA_FILES_RES_ID = "com.calvetix.elisa.PlaylistManager.extra.FILES_RES_ID";
    private static final String PAGE_EXTRA_TITLES_RES_ID = "com.calvetix.elisa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PAGE_EXTRA_DESCRIPTIONS_RES_ID = "com.calvetix.elisa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PAGE_EXTRA_TRACK_TYPES_RES_ID = "com.calvetix.elisa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PAGE_EXTRA_SAVE_AFTER_EXPANDING = "com.calvetix.elisa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PAGE_EXTRA_STATUS = "com.calvetix.elisa.PlaylistManager.extra.STATUS";
    /**
     * Preferences file and key that hold the last status name written by setStatus.
     */
    private static final String PAGE_SHARED_PREFS_ID = "com.calvetix.elisa.Audio280655.PlaylistManager";
    private static final String PAGE_SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * Shared by every instance and caller in the process, and replaced after each successful load
     * or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these tasks on the main thread
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFileTask loader;

    private volatile Playlist.Builder expander;

    /**
     * In-memory copy of the last status, used for broadcast extras; the static checks read the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a CANCEL arrives and never cleared, so later LOAD and EXPAND requests handled by
     * the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus checkStatus = getStatus(ctx);
        return (checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus checkStatus = getStatus(ctx);
        return (checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored string is the enum constant's
     * name, turned back into a constant with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences(PAGE_SHARED_PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PAGE_SHARED_PREFS_KEY_STATUS)) {
            String status = prefs.getString(PAGE_SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Returns the playlist only when the header reads cleanly and the file is fresh enough.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the status
     * unchanged if the task was cancelled or flagged an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist result = null;

        loader = new Playlist.PlaylistFileTask();
        if (loader != null) {
            try {
                // The clock is read before the header, so age is measured from the start of the
                // request.
                long startTime = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // a file older than maxAgeMS is reported as stale and not loaded
                    long fileAge = startTime - loader.lastModified;
                    // With the default 24-hour limit (86,400,000 ms), a file modified 25 hours ago
                    // is stale; a negative age, meaning a modification time after the start, also
                    // counts as stale, and a maxAgeMS of zero or less turns the check off.
                    if (maxAgeMS > 0 && (fileAge < 0 || fileAge > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the list and broadcasts PLAYLIST_SAVED with the filename; a null list, a null or
     * empty filename, or a write failure instead sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist list, String filename) {
        boolean success = false;
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFileTask(list);
            if (loader != null) {
                try {
                    loader.writePlaylist(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (success) {
            Intent intent = new Intent();
            intent.setAction(PAGE_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(PAGE_EXTRA_FILENAME, filename);
            Audio280655_PlaylistManager.this.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both copies of the status; commit writes synchronously, so a static check made right
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(PAGE_SHARED_PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PAGE_SHARED_PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the status name, which tells receivers which step failed, plus
     * whichever of filename and playlist id is known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PAGE_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(PAGE_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PAGE_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PAGE_EXTRA_PLAYLIST_ID, playlistId);
        }
        Audio280655_PlaylistManager.this.sendBroadcast(intent);
    }

    public Audio280655_PlaylistManager() {
        super("Audio280655_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader holds a write task, which is left to finish;
        // otherwise a running or pending file task is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PAGE_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PAGE_EXTRA_FILENAME);
                // A missing max age defaults to one day in milliseconds, and an explicit zero
                // disables the staleness check.
                final long maxAge = intent.getLongExtra(PAGE_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                Playlist loaded;
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was read, and that playlist is not made
                    // current.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcastLoadedIntent =
                                    new Intent();
                            broadcastLoadedIntent.setAction(PAGE_PLAYLIST_LOADED);
                            broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist see it.
                            setCurrentPlaylist(loaded);
                            broadcastLoadedIntent.putExtra(PAGE_EXTRA_FILENAME, filename);
                            Audio280655_PlaylistManager.this.sendBroadcast(broadcastLoadedIntent);
                        }
                    } else {
                        Intent broadcastLoadedIntent =
                                new Intent();
                        broadcastLoadedIntent.setAction(PAGE_PLAYLIST_NOT_LOADED);
                        broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status extra tells receivers why nothing was loaded, such as STALE
                        // or NOT_FOUND.
                        broadcastLoadedIntent.putExtra(PAGE_EXTRA_STATUS, status.name());
                        broadcastLoadedIntent.putExtra(PAGE_EXTRA_FILENAME, filename);
                        Audio280655_PlaylistManager.this.sendBroadcast(broadcastLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PAGE_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                String filename;
                String listId = null;
                boolean saveAfter = false;
                // Expansion works on the current playlist, so a LOAD must have succeeded earlier;
                // without one, ERROR_EXPANDING is broadcast with no id.
                final Playlist list = getCurrentPlaylist();
                if (list != null) {
                    listId = list.id;
                    // Ids of string-array resources, each with one entry per track, passed side by
                    // side to addTracks.
                    final int files = intent.getIntExtra(PAGE_EXTRA_FILES_RES_ID, 0);
                    final int titles = intent.getIntExtra(PAGE_EXTRA_TITLES_RES_ID, 0);
                    final int descs = intent.getIntExtra(PAGE_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int types = intent.getIntExtra(PAGE_EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(PAGE_EXTRA_FILENAME);
                    // Only an empty filename rules out saving; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    PAGE_EXTRA_SAVE_AFTER_EXPANDING, false
                            );
                    if (!cancelled) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.Builder(list.id, list.title);
                            if (expander != null) {
                                final String[] fileArray = res.getStringArray(files);
                                final String[] titleArray = res.getStringArray(titles);
                                final String[] descArray = res.getStringArray(descs);
                                final String[] typeArray = res.getStringArray(types);
                                // Position, flags, play mode and extras carry over from the
                                // current list; only the tracks are added.
                                expander.currentIndex = list.currentIndex;
                                expander.flags = list.flags;
                                expander.playMode = list.playMode;
                                expander.extras = list.extras;
                                expanded = expander
                                        .addTracks(fileArray, titleArray, descArray, typeArray)
                                        .build();
                            }
                        }
                    }
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent broadcastExpandedIntent =
                                        new Intent();
                                broadcastExpandedIntent.setAction(PAGE_PLAYLIST_EXPANDED);
                                broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Made current before broadcasting, as for a load; a requested
                                // save runs after the broadcast, so EXPANDED is followed by SAVING
                                // and then SAVED or ERROR_SAVING.
                                setCurrentPlaylist(expanded);
                                broadcastExpandedIntent.putExtra(PAGE_EXTRA_PLAYLIST_ID, expanded.id);
                                Audio280655_PlaylistManager.this.sendBroadcast(broadcastExpandedIntent);
                            }
                            if (saveAfter) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, listId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PAGE_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; the list saved is whichever
                // one is current when this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                final Playlist list = getCurrentPlaylist();
                final String filename = intent.getStringExtra(PAGE_EXTRA_FILENAME);
                savePlaylist(list, filename);
            } else if (PAGE_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the running task at once instead of waiting behind it.
        if (intent != null &&
                PAGE_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null ) {
                loader.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any task still running.
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
