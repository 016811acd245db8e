package com.calvetix.elisa;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the tracks of an audio playlist.
 */
@SuppressWarnings("Convert2streamapi")
public class Audio280655 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Set as the id of each playlist this screen builds, in onCreate and in expandPlaylist;
     * onPrepareDialog also passes it to Playlist.folderOf to find the asset folder when no
     * playlist has been loaded yet.
     */
    private static final String PLAYLIST_NAME = "Audio280655/playlist_766116_540178_280655";
    /**
     * File name handed to the playlist manager for loading (startPlaylistLoad), for saving
     * (savePlaylistFile) and for saving after an expansion (expandPlaylist), so all three paths
     * read and write the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio280655_playlist.json";
    /**
     * Passed to AudioCacheService.openCache as soon as the cache service connects, before
     * CacheSyncTask starts reading cache entries.
     */
    private static final String CACHE_FILENAME = "Audio280655_cache.dat";
    // Request codes
    private static final int REQUEST_ACCESS_RINGTONE = 1;
    private static final int REQUEST_ACCESS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ACCESS_ALARM_SOUND = 3;
    /**
     * REQUEST_WRITE_SETTINGS marks the return from the system write-settings screen in
     * onActivityResult. The three codes above are used both as storage-permission request codes
     * and as the keys that setTrackAsSound and onRequestPermissionsResult translate into sound
     * types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // context menu groups
    private static final int CONTEXT_SET_RINGTONE = 1;
    /**
     * Group ids for the context menu; the item id of every entry carries the row position instead
     * of an action, so the group alone selects what onContextItemSelected does.
     */
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int SHARE_TRACK = 4;
    /**
     * The groups from here down are the cache and playback entries, which onCreateTrackContextMenu
     * adds only for cacheable tracks that are not live streams.
     */
    private static final int FILE_DOWNLOAD_STATE = 11;
    private static final int FILE_DOWNLOAD_STATE_REFRESH = 12;
    private static final int FILE_DOWNLOAD_STATE_CANCEL = 13;
    private static final int FILE_DOWNLOAD_STATE_PLAY = 14;
    private static final int FILE_DOWNLOAD_STATE_RESTART = 15;
    private static final int FILE_DOWNLOAD_STATE_PAUSE = 16;
    private static final int FILE_DOWNLOAD_STATE_STOP = 17;
    private static final int FILE_DOWNLOAD_STATE_SEEK_TO_START = 18;
    private static final int FILE_DOWNLOAD_STATE_DELETE = 19;
    /**
     * Group of the track info entry, which every row with a non-null item receives, cacheable or
     * not.
     */
    private static final int FILE_TRACK_INFO = 6;
    // ringtone types
    private static final int SET_RINGTONE = 1;
    /**
     * Sound types sent to SetRingtoneService and read back by SetRingtoneReceiver. They differ
     * from the request codes above: the alarm is 4 here but 3 as a request code, so any code path
     * must convert before calling getRingtoneTypeLabel or startSetRingtone.
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 4;
    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the two managed dialogs built in onCreateDialog: DIALOG_GETTING_TRACK_INFO is the
     * spinner shown while a fetch runs, DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo, and it names the station in
     * share texts when no track text is available.
     */
    int stationId = -1;
    // used for cache management
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Started each time the cache service connects and cancelled in onStop, before the services it
     * reads are unbound.
     */
    private CacheSyncTask cacheSyncTask;
    // buttons
    private ImageButton playButton;
    /**
     * Both buttons are cached lazily by onCreate and updatePlayPauseButtons, and exactly one of
     * them is visible after each updatePlayPauseButtons call.
     */
    private ImageButton pauseButton;
    // relative layout RecyclerView widget
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to null in onStop together with titleView, so the next updateSeekBar or playback
     * broadcast looks the current view up again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text put in the title view. It is saved across recreation and compared with the
     * no_track string to decide whether a stop or a late now-playing text clears the title.
     */
    private String statusText;
    // menu
    private MenuItem refreshMenuItem;
    // track info dialog view
    private View trackInfoView;
    // parameters for saved instance state
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch for pendingTrackInfoItem; it is cancelled when the spinner dialog is
     * cancelled or the activity is destroyed, and set to null as soon as a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so that a write from whichever thread runs MetadataListener.onStatus is seen by the
     * UI thread. A live track whose URL equals this value skips the metadata fetch in
     * onPrepareDialog and gets empty metadata instead.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is meant to be up; its OK and cancel handlers clear it, and a
     * restored true value makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, captured from the live view in onSaveInstanceState and
     * reapplied by updateTrackInfoViews and updateDialogViews.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 in both fields means no sound request is waiting. They are set when a permission or
     * settings round trip starts and reset when it completes, is declined or is cancelled, since
     * the system callbacks carry only the request code and not the row.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * Trim color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    // service connectivity
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resource arrays need the playlist manager; loading, expanding,
     * restarting and saving through the manager happen only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Checked by refreshAdapter and onServiceConnected to restart playback from the first track;
     * onCreate clears it.
     */
    private boolean needsRefresh;
    /**
     * Set when the spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action is kept in the options menu; saved and restored with the instance
     * state.
     */
    private boolean refreshPending;
    /**
     * Reused by showToast, which only changes its text on later calls.
     */
    private Toast toast = null;  // to prevent toasts from running on top of each other

    /**
     * Tint for enabled controls; applyColorTheme overwrites both colors, and inactiveColor is then
     * blended from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // service connectivity
    private boolean serviceBound = false;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind a second time and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBinding = false;
    // functionality management flags
    private boolean ringtoneAllowed = true;
    /**
     * These flags gate both the context menu entries and the handlers for them; shareEnabled
     * separately controls the share item in the options menu.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;

    /**
     * Flipped on every blink tick; it starts false, so the first tick hides the elapsed time view.
     */
    private boolean blinkVisible = false;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; uses are null-checked
     * because controls can be touched before the service connects.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Blinks the elapsed time while paused: each run flips the view's visibility, so repeated runs
     * go hidden, visible, hidden. It is started on Paused and when connecting to a paused service,
     * and stopped with the view forced visible on Preparing, Playing and Stopped.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio280655_activity_title);

        // The music controls are a stub inflated here; if inflation yields no view the stub is set
        // to GONE so it takes no space.
        ViewStub mediaStubView = findViewById(R.id.music_controls);
        if (mediaStubView != null) {
            mediaStubView.setLayoutResource(R.layout.music_controls);
            mediaStubView.setInflatedId(View.NO_ID);
            View view = mediaStubView.inflate();
            if (view == null) {
                mediaStubView.setVisibility(View.GONE);
            }
        }

        // Looked up only if still null, because updatePlayPauseButtons may already have cached the
        // buttons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler must exist in audio_main: it is used without a null check here, in
        // playTrackAt and in the state broadcast handler.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Kept when already set, so only the first creation asks AppInfo.
        if (stationId == -1) {
            stationId = AppInfo.getStationId(this);
        }

        // Becomes true when the restored state shows a track info fetch in progress; like a
        // restored open info dialog, this loads the playlist with a zero max age instead of one
        // day.
        boolean shouldReconnect = false;

        if (savedInstanceState != null) {
            // Each key read here must match the key written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                shouldReconnect = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is already loading or expanding, no new load is started and the result
        // arrives through PlaylistManagerReceiver. A fresh start still works out expandability so
        // the refresh action can be offered, and the spinner resumes if an expansion is still
        // running.
        needsRefresh = false;
        if (Audio280655_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio280655_track_types,
                        R.array.Audio280655_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio280655_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio280655_track_types,
                    R.array.Audio280655_track_files);

            if (playlistExpandable) {
                refreshPending = true;
                // 86,400,000 ms is 24 hours: a normal start accepts a stored list up to a day old,
                // while a restore with an open or pending info dialog passes 0.
                long maxAgeMillisecs = (!showingTrackInfo && !shouldReconnect) ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // Non-expandable lists are built in place from the four resource arrays, tagged
                // with the stored shuffle and repeat modes and this class name, and shown at once
                // without going through the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_NAME;
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio280655_track_files,
                        R.array.Audio280655_track_titles, R.array.Audio280655_track_descriptions,
                        R.array.Audio280655_track_types);
                resourceBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.setupContentAd(this, findViewById(R.id.contentAdLayout));

        // get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // set default color
        applyColorTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed player preference reaches the next bind and play
        // intents.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent both binds and carries the player type ordinal, and BIND_AUTO_CREATE
        // creates the service when needed. serviceBinding is raised before the call;
        // onServiceConnected later sets serviceBound, and onStop clears both.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.calvetix.elisa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvetix.elisa.extra.PLAYER_TYPE", playerType.ordinal());
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection callback opens the cache file and
        // starts CacheSyncTask.
        if (!cacheBound) {
            Intent intent = new Intent("com.calvetix.elisa.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, so each start and stop pair registers it
        // exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvetix.elisa.broadcast.STATE_CHANGED");
            filter.addAction("com.calvetix.elisa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvetix.elisa.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvetix.elisa.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvetix.elisa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService, turned into success or error toasts that name the sound
        // type.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvetix.elisa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvetix.elisa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager outcomes for this screen's list: loaded, not loaded (which triggers an
        // expansion), saved, expanded, and errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Cache results; a downloaded or already-cached result that carries AUTOPLAY plays that
        // track.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvetix.elisa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calvetix.elisa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.calvetix.elisa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the seek bar now: it is disabled while the service is not connected, and
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reread on restart: an EXPANDED status leads to a new
        // expansion, a SAVED one to a load of the stored file with a one-day max age, and any
        // other status changes nothing.
        if (playlistExpandable) {
            AdsHelper.resume();

            PlaylistStatus status = Audio280655_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                startPlaylistLoad(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the scroll position and playback state on every pause, so refreshAdapter can
        // scroll back after recreation.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on stop unless the manager is already saving or expanding, so no
        // second save of the same file starts while it is busy.
        if (playlistExpandable) {
            if (!Audio280655_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // The sync task reads services and the recycler through this activity, so it is cancelled
        // before those are released; its loop checks isCancelled between rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, and both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Setting these to null makes setTrackTitle and updateSeekBar look the views up again
        // after the next start.
        titleView = null;
        seekBar = null;

        // stop refreshing progress wheel
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when set; onCreate treats its presence as a fetch that
        // was in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each control acts by starting the audio service with the matching action intent, so
        // nothing happens before the service connects, except prev and next, which then move the
        // local playlist cursor instead.
        if (view != null) {
            int vwId = view.getId();
            if (vwId == R.id.play) {
                // Play hands the whole local list to the service and starts at that list's current
                // index, or at 0 when there is no list; the player type ordinal travels in the
                // same intent.
                if (audioService != null) {
                    // set playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // start playback service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.calvetix.elisa.extra.TRACK_INDEX", index);
                    intent.putExtra("com.calvetix.elisa.extra.PLAYER_TYPE", playerType.ordinal());
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vwId == R.id.pause) {
                if (audioService != null) {
                    // start playback service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (vwId == R.id.stop) {
                if (audioService != null) {
                    // start playback service
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (vwId == R.id.prev) {
                // When the service plays this screen's list, the service moves tracks; otherwise
                // only the local cursor moves and the rows are redrawn to show the new current
                // track.
                if (isPlayingCurrentPlaylist()) {
                    // start playback service
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vwId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // start playback service
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vwId == R.id.indicator_shuffle) {
                // Toggles between the two modes: any mode other than SEQUENTIAL switches to
                // SEQUENTIAL, and SEQUENTIAL switches to SHUFFLE, each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vwId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The running fetch is cancelled and the service reference dropped here; the binding itself
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if writing is now allowed, the parked sound
        // request continues with its stored code and row; if not, it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestIndex != -1)) {
                    setTrackAsSound(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int colorWindowTrim, int colorTheme) {
        // -1 means no trim color, but the theme color is still applied below.
        if (colorWindowTrim != -1) {
            toolbarColor = colorWindowTrim;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(colorTheme);
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, which
     * onContextItemSelected reads back; for example, choosing Pause on row 3 arrives as group
     * FILE_DOWNLOAD_STATE_PAUSE with item id 3.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // only build context menu for tracks in the active region of the list
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(FILE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Cache and playback items for a cacheable file, by its cache status and whether the
            // row is the current track of the playing list.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                // Without a connected cache service the item from CacheItem.empty() is used, and
                // the entries below follow its status and complete flag.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.url) : CacheItem.empty();
                // A running download offers only cancel, an unfinished entry offers
                // download-and-play and a plain download, and a finished entry offers deleting the
                // cached file.
                if (cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(FILE_DOWNLOAD_STATE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cacheItem.complete) {
                    menu.add(FILE_DOWNLOAD_STATE, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(FILE_DOWNLOAD_STATE_REFRESH, position, 0, R.string.audio_context_menu_download);
                } else {
                    menu.add(FILE_DOWNLOAD_STATE_DELETE, position, 0, R.string.audio_context_menu_delete_cached_file);
                }
                // isPlayingCurrentPlaylist is checked first, so audioService is known to be
                // non-null before isStopped is called. The current track of the playing list gets
                // restart, pause, stop and seek entries unless stopped; every other row gets a
                // single Play entry.
                if (isPlayingCurrentPlaylist() && playlist.isCurrent(position) && !audioService.isStopped()) {
                    menu.add(FILE_DOWNLOAD_STATE_RESTART, position, 0, R.string.audio_context_menu_restart);
                    menu.add(FILE_DOWNLOAD_STATE_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(FILE_DOWNLOAD_STATE_STOP, position, 0, R.string.audio_context_menu_stop);
                    menu.add(FILE_DOWNLOAD_STATE_SEEK_TO_START, position, 0, R.string.audio_context_menu_seek_to_start);
                } else {
                    menu.add(FILE_DOWNLOAD_STATE_PLAY, position, 0, R.string.audio_context_menu_play);
                }
            }
            // The ringtone entry needs a phone radio; the notification, alarm and share entries
            // depend only on their flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row position set when the menu was built; an id of -1 is passed to
        // the base class instead of being treated as a row.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_SET_RINGTONE:
                    // Each sound entry first needs permission to write system settings; without it
                    // the request is parked in the pending fields and a dialog leads the user to
                    // the settings screen.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(REQUEST_ACCESS_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ACCESS_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(REQUEST_ACCESS_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ACCESS_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(REQUEST_ACCESS_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ACCESS_ALARM_SOUND, index);
                        }
                    }
                    break;
                case SHARE_TRACK:
                    if (shareAllowed) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            AppInfo.getStationName(this, stationId));
                                }
                                // The share text goes to any app that accepts plain text through
                                // ACTION_SEND.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case FILE_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.streamInfo.isLive();
                            // The item is parked and the spinner dialog shown; onPrepareDialog
                            // then starts the real fetch for the parked item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case FILE_DOWNLOAD_STATE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only cacheable, non-live files are downloaded. A connected cache
                            // service is called directly with true as its third argument;
                            // otherwise a DOWNLOAD intent with the same URL and AUTOPLAY set to
                            // true starts the service.
                            if (audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.calvetix.elisa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvetix.elisa.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.calvetix.elisa.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case FILE_DOWNLOAD_STATE_REFRESH:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Same as the previous case, but both the direct call and the intent
                            // pass false for the autoplay choice.
                            if (audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.calvetix.elisa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvetix.elisa.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.calvetix.elisa.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case FILE_DOWNLOAD_STATE_CANCEL:
                    // Cancelling needs the connected service; unlike download and delete, there is
                    // no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case FILE_DOWNLOAD_STATE_PLAY:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case FILE_DOWNLOAD_STATE_RESTART:
                    // a paused track resumes on play, so it goes to the start first
                    if (audioService != null) {
                        audioService.seekTo(0);
                    }
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case FILE_DOWNLOAD_STATE_PAUSE:
                    // Pause and stop act only when the row is the current track of the service's
                    // list; the start position is reset and autoplay turned off before the intent
                    // is sent.
                    if (audioService != null && playlist != null
                            && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // start playback service
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case FILE_DOWNLOAD_STATE_STOP:
                    if (audioService != null && playlist != null
                            && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // start playback service
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track of the playing list the service seeks to 0 and the cache
                // progress is reset; for any other row only the cache progress is reset, and the
                // rows are redrawn only when something was changed.
                case FILE_DOWNLOAD_STATE_SEEK_TO_START:
                    if (audioService != null && playlist != null) {
                        boolean updateRecycler = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(index), 0);
                            }
                            updateRecycler = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(index), 0);
                                updateRecycler = true;
                            }
                        }
                        if (updateRecycler) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not connected.
                case FILE_DOWNLOAD_STATE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.calvetix.elisa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvetix.elisa.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base result at once, skipping the handled flag
                    // below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the two managed dialogs: showDialog calls this once per id and onPrepareDialog before
     * every showing, and removeDialog forces the next showDialog to build the dialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so updateTrackInfoViews can fill it
                // before each showing and the scroll offset can be read back.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch and forgets the item, and
                // removeDialog makes the next request build a new spinner.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the info view from the trackInfo fields each time it is shown, but only while
            // showingTrackInfo is set.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Every showing of the spinner starts a fetch for the parked item: file tracks
                // read tags from a packaged asset or a remote file, and live streams query stream
                // metadata.
                AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (!trackItem.streamInfo.isLive()) {
                        pendingTrackInfoItem = trackItem;
                        AssetListener assetListener = new AssetListener(this, trackItem);
                        // Assets are opened under the playlist's folder when one is set; for
                        // example folder music and url a.mp3 open music/a.mp3.
                        if (trackItem.isAsset()) {
                            AssetFetchTask assetFetchTask = new AssetFetchTask(assetListener);
                            trackInfoTask = assetFetchTask;
                            try {
                                String fileName = trackItem.url;
                                // before a restored screen's list has loaded, its folder comes from the list's id
                                String folder = playlist != null ? playlist.folder : Playlist.folderOf(PLAYLIST_NAME);
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetFetchTask.execute(descriptor);
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the fetch state and posts
                                // the failure path, which still opens the dialog with the item's
                                // own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailureRunnable(this, trackItem));
                                }
                            }
                        } else {
                            RemoteFetchTask remoteFetchTask = new RemoteFetchTask(assetListener);
                            trackInfoTask = remoteFetchTask;
                            remoteFetchTask.execute(trackItem.url);
                        }
                    } else {
                        // A stream whose URL equals lastBadHtml, or a null URL, is not queried;
                        // the dialog opens with TrackMetadata.empty(), so only the item's title
                        // and description are filled.
                        if (isDifferentFromLastHtml(trackItem.url)) {
                            pendingTrackInfoItem = trackItem;
                            MetadataListener listener = new MetadataListener(this, trackItem);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(trackItem.url);
                        } else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    }
                } else {
                    // With no item parked, the spinner is closed and a toast shown instead of a
                    // dialog.
                    if (handler != null) {
                        handler.post(new NoTrackInfoRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share action becomes a toolbar icon that is always visible; otherwise
        // it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is offered; storing it in refreshMenuItem
        // lets a spinner asked for earlier, recorded in progressPending, start now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the stored modes each time the menu opens: shuffle on unless
        // SEQUENTIAL, and the repeat item matching OFF, ONE_TRACK or ALL_TRACKS, with OFF for
        // anything else.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position first, then asks the manager to rebuild the list;
            // the result comes back through PlaylistManagerReceiver.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // start playback service
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The repeat items count as handled only when a playlist exists; otherwise the base
            // class gets them and the mode is not changed.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share prefers the service's now-playing text plus the current item's shareable URL,
            // joined by one space; without a prepared service the local current track is described
            // instead, and the station name is the last resort.
            case R.id.share:
                String trackDescription = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The service's text counts only when it is non-empty and not the no_track
                    // text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.url;
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        // -1 means no current track, and the station name is then used below.
                        if (currentIndex != -1) {
                            trackDescription = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here goes to the base class.
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Sets the mode on the local list and reshuffles it for SHUFFLE, then on the service's list,
     * and stores the choice under PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // update playlist in audio service
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local list or its order
            // differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !currentPlaylist.isSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        // update indicator
        updateShuffleButton(shuffleMode);
        // save shuffle mode preference
        SharedPreferences settings = getSharedPreferences("com.calvetix.elisa.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change before returning, so the next getShuffleMode sees the
                // new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the repeat mode is set on the service itself rather than on its playlist
     * object, then on the local list, the indicator and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // set mode in audio service
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            // set mode in our playlist
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        // save repeat mode preference
        SharedPreferences settings = getSharedPreferences("com.calvetix.elisa.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The first call creates the adapter with this activity as click and context menu listener;
     * later calls hand the current playlist to the existing adapter. The scroll position saved by
     * savePlaylistState is restored afterwards.
     */
    private void refreshAdapter() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(
                        // specify an adapter
                        new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio280655)
                );
            } else {
                @SuppressWarnings("unchecked")
                AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            int listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Row 0 is used when no position was saved.
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // When a restart from the top is wanted and the service is bound, the first track
            // plays only if the service is stopped, or paused on a different list; a paused
            // session of this list is left alone.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean playSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playSameList)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to labels and throws IllegalArgumentException for any other
     * value, so callers must pass a sound type, never a request code such as 3.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeString;
        switch (type) {
            case SET_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case SET_NOTIFICATION_SOUND:
                typeString = getString(R.string.notification_sound);
                break;
            case SET_ALARM_SOUND:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * Writing system settings needs explicit user consent only from API 23 (M); below that it
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A telephony manager reporting PHONE_TYPE_NONE means no phone radio; a missing telephony
     * manager is treated as having one.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
                default:
                    // Do nothing
                    break;
            }
        }
        return result;
    }

    /**
     * If the menu has not been built yet, the refresh item is null and the request is remembered
     * in progressPending until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag as well, so a spinner requested earlier does not start when the menu
     * is built later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * The manager receives, through its static slot, a list built only from id, type, modes and
     * class name, plus the resource ids of the four track arrays, and is told to save the result
     * to PLAYLIST_FILENAME; its outcome arrives in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvetix.elisa.Audio280655.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio280655_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_NAME;
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The static slot is filled before startService, so the list is in place when the manager
        // handles the intent.
        Audio280655_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio280655_track_files);
        intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio280655_track_titles);
        intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio280655_track_descriptions);
        intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio280655_track_types);
        intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * playback state and current index, in this activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Pause is visible only when playing and the service's list is this screen's list; in every
     * other case play is visible. For example, the service playing another screen's list leaves
     * play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current icon, while SEQUENTIAL and any other mode also reset it to
     * the plain shuffle icon.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, tinted
     * active only for ALL_TRACKS.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins; Enum.valueOf throws IllegalArgumentException for a name that is not a
     * ShuffleMode constant. The fallbacks to the local list, the service and SEQUENTIAL are
     * reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.calvetix.elisa.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE name first, defaulting to OFF, and the
     * local list, the service and OFF only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.calvetix.elisa.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * True only when the service is bound, a local list exists and the service's list isSameAs it;
     * most controls and broadcast handlers are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isSameList = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isSameList = playlist.isSameAs(servicePlaylist);
            }
        }
        return isSameList;
    }

    /**
     * Looked up afresh on each call, since onStop sets the field to null.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar works only while the service plays this screen's list; its maximum is the
            // track duration in the units getPosition reports, and a reported -1 position or
            // duration shows 0:00.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // progressUpdater then reposts itself every 1000 ms for as long as the service
                    // keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this screen's list; the time label follows the
                // thumb whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // even if we can't seek, update
                            // the UI display
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid with
     * an item, it is not a live stream, and for ringtones that a phone radio exists; each failure
     * shows its own toast, and a passing track goes to SetRingtoneService with its folder and
     * type.
     */
    private void startSetRingtone(int index, int type) {
        AudioItem item = null;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    boolean isstreaming = item.streamInfo.isLive();
                    if (isstreaming) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == SET_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvetix.elisa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvetix.elisa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvetix.elisa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parks the request, then explains why the permission is needed; OK opens the system
     * write-settings screen for this package under REQUEST_WRITE_SETTINGS, while declining or
     * cancelling clears the parked request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calvetix.elisa"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * The pending code and index are stored first, because the permission callbacks only receive
     * the request code and must read the track index from pendingRequestIndex.
     */
    private void setTrackAsSound(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // ask for permissions
                                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // The code is read from the field when the user presses
                                        // OK, so the permission result arrives under the request
                                        // parked last.
                                        int permissionRequestCode = pendingRequestCode;
                                        ActivityCompat.requestPermissions(Audio280655.this, permissions, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
            } else {
                // ask for permissions
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Audio280655.this, permissions, requestCode);
            }
        } else {
            // Permission already granted: request codes 1, 2 and 3 become sound types 1, 2 and 4,
            // and the parked request is cleared at once.
            switch (requestCode) {
                case REQUEST_ACCESS_RINGTONE:
                    startSetRingtone(index, SET_RINGTONE);
                    break;
                case REQUEST_ACCESS_NOTIFICATION_SOUND:
                    startSetRingtone(index, SET_NOTIFICATION_SOUND);
                    break;
                case REQUEST_ACCESS_ALARM_SOUND:
                    startSetRingtone(index, SET_ALARM_SOUND);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Only a granted first result continues, with the row taken from pendingRequestIndex; the
     * parked request is cleared whatever the outcome, including for codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case REQUEST_ACCESS_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestIndex, SET_RINGTONE);
                }
                break;
            }
            case REQUEST_ACCESS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestIndex, SET_NOTIFICATION_SOUND);
                }
                break;
            }
            case REQUEST_ACCESS_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestIndex, SET_ALARM_SOUND);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * One Toast is reused, so a quick second mode change replaces the shown text instead of
     * queueing another toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button id, so callers
     * switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * -1 takes the active color from the toolbar theme; in both cases inactiveColor starts equal
     * to activeColor and is blended with the theme when a toolbar theme is set. Buttons and time
     * texts get the active color, the shuffle and repeat indicators the inactive one until their
     * update methods retint them.
     */
    private void applyColorTheme(int colorTheme) {
        if (colorTheme == -1) {
            // get theme color
            int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // resolve theme resource id
                activeColor = ThemeUtils.getBaseColor(ThemeUtils.resolveThemeRes(this, themeId));
            }
        } else {
            activeColor = colorTheme;
        }
        inactiveColor = activeColor;
        // get theme color
        int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // resolve theme resource id
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeRes(this, themeId), activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(activeColor);
        }
        TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }


    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio280655_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private final Handler handler = new Handler();
    @SuppressWarnings("FieldCanBeLocal")
    // display rotation at creation time
    private int displayRotation = -1;


    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onPlaylistItemClick(int pos) {
        if (pos >= 0) {
            playTrackAt(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local cursor, then plays only if the adapter has an item at that index and the
     * service is connected, with the index carried in the play intent. If the service is not bound
     * yet, the same intent is used to bind; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.calvetix.elisa.extra.TRACK_INDEX", index);
            startService(intent);
            // force the title view to be looked up again
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds title (artist, album, year) from the non-empty parts, so title Song, artist Ann and
     * year 1999 give Song (Ann, 1999), then appends the URL after a space when it is shareable; a
     * track without a title is described by its URL alone. The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description +=  " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (track.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.url;
                }
            } else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    description = track.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    // clears the track info fields and the scroll offset
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    // puts the track info fields into the track info view, when it exists
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each optional field shows its heading, divider and text together, or hides all three
            // when empty, so no bare heading is left behind.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to the current content height.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    // brings the open track info dialog back to the stored scroll offset
    void updateDialogViews() {
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    // fills the track info fields and shows the track info dialog
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        // Fetch state is cleared at once; the dialog work is posted to the handler created with
        // the activity, so it runs on that thread whichever thread delivered the result.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // clear dialog before show it
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison is by reference, so the metadata branch runs unless the
                    // result is the very object TrackMetadata.empty() returns.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        // The stream's current song follows the item title after an empty line,
                        // built from the platform line separator.
                        String eol = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol
                                    + eol
                                    + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        String onlineString = getString(R.string.metadata_status_offline);
                        if (trackMetadata.online != 0) {
                            onlineString = getString(R.string.metadata_status_online);
                        }
                        // Five lines: online status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each from its format string.
                        trackInfoShoutcast = onlineString + eol
                                + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
                                trackMetadata.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL is never different, so it also
     * skips the metadata fetch.
     */
    private boolean isDifferentFromLastHtml(String url) {
        boolean result = false;
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    // hands the loaded playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Runs only with a bound service and a loaded list; a service with no list simply receives
        // the loaded one at the end.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // clear shuffle history
                Playlist.clearHistory();

                // Nothing is realigned when the service's list already matches this screen's list.
                // Otherwise the service must hold the same list as the loaded one, or the method
                // returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // make sure the playlist has the same current index
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it plays, that item is
                    // searched in the loaded list, first by item and then by URL; for example a
                    // track moved from row 2 to row 5 by the new load is found at 5.
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // set current index if there is one
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // preserve the audio service current playlist's state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // set loaded playlist in service, but don't play it yet
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    //------------------------------------
    // Broadcast Receivers


    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored entirely unless this screen's list is the one the service holds,
         * so another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.calvetix.elisa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calvetix.elisa.extra.STATE");
                    intent.getIntExtra("com.calvetix.elisa.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the STATE extra is missing or not a PlaybackState
                    // name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows pause, stops the blink and resets the bar and time to
                        // 0:00 before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and time and shows play, and blanks the title
                        // unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and blinks the elapsed time until another state
                        // arrives.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvetix.elisa.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar only once it has been found by updateSeekBar
                    // or the Stopped case.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.calvetix.elisa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.calvetix.elisa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track; a non-empty one is blanked when the service is
                    // stopped and the title is not already no_track, so text arriving after a stop
                    // does not reappear.
                    String nowPlaying = intent.getStringExtra("com.calvetix.elisa.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.calvetix.elisa.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.calvetix.elisa.broadcast.ERROR".equals(action)) {
                    // Errors replace the title; a null message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.calvetix.elisa.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The type defaults to SET_RINGTONE, and getRingtoneTypeLabel throws for anything
            // other than 1, 2 and 4.
            int type = intent.getIntExtra("com.calvetix.elisa.SetRingtoneService.RINGTONE_TYPE", SET_RINGTONE);
            if ("com.calvetix.elisa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
            } else if ("com.calvetix.elisa.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, getString(R.string.unable_to_set_sound, getRingtoneTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An error toast uses the FILE extra as its text, falling back to unable_to_download
            // when it is missing or empty.
            if ("com.calvetix.elisa.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                String message = intent.getStringExtra("com.calvetix.elisa.extra.FILE");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.unable_to_download);
                }
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            } else if (playlist != null && intent.getBooleanExtra("com.calvetix.elisa.extra.AUTOPLAY", false)) {
                // downloaded or already in the cache: play it as a tap on its row does
                int index = playlist.indexOf(intent.getStringExtra("com.calvetix.elisa.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Worked out before the field is replaced: true when the service is bound with no
            // list, or when its list isSameAs the old local list; false while unbound.
            if ("com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = (audioService != null);
                if (audioService != null && audioService.getPlaylist() != null) {
                    samePlaylist = audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio280655_PlaylistManager.getCurrentPlaylist();
                // The loaded list takes the stored modes, is offered to the service by
                // syncServicePlaylist, shown in the recycler and saved back to file.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    savePlaylistFile();
                    // When the service held this list or none, it is given the new object here in
                    // any case, even if syncServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Resumes blinking when the service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the manager is asked to build one from the
                // resources.
                expandPlaylist();
            } else if ("com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the list is not saved here, since expandPlaylist
                // already asked the manager to save after expanding, and the spinner stops.
                boolean samePlaylist = (audioService != null);
                if (audioService != null && audioService.getPlaylist() != null) {
                    samePlaylist = audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio280655_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calvetix.elisa.Audio280655.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, to stop the spinner started by
                // expandPlaylist; valueOf throws for an unknown status name.
                String status = intent.getStringExtra("com.calvetix.elisa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list goes into the manager's static slot before the SAVE intent is started, so the
     * manager writes this list.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.calvetix.elisa.Audio280655.PlaylistManager.action.SAVE", null,
                this, Audio280655_PlaylistManager.class);
        intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio280655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given max age; the outcome arrives in
     * PlaylistManagerReceiver as loaded or not loaded.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.calvetix.elisa.Audio280655.PlaylistManager.action.LOAD", null,
                this, Audio280655_PlaylistManager.class);
        intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Reposts itself through the seek bar every 1000 ms while the service is playing, and stops
     * once it is not or the bar is gone; a -1 position goes to the bar as it is while the label
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    //------------------------------------
    // helper classes

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every read of playlist and services goes through
         * it.
         */
        Audio280655 activity;

        /**
         * Walks each playlist row once, reconciling cache entries with the files on disk and with
         * what the service is playing, and returns whether any entry changed; it stops early when
         * cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // keepCache false turns every finished entry back into an incomplete one, and
                // autoDownload lets queued entries start downloading.
                boolean keepCache = CachePreferences.shouldKeepCache();
                boolean autoDownload = CachePreferences.shouldAutoDownload();

                if (activity.audioService != null) {
                    boolean playSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, AudioItem.empty() takes the place of
                    // its current item and playSameList is false, so no row gets a playing or
                    // paused status below.
                    if (playSameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    // A finished entry whose file is gone, or any finished entry
                                    // when the cache is not kept, is marked incomplete.
                                    boolean hasFile = keepCache
                                            && activity.cacheService != null
                                            && uri != null && uri.length() > 0
                                            && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!hasFile) {
                                        // mark item as partially complete
                                        activity.cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.Status itemStatus = cacheItem.status;
                                // Queued entries start downloading when auto-download is on;
                                // otherwise an entry still marked playing or streaming is set to
                                // STOPPED unless it is the current track of this list.
                                if (autoDownload && itemStatus == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.streamInfo.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else {
                                    if (itemStatus == CacheItem.Status.PLAYING
                                            || itemStatus == CacheItem.Status.STREAMING) {
                                        if (!playSameList || !isCurrentTrack) {
                                            activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // The current track of this list gets STREAMING, PLAYING or PAUSED
                            // from the service state, so a paused local file becomes PAUSED; a
                            // stopped service changes nothing.
                            if (playSameList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file check runs.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean hasFile = keepCache
                                            && activity.cacheService != null
                                            && uri != null && uri.length() > 0
                                            && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!hasFile) {
                                        // mark item as partially complete
                                        activity.cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object object) {
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            Boolean updated = (Boolean) object;
            if (!isCancelled() && updated) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connect the cache service is shared with the audio service and the seek bar refreshed. A
     * service with an empty list receives this screen's list without autoplay, while an equal list
     * replaces the local one, so both sides share one object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceComponentName, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            // cacheService may still be null here; cacheConnection passes it on when it connects
            // later.
            audioService.cache = cacheService;
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service's playlist is empty, so set it
                    // don't auto-play the current list for now
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // don't auto-play the current list for now
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A requested restart from the first track happens only now that the service can
                // take it.
                if (needsRefresh) {
                    // restart list from beginning
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // The indicators follow the stored modes once the service is there.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceComponentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache service is handed to the audio service if that is already bound, opened on
     * CACHE_FILENAME, and then a new CacheSyncTask reconciles the rows; a disconnect clears the
     * flag and cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceComponentName, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (audioService != null) {
                audioService.cache = cacheService;
            }
            cacheService.openCache(CACHE_FILENAME);
            // The rows follow the cache once it is connected.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio280655.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceComponentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * True between the cache connection and onStop or a disconnect; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;

    /**
     * Carries the activity and item into the metadata lookup callback: a result opens the info
     * dialog, and status codes -3 and -1 store their message in lastBadHtml.
     */
    static final class MetadataListener implements MediaLookup.MediaListener {
        final Audio280655 activity;
        final AudioItem item;

        MetadataListener(Audio280655 audio, AudioItem item) {
            super();
            this.activity = audio;
            this.item = item;
        }

        @Override
        public void onResult(TrackMetadata result) {
            activity.showTrackInfo(item, result);
        }

        @Override
        public void onStatus(String message, int code) {
            switch (code) {
                case -3:
                case -1:
                    activity.lastBadHtml = message;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callback for asset and remote tag fetches: fills the title, tags and description, then shows
     * the dialog; a null result leaves the tag fields empty.
     */
    static final class AssetListener implements TrackInfoCallback {
        final Audio280655 activity;
        final AudioItem item;

        AssetListener(Audio280655 audio, AudioItem item) {
            super();
            this.activity = audio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // The spinner is removed first, and the fields are filled before showDialog so the
            // dialog shows current values.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            if(info != null) {      
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = ""; 
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.updateDialogViews();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when an asset cannot be opened: the dialog still opens with the item's title and
     * description and empty tags.
     */
    static final class TrackInfoFailureRunnable implements Runnable {
        final Audio280655 activity;
        final AudioItem item;

        TrackInfoFailureRunnable(Audio280655 audio, AudioItem item) {
            super();
            this.activity = audio;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.resetTrackInfo();
            // resetTrackInfo has just set the offset to 0, so this scrolls an open dialog back to
            // the top.
            activity.updateDialogViews();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Failure path: closes the progress dialog and shows a toast.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio280655 activity;

        NoTrackInfoRunnable(Audio280655 audio) {
            super();
            this.activity = audio;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
