/*
 * Plays playlist tracks with a single MediaPlayer that is rebuilt for every track. onStartCommand
 * turns the actions into play, resume, pause, stop, previous and next. play() prepares
 * asynchronously, and onPrepared starts the sound. onCompletion advances through the playlist, and
 * onError stops with a message. Every state change goes through setState, which broadcasts it. A
 * static instance lets playlist loads reach the running service.
 */
package com.telnevel.shelton.music;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist with a MediaPlayer. The screen binds it for queries and starts it with the
 * play, pause, stop, previous and next actions; each change goes out as a local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play() until onPrepared, and Stopped is the starting state.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.sample.artist.music.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /** The running service, which the playlist manager tells of new playlists. */
    private static AudioService instance;

    int retryCount;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            // The instance is only cleared if it is still this one, so a newer service that has
            // already set itself is left alone.
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index is -1. When a playlist exists, an out-of-range index falls back to
            // the first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlist != null && !playlist.isValidIndex(index)) {
                index = 0;
            }
            // Playback resumes in place only when paused on the same index and the same item;
            // otherwise the track starts over from the beginning.
            if (state == PlaybackState.Paused && player != null && playlist != null
                    && playlist.isCurrentIndex(index) && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless the state is Playing, which also guarantees a player exists.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() and next() move the playlist's current index and report whether there is
            // a track to go to; play then reads that index.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system does not restart the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    /** The running service takes a loaded playlist when it has none or holds the same one. */
    static void onPlaylistLoaded(Playlist newPlaylist) {
        offerPlaylist(newPlaylist);
    }

    static void onPlaylistExpanded(Playlist newPlaylist) {
        offerPlaylist(newPlaylist);
    }

    /** Called from the manager's worker thread, so the hand-over runs on the main thread. */
    private static void offerPlaylist(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the runnable runs, not when it is posted. A service
                // destroyed in between takes nothing, and a playlist held by a different service
                // is left alone.
                AudioService service = instance;
                if (service != null && (service.playlist == null || service.playlist.isSamePlaylist(newPlaylist))) {
                    service.setPlaylist(newPlaylist);
                }
            }
        });
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An invalid index or a missing playlist leaves the current player untouched.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so only one MediaPlayer is ever
        // held.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Without a title, the url is shown as the now-playing text.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            if (item.isAsset()) {
                // Assets open from the assets folder, prefixed by the playlist's folder when set.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting up the source, such as a missing asset, ends in Stopped
            // plus an error broadcast.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track playback goes on by the repeat mode and the shuffle order. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** The stop goes out before the error, so the screen keeps the error as its title. */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Clearing prepared first makes getPosition, getDuration and seekTo stop touching the
        // player before it is released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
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

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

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
        // This is true only while playing a LIVE track.
        return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
    }

    /** Milliseconds, or -1 until the player is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Also -1 until the player is prepared.
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // This is ignored until the player is prepared; the broadcast goes out only when a
            // seek is made.
            player.seekTo(millis);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins when a playlist is set; the service's own field covers the time
        // before one arrives.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Both are written, so a mode chosen before any playlist exists still holds afterwards.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
