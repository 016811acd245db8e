package com.calvetix.elisa;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with one MediaPlayer. It is bound by the screens and
 * started with the action strings below; every change is reported by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Player states. The names are parsed with valueOf by the receivers and stored in preferences,
     * so they must keep this exact spelling.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.calvetix.elisa.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.calvetix.elisa.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.calvetix.elisa.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.calvetix.elisa.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.calvetix.elisa.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.calvetix.elisa.extra.TRACK_INDEX";

    /**
     * Offset in ms where the next prepared track starts. It is used once, then reset to 0.
     */
    public int startPosition = 0;

    /**
     * The screens' bound audio cache: a downloaded remote track plays from its file.
     */
    public CacheSession cache;

    private final IBinder binder = new ServiceBinder<AudioService>(this);

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                // A paused player asked for its own track carries on where it was.
                if (state == PlaybackState.Paused && playlist != null
                        && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                    resume();
                } else {
                    playTrack(index);
                }
            } else {
                resume();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The START action (com.calvetix.elisa.audio.action.START) only brings the service up.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    //------------------------------------
    // MediaPlayer callbacks

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist decides what comes next (repeat and shuffle are its modes); at its end playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + getNowPlayingText() + " (" + what + ", " + extra + ")");
        // handled: no completion call follows
        return true;
    }

    //------------------------------------
    // Playlist and modes

    /**
     * Hands over the playlist to play. What is playing now goes on; the callers send PLAY to
     * switch. With auto-play on, a playlist that says it was playing starts at its current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            if (autoPlay && state == PlaybackState.Stopped
                    && playlist.playbackState == PlaybackState.Playing) {
                playTrack(playlist.getCurrentIndex());
            } else {
                playlist.playbackState = state;
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    //------------------------------------
    // Player control and state

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast("com.calvetix.elisa.broadcast.POSITION_CHANGED");
            intent.putExtra("com.calvetix.elisa.extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    /**
     * True once the current track is prepared; only then are duration and position known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Duration in ms, or -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Position in ms, or -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    // The state queries read the state field only, since the screens' cache tasks call them from
    // a background thread.
    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.streamInfo.isLive();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    //------------------------------------
    // internals

    /**
     * Resumes a paused player; a stopped one starts the playlist's current track. Preparing or
     * playing goes on as it is.
     */
    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Stopped && playlist != null) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Drops the current player and prepares the track at index; it starts in onPrepared. An index
     * of -1 (the playlist has no current track) plays the first one.
     */
    private void playTrack(int index) {
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        boolean trackChanged = !AudioItem.isSameTrack(currentItem, item);
        currentItem = item;
        if (trackChanged) {
            sendBroadcast(newBroadcast("com.calvetix.elisa.broadcast.TRACK_CHANGED"));
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // bundled tracks live in the APK assets, inside the playlist's folder when it has one
                AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.url));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (cache != null && item.isCacheable() && cache.hasCachedFile(item.url)
                    && new File(cache.getPath(item.url)).exists()) {
                player.setDataSource(cache.getPath(item.url));
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException | RuntimeException e) {
            // setDataSource also throws unchecked exceptions for sources it cannot take
            fail("Unable to play " + getNowPlayingText());
            return;
        }
        setState(PlaybackState.Preparing);
        Intent intent = newBroadcast("com.calvetix.elisa.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.calvetix.elisa.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
        player.prepareAsync();
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops, then reports the error. The error comes last because the screens clear their title on
     * Stopped and show the message on ERROR.
     */
    private void fail(String message) {
        stopPlayback();
        Intent intent = newBroadcast("com.calvetix.elisa.broadcast.ERROR");
        intent.putExtra("com.calvetix.elisa.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast("com.calvetix.elisa.broadcast.STATE_CHANGED");
        intent.putExtra("com.calvetix.elisa.extra.STATE", newState.name());
        intent.putExtra("com.calvetix.elisa.extra.PLAYER_TYPE", 0);
        intent.putExtra("com.calvetix.elisa.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
