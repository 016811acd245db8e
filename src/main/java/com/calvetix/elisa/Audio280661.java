/*
 * Drives a screen that lists a playlist of audio tracks, plays them through a bound audio service,
 * downloads them through a bound cache service, and can set a track as ringtone, notification or
 * alarm sound. A playlist that cannot be expanded is built at once from resource arrays. An
 * expandable one is loaded, expanded and saved by a separate playlist manager service, which hands
 * the list back through its static current-playlist holder and a broadcast. onStart binds both
 * services and registers four broadcast receivers, and onStop undoes each step, so service updates
 * reach the screen only while it is started. Most methods read the shared playlist, audioService
 * and cacheService fields, and isPlayingPlaylist decides whether transport controls and audio
 * broadcasts apply to this screen. Track info uses two managed dialogs: 3 is a progress dialog
 * whose preparation starts a fetch, and 2 shows the resulting fields.
 */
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons, and it receives row taps and
 * context-menu requests from AudioListAdapter, which setupAdapter builds with this activity passed
 * in three argument places.
 */
public class Audio280661 extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener
{
  private static boolean enabled = true;

  private boolean activityRetained;
  /**
   * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then,
   * and the flag is saved across recreation.
   */
  private boolean needRefresh;
  /**
   * Remembers a refresh spinner requested before the options menu existed; onCreateOptionsMenu
   * replays it, and the flag is saved across recreation.
   */
  private boolean startProgress;
  /**
   * Decides whether the playlist goes through the manager service (load, expand, save) or is built
   * directly from the resource arrays in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * Read by onServiceConnected and setupAdapter, which start track 0 and then clear it; onCreate
   * resets it to false.
   */
  private boolean expandPending;
  /**
   * The list shown in the rows. It is replaced when the manager delivers a list, and it is swapped
   * for the service's instance when both describe the same playlist.
   */
  private Playlist playlist;

  // Codes for each context menu action.
  private final static int SET_RINGTONE = 1;
  /**
   * SET_RINGTONE, SET_NOTIFICATION_SOUND and SET_ALARM_SOUND are also passed to requestPermissions
   * as request codes, and onRequestPermissionsResult switches on them. They must not collide with
   * 50, the request code that onActivityResult uses for the write-settings screen.
   */
  private final static int SET_NOTIFICATION_SOUND = 2;
  private final static int SET_ALARM_SOUND = 3;
  private final static int SHARE_TRACK = 4;
  private final static int TRACK_INFO = 6;
  private final static int PLAY_TRACK = 14;
  private final static int RESTART_TRACK = 15;
  private final static int PAUSE_TRACK = 16;
  private final static int STOP_TRACK = 17;
  private final static int SEEK_TO_START = 18;
  private final static int DELETE_FROM_CACHE = 19;
  /**
   * The values only need to be unique, because each one becomes the group id of a context-menu
   * item and onContextItemSelected switches on that group. Their numeric order carries no meaning.
   */
  private final static int CACHE_AND_PLAY_TRACK = 11;
  private final static int CACHE_ONLY = 12;
  private final static int CANCEL_DOWNLOAD = 13;

  /**
   * Set as the id of each playlist built in onCreate and expandPlaylist. While no playlist is
   * loaded yet, onPrepareDialog derives an asset folder from it with Playlist.folderOf.
   */
  private final static String PLAYLIST_ID = "Audio280661/playlist_766116_540178_280661";

  /**
   * File names handed to the playlist manager service for load, save and expand, and to the cache
   * service's openCache.
   */
  private final static String PLAYLIST_FILENAME = "Audio280661_playlist.json";
  private final static String CACHE_FILENAME = "Audio280661_cache.dat";

  /**
   * Set from the binder in serviceConnection and null-checked wherever it is used, because it
   * stays null until the bind completes; onDestroy clears it.
   */
  private AudioService audioService;
  /**
   * Set in cacheConnection and copied into audioService.cache. Whichever of the two connections
   * completes last makes the copy.
   */
  private AudioCacheService cacheService;
  /**
   * Reloaded from PodcastPreferences on each onStart and sent to the audio service as an enum
   * ordinal in the bind and play intents.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Each receiver is created and registered in onStart only while its field is null, then
   * unregistered and nulled in onStop, so a started activity holds one registration of each.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Started when the cache service connects and cancelled in onStop; its onPostExecute redraws the
   * list only when the task was not cancelled.
   */
  private CacheStateTask cacheTask;

  /**
   * Static, so every instance of this activity shares one checker.
   */
  static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private boolean showShareAction = true;
  /**
   * These flags gate both adding the sound and share entries in onCreateTrackContextMenu and
   * acting on them in onContextItemSelected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;

  // Color of the main toolbar.
  private int toolbarColor;
  // Text color to use on the main toolbar.
  private int toolbarTextColor = 0xdfffffff;
  // Accent color.
  private int accentColor = 0xdfffffff;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  /**
   * showToast reuses this one Toast, so quick mode toggles replace the visible message instead of
   * queueing new toasts.
   */
  private Toast toast = null;

  /**
   * serviceBinding is set when bindService is issued, and it stops onStart from binding a second
   * time before onServiceConnected sets serviceBound; onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set true only once cacheConnection reports the connection, and onStop unbinds only when it is
   * true.
   */
  private boolean cacheBound = false;
  /**
   * Current phase of the blinking time label, flipped on each blinkTimer tick.
   */
  private boolean blinkOn = false;

  /**
   * Created on the thread that constructs the activity, so posted runnables run there. It defers
   * dialog changes out of dialog callbacks and fetch listeners.
   */
  private final Handler handler = new Handler();

  /**
   * View references that the setters below look up lazily; onStop nulls titleView and seekBar so
   * the next use finds them again.
   */
  private TextView titleView;
  private String statusText;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Inflated content of dialog 2. updateTrackInfoViews and onSaveInstanceState read from it, and
   * it stays null until that dialog is first created.
   */
  private View trackInfoView;
  /**
   * showingTrackInfo and the trackInfo fields are written to the saved-state bundle and read back,
   * so the info dialog can be rebuilt with the same text and scroll offset after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The refresh options item, or null when no menu exists yet or the playlist is not expandable.
   * The spinner helpers check it before touching the action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * The track whose info dialog was requested. It is saved as a Parcelable so a fetch can restart
   * after recreation, and showTrackInfo, the failure paths and cancellation clear it.
   */
  AudioItem pendingTrack;
  /**
   * Station id used for the fallback share text; -1 means not read yet, and onCreate fills it from
   * AppInfo.
   */
  int sourceId = -1;
  private CacheSession cacheLoader;

  /**
   * The sound action and list row waiting for a permission answer. -1 in both means nothing is
   * pending, and each grant, refusal or cancel path resets both fields.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;

  /**
   * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it.
   */
  TrackInfoTask infoTask;
  /**
   * Message recorded by MetadataListener.onStatus for status codes -3 and -1; hasNewInfo skips a
   * live-stream fetch when it equals the track URL. volatile so the UI thread sees a write made
   * from another thread.
   */
  volatile String lastInfoHtml;

  private int rotation = -1;

  // Start the refresh animation on the options menu, or remember to start it
  // once the options menu has been created.

