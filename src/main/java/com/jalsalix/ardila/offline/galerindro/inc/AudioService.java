/*
 * Plays the current item of one Playlist with one MediaPlayer at a time. Start commands and bound
 * clients drive play, pause, stop, previous and next, and each change of state, track, title or
 * seek position, and each final failure, goes out as a local broadcast. A PLAY for a playlist the
 * service does not hold is parked while its PendingIntent asks for a load; the static hooks later
 * pass the loaded playlist to the running instance through its main-looper handler. Bundled items
 * come from assets, and remote items come from the audio cache when marked cached, otherwise from
 * their URL. A failing remote item is retried on a timer before an error is broadcast.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Plays the items of one playlist with MediaPlayer and reports its state through local broadcasts. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String NS = "com.jalsalix.ardila.offline.galerindro.inc.";
    private static final String ACTION_START = NS + "audio.action.START";
    private static final String ACTION_PLAY = NS + "audio.action.PLAY";
    private static final String ACTION_PAUSE = NS + "audio.action.PAUSE";
    private static final String ACTION_STOP = NS + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = NS + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = NS + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = NS + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = NS + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = NS + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = NS + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = NS + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = NS + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = NS + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = NS + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = NS + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = NS + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = NS + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = NS + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = NS + "broadcast.ERROR";

    // A remote item that fails is tried again this many times, one second apart, before ERROR.
    private static final int MAX_RETRIES = 3;
    /**
     * Time between tries of a failed remote item; any pending try is removed by playCurrent, stop
     * and onDestroy.
     */
    private static final long RETRY_DELAY_MS = 1000;

    // The running instance, which the playlist manager's hooks (called on its worker thread) reach.
    private static volatile AudioService running;

    /**
     * Failed tries of the current remote item; only onPrepared resets it to zero.
     */
    public int retryCount;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean autoResume;
    private int playerType;
    // A PLAY for another playlist, kept until the manager reports that playlist.
    private Intent pendingPlay;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * Posted by failed; it reloads whatever item is current when it fires.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            playCurrent();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Main looper, so retries and playlist hand-offs run on the same thread as onStartCommand
        // and the other service callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Published for the static playlist hooks; onDestroy clears it only if no newer instance
        // has replaced it.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Keeps a pending retry from reloading after the service is gone.
        handler.removeCallbacks(retry);
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            // START only records the player type, keeping the old one when the extra is absent;
            // nothing plays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        } else if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A user pause or stop cancels any resume left pending by a transient focus loss.
            autoResume = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            autoResume = false;
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When the playlist reports no next item, the current playback is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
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

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** True while the loaded item is read from its URL rather than from assets or the cache. */
    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    public boolean isTrackLoaded() {
        return state != State.Stopped && currentItem != null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.url == null ? "" : item.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in ms, -1 while no prepared track is loaded. */
    public int getPosition() {
        // isPrepared excludes Preparing and Stopped, so those states give -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 while unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            // The broadcast carries the requested position, since seekTo finishes asynchronously.
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist == null ? Playlist.PlayMode.SEQUENTIAL : playlist.playMode;
    }

    /** Whether a pause the service made on a transient loss of audio focus ends when focus comes back. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * May be called off the main thread; running is read once, and playPending is posted to that
     * instance's handler. A null playlist or no running service drops the report.
     */
    private static void deliverPlaylist(final Playlist loaded) {
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    private void playPending(Playlist loaded) {
        // Only a report for the playlist the parked PLAY named consumes it; any other report, or a
        // second one, is ignored.
        if (pendingPlay != null && loaded.id != null
                && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            playlist = loaded;
            // The parked intent is replayed now that playlist.id matches, so play goes past its
            // load branch.
            play(intent);
        }
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without PLAYLIST_ID plays from the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist is not here: the manager loads it and reports it through onPlaylistLoaded.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    pendingPlay = intent;
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent brings no load report, so nothing stays parked.
                    pendingPlay = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            // A missing or out-of-range index falls back to the current index, else 0; e.g. -1
            // with current index 2 plays track 2.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // PLAY of the paused track resumes where it stopped; areSame guards against the playlist
        // item at that index having been replaced.
        if (state == State.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
            return;
        }
        // Checked again because 0 is not valid for an empty playlist.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    /** Loads the playlist's current item into a new MediaPlayer and prepares it; onPrepared starts it. */
    private void playCurrent() {
        // Removes a queued retry so it cannot start a second load after this one.
        handler.removeCallbacks(retry);
        releasePlayer();
        AudioItem item = playlist == null ? null : playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // Compared before currentItem is replaced; a retry of the same URL sends no TRACK_CHANGED.
        boolean trackChanged = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        // Reset for each item and set only when a remote item is read from its URL.
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder when one is set, as the screen reads them.
                String folder = playlist.folder;
                // E.g. folder "music" and url "a.mp3" open the asset "music/a.mp3"; a null or
                // empty folder uses the url unchanged.
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Cached copies are found through the map registered under this name; with none
                // registered, the item streams from its URL.
                AudioCacheMap cacheMap = AudioCacheService.getMap("audio_cache.dat");
                if (cacheMap != null && cacheMap.isCached(item.url)) {
                    player.setDataSource(cacheMap.getCachePath(item.url));
                } else {
                    player.setDataSource(item.url);
                    streaming = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            failed(e.getMessage());
            return;
        }
        // Sent before preparing so clients see the new track while it loads; the title broadcast
        // goes out on every load, retries included.
        if (trackChanged) {
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        }
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        setState(State.Preparing);
        // The state stays Preparing until onPrepared or onError fires for this player.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that was already released and replaced are ignored.
        if (mp != player) {
            return;
        }
        // A successful prepare restores the full retry budget.
        retryCount = 0;
        requestFocus();
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The playlist's repeat and play modes decide what follows; false ends playback.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failed("MediaPlayer error " + what + "/" + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    /** A remote item is tried again while retryCount < MAX_RETRIES; otherwise playback stops with ERROR. */
    private void failed(String reason) {
        releasePlayer();
        AudioItem item = currentItem;
        // Bundled items fail at once; REMOTE and LIVE_STREAM items get MAX_RETRIES more tries,
        // e.g. with 3, the fourth failure broadcasts ERROR.
        if (item != null && item.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            // Stays in Preparing while waiting, so clients show loading rather than stopped.
            setState(State.Preparing);
            handler.postDelayed(retry, RETRY_DELAY_MS);
            return;
        }
        // Read before stop, which clears currentItem and would blank the name.
        String name = getNowPlayingText();
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + name + (reason == null ? "" : " (" + reason + ")"));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Ignored unless playing, so a pause during Preparing leaves the load running.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state == State.Paused) {
            requestFocus();
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        handler.removeCallbacks(retry);
        releasePlayer();
        // With currentItem cleared, the next load reports TRACK_CHANGED even for the same item.
        currentItem = null;
        // Focus is given up on stop but kept on pause.
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // autoResume is cleared first, so one gain resumes only once.
            if (autoResume) {
                autoResume = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (state == State.Playing) {
                pause();
                // Set only when the service was playing, so an earlier user pause is not turned
                // into a resume.
                autoResume = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoResume = false;
            pause();
        }
    }

    private void requestFocus() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private boolean isPrepared() {
        // Preparing is excluded because the player exists but position and duration cannot be read
        // yet.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so isPrepared and the callbacks' player checks see that no player is current.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so code holding the playlist can read the state.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Each state broadcast carries the player type last set by START or PLAY.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every category of an intent must appear in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
