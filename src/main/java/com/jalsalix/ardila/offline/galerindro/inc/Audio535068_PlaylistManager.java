/*
 * An IntentService that loads a playlist from private storage, expands it from string-array
 * resources, saves it back, and cancels any of these. Each action runs on the service's single
 * worker thread, except CANCEL, which is acted on at once in onStartCommand. The static
 * lastPlaylist passes results between actions: LOAD and EXPAND set it, EXPAND starts from it and
 * SAVE writes it, so a LOAD must come first. Each step's status is stored in SharedPreferences and
 * read back by the static query helpers. Results go out as local broadcasts.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535068_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use the same prefix as NS_AUDIO535068_PLAYLISTMANAGER, which also
     * names the preferences file; the extras use the shorter NS_PLAYLISTMANAGER prefix instead.
     */
    private static final String ACTION_LOAD = "com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.action.CANCEL";

    private static final String NS_AUDIO535068_PLAYLISTMANAGER = "com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.";
    private static final String NS_PLAYLISTMANAGER = "com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.";

    /**
     * Key inside the preferences file under which setStatus stores the PlaylistStatus constant
     * name that getStatus reads back.
     */
    private static final String PREFS_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = NS_PLAYLISTMANAGER + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = NS_PLAYLISTMANAGER + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = NS_PLAYLISTMANAGER + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = NS_PLAYLISTMANAGER + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = NS_PLAYLISTMANAGER + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = NS_PLAYLISTMANAGER + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = NS_PLAYLISTMANAGER + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = NS_PLAYLISTMANAGER + "extra.TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name() of the current status in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = NS_PLAYLISTMANAGER + "extra.STATUS";

    /**
     * This should be broadcast whenever the Playlist file has been loaded but not yet expanded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = NS_AUDIO535068_PLAYLISTMANAGER + "broadcast.PLAYLIST_LOADED";
    /**
     * This should be broadcast when the Playlist file could not be loaded
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = NS_AUDIO535068_PLAYLISTMANAGER + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * This should be broadcast after the Playlist has been expanded with the string array resources
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = NS_AUDIO535068_PLAYLISTMANAGER + "broadcast.PLAYLIST_EXPANDED";
    /**
     * This should be broadcast when loading, expanding or saving the Playlist fails or is cancelled
     */
    private static final String BROADCAST_PLAYLIST_ERROR = NS_AUDIO535068_PLAYLISTMANAGER + "broadcast.ERROR";
    /**
     * This should be broadcast when a copy of the Playlist has been saved onto disk
     */
    private static final String BROADCAST_PLAYLIST_SAVED = NS_AUDIO535068_PLAYLISTMANAGER + "broadcast.PLAYLIST_SAVED";
    // The last fresh Playlist object (loaded from disk or expanded via the XML resource files)
    private static Playlist lastPlaylist;
    // The current status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Indicates whether the user has requested cancelling loading/expanding
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the state of
     * the loader and expander while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // The local broadcast manager used to send notifications
    private LocalBroadcastManager broadcastManager;

    public Audio535068_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio535068_PlaylistManager.class.getSimpleName());
    }

    /**
     * Static, so the playlist outlives any one service instance and is shared by every intent the
     * service handles.
     */
    static void setLastPlaylist(Playlist playlist) {
        Audio535068_PlaylistManager.lastPlaylist = playlist;
    }


    static Playlist getLastPlaylist() {
        return Audio535068_PlaylistManager.lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in a field initializer, because the service has no usable
        // Context until onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loading/expanding processes in case they haven't been terminated yet
        if (this.status != PlaylistStatus.SAVING) {
            // The loader is only marked cancelled while the status is not SAVING. The expander
            // below is cancelled whenever it is READY or EXPANDING, whatever the status.
            if (this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoaderState.LOADING ||
                    this.loader.state == Playlist.PlaylistLoader.LoaderState.SAVING))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.READY || this.expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING))
            this.expander.cancel();
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
        // LOAD or EXPAND is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // Cancel the loading/expanding processes if necessary
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // The no-argument stopSelf stops the service whatever start ids are still queued.
                // onDestroy then runs its own cancellation as well.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day (86,400,000 ms). createLoadIntent always
                // sends 0, and loadPlaylist reads 0 as no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (60 * 60 * 24 * 1000));
                // A null or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Any cancellation, whether the service flag or the loader's or expander's
                    // own, takes priority over the result: even a loaded playlist is then reported
                    // as an error.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        // The NOT_LOADED broadcast carries whatever status loadPlaylist left, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell these cases
                        // apart.
                        if (playlist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before the broadcast goes out, so a receiver
                                // that reacts by starting EXPAND or SAVE finds the new playlist.
                                Audio535068_PlaylistManager.lastPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the playlist left by an earlier LOAD or EXPAND; without one it
                // reports ERROR_EXPANDING.
                final Playlist basePlaylist = Audio535068_PlaylistManager.lastPlaylist;
                if (basePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    // The id is kept in a local so the error broadcasts below can still report it
                    // after the expander has run.
                    final String basePlaylistId = basePlaylist.id;
                    // All four array ids must be supplied; each extra defaults to 0 when absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag set to true. savePlaylist
                    // checks for null on its own.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id and name. The
                            // metadata fields copied below are carried into the playlist it
                            // builds.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.version = basePlaylist.version;
                                this.expander.description = basePlaylist.description;
                                this.expander.author = basePlaylist.author;
                                this.expander.coverImage = basePlaylist.coverImage;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    } else if (playlist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    } else {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the base playlist, before lastPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio535068_PlaylistManager.lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // Save the Playlist into disk, for future loading (by loadPlaylist)
                        if (save) {
                            // The save runs on the same worker thread right after the EXPANDED
                            // broadcast, and sends its own SAVED or ERROR broadcast.
                            this.savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // SAVE writes the current lastPlaylist. A null playlist or a missing filename ends
                // in ERROR_SAVING.
                this.savePlaylist(Audio535068_PlaylistManager.lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads and parses the Playlist file with the given name
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Parse the playlist file
        this.loader = new Playlist.PlaylistLoader();
        // Returns the playlist only when it is fresh; every other outcome returns null and leaves
        // the reason in the status.
        if (this.loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or FAILED load returns null without a status change, so the status
                // stays LOADING.
                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    final long age = now - this.loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                    // the limit and the status becomes STALE. A negative age means the timestamp
                    // is in the future and is treated as stale too. A maxAge of 0 or less skips
                    // the check.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec))
                        this.setStatus(PlaylistStatus.STALE);
                    else {
                        final Playlist playlist = new Playlist(loader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * IMPORTANT: This method must be run in a background thread,
     * since it opens files in private storage.
     * If executed in the main (UI) thread, it might trigger an ANR.
     */
    private void savePlaylist(Playlist basePlaylist, String filename) {
        // The status becomes SAVING only after these checks, so a rejected request goes straight
        // to ERROR_SAVING.
        if (basePlaylist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is built from the playlist and used here only to write it out; it
            // replaces any loader left from an earlier LOAD.
            this.loader = new Playlist.PlaylistLoader(basePlaylist);
            if (this.loader == null)
            // Error creating the PlaylistLoader
                return;
            DataOutputStream out = null;
            try {
                // The inner try marks the loader FAILED and rethrows, so the outer catch handles
                // every IOException in one place, including one from flush or close.
                try {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
                    // Save the Playlist to disk (private storage)
                    out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                    this.loader.save(out);
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
                } catch (final IOException e) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                    throw e;
                } finally {
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                // Reached only when saving, flushing and closing all succeed; the return skips the
                // ERROR_SAVING step below.
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for rejected input or any IOException during the save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field and the preferences are updated together. Receivers read the field through
     * broadcastError, and other components read the preferences through getStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        // Persist the current status in order for the user to see its updates afterwards
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(NS_AUDIO535068_PLAYLISTMANAGER, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, which is acceptable because setStatus is called
                // from the worker thread. A later getStatus in another component then sees the new
                // value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Obtain the persisted current status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(NS_AUDIO535068_PLAYLISTMANAGER, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These checks read the stored status, so they reflect the last step recorded even after the
     * service has stopped. A process killed mid-task can leave EXPANDING or LOADING stored.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This method must be used by callers to create the intent required to start this service
     * and load the Playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check, so a playlist loaded through this intent
        // is never reported as STALE.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio535068_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Every error broadcast carries the current status. The filename and playlist id are added
     * only when they are not null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @return The prefix shared by the actions, broadcasts and preferences of this service
     */
    public static String getActionPrefix() {
        // The value equals NS_AUDIO535068_PLAYLISTMANAGER; the extras use the shorter
        // NS_PLAYLISTMANAGER prefix and do not share it.
        return "com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.";
    }
}