  private void startRefreshAnimation() {
    // The action view swaps the refresh icon for the progress layout. startProgress is cleared
    // because the deferred request is now carried out.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.refresh_progress);
      startProgress = false;
    } else {
      // onCreateOptionsMenu has not been called yet.
      startProgress = true;
    }
  }

  // Stop refreshing the options menu. If onCreateOptionsMenu() has not
  // created the options menu yet, remember not to start the animation
  // when we do create it.

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgress = false;
  }

  /**
   * Syncs the seek bar, time labels and play/pause buttons with the service, and starts the
   * one-second progressRunnable while playing. The bar is enabled only when the service plays this
   * activity's playlist; otherwise it is disabled and no new listener is set.
   */
  private void updateSeekBar() {
    int duration;
    int position;

    // Looked up on every call, because onStop nulls the field and the layout may not contain the
    // bar.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          // Max and progress both come from the service in the same units, so the handle sits at
          // position divided by duration; TimeFormatter renders the labels.
          seekBar.setMax(audioService.getDuration());

          // titleView is null after playTrack or onStop cleared it, and that is when the title
          // needs reloading from the service.
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          position = audioService.getPosition();
          // -1 means the service has no position, so the bar and the label fall back to the start.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // progressRunnable reposts itself every second only while the service keeps playing, so
          // the loop ends by itself on pause or stop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Set a listener for seek bar changes.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          // Called when the user is dragging the seek handle.
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, so the setProgress calls made by the ticker and the
            // receivers never feed back into seekTo. A seek is sent only when the service plays
            // this playlist, while the label follows the drag in every case.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          // Called when the user first touches the seek bar.
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          // Called after the user finishes moving the seek bar.
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Not used.
          }
        });
        // Uses the service's playing flag, but updatePlayPauseButtons still shows play if the
        // service is on another playlist.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Builds share text for a track: the title, then the non-empty artist, album and year in
   * parentheses joined by commas, then the URL when hasShareableUrl allows it, all placed into the
   * listening_to string. Example: title Song, artist A, no album and year 1999 gives Song (A,
   * 1999). A track without a title uses its URL whatever hasShareableUrl says. A null track fills
   * the string with an empty description.
   */
  private String describeTrack(final AudioItem track) {
    String description = "";
    String title;
    String artist;
    String album;
    String year;
    boolean hasArtist;
    boolean hasAlbum;
    boolean hasYear;

    if (track != null) {
      title = track.title;
      if (title != null && title.length() > 0) {
        artist = track.artist;
        album = track.album;
        year = track.year;
        hasArtist = (artist != null) && (artist.length() > 0);
        hasAlbum = (album != null) && (album.length() > 0);
        hasYear = (year != null) && (year.length() > 0);
        description = title;
        // The parentheses are added only when at least one of the three parts is present, so a
        // bare title gets no empty brackets.
        if (hasArtist || hasAlbum || hasYear) {
          description += " (";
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
        // hasShareableUrl() decides whether the URL is appended after a single space.
        if (track.hasShareableUrl()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += track.url;
        }
      } else {
        title = track.url;
        if (title != null && title.length() > 0) {
          description = track.url;
        }
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Performs a sound action once external-storage write permission is held, or asks for that
   * permission first. The pending fields are stored before any dialog opens, so the rationale
   * listener and onRequestPermissionsResult know which row to use. The action code itself serves
   * as the request code that onRequestPermissionsResult switches on.
   */
  private void setWithPermission(final int which, final int position) {
    int permission;

    pendingRequestCode = which;
    pendingPosition = position;
    permission = android.support.v4.content.ContextCompat
        .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog appears when the platform reports that an explanation should be
      // shown, typically after an earlier refusal. The permission request is made only if the user
      // confirms.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Here which is the pressed button, not the action; the action is read back from
                // pendingRequestCode.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Ask user for the permission.
                    ActivityCompat.requestPermissions(Audio280661.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
              }
            }
        );
      } else {
        // Ask user for the permission.
        ActivityCompat.requestPermissions(Audio280661.this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
      }
    } else {
      // When the permission is already held, the action runs at once and nothing is left pending.
      switch (which) {
        case SET_RINGTONE:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_NOTIFICATION_SOUND:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_ALARM_SOUND:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  /**
   * statusText mirrors the shown title, so it can be saved across recreation and compared with the
   * no_track placeholder by the service receiver.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTime(final String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(final String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Pause is shown only while playing and only for this activity's playlist; in every other case
   * play is shown. Example: another screen's playlist is playing, so playing is true but visible
   * stays false, and this screen offers play.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    boolean visible = false;

    if (playing) {
      if (isPlayingPlaylist()) {
        visible = true;
      }
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Takes the service from the binder's serviceRef, hands it the cache service, marks the bind
    // done and syncs the controls. It then reconciles the service's playlist with this one and
    // sets the mode icons.
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      ServiceBinder binder;

      binder = (ServiceBinder) iBinder;
      audioService = (AudioService) binder.serviceRef.get();
      // cacheService is still null if the cache bind has not completed; in that case
      // cacheConnection gives it to the service later.
      audioService.cache = cacheService;
      serviceBound = true;
      updateSeekBar();
      // A paused service restarts the blinking time label that signals the pause.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service receives this list without autoplay. A service already on the same list
        // keeps its own instance, which the activity and adapter then share, so index changes show
        // on both sides. A service on another list is left as it is.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Service does not have a valid playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // Service is playing the same playlist; use the service's copy.
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A pending expand starts the first track now that the service is available.
        if (expandPending) {
          playTrack(0);
          expandPending = false;
        }
      }
      // The icons follow the modes that setShuffleMode and setRepeatMode stored in preferences.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Called when the connection with the service disconnects unexpectedly.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Stores the cache service, shares it with the audio service if that one is bound, opens this
    // list's cache file and starts CacheStateTask. The task reconciles each row's cache entry with
    // the disk and with playback, and redraws the list if anything changed.
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      ServiceBinder binder;

      binder = (ServiceBinder) iBinder;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      if (audioService != null) {
        audioService.cache = cacheService;
      }
      cacheService.openCache(CACHE_FILENAME);
      // The rows follow the cache once it is connected.
      cacheTask = new CacheStateTask();
      cacheTask.activity = Audio280661.this;
      cacheTask.execute();
    }

    // Called when the connection with the service disconnects unexpectedly.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  /**
   * Ticks once a second while the service plays, moving the bar and the current-time label. It
   * stops reposting itself once isPlaying turns false, and it does nothing after onStop has
   * cleared the seek bar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      int position;

      if (audioService != null) {
        if (seekBar != null) {
          position = audioService.getPosition();
          // A -1 position reaches the bar unchanged, while the label shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Binds the audio and cache services and registers the four broadcast receivers. Each step is
   * guarded by a flag or a null check so a repeated onStart does not bind or register twice, and
   * onStop undoes each step and resets its guard.
   */
  @Override
  protected void onStart() {
    IntentFilter audioFilter;

    super.onStart();

    // Read before binding because the bind intent carries the player type.
    playerType = PodcastPreferences.getPlayerType(this);

    // Create an Intent to bind to the audio service.
    if (!serviceBound) {
      if (!serviceBinding) {
        serviceBinding = true;
        Intent bindIntent = new Intent("com.calvetix.elisa.audio.action.START", null,
            this, AudioService.class);
        // Sent as an ordinal, so the service must map it back with the same PlayerType order;
        // reordering the enum changes the value sent.
        bindIntent.putExtra("com.calvetix.elisa.extra.PLAYER_TYPE", playerType.ordinal());
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      Intent bindIntent = new Intent("com.calvetix.elisa.AudioCache.action.START", null,
          this, AudioCacheService.class);
      bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Listens for the audio service's state, now-playing text, position, track and error
    // broadcasts, all handled in AudioServiceReceiver.
    if (audioReceiver == null) {
      audioFilter = new IntentFilter("com.calvetix.elisa.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.calvetix.elisa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.calvetix.elisa.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.calvetix.elisa.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.calvetix.elisa.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, audioFilter);
      }
    }

    // Receives the result of SetRingtoneService after setAsSound has started it.
    if (ringtoneReceiver == null) {
      audioFilter = new IntentFilter("com.calvetix.elisa.SetRingtoneService.RINGTONE_SET");
      audioFilter.addAction("com.calvetix.elisa.SetRingtoneService.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, audioFilter);
      }
    }

    // Receives the results of the playlist manager's load, save and expand requests.
    if (playlistReceiver == null) {
      audioFilter = new IntentFilter(
          "com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_LOADED");
      audioFilter.addAction("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      audioFilter.addAction("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_SAVED");
      audioFilter.addAction("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      audioFilter.addAction("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, audioFilter);
      }
    }

    // Receives download results; downloads requested with autoplay are played from here.
    if (cacheReceiver == null) {
      audioFilter = new IntentFilter("com.calvetix.elisa.AudioCache.broadcast.DOWNLOADED");
      audioFilter.addAction("com.calvetix.elisa.AudioCache.broadcast.ALREADY_IN_CACHE");
      audioFilter.addAction("com.calvetix.elisa.AudioCache.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, audioFilter);
    }
    // Refreshes the controls at once. While audioService is still null the bar stays disabled
    // until onServiceConnected supplies the service.
    updateSeekBar();
  }

  /**
   * Handles the control buttons. Play, pause and stop go to the audio service as start commands
   * built from its own action strings. Previous and next go to the service only while it plays
   * this list; otherwise they move this list's current index and redraw the rows.
   */
  @Override
  public void onClick(final View view) {
    int id;

    if (view != null) {
      id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the whole list to the service and starts at the list's current index, or at
          // 0 when there is no list.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.calvetix.elisa.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.calvetix.elisa.extra.PLAYER_TYPE", playerType.ordinal());
          startService(playIntent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the mode stored in preferences as
        // the current value.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch(repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  // Handle selection of an item in the track context menu.

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // onCreateTrackContextMenu adds each entry with the action code as group id and the row
    // position as item id, so the position comes from getItemId and the action from getGroupId. An
    // item id of -1 and unknown groups go to the superclass. Every handled group returns true,
    // even when its flag or the current state blocked the action.
    int position;
    AudioItem track;
    String description;
    Intent shareIntent;
    boolean retval = false;

    position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case SET_RINGTONE:
          if (ringtoneEnabled) {
            // Setting a sound first needs system write-settings access on API 23 and later, then
            // storage permission through setWithPermission. When settings access is missing, the
            // flow continues in onActivityResult after the system screen closes.
            if (canWriteSettings()) {
              setWithPermission(SET_RINGTONE, position);
            } else {
              requestWriteSettingsPermission(SET_RINGTONE, position);
            }
          }
          break;
        case SET_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setWithPermission(SET_NOTIFICATION_SOUND, position);
            } else {
              requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, position);
            }
          }
          break;
        case SET_ALARM_SOUND:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setWithPermission(SET_ALARM_SOUND, position);
            } else {
              requestWriteSettingsPermission(SET_ALARM_SOUND, position);
            }
          }
          break;
        case SHARE_TRACK:
          if (shareEnabled) {
            shareIntent = null;
            if (playlist != null) {
              track = playlist.getItem(position);
              if (track != null) {
                description = describeTrack(track);
                // An empty description falls back to the station name for the configured source.
                if (description.length() == 0) {
                  description = getString(R.string.listening_to,
                      AppInfo.getStationName(this, sourceId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case TRACK_INFO:
          if (playlist != null) {
            track = playlist.getItem(position);
            if (track != null) {
              track.streamInfo.isLive();
              // showDialog(3) opens the progress dialog, and onPrepareDialog starts the fetch for
              // pendingTrack.
              pendingTrack = track;
              showDialog(3);
            }
          }
          break;
        case PLAY_TRACK:
          playTrack(position);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;
        case RESTART_TRACK:
          // The item plays from the start: a paused track would resume where it paused.
          if (audioService != null) {
            audioService.seekTo(0);
          }
          playTrack(position);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;
        case PAUSE_TRACK:
          if (audioService != null && playlist != null) {
            // These act only when the chosen position is the current track of the playlist the
            // service is currently playing.
            if (isPlayingPlaylist() && playlist.isCurrent(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass()));
            }
          }
          break;
        case STOP_TRACK:
          if (audioService != null && playlist != null) {
            if (isPlayingPlaylist() && playlist.isCurrent(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass()));
            }
          }
          break;
        case SEEK_TO_START:
          if (audioService != null && playlist != null) {
            // For the current row of the playing list, the service seeks to 0 and the saved cache
            // progress is reset. For any other row only the saved progress is reset, which needs
            // the cache service. The rows are redrawn so the change shows.
            boolean doNotify = false;
            if (isPlayingPlaylist() && playlist.isCurrent(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getItemUrl(position), 0);
              }
              doNotify = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getItemUrl(position), 0);
              doNotify = true;
            }
            if (doNotify) {
              RecyclerView.Adapter adapter = recycler.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // When the cache service is bound it is called directly; otherwise the same request is
        // sent to it as a start command with the URL as an extra.
        case DELETE_FROM_CACHE:
          if (playlist != null) {
            track = playlist.getItem(position);
            if (track != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(track.url);
              } else {
                Intent refreshIntent = new Intent("com.calvetix.elisa.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                refreshIntent.putExtra("com.calvetix.elisa.extra.FROM_URI", track.url);
                startService(refreshIntent);
              }
            }
          }
          break;
        case CACHE_AND_PLAY_TRACK:
          if (playlist != null) {
            track = playlist.getItem(position);
            if (track != null && track.isCacheable() && !track.streamInfo.isLive()) {
              if (cacheService != null) {
                // The last argument matches the AUTOPLAY extra of the intent below. When it is
                // true, AudioCacheServiceReceiver plays the track once the download broadcast
                // arrives.
                cacheService.download(track.url, false, true);
              } else {
                Intent refreshIntent = new Intent("com.calvetix.elisa.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                refreshIntent.putExtra("com.calvetix.elisa.extra.FROM_URI", track.url);
                refreshIntent.putExtra("com.calvetix.elisa.extra.AUTOPLAY", true);
                startService(refreshIntent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case CACHE_ONLY:
          if (playlist != null) {
            track = playlist.getItem(position);
            if (track != null && track.isCacheable() && !track.streamInfo.isLive()) {
              if (cacheService != null) {
                // Same as above but without autoplay, so the file is only stored.
                cacheService.download(track.url, false, false);
              } else {
                Intent refreshIntent = new Intent("com.calvetix.elisa.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                refreshIntent.putExtra("com.calvetix.elisa.extra.FROM_URI", track.url);
                refreshIntent.putExtra("com.calvetix.elisa.extra.AUTOPLAY", false);
                startService(refreshIntent);
              }
           }
          }
          break;
        case CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; there is no intent fallback here.
          if (playlist != null && cacheService != null) {
            track = playlist.getItem(position);
            if (track != null) {
              cacheService.cancelDownload(track.url);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      retval = true;
    } else {
      retval = super.onContextItemSelected(item);
    }
    return retval;
  }

  /**
   * Reports a phone radio unless the telephony manager says PHONE_TYPE_NONE, and assumes one when
   * no manager is returned. Both the ringtone menu entry and setAsSound depend on it.
   */
  private boolean hasCellularPhone() {
    boolean cellular;
    TelephonyManager manager;
    int phoneType;
    manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    cellular = true;
    if (manager != null) {
      phoneType = manager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        cellular = false;
      }
    }
    return cellular;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
   * result code is not read: canWriteSettings is checked again, and if it passes the saved action
   * moves on to the storage-permission step; otherwise the pending action is dropped.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
                                  final Intent resultData) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingPosition != -1) {
          setWithPermission(pendingRequestCode, pendingPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, resultData);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Builds the screen: inflates the control stub, wires the buttons, restores dialog and menu
   * state from the bundle, then obtains the playlist from resources or from the playlist manager.
   * Service binding and the receivers are left to onStart.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    View contentAdLayout;
    Display display;
    ImageButton button;

    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio280661_activity_title);

    ViewStub musicControls = findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    playButton = findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    button = findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recycler = findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (sourceId == -1) {
      sourceId = AppInfo.getStationId(this);
    }
    // The keys match those written in onSaveInstanceState; a missing key reads back as null, false
    // or 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastInfoHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Initialize the playlist.
    expandPending = false;
    // While the manager is still busy with an earlier request, no new one is issued, and that
    // request's broadcast delivers the list.
    if (!Audio280661_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio280661_track_types,
          R.array.Audio280661_track_files);
      // 86400000 ms is 24 hours, the age limit for a saved list here and in onRestart.
      if (playlistExpandable) {
        // Make room on the options menu for the refresh button.
        needRefresh = true;
        // Get the saved playlist from internal storage; any age is accepted
        // while track info is shown or being fetched.
        loadPlaylist(showingTrackInfo || pendingTrack != null ?
            0 : 86400000L);
      } else {
        // The playlist is not expandable.
        Playlist.Builder builder = new Playlist.Builder(this);
        // A list that cannot be expanded is built synchronously from the resource arrays with the
        // stored shuffle and repeat modes, so the adapter is set up at once and no manager
        // broadcast is involved.
        builder.id = PLAYLIST_ID;
        builder = builder.withResources(this,
            R.array.Audio280661_track_files,
            R.array.Audio280661_track_titles,
            R.array.Audio280661_track_descriptions,
            R.array.Audio280661_track_types);
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();
        setupAdapter();
      }
    } else {
      // PlaylistManager is loading or expanding the playlist.
      if (savedInstanceState == null) {
        // Recomputed only on a fresh start; after recreation the restored flags are kept.
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio280661_track_types,
            R.array.Audio280661_track_files);
        needRefresh = playlistExpandable;
      }
      // An expand in progress shows the spinner now; a PLAYLIST_EXPANDED broadcast or an
      // ERROR_EXPANDING error stops it.
      if (Audio280661_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up the content ad area.
    contentAdLayout = findViewById(R.id.contentAdLayout);
    AdsHelper.setupContentAd(this, (LinearLayout) contentAdLayout);

    // Remember the display rotation.
    display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
    applyToolbarColors(-1);
  }

  /**
   * Managed dialogs: 2 shows the track info view, and 3 is the indeterminate progress shown while
   * info is fetched. Both ways of closing dialog 2 clear showingTrackInfo so it is not reopened
   * after recreation. Cancelling 3 stops the fetch, and removeDialog discards the instance so the
   * next showDialog(3) builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    ProgressDialog progressDialog;
    AlertDialog.Builder builder;

    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
        dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }
        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }
        ).create();
        break;
      case 3:
        progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrack = null;
              removeDialog(3);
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

  /**
   * Inflates the menu and keeps the share item as an always-visible action with its icon. It keeps
   * the refresh item only for an expandable list, replaying a spinner that was requested before
   * the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuItem item;

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgress) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any info fetch and drops the pending track and the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  /**
   * The request codes here are the sound action codes that setWithPermission passed. A grant runs
   * setAsSound for the remembered row, and a refusal does nothing. The pending fields are cleared
   * in every case, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case SET_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  /**
   * Refresh saves the scroll position and asks the manager to expand the list again. The repeat
   * items need a list. The shuffle items leave retval false, so the superclass also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean retval = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        retval = true;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          retval = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          retval = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          retval = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        retval = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        retval = true;
        break;

      case R.id.share:
        // The service's now-playing text is used unless it is the no_track placeholder, followed
        // by the URL when shareable. Without a prepared service, the list's current item is
        // described, and the station name is the last fallback.
        String description = "";
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(
              getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null) {
            if (currentTrack.hasShareableUrl()) {
              if (description.length() > 0) {
                description += " ";
              }
              description += currentTrack.url;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          description = describeTrack(playlist.getCurrentItem());
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to, AppInfo.getStationName(this, sourceId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
        retval = true;
        break;
      default:
        break;
    }

    if (!retval) {
      retval = super.onOptionsItemSelected(item);
    }

    return retval;
  }

  /**
   * Saves the scroll position and the playback snapshot each time the screen leaves the
   * foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    activityRetained = false;
  }

  /**
   * Runs on every showDialog. For 2 it refreshes the info views while they are showing. For 3 it
   * picks how to fetch info for pendingTrack: live streams query stream metadata, asset tracks
   * read the file through an AssetFileDescriptor, and other tracks are fetched remotely. Results
   * arrive through the listeners, which close dialog 3 and show dialog 2.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    final AudioItem track;
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo) {
          updateTrackInfoViews();
        }
        break;
      case 3:
        if (pendingTrack != null) {
          track = pendingTrack;
          // Live streams fetch metadata unless the last failed lookup (lastInfoHtml) was this URL;
          // then the dialog shows the playlist's fields only, passing an empty result.
          if (track.streamInfo.isLive()) {
            String url = track.url;
            if (hasNewInfo(url)) {
              pendingTrack = track;
              infoTask = (TrackInfoTask) new MetadataFetchTask(
                  new MetadataListener(this, track)).execute(url);
            } else {
              showTrackInfo(track, TrackMetadata.empty());
            }
          } else {
            pendingTrack = track;
            AssetListener listener = new AssetListener(this, track);
            String url = track.url;
            if (track.isAsset()) {
              AssetFetchTask assetTask = new AssetFetchTask(listener);
              infoTask = assetTask;
              try {
                String folder;
                String filename = url;
                // before a restored screen's list has loaded, its folder comes from the list's id
                folder = playlist != null ? playlist.folder : Playlist.folderOf(PLAYLIST_ID);
                // An empty or missing folder opens the URL as the asset path; otherwise the folder
                // is prefixed, so folder a and URL b.mp3 open a/b.mp3.
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + url;
                }
                AssetFileDescriptor afd = getAssets().openFd(filename);
                assetTask.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new TrackInfoFailureRunnable(this, track));
                }
              }
            } else {
              infoTask = (TrackInfoTask) new RemoteFetchTask(listener).execute(url);
            }
          }
        } else {
          // Without a pending track there is nothing to fetch, so a runnable that closes the
          // progress dialog and shows a toast is posted.
          if (handler != null) {
            handler.post(new NoTrackInfoRunnable(this));
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Checks the radio item matching the stored shuffle and repeat modes before the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem item;
    SubMenu subMenu;
    Playlist.RepeatMode mode;
    int id;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        mode = getRepeatMode();
        id = R.id.repeat_mode_off;
        switch (mode) {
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
            break;
        }
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * On return from the stopped state, an expandable list is refreshed according to the manager's
   * last status: EXPANDED triggers a new expand, and SAVED reloads the saved file with the 24-hour
   * limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdsHelper.resume();
      PlaylistStatus status = Audio280661_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    activityRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the dialog and menu state that onCreate reads back. The info scroll offset is taken
   * from the live view and saved only while the dialog shows.
   */
  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrack != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    savedInstanceState.putString("LastBad7Html", lastInfoHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView;
      scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);

    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Saves the list unless the manager is already saving or expanding, then cancels CacheStateTask,
   * unbinds both services, unregisters the receivers and clears view references. Each release
   * resets the guard that its onStart step checks.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // Save the playlist if it is not being saved or expanded.
      if (!Audio280661_PlaylistManager.isSavingOrExpanding(this)) {
        // Update the playlist in internal storage.
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Disconnect from the audio service.
    if (serviceBound || serviceBinding) {
      // serviceBinding is cleared together with serviceBound so that onStart binds again. A bind
      // still pending without a connection is released too.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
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

    // Nulling the cached views makes the next updateSeekBar and setTrackTitle look them up again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * -1 means no swatch color, so the controls background is left unchanged and only the text
   * colors are reapplied.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
    LinearLayout section;

    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      section = findViewById(R.id.music_controls);
      if (section != null) {
        section.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio280661_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Returns audio_event: the type name lower-cased with _event appended.
   */
  private static String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Attaches an adapter for the current list the first time and afterwards swaps the list into it,
   * then scrolls to the row saved by savePosition. A pending expand starts track 0 when the
   * service is stopped, or when it is paused on a different list.
   */
  private void setupAdapter() {
    AudioListAdapter adapter;
    int savedPosition = 0;

    if (recycler != null) {
      if (recycler.getAdapter() == null) {
        recycler.setAdapter(
            new AudioListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio280661
            )
        );
      } else {
        adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        savedPosition = settings.getInt(
            "listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(savedPosition);
        }
      }
      if (expandPending && playlist != null && audioService != null) {
        boolean hasSavedPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()) {
          playTrack(0);
        } else if (audioService.isPaused()) {
          if (!hasSavedPlaylist) {
            playTrack(0);
          }
        }
        expandPending = false;
      }
    }
  }

  /**
   * The playlist reaches the manager through its static setCurrentPlaylist, not through the
   * intent, so it must be set before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.calvetix.elisa.Audio280661.PlaylistManager.action.SAVE", null,
        this, Audio280661_PlaylistManager.class);
    intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio280661_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED makes
   * PlaylistManagerReceiver expand instead.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    Intent intent = new Intent(
        "com.calvetix.elisa.Audio280661.PlaylistManager.action.LOAD", null,
        this, Audio280661_PlaylistManager.class);
    intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Gives the manager an empty list carrying this list's id and modes through setCurrentPlaylist,
   * and the resource array ids through extras, asking it to save after expanding. The spinner runs
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.calvetix.elisa.Audio280661.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio280661_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.id = PLAYLIST_ID;
    builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio280661_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio280661_track_files);
    intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio280661_track_titles);
    intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio280661_track_descriptions);
    intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio280661_track_types);
    intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.calvetix.elisa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible), plus the list's playback
   * state name and current index. commit writes synchronously, so the values are stored before the
   * method returns.
   */
  private void savePosition() {
    int position;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    if (layoutManager != null) {
      position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        // No item is completely visible.
        position = 0;
      }
      settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both the service and the list exist and the service's list is the same as this
   * activity's by isSameAs; most control and broadcast handling depends on it.
   */
  private boolean isPlayingPlaylist() {
    boolean result = false;
    Playlist p;

    if (audioService != null && playlist != null) {
      p = audioService.getPlaylist();
      result = playlist.isSameAs(p);
    }
    return result;
  }

  /**
   * Before API 23 no runtime check applies, so true is returned.
   */
  private boolean canWriteSettings() {
    boolean hasPermission;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasPermission = Settings.System.canWrite(this);
    } else {
      hasPermission = true;
    }
    return hasPermission;
  }

  /**
   * True when the cache service is bound, the URL is non-empty and a file exists at the cache path
   * for that URL.
   */
  private boolean hasCachedFileOnDisk(String url) {
    return cacheService != null && url != null && url.length() > 0
        && new File(cacheService.getPath(url)).exists();
  }

  /**
   * Stores the pending action, then on confirmation opens the system write-settings screen for
   * this app's package with request code 50, and onActivityResult resumes from there. Cancel and
   * back clear the pending action.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent intent;
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                Uri uri = Uri.parse("package:com.calvetix.elisa");
                intent.setData(uri);
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPosition = -1;
          }
        }
    );

  }

  /**
   * One listener serves both buttons, and each caller's handler tells them apart by the which
   * value.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    Dialog alertDialog;
    alertDialog = new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create();
    alertDialog.show();
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public void onPlaylistItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry uses the action code as group and the row position as item id, which
   * onContextItemSelected reads back. The info entry needs a track, the cache and playback entries
   * appear only for cacheable non-live tracks, and the ringtone entry also needs a phone radio.
   */
  @Override
  public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
    AudioItem track;

    if (playlist != null && playlist.isValidIndex(position)) {
      track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Cache and playback items for a cacheable file, by its cache status and whether the row is
      // the current track of the playing list.
      if (track != null && track.isCacheable() && !track.streamInfo.isLive()) {
        // An unbound cache service counts as an empty entry. A download in progress offers cancel,
        // an incomplete entry offers download with or without playing, and a complete one offers
        // delete.
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(track.url) : CacheItem.empty();
        if (cacheItem.status == CacheItem.Status.DOWNLOADING) {
          menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!cacheItem.complete) {
          menu.add(CACHE_AND_PLAY_TRACK, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(CACHE_ONLY, position, 0, R.string.audio_context_menu_download);
        } else {
          menu.add(DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_cached_file);
        }
        // Restart, pause, stop and seek entries appear only for the current row of the list the
        // service is playing while it is not stopped; otherwise a plain play entry is shown.
        if (isPlayingPlaylist() && playlist.isCurrent(position) && !audioService.isStopped()) {
          menu.add(RESTART_TRACK, position, 0, R.string.audio_context_menu_restart);
          menu.add(PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
          menu.add(STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
          menu.add(SEEK_TO_START, position, 0, R.string.audio_context_menu_seek_to_start);
        } else {
          menu.add(PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
        }
      }

      if (ringtoneEnabled && hasCellularPhone()) {
        menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Sets the control text color from the theme or from the requested value, derives the accent by
   * blending the theme with it, and tints the controls. Transport buttons and time labels take the
   * text color, and shuffle and repeat take the accent, until updateShuffleIcon and
   * updateRepeatIcon tint an active mode with the text color.
   */
  private void applyToolbarColors(final int requestedColor) {
    ImageView imageView;
    TextView textView;
    int styleId;

    // -1 means the text color is taken from the toolbar theme.
    if (requestedColor == -1) {
      styleId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
      if (styleId != 0) {
        toolbarTextColor = ThemeUtils.getBaseColor(ThemeUtils.resolveThemeRes(this, styleId));
      }
    } else {
      toolbarTextColor = requestedColor;
    }
    accentColor = toolbarTextColor;

    styleId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
    if (styleId != 0) {
      accentColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeRes(this, styleId), toolbarTextColor);
    }

    imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }

    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }

    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(toolbarTextColor);
    }
  }

  /**
   * Applies the mode to this list and to the service's list, shuffling this list and shuffling the
   * service's only when its order differs. It then stores the mode under PLAYLIST_MODE for
   * getShuffleMode. Switching to SEQUENTIAL only changes the mode field here.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Playlist servicePlaylist = null;

    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // If the activity and service have different playlists,
        // shuffle the service's playlist.
        if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    preferences = getSharedPreferences("com.calvetix.elisa.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * An active shuffle is tinted with the text color and an inactive one with the accent, so only
   * the tint tells the two states apart.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton;
    shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch(mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service gets the mode through its own setter and this list through its field; the name is
   * stored under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    preferences = getSharedPreferences("com.calvetix.elisa.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with the text color,
   * and OFF with the accent.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatButton;

    repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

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
   * The stored preference decides, with SEQUENTIAL when nothing is stored; valueOf throws for a
   * stored name that is not a ShuffleMode constant. The list and the service are consulted only if
   * no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences;
    String name;
    preferences = getSharedPreferences("com.calvetix.elisa.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Same lookup as getShuffleMode, for the REPEAT_MODE preference, with OFF when nothing is
   * stored.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences;
    String name;
    preferences = getSharedPreferences("com.calvetix.elisa.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Marks the row current and reads the track from the adapter. With a service reference, it hands
   * the service this list and sends a play command for that index. titleView is cleared so
   * updateSeekBar reloads the title, and if the service is not bound the same intent is also used
   * to bind.
   */
  private void playTrack(final int position) {
    AudioItem track;
    AudioListAdapter adapter;
    Intent intent;

    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    adapter = (AudioListAdapter) recycler.getAdapter();
    track = null;
    if (adapter != null) {
      track = (AudioItem) adapter.getItem(position);
    }
    if (track != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.calvetix.elisa.extra.TRACK_INDEX", position);
        startService(intent);
        titleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Errors show a toast with the file name extra or a default message. Other download broadcasts
   * with AUTOPLAY set are matched to a row by URL and played; a URL that is not in the list is
   * ignored.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      String message;
      int position;

      if ("com.calvetix.elisa.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
        message = intent.getStringExtra("com.calvetix.elisa.extra.FILE");
        if (message == null || message.length() == 0) {
          message = getString(R.string.unable_to_download);
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
      } else if (playlist != null && intent.getBooleanExtra("com.calvetix.elisa.extra.AUTOPLAY", false)) {
        // DOWNLOADED or ALREADY_IN_CACHE: the track plays as a tap on its row plays it.
        position = playlist.indexOf(intent.getStringExtra("com.calvetix.elisa.extra.FROM_URI"));
        if (position != -1) {
          playTrack(position);
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Handles audio service broadcasts only while the service plays this activity's list, so
     * playback from another screen leaves these controls untouched. State changes update the
     * controls and redraw the rows to show the new status.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action;
      String state;
      int position;
      String text;
      String message;

      action = intent.getAction();
      if (isPlayingPlaylist()) {
        if ("com.calvetix.elisa.broadcast.STATE_CHANGED".equals(action)) {
          state = intent.getStringExtra(
              "com.calvetix.elisa.extra.STATE");
          intent.getIntExtra("com.calvetix.elisa.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing resets the bar to 0 and shows pause, since playback is about to start.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Stopped:
              // onStop may have cleared the bar, so it is looked up again.
              if (seekBar == null) {
                seekBar = findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // A real title is blanked on stop, but the no_track placeholder is left in place.
              if (statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused starts the blink. The other states stop it and force the label visible so it
            // is not left hidden mid-blink.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            default:
              break;
          }
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.calvetix.elisa.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            position = intent.getIntExtra("com.calvetix.elisa.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.calvetix.elisa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
            action)) {
          text = intent.getStringExtra("com.calvetix.elisa.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track placeholder. Text that arrives while the service is
          // stopped blanks a real title, as the Stopped case does.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if (audioService != null
              && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
          setTrackTitle(text);
        } else if ("com.calvetix.elisa.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.calvetix.elisa.broadcast.ERROR".equals(action)) {
          message = intent.getStringExtra("com.calvetix.elisa.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * Shows a toast with the outcome of SetRingtoneService, naming the sound type. The type
     * defaults to ringtone, and typeLabel throws for any type other than the three RingtoneManager
     * ones.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action;
      int type;

      action = intent.getAction();

      type = intent.getIntExtra("com.calvetix.elisa.SetRingtoneService.RINGTONE_TYPE",
          RingtoneManager.TYPE_RINGTONE);
      if ("com.calvetix.elisa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        Toast.makeText(context, getString(R.string.sound_set, typeLabel(type)),
            Toast.LENGTH_LONG).show();
      } else if ("com.calvetix.elisa.SetRingtoneService.ERROR".equals(action)) {
        Toast.makeText(context, getString(R.string.unable_to_set_sound, typeLabel(type)),
            Toast.LENGTH_LONG).show();
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's current playlist with
     * the stored modes, merge it with the service, rebuild the adapter and icons, and hand it to
     * the service if the service had no list or had the old one. LOADED also saves it and
     * refreshes the seek bar and blink, while EXPANDED stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String broadcast;
      boolean serviceIsPlayingPlaylist = false;
      Playlist currentPlaylist;
      PlaylistStatus status;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;

      broadcast = intent.getAction();
      if ("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
        // Checked against the old list before it is replaced below, so the service is redirected
        // only when it had no list or was on this screen's list.
        if (audioService != null) {
          Playlist p = audioService.getPlaylist();
          if (p == null) {
            // The service has no playlist yet.
            serviceIsPlayingPlaylist = true;
          } else if (p.isSameAs(playlist)) {
            // There is a playing playlist and it is the same playlist.
            serviceIsPlayingPlaylist = true;
          }
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        currentPlaylist = Audio280661_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // mergePlaylist carries the service's current index and playback state into the new list
          // before the adapter is rebuilt.
          mergePlaylist(playlist);
          setupAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (serviceIsPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
        // The playlist could not be loaded. Expand it instead.
        expandPlaylist();
      } else if ("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
        if (audioService != null) {
          Playlist p = audioService.getPlaylist();
          if (p == null) {
            // The service has no playlist yet.
            serviceIsPlayingPlaylist = true;
          } else if (p.isSameAs(playlist)) {
            // There is a playing playlist and it is the same playlist.
            serviceIsPlayingPlaylist = true;
          }
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        currentPlaylist = Audio280661_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          setupAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (serviceIsPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast)) {
      } else if ("com.calvetix.elisa.Audio280661.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
        // Only an expand error stops the spinner; other statuses are ignored.
        String stringStatus = intent.getStringExtra(
            "com.calvetix.elisa.PlaylistManager.extra.STATUS");
        if (stringStatus != null) {
          status = PlaylistStatus.valueOf(stringStatus);
          switch(status) {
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
   * Fills the info fields for a stream. With a metadata result the title gains the song title
   * after a blank line, and a block lists online status, listeners, peak, maximum and bitrate, one
   * per line; without one only the track title is set. Example: title Radio with song X gives
   * Radio, a blank line, then X. Artist, album and year are cleared in both cases.
   */
  private void setTrackInfoText(AudioItem track, TrackMetadata playlistResult) {
    // Compared by reference with TrackMetadata.empty(), the value passed when no fetch was made.
    if (playlistResult != null && playlistResult != TrackMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      String songTitle = playlistResult.getSongTitle();
      if (songTitle.length() > 0) {
        trackInfoTitle = track.title + lineSeparator + lineSeparator + songTitle;
      } else {
        trackInfoTitle = track.title;
      }
      // The online field is numeric, and any nonzero value counts as online.
      boolean online = (playlistResult.online != 0);
      trackInfoShoutcast =
          "" + (online ? getString(R.string.metadata_status_online) :
              getString(R.string.metadata_status_offline))
              + lineSeparator
              + getString(R.string.metadata_current_listeners,
              playlistResult.currentListeners,
              playlistResult.uniqueListeners)
              + lineSeparator
              + getString(R.string.metadata_peak_listeners,
              playlistResult.peakListeners)
              + lineSeparator
              + getString(R.string.metadata_max_listeners,
              playlistResult.maxListeners)
              + lineSeparator
              + getString(R.string.metadata_bitrate,
              playlistResult.bitrate);
    } else {
      trackInfoTitle = track.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  // Clears the track info fields and the scroll offset.
  void resetTrackInfo() {
    trackInfoTitle = "";
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoShoutcast = "";
    trackInfoDescription = "";
    trackInfoScrollY = 0;
  }

  /**
   * Puts the track info fields into the track info view, when it exists. Each field block shows its
   * heading, divider and text only when the value is non-empty, and hides all three otherwise.
   */
  void updateTrackInfoViews() {
    if (trackInfoView != null) {
      TextView titleText;
      titleText = trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          titleText.setText(trackInfoTitle);
        } else {
          titleText.setText(getString(R.string.track_has_no_title));
        }
      }
      View artistGap = trackInfoView.findViewById(R.id.artist_heading);
      View artistDivider = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistGap != null) {
          artistGap.setVisibility(View.VISIBLE);
        }
        if (artistDivider != null) {
          artistDivider.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistGap != null) {
          artistGap.setVisibility(View.GONE);
        }
        if (artistDivider != null) {
          artistDivider.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumGap = trackInfoView.findViewById(R.id.album_heading);
      View albumDivider = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumGap != null) {
          albumGap.setVisibility(View.VISIBLE);
        }
        if (albumDivider != null) {
          albumDivider.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumGap != null) {
          albumGap.setVisibility(View.GONE);
        }
        if (albumDivider != null) {
          albumDivider.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearGap = trackInfoView.findViewById(R.id.year_heading);
      View yearDivider = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearGap != null) {
          yearGap.setVisibility(View.VISIBLE);
        }
        if (yearDivider != null) {
          yearDivider.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearGap != null) {
          yearGap.setVisibility(View.GONE);
        }
        if (yearDivider != null) {
          yearDivider.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastGap = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastGap != null) {
          shoutcastGap.setVisibility(View.VISIBLE);
        }
        if (shoutcastDivider != null) {
          shoutcastDivider.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastGap != null) {
          shoutcastGap.setVisibility(View.GONE);
        }
        if (shoutcastDivider != null) {
          shoutcastDivider.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      View descriptionGap = trackInfoView.findViewById(R.id.description_heading);
      View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText;
      descriptionText = trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionGap != null) {
          descriptionGap.setVisibility(View.VISIBLE);
        }
        if (descriptionDivider != null) {
          descriptionDivider.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // Posted so the scroll is applied after the new text has been laid out, restoring the
          // saved offset.
          final ScrollView scrollView;
          scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionGap != null) {
          descriptionGap.setVisibility(View.GONE);
        }
        if (descriptionDivider != null) {
          descriptionDivider.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    }
  }

  // Brings the open track info dialog back to the stored scroll offset.
  void updateDialogViews() {
    if (trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        scrollView.scrollTo(0, trackInfoScrollY);
      }
    }
  }

  /**
   * Clears the fetch state at once. Then, on the handler, it closes the progress dialog, fills the
   * fields, resets the scroll to the top and shows dialog 2. Posting keeps these dialog changes
   * out of the listener callback that called this method.
   */
  private void showTrackInfo(final AudioItem track, final TrackMetadata playlistResult) {
    infoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          setTrackInfoText(track, playlistResult);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewInfo(track.url);
        }
      });
    }
  }

  /**
   * True for a non-null URL that differs from lastInfoHtml. Example: once a failed status has
   * stored the URL u, hasNewInfo(u) is false and the dialog shows without fetching.
   */
  private boolean hasNewInfo(String url) {
    return url != null && !url.equals(lastInfoHtml);
  }

  /**
   * Needs mounted external storage and a valid row. Live streams are refused, and so is a ringtone
   * on a device without a phone radio. Otherwise SetRingtoneService receives the track, the list's
   * folder and the type, and reports back through SetRingtoneReceiver.
   */
  private void setAsSound(int position, int type) {
    boolean valid;
    AudioItem track;
    Intent intent;

    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        valid = playlist.isValidIndex(position);
        track = null;
        if (valid) {
          track = playlist.getItem(position);
        }
        if (track != null) {
          if (track.streamInfo.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                Toast.LENGTH_LONG).show();
          } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.calvetix.elisa.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.calvetix.elisa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.calvetix.elisa.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        typeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Hands javaPlaylist to the service, carrying the current track and playback state over from the
   * service's list. If the service's list neither matches this activity's list nor is the same as
   * javaPlaylist, the service is left untouched. A service without a list simply receives
   * javaPlaylist.
   */
  private void mergePlaylist(Playlist javaPlaylist) {
    Playlist currentPlayingPlaylist;
    int trackIndex;
    AudioItem currentTrack;

    if (audioService != null && javaPlaylist != null) {
      currentPlayingPlaylist = audioService.getPlaylist();
      if (currentPlayingPlaylist != null) {
        Playlist.clearHistory();
        if (!currentPlayingPlaylist.matches(playlist)) {
          if (!currentPlayingPlaylist.isSameAs(javaPlaylist)) {
            return;
          }
          // Keep the service's index if it still identifies the current track;
          // otherwise look the current track up in the new playlist.
          trackIndex = currentPlayingPlaylist.getCurrentIndex();
          if (trackIndex == -1
              || !AudioItem.isSameTrack(currentPlayingPlaylist.getItem(trackIndex),
                  audioService.getCurrentItem())) {
            currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              // The new list is searched by item first, then by URL. Example: the service's index
              // 3 no longer holds its current item; if that item sits at 5 in the new list, 5
              // becomes current. A miss gives -1, which isValidIndex rejects, so the new list
              // keeps its own index.
              trackIndex = javaPlaylist.indexOf(currentTrack);
              if (trackIndex == -1) {
                trackIndex = javaPlaylist.indexOf(currentTrack.url);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (javaPlaylist.isValidIndex(trackIndex)) {
            javaPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // Set the playback state in javaPlaylist.
        javaPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(javaPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Reconciles cache entries with the disk and with playback in the background. Completed entries
   * are marked incomplete when the cache is not kept or their file is gone. When the audio service
   * is known, queued entries may start downloading and statuses follow what plays. onPostExecute
   * redraws the rows if anything changed.
   */
  final class CacheStateTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute; the task reads the activity's fields through it.
     */
    Audio280661 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean cacheChanged = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean keepCache = CachePreferences.shouldKeepCache();
        boolean autoDownload = CachePreferences.shouldAutoDownload();
        AudioItem currentTrack;
        if (activity.audioService != null) {
          final boolean isCurrentPlaylist = activity.playlist.isSameAs(
              activity.audioService.getPlaylist());
          // Only rows of the list the service is playing are compared with the service's current
          // item.
          if (isCurrentPlaylist) {
            currentTrack = activity.audioService.getCurrentItem();
          } else {
            currentTrack = AudioItem.empty();
          }
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              final String key = track.url;
              final boolean isCurrentTrack = track.isSameTrack(currentTrack);

              if (activity.cacheService.containsItem(key)) {
                CacheItem item = activity.cacheService.getItem(key);
                if (item.complete) {
                  // Remove a completed entry unless the cache is kept and its file exists.
                  if (!keepCache || !activity.hasCachedFileOnDisk(key)) {
                    activity.cacheService.setComplete(key, false);
                    cacheChanged = true;
                  }
                }

                CacheItem.Status status = item.status;
                // With auto-download on, a queued entry starts downloading if it is cacheable and
                // not live. Otherwise a PLAYING or STREAMING entry that is no longer the current
                // track of the playing list becomes STOPPED.
                if (autoDownload && status == CacheItem.Status.QUEUED) {
                  if (track.isCacheable() && !track.streamInfo.isLive()) {
                    // Start downloading a queued item.
                    activity.cacheService.download(track.url, false, false);
                  }
                } else {
                  if (status == CacheItem.Status.PLAYING ||
                      status == CacheItem.Status.STREAMING) {
                    if (!isCurrentPlaylist || !isCurrentTrack) {
                      // This item is no longer being played.
                      activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                      cacheChanged = true;
                    }
                  }
                }
              }

              // Check the item's playback status.
              if (isCurrentPlaylist && isCurrentTrack) {
                // The playing row is marked STREAMING or PLAYING according to how the service
                // plays it, and PAUSED when paused; a stopped service leaves the status as it is.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                    cacheChanged = true;
                  } else {
                    activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                    cacheChanged = true;
                  }
                } else {
                  if (activity.audioService.isPaused()) {
                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                    cacheChanged = true;
                  }
                }
              }
            }
          }
        } else {
          // The service is not running; only remove completed entries.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              final String key = track.url;
              if (activity.cacheService.containsItem(key)) {
                CacheItem item = activity.cacheService.getItem(key);
                if (item.complete) {
                  // Remove a completed entry unless the cache is kept and its file exists.
                  if (!keepCache || !activity.hasCachedFileOnDisk(key)) {
                    activity.cacheService.setComplete(key, false);
                    cacheChanged = true;
                  }
                }
              }
            }
          }
        }
      }
      // Boxed because the task uses AsyncTask raw, with Object results.
      return new Boolean(cacheChanged);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean cacheChanged;

      cacheChanged = (Boolean) result;
      // A cancelled task skips the redraw, because onStop cancels the task.
      if (!isCancelled() && cacheChanged) {
        if (activity.recycler != null) {
          RecyclerView.Adapter adapter = activity.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
   * other value.
   */
  private String typeLabel(int type) {
    String label;
    switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);

    }
    return label;
  }

  /**
   * Each tick flips the current-time label's visibility. The receivers start the blink on pause
   * and stop it in the other states, forcing the label visible.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Static nested class holding an explicit activity reference. A result goes to showTrackInfo,
   * and only status codes -3 and -1 are recorded into lastInfoHtml for hasNewInfo.
   */
  static final class MetadataListener implements MediaLookup.MediaListener {
    final Audio280661 activity;
    final AudioItem item;

    MetadataListener(Audio280661 audio, AudioItem item) {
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
          activity.lastInfoHtml = message;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Fills the info fields from an asset or remote TrackInfo, using blanks when none came, then
   * closes the progress dialog and shows dialog 2. resetTrackInfo runs first, so the scroll starts
   * at the top.
   */
  static final class AssetListener implements TrackInfoCallback {
    final Audio280661 activity;
    final AudioItem item;

    AssetListener(Audio280661 audio, AudioItem item) {
      super();
      this.activity = audio;
      this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
      TrackInfo info = trackInfo;
      activity.removeDialog(3);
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
      // The views are updated here when dialog 2 already exists, and onPrepareDialog refreshes
      // them again when showDialog runs.
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.updateDialogViews();
      activity.showDialog(2);
    }
  }

  /**
   * Used when the asset cannot be opened: shows dialog 2 with the list's title and description
   * only.
   */
  static final class TrackInfoFailureRunnable implements Runnable {
    final Audio280661 activity;
    final AudioItem item;

    TrackInfoFailureRunnable(Audio280661 audio, AudioItem item) {
      super();
      this.activity = audio;
      this.item = item;
    }

    @Override
    public void run() {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.updateDialogViews();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }

  }

  /**
   * Failure path: closes the progress dialog and shows a toast.
   */
  static final class NoTrackInfoRunnable implements Runnable {
    final Audio280661 activity;

    NoTrackInfoRunnable(Audio280661 audio) {
      super();
      this.activity = audio;
    }

    @Override
    public void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

  }
}
