/*
 * Keeps a map from audio source URLs to locally cached files and runs it as both a started and a
 * bound Android service. Requests arrive as intent actions in onStartCommand or as direct calls
 * through the binder. Loads, saves, downloads and cross-file updates are handed to other services
 * by intent, and their results come back as local broadcasts to four inner receivers registered in
 * onCreate. Those receivers update the current map's item statuses, the pending-download set and
 * counter, and the loading and saving filenames, then re-broadcast the outcome to the app. A
 * static registry keyed by cache filename holds maps so that openCache can switch between them.
 * The service enters the foreground when it starts a download and leaves it once its pending count
 * falls to zero, after saving any changes.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The item accessors further down, from getItem through getCachePath, forward to the current
 * cacheMap. When it is null, as after onDestroy, they return an empty item, false or "", or do
 * nothing.
 */
public class AudioCacheService extends Service
    implements AudioCacheProvider
{
    // Audio cache service actions
    public static final String ACTION_START = "com.jalsalix.ardila.offline.galerindro.inc.AudioCache.action.START";
    /**
     * onStartCommand matches START and SET_ITEM but does nothing for them, so sending either only
     * has the effect of creating and starting the service.
     */
    public static final String ACTION_SAVE_CACHE = "com.jalsalix.ardila.offline.galerindro.inc.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.jalsalix.ardila.offline.galerindro.inc.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.jalsalix.ardila.offline.galerindro.inc.AudioCache.action.SET_ITEM";
    /**
     * DOWNLOAD takes its source URL from the FROM_URI extra rather than EXTRA_FILENAME. It reads
     * EXTRA_OVERWRITE, EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT alongside it and passes all of
     * them to enqueueDownload.
     */
    public static final String ACTION_DOWNLOAD = "com.jalsalix.ardila.offline.galerindro.inc.AudioCache.action.DOWNLOAD";
    /**
     * DELETE also reads FROM_URI and hands it to deleteCache; a missing or uncached URL is dropped
     * without any broadcast.
     */
    public static final String ACTION_DELETE = "com.jalsalix.ardila.offline.galerindro.inc.AudioCache.action.DELETE";

    // Extras for action requests
    public static final String EXTRA_FILENAME = "com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME";
    /**
     * Read only for SAVE_CACHE. When true, the save is skipped unless hasUnsavedChanges reports a
     * status change newer than the last confirmed save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.jalsalix.ardila.offline.galerindro.inc.extra.ONLY_IF_CHANGED";
    /**
     * When false, enqueueDownload first checks whether the URL is cached with its file on disk. If
     * so, it broadcasts ALREADY_IN_CACHE instead of downloading.
     */
    public static final String EXTRA_OVERWRITE = "com.jalsalix.ardila.offline.galerindro.inc.extra.OVERWRITE";
    /**
     * With AUTOPLAY true, the PendingIntent under EXTRA_AUTOPLAY_INTENT goes to the downloader. It
     * is sent when a DOWNLOADED or updater SAVED broadcast comes back with AUTOPLAY set; a
     * cancelled PendingIntent is ignored.
     */
    public static final String EXTRA_AUTOPLAY = "com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY_INTENT";

    // Broadcasts sent via local broadcast manager
    public static final String BROADCAST_DOWNLOADED = "com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.DOWNLOADED";
    /**
     * Both outgoing broadcasts carry FROM_URI and TO_PATH extras. DOWNLOADED is also sent for
     * downloads finished on behalf of another cache file once the updater reports them.
     */
    public static final String BROADCAST_DELETED = "com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.DELETED";

    // Internal broadcasts monitored by this service
    public static final String BROADCAST_FileDownloader_DOWNLOADING = "com.jalsalix.ardila.offline.galerindro.inc.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Downloader events are matched to this service by their FROM_URI and by the
     * AUDIO_CACHE_FILENAME extra stamped when the download was enqueued.
     */
    public static final String BROADCAST_FileDownloader_DOWNLOADED = "com.jalsalix.ardila.offline.galerindro.inc.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_FileDownloader_PROGRESS = "com.jalsalix.ardila.offline.galerindro.inc.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_FileDownloader_CANCELLED = "com.jalsalix.ardila.offline.galerindro.inc.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_FileDownloader_ERROR = "com.jalsalix.ardila.offline.galerindro.inc.FileDownloader.broadcast.ERROR";

    /**
     * Loader results name the cache file in FILENAME. They may carry MERGE_AND_DELETE, which
     * switches the LOADED, FILE_NOT_FOUND and ERROR handling to merge mode.
     */
    public static final String BROADCAST_AudioCacheLoader_LOADED = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_AudioCacheLoader_FILE_NOT_FOUND = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_AudioCacheLoader_CANCELLED = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_AudioCacheLoader_ERROR = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheLoader.broadcast.ERROR";

    /**
     * Saver results are acted on only when their FILENAME equals savingFilename.
     */
    public static final String BROADCAST_AudioCacheSaver_SAVED = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_AudioCacheSaver_CANCELLED = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_AudioCacheSaver_ERROR = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheSaver.broadcast.ERROR";

    /**
     * Updater results identify the download by the KEY extra (the source URL) and PATH (the local
     * file) rather than by FROM_URI and TO_PATH.
     */
    public static final String BROADCAST_AudioCacheUpdater_SAVED = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_AudioCacheUpdater_CANCELLED = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_AudioCacheUpdater_ERROR = "com.jalsalix.ardila.offline.galerindro.inc.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Name of the cache file that cacheMap belongs to. An empty value means none is open yet,
     * which lets the first plain LOADED broadcast open its file. It is also the fallback for
     * SAVE_CACHE and LOAD_CACHE without a filename, and the stamp that tells
     * FileDownloaderReceiver whether a download belongs to the open file.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, or empty. It stays set until a saver broadcast naming it
     * arrives, and while set, a second save of the same file is not started. It is null until
     * onCreate.
     */
    private String savingFilename;
    /**
     * Wall-clock milliseconds of the last item status change, load or merge, which
     * hasUnsavedChanges compares with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from savingStartTime when a save is confirmed, not from the time the confirmation
     * arrives.
     */
    private long lastSaveTime;
    // The time the save in flight started: changes after it are not in that save
    private long savingStartTime;
    /**
     * A cache file waiting to be loaded after the current save ends. It is cleared whenever that
     * file starts loading or finishes loading.
     */
    private String queuedLoad = "";
    /**
     * Each of the four receivers is null while unregistered. onCreate creates and registers it
     * only when null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate and used for every broadcast sent or received here, so all of this
     * traffic stays inside the app process.
     */
    LocalBroadcastManager
        localBroadcastManager;
    /**
     * URLs whose downloads this service follows. It is created on first use and set back to null
     * whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Number of followed downloads still running. Each end event lowers it and clamps it at zero,
     * and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int pendingDownloads;

    // The current Map being managed, referenced by the service
    AudioCacheMap cacheMap;
    /**
     * Installed on every map this service adopts. Deletions done inside AudioCacheMap are then
     * reported with the same DELETED and ERROR broadcasts that deleteCache uses.
     */
    private AudioCacheMap.DeleteListener mapListener =
        new AudioCacheMap.DeleteListener()
        {
            @Override
            public final void onDeleted(String fromUri, String toPath, boolean result)
            {
                if (result)
                {
                    AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                } else
                {
                    // The error message embeds the local path, while the FILE extra carries the
                    // source URI.
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }

        };

    /**
     * Installed on the current map, so every item status change on it passes through here.
     */
    private AudioCacheProvider.StatusListener statusListener =
        new AudioCacheProvider.StatusListener()
        {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.Status status)
            {
                // This timestamp is what makes hasUnsavedChanges true, so each status change marks
                // the map for the next saveIfChanged.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                // The status travels as the enum name, so a receiver can rebuild it with
                // CacheItem.Status.valueOf.
                intent.setAction("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.STATUS", status.name());
                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILE", fromUri);
                localBroadcastManager.sendBroadcast(intent);
                // The external listener is called after the broadcast, on the same thread as the
                // status change.
                if (externalListener != null)
                    externalListener.onStatusChanged(fromUri, status);
            }

        };

    // Registered cache maps by filename
    private static Map<String, AudioCacheMap> caches;

    /**
     * Obtained in onCreate and used to post download progress under the id that startForeground
     * also uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes the
     * text and progress on the same builder.
     */
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

    /**
     * Optional second listener for status changes; while it is null, nothing is forwarded.
     */
    private AudioCacheProvider.StatusListener externalListener;

    // Preference constants
    public static final String AUDIO_CACHE_PREFERENCES = "AudioCacheService";
    /**
     * Preference keys are this prefix plus a cache filename, stored in the AUDIO_CACHE_PREFERENCES
     * file. A true value marks a file that was merged away, or that was not found during a merge
     * load.
     */
    private static final String PREF_NOT_FOUND = "notfound_";

    /**
     * The map created here has only the delete listener. onCreate attaches the status listener, so
     * changes made before onCreate are not timestamped.
     */
    public AudioCacheService()
    {
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Sets up the notification channel, makes sure a usable map exists and registers the four
     * receivers. The receivers must be in place before any loader, saver or downloader reports
     * back, or those reports are lost.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Needed before any registration below and before any broadcast, since every receiver and
        // every send goes through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Set up notification channel for Android 8 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The id "audio_cache" must match the channel id given to the notification builder, or
            // the download notification is not shown on Android 8 and later. Low importance with
            // no badge, lights or vibration keeps the ongoing progress notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is treated like null: the shared placeholder is replaced with a
        // fresh map owned by this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this, the current map would change without setting lastChangeTime or sending
        // STATUS_CHANGE broadcasts.
        cacheMap.statusListener = statusListener;

        IntentFilter filter;

        // Each registration below is guarded by a null check, so a receiver is never registered
        // twice on the same instance.
        if (downloaderReceiver == null)
        {
            filter = new IntentFilter(BROADCAST_FileDownloader_DOWNLOADED);
            filter.addAction(BROADCAST_FileDownloader_DOWNLOADING);
            filter.addAction(BROADCAST_FileDownloader_PROGRESS);
            filter.addAction(BROADCAST_FileDownloader_CANCELLED);
            filter.addAction(BROADCAST_FileDownloader_ERROR);
            // Every broadcast this service sends itself also adds the DEFAULT category.
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            filter = new IntentFilter(BROADCAST_AudioCacheSaver_SAVED);
            filter.addAction(BROADCAST_AudioCacheSaver_CANCELLED);
            filter.addAction(BROADCAST_AudioCacheSaver_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight on a fresh registration, so the empty name lets the first
                // startSaving go ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            filter = new IntentFilter(BROADCAST_AudioCacheLoader_LOADED);
            filter.addAction(BROADCAST_AudioCacheLoader_FILE_NOT_FOUND);
            filter.addAction(BROADCAST_AudioCacheLoader_CANCELLED);
            filter.addAction(BROADCAST_AudioCacheLoader_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The same reset for loads, so the first startLoading is not blocked.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            filter = new IntentFilter(BROADCAST_AudioCacheUpdater_SAVED);
            filter.addAction(BROADCAST_AudioCacheUpdater_CANCELLED);
            filter.addAction(BROADCAST_AudioCacheUpdater_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Routes each start request by its action and ignores unknown actions. The action string is
     * compared without a null check, so every start intent must carry an action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
            // Do nothing
        } else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to the open file when no name is given. If both are empty, filename stays
            // null or empty and startSaving returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED false, the save runs unconditionally. With it true,
            // lastChangeTime 5000 and lastSaveTime 5200, the save is skipped.
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // startLoading ignores a name equal to the file already being loaded.
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM))
        {
            // Do nothing
        } else if (action.equals(ACTION_DOWNLOAD))
        {
            // The source URL uses the FROM_URI extra key, which is not one of the public EXTRA_
            // constants.
            String fromUri = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result is discarded here; callers learn the outcome only from the
            // broadcasts sent by enqueueDownload and the receivers.
            enqueueDownload(fromUri, overwrite, autoplay, playIntent);
        } else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI");
            // The delete result is discarded the same way, and success or failure comes back as a
            // DELETED or ERROR broadcast.
            deleteCache(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Saves the open map under currentFilename only when a status change is newer than the last
     * confirmed save. It is called when the pending download count reaches zero and during
     * onDestroy. With no open file, startSaving drops the request.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            System.currentTimeMillis();
            // The map is saved under the currently open filename, not under the name of any save
            // requested earlier.
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename; checking
     * for changes is left to the caller.
     */
    final void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Hands a save to the AudioCacheSaver service. The outcome returns through
     * AudioCacheSaverReceiver, which clears savingFilename.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        // Null or empty names and a null map are dropped without any broadcast.
        if (filename != null && filename.length() > 0 && cacheMap != null)
        {
            // A save of the same file already in flight is not repeated. A different name starts a
            // new save and replaces savingFilename, so the earlier save's broadcasts no longer
            // match and are dropped. For example, saving a and then b leaves savingFilename as b,
            // and a SAVED for a then changes nothing.
            if (!filename.equals(savingFilename))
            {
                Intent saver = new Intent(this, AudioCacheSaver.class);

                // The map is registered under the save's filename before the saver starts, so
                // getMap(filename) returns it while the save runs.
                registerMap(filename, cacheMap);
                saver.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME", filename);
                savingFilename = filename;
                // Recorded at dispatch, so hasUnsavedChanges later measures against the moment the
                // save was requested.
                savingStartTime = System.currentTimeMillis();

                // Start the saver as a foreground service.
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * Hands a load to the AudioCacheLoader service. The outcome comes back through
     * AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void startLoading(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // A second request for the file already loading is dropped until the loader reports
            // back.
            if (!filename.equals(loadingFilename))
            {
                Intent loader = new Intent(this, AudioCacheLoader.class);

                loader.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME", filename);
                loadingFilename = filename;
                // The loader is started as an ordinary service, whereas the saver and updater are
                // started as foreground services.
                startService(loader);
                // If we've queued up a request to load the file we're working on,
                // we no longer need to do so.
                if (filename.equals(queuedLoad))
                {
                    queuedLoad = "";
                }
            }
        }
    }

    /**
     * Register cache map associated with the filename.
     * 
     * <p>If the map passed is null, the filename is de-registered.</p>
     * 
     * @param filename value to lookup corresponding cache map
     * @param map reference some cache map data
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        // Null or empty filenames are ignored, so they can neither register nor remove a map.
        if (filename != null && filename.length() > 0 )
        {
            if (caches == null)
            {
                // Created lazily on the first registration. Being static, the registry is shared
                // by every instance of this service in the process and outlives any one of them.
                // The concurrent map allows access from other threads.
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null)
            {
                if (map != null)
                {
                    // A second registration under the same name replaces the earlier map.
                    caches.put(filename, map);
                } else
                {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Return registered cache map associated with filename index.
     * 
     * @param filename value to lookup corresponding cache map
     * 
     * @return cached data map, or null
     */
    public static AudioCacheMap getMap(String filename)
    {
        // Returns null for a null or empty name, before anything has been registered, or for a
        // name with no registered map.
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0)
        {
            if (caches != null)
            {
                map = caches.get(filename);
            }
        }

        return map;
    }

    /**
     * Filename of the cache currently being loaded.
     */
    private String loadingFilename;

    /**
     * Makes filename the open cache file. If no map is registered under it, the service starts
     * with a fresh empty map and starts a load; otherwise it adopts the registered map. The flag
     * only decides whether the current map's entries are merged into the adopted one.
     */
    final void openCache(String filename, boolean deleteEmptyFile)
    {
        // Get cached map to open
        AudioCacheMap map = getMap(filename);
        if (map == null)
        {
            // If no such cached map exists, create a new one
            cacheMap = new AudioCacheMap(mapListener);
            // The fresh map gets the status listener, so items touched before the load finishes
            // still mark the cache as changed.
            cacheMap.statusListener =
                    statusListener;
            registerMap(filename, cacheMap);
            // The load's LOADED broadcast later calls openCache again, which then adopts whatever
            // map is registered under this name.
            startLoading(filename);
        } else
        {
            // A registered map may have been built outside this service, so both listeners are
            // attached before it becomes current.
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

            // Merge the current cache map into the selected one
            if (deleteEmptyFile && cacheMap != null && map != cacheMap)
            {
                // Merges the old current map into the adopted one, so items tracked before the
                // switch carry over. The merge is skipped when the two are the same object.
                map.merge(cacheMap);
            }

            // Install the newly selected map to work on
            cacheMap = map;
        }

        // Set in both branches, so later saves and download stamps use the new name.
        currentFilename = filename;
    }

    private boolean hasUnsavedChanges()
    {
        // Both values are wall-clock milliseconds and start at 0, so a new service has no unsaved
        // changes until the first status change. For example, a change at 5000 and a save
        // started at 5200 and confirmed later give false. A further change at 5300, even before
        // that confirmation, makes it true again.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Backed by a set, so adding a URL that is already present changes nothing.
     */
    private void addPending(String url)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * False for a null URL, and false when nothing is pending, since pendingUrls is null then.
     */
    final boolean isPending(String url)
    {
        boolean result;

        result = pendingUrls != null && url != null && pendingUrls.contains(url);
        return result;
    }

    /**
     * Starts a download with no overwrite and no autoplay; the return value is the one from
     * enqueueDownload.
     */
    public final boolean download(String fromUri)
    {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Created on first use. The notification is ongoing, so the user cannot swipe it away while
     * downloads run, and it alerts only once, so progress updates do not sound again.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_downloading)).
            setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).
            setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, when it is cached with its file present and
     * overwrite is false, or when a download was started. Returns false when there is no map, the
     * URL is null or empty, or storage is unavailable. Only a started download raises
     * pendingDownloads and enters the foreground.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent)
    {
        boolean started;

        // A repeated request for a running download is answered with true, without starting a
        // second download or counting it again.
        if (isPending(fromUri))
        {
            started = true;
        } else
        {
            // Keep the service in the foreground while downloading
            android.support.v4.app.NotificationCompat.Builder builder = getNotificationBuilder();
            // Built before the checks below, but posted only if a download actually starts.
            Notification notification = builder.setContentText("").build();
            
            if (cacheMap != null && fromUri != null && fromUri.length() > 0)
            {
                // The cached flag alone is not relied on. If the recorded file is gone, for
                // example removed outside the app, the code falls through and downloads the file
                // again.
                if (!overwrite && cacheMap.isCached(fromUri))
                {
                    // Check filesystem state
                    String toPath = cacheMap.getCachePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists())
                    {
                        // Use cached state
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        Intent alreadyInCache = new Intent();
                        alreadyInCache.setAction("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyInCache.addCategory("android.intent.category.DEFAULT");
                        alreadyInCache.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI", fromUri);
                        alreadyInCache.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(alreadyInCache);
                        // This path neither counts a pending download nor enters the foreground.
                        return true;
                    }
                }

                // When storage is unavailable, nothing is changed and the method returns false.
                if (StorageHelper.isAvailable())
                {
                    // Counted before the downloader is started. A later DOWNLOADED, CANCELLED or
                    // ERROR broadcast for this URL lowers the count again.
                    pendingDownloads++;
                    // The service enters the foreground only for a download that starts. It uses
                    // the same id that progress updates post to, so those updates replace this
                    // notification.
                    startForeground(R.id.audio_download_notification, notification);
                    // The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it
                    // on.
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // Creates the cache directory if it is missing; the result of mkdirs is not
                    // checked.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The target filename is chosen and stored before getCachePath is read below,
                    // so TO_PATH points at the new name.
                    String unusedFilename = cacheMap.getUnusedFilename(fromUri);
                    cacheMap.setFilename(fromUri, unusedFilename);

                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI", fromUri);
                    downloader.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TO_PATH",
                            cacheMap.getCachePath(fromUri));
                    downloader.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY", autoplay);
                    // Stamps the file that is open now, and FileDownloaderReceiver compares it
                    // with currentFilename when events come back. If another file was opened in
                    // the meantime, completion is forwarded to AudioCacheUpdater for the stamped
                    // file.
                    downloader.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloader.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null)
                    {
                        downloader.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides whether the existing-file check above is skipped.
                    downloader.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloader.putStringArrayListExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    
                    startService(downloader);
                    // The URL becomes pending only after the downloader is started; until then,
                    // isPending returns false for it.
                    addPending(fromUri);

                    started = true;
                } else
                {
                    started = false;
                }
            } else
            {
                started = false;
            }
        }

        return started;
    }

    /**
     * Returns true whenever storage is available and the URL is cached in the current map, even if
     * the path is empty or the delete later fails. Otherwise it returns false. The file is removed
     * through FileDeleteTask, and the result is reported by a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(final String fromUri)
    {
        boolean response;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && 
                StorageHelper.isAvailable())
        {
            if (cacheMap.isCached(fromUri))
            {
                final String path = cacheMap.getCachePath(fromUri);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // The map is updated and the broadcast sent from the task's completion
                        // listener, according to the result it reports.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener()
                        {
                            @Override
                            public final void onComplete(boolean result)
                            {
                                if (result)
                                {
                                    // The cached flag is cleared and the status reset to READY
                                    // only after a successful delete; a failed delete leaves both
                                    // as they were.
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else
                                {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }

                        });
                        deleteTask.execute(path);
                    } else
                    {
                        // A file already missing from disk is treated as deleted: the map is
                        // updated, but no DELETED broadcast is sent.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                // Also true when the path was empty and nothing was done.
                response = true;
            } else
            {
                response = false;
            }
        } else
        {
            response = false;
        }

        return response;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String fromUri)
    {
        CacheItem response;

        if (cacheMap != null)
        {
            response = cacheMap.getItem(fromUri);
        } else
        {
            response = CacheItem.empty();
        }

        return response;
    }

    public final boolean isTracked(String fromUri)
    {
        boolean response;

        if (cacheMap != null)
        {
            response = cacheMap.isTracked(fromUri);
        } else
        {
            response = false;
        }

        return response;
    }

    public final boolean isCached(String fromUri)
    {
        boolean response;

        if (cacheMap != null)
        {
            response = cacheMap.isCached(fromUri);
        } else
        {
            response = false;
        }

        return response;
    }

    /**
     * Sets the item's cached flag in the map; ignored when there is no map.
     */
    public final void setMarked(String fromUri, boolean value)
    {
        if (cacheMap != null)
        {
            cacheMap.setCached(fromUri, value);
        }
    }

    public final void setProgress(String fromUri, int value)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(fromUri, value);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status value)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(fromUri, value);
        }
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getCachePath(String fromUri)
    {
        String response;

        if (cacheMap != null)
        {
            response = cacheMap.getCachePath(fromUri);
        } else
        {
            response = "";
        }

        return response;
    }

    /**
     * Order matters here. The receivers come off first, and savingFilename is cleared so the final
     * save is not blocked by a save of the same file already in flight. Then saveIfChanged starts
     * a save while cacheMap and currentFilename are still set; its SAVED broadcast arrives with no
     * receiver registered.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, since startSaving needs the map.
        saveIfChanged();

        if (cacheMap != null)
        {
            // The map stays in the static registry after this service is gone, so its listeners
            // are detached to stop it calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Dispatch a new local broadcast signaling completion of a file download.
     * 
     * @param fromUri source of the download
     * @param toPath path of the downloaded file
     * @see AudioCacheService#enqueueDownload
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent downloaded = new Intent();
        downloaded.setAction(BROADCAST_DOWNLOADED);
        downloaded.addCategory("android.intent.category.DEFAULT");
        downloaded.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TO_PATH", toPath);
        // Sent both for downloads belonging to the open file and for those finished on behalf of
        // other cache files.
        localBroadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Announces the service's own LOADED action, which is distinct from the loader's, after a file
     * is opened or merged.
     */
    final void broadcastLoaded(String filename)
    {
        Intent loaded = new Intent();
        loaded.setAction("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.LOADED");
        loaded.addCategory("android.intent.category.DEFAULT");
        loaded.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loaded);
    }

    /**
     * Dispatch a new local broadcast signaling cancellation of a cache load or save.
     * 
     * @param filename name of the cache file
     */
    final void broadcastCancelled(String filename)
    {
        Intent cancelled = new Intent();
        cancelled.setAction("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory("android.intent.category.DEFAULT");
        cancelled.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Dispatch a new local broadcast signaling deletion of a file.
     * 
     * @param fromUri source of the deleted file
     * @param toPath path of the deleted file
     * @see AudioCacheService#deleteCache
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent deleted = new Intent();
        deleted.setAction(BROADCAST_DELETED);
        deleted.addCategory("android.intent.category.DEFAULT");
        deleted.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI", fromUri);
        deleted.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deleted);
    }

    /**
     * Dispatch a new local broadcast signaling an error.
     */
    final void broadcastError()
    {
        // The FILE extra is empty and no ERROR_MESSAGE is added. It is used for load and save
        // failures and for download errors that arrive without a message.
        Intent error = new Intent();
        error.setAction("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.ERROR");
        error.addCategory("android.intent.category.DEFAULT");
        error.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILE", "");
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Dispatch a new local broadcast signaling a file error.
     * 
     * @param filename to identify the original service request
     * @param errorMessage supplies a message to display
     * 
     * @see #deleteCache(String)
     */
    final void broadcastErrorMessage(String filename, String errorMessage)
    {
        // Callers in this class pass the source URI as filename, so FILE carries the URI.
        Intent error = new Intent();
        error.setAction("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.ERROR");
        error.addCategory("android.intent.category.DEFAULT");
        error.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Listen for known updater broadcasts.
     * 
     * @see AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends
        BroadcastReceiver
    {
        /**
         * Handles results from AudioCacheUpdater, which this service starts for downloads that
         * finished while a different cache file was open.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (BROADCAST_AudioCacheUpdater_SAVED.equals(action))
            {
                String url = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    String path = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.PATH");

                    // See if it was a download that we wanted to autoplay
                    boolean autoplay = intent.getBooleanExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY", false);
                    // The forwarded intent has AUTOPLAY removed when the open map tracks the URL,
                    // so playback already started on DOWNLOADED is not started a second time.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                                // Ignored
                            }
                        }
                    }

                    // See if it was downloaded to this service
                    if (isPending(url))
                    {
                        // It belongs to us, so broadcast the completion
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        // The set entry is removed before the broadcast, and the count is lowered
                        // after it.
                        broadcastDownloaded(url, path);
                        // With two followed downloads, the first to end leaves 1 and changes
                        // nothing else. The second leaves 0, saves if anything changed and leaves
                        // the foreground.
                        pendingDownloads--;
                        if (pendingDownloads <= 0)
                        {
                            pendingDownloads = 0;

                            // Save the current cache if it changed
                            saveIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    } else
                    {
                        // A URL this service does not follow leaves the count untouched, but
                        // listeners still learn that the file is ready.
                        broadcastDownloaded(url, path);
                    }
                }
            } else if (BROADCAST_AudioCacheUpdater_CANCELLED.equals(action))
            {
                // A cancelled update only ends tracking; unlike SAVED, nothing is broadcast.
                String url = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.KEY");
                // See if it was downloaded to this service
                if (url != null && url.length() > 0 && isPending(url))
                {
                    // It belongs to us, so stop tracking it
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }
                    pendingDownloads--;
                    if (pendingDownloads <= 0)
                    {
                        pendingDownloads = 0;

                        // Save the current cache if it changed
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (BROADCAST_AudioCacheUpdater_ERROR.equals(action))
            {
                // An update error likewise only ends tracking, without an ERROR broadcast.
                String url = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.KEY");
                // See if it was downloaded to this service
                if (url != null && url.length() > 0 && isPending(url))
                {
                    // It belongs to us, so stop tracking it
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }
                    pendingDownloads--;
                    if (pendingDownloads <= 0)
                    {
                        pendingDownloads = 0;

                        // Save the current cache if it changed
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }
    /**
     * Listen for known downloader broadcasts.
     * 
     * @see FileDownloader
     */
    public class FileDownloaderReceiver extends
        BroadcastReceiver
    {
        /**
         * Handles downloader events. An event is handled when it was stamped with the open cache
         * file or when the open map tracks its URL.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Check to see if this is the one we were expecting
            final String cacheFilename = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUDIO_CACHE_FILENAME");
            // A download enqueued while "a" is open and finishing after "b" was opened gives false
            // here. It is still handled if b's map tracks the URL, and its DOWNLOADED is forwarded
            // to the updater for "a".
            final boolean processingAction = (cacheFilename != null && cacheFilename.equals(
                    currentFilename));

            if (BROADCAST_FileDownloader_DOWNLOADING.equals(action))
            {
                String fromUri = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // cacheMap is used here without a null check; it is set to null only in
                    // onDestroy, after this receiver has been unregistered.
                    if (processingAction || cacheMap.isTracked(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Downloads started elsewhere also become pending here, so later CANCELLED
                        // and ERROR broadcasts for them are handled. They are counted too, since
                        // their end takes the count down.
                        if (!isPending(fromUri))
                            pendingDownloads++;
                        addPending(fromUri);
                        // Relays the start to app listeners with the same URI and target path.
                        Intent downloading = new Intent();
                        downloading.setAction("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory("android.intent.category.DEFAULT");
                        downloading.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            // This starts a separate if chain from the one above. Each action string matches only
            // one branch, so an event is handled once.
            if (BROADCAST_FileDownloader_DOWNLOADED.equals(action))
            {
                String fromUri = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (processingAction || cacheMap.isTracked(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TO_PATH");
                        // The cached flag is set before the status changes to DOWNLOADED.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored)
                                {
                                    // Ignored
                                }
                            }
                        }

                        // See if it was downloaded to this service
                        boolean handled = (processingAction || isPending(fromUri));
                        // handled was computed above, before the URL leaves pendingUrls; computed
                        // afterwards, isPending would already be false.
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        // Sent for every tracked or current-file download, whether or not it was
                        // counted.
                        broadcastDownloaded(fromUri, toPath);
                        if (handled)
                        {
                            // Only a counted download lowers the count, so downloads that the map
                            // merely tracks cannot end the foreground early.
                            pendingDownloads--;
                            if (pendingDownloads <= 0)
                            {
                                pendingDownloads = 0;

                                // Save the current cache if it changed
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If the download belongs to another cache file,
                    // send an updater request for that file.
                    if (!processingAction)
                    {
                        // Runs even when the open map tracks the URL, so the stamped cache file is
                        // updated as well.
                        String path = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty())
                        {
                            final Intent updater = new Intent("com.jalsalix.ardila.offline.galerindro.inc.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, including AUTOPLAY_INTENT and TO_PATH, are
                            // copied first; the puts below then override or add the keys the
                            // updater reads.
                            if (intent != null)
                            {
                                // Copy all of the downloaded intent extras
                                updater.putExtras(intent.getExtras());
                            }
                            // Overwrite the AUDIO_CACHE_FILENAME value in the extras
                            updater.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updater.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.KEY", fromUri);
                            updater.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.PATH", path);
                            // A URL tracked here has already sent its autoplay intent above.
                            if (cacheMap.isTracked(fromUri))
                                updater.removeExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY");

                            // Start the updater as a foreground service.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if (BROADCAST_FileDownloader_PROGRESS.equals(action))
            {
                String fromUri = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (processingAction || cacheMap.isTracked(fromUri))
                    {
                        // Both values default to 0 when missing.
                        long progressBytes = intent.getLongExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TO_PATH");
                        String filename;

                        if (path == null)
                        {
                            filename = "";
                        } else
                        {
                            // Keeps the part after the last '/' or, if there is none, after the
                            // last '\\'. For example, "/data/cache/song.mp3" shows "song.mp3", and
                            // "song.mp3" is shown as is.
                            int separatorPos = path.lastIndexOf('/');
                            if (separatorPos < 0)
                            {
                                separatorPos = path.lastIndexOf('\\');
                            }
                            if (separatorPos >= 0)
                            {
                                filename = path.substring(separatorPos+1);
                            } else
                            {
                                filename = path;
                            }
                        }

                        android.support.v4.app.NotificationCompat.Builder builder = getNotificationBuilder();
                        
                        // The maximum is totalBytes and the current value is progressBytes, both
                        // cast to int.
                        Notification notification = builder.setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the id passed to startForeground, so it replaces the
                        // foreground notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (BROADCAST_FileDownloader_CANCELLED.equals(action))
            {
                String fromUri = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (processingAction || cacheMap.isTracked(fromUri))
                    {
                        // The status is set for any tracked or current-file URL, but only
                        // downloads that are followed change the count below.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (processingAction || isPending(fromUri))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                {
                                    pendingUrls = null;
                                }
                            }
                            pendingDownloads--;
                            if (pendingDownloads <= 0)
                            {
                                pendingDownloads = 0;

                                // Save the current cache if it changed
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (BROADCAST_FileDownloader_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (processingAction || cacheMap.isTracked(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty downloader message is relayed together with the URI;
                        // otherwise a generic error with an empty FILE extra is sent.
                        String errorMessage = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.ERROR_MESSAGE");
                        // Send the message to the local listener
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent error = new Intent();
                            error.setAction("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.ERROR");
                            error.addCategory("android.intent.category.DEFAULT");
                            error.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.ERROR_MESSAGE", errorMessage);
                            error.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(error);
                        } else
                        {
                            broadcastError();
                        }
                        // Counted the same way as a cancellation: only followed or current-file
                        // downloads lower the count.
                        if (processingAction || isPending(fromUri))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                {
                                    pendingUrls = null;
                                }
                            }
                            pendingDownloads--;
                            if (pendingDownloads <= 0)
                            {
                                pendingDownloads = 0;

                                // Save the current cache if it changed
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Listen for known loader broadcasts.
     * 
     * @see AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends
        BroadcastReceiver
    {
        /**
         * Handles loader results. Plain loads open a file or finish loading one. MERGE_AND_DELETE
         * loads fold another cache file into the open one and then remove that file.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (BROADCAST_AudioCacheLoader_LOADED.equals(action))
            {
                String newFilename = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME");

                if (newFilename != null && newFilename.length() > 0)
                {
                    // MERGE_AND_DELETE marks a load whose only purpose is to fold another cache
                    // file into the current one. A plain LOADED broadcast for a file that is not
                    // current opens it only when no file is current.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.MERGE_AND_DELETE", false);
                    boolean newFileFound = false;
                    
                    if (mergeAndDelete)
                    {
                        // Merging the open file into itself is skipped.
                        if (newFilename != null && newFilename.length() > 0 && !newFilename.equals(currentFilename))
                        {
                            // The loader's map is looked up by filename in the static registry. If
                            // none is registered, nothing is merged and no LOADED is sent.
                            AudioCacheMap loadedMap = getMap(newFilename);
                            if (loadedMap != null)
                            {
                                // Merge the loaded map with the current one
                                // and delete its file.
                                if (loadedMap != null)
                                {
                                    loadedMap.deleteListener =
                                        AudioCacheService.this.mapListener;
                                    loadedMap.statusListener = AudioCacheService.this.statusListener;
    
                                    // Merge the current cache map into the loaded one
                                    if (loadedMap != cacheMap && cacheMap != null)
                                    {
                                        // The merge goes into the loaded map, which then becomes
                                        // current under the open file's name. For example, an open
                                        // "main" with item A and a merged "old" with item B leave
                                        // cacheMap holding B plus A, registered as "main".
                                        // Meanwhile "old" is deleted, marked not found and dropped
                                        // from the registry.
                                        loadedMap.merge(cacheMap);
                                    }
    
                                    // Install the newly selected map to work on
                                    cacheMap = loadedMap;
                                    registerMap(currentFilename, cacheMap);
                                    
                                    // Since the data has been merged, there is no need to
                                    // keep the file around anymore.
                                    final File deadFile = getFileStreamPath(newFilename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    final String deadFileFilename = deadFile.getAbsolutePath();
                                    if (deadFile.exists())
                                    {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener()
                                        {
                                            @Override
                                            public final void onComplete(boolean result)
                                            {
                                                // The result is ignored.
                                            }
                                        });
                                        // The result of the delete is not checked.
                                        deleteTask.execute(deadFileFilename);
                                    }

                                    // Mark the filename as not found.
                                    markNotFound(AudioCacheService.this, newFilename);
    
                                    // Remove the now-deleted filename in the list of
                                    // registered caches.
                                    if (newFilename != null && newFilename.length() > 0
                                            && caches != null)
                                    {
                                        // Removed directly from the registry rather than through
                                        // registerMap.
                                        caches.remove(newFilename);
                                    }

                                    newFileFound = true;
                                }
                            }
                        }
                        if (newFileFound)
                        {
                            // The merged map has not been written yet, so marking a change makes
                            // the next saveIfChanged store it.
                            lastChangeTime = System.currentTimeMillis();
                            // Listeners receive the merged file's name, not the open file's name.
                            broadcastLoaded(newFilename);
                        }
                    } else if (newFilename.equals(currentFilename) || "".equals(currentFilename))
                    {
                        // Open the cache map that was just loaded
                        openCache(newFilename, true);
                        
                        // If the one just loaded is the one we queued up,
                        // delete it from the queue.
                        if (newFilename.equals(queuedLoad))
                        {
                            queuedLoad = "";
                        }
                        // Stamping a change after opening makes hasUnsavedChanges true, so the
                        // next saveIfChanged writes the opened map back to its file, including
                        // anything merged into it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(newFilename);
                        // Clearing the name allows the same file to be loaded again later.
                        loadingFilename = "";
                    } else if (newFilename.equals(loadingFilename))
                    {
                        // The loaded map stays registered under its name for a later openCache.
                        loadingFilename = "";
                    }
                }
            } else if (BROADCAST_AudioCacheLoader_CANCELLED.equals(action))
            {
                // Cancellations for loads other than the one in flight are ignored.
                String filename = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(loadingFilename))
                    {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if (BROADCAST_AudioCacheLoader_FILE_NOT_FOUND.equals(action))
            {
                final String filename = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // Do nothing, but make sure we don't process this filename again.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename))
                {
                    // A missing file in a plain load is reported through the generic error
                    // broadcast.
                    broadcastError();
                    loadingFilename = "";
                }
            } else if (BROADCAST_AudioCacheLoader_ERROR.equals(action))
            {
                final String filename = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.MERGE_AND_DELETE", false);
                // Unlike FILE_NOT_FOUND, a failed merge load leaves no not-found mark.
                if (mergeAndDelete)
                {
                    // Do nothing.
                } else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Listen for known saver broadcasts.
     * 
     * @see AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends
        BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (BROADCAST_AudioCacheSaver_SAVED.equals(action))
            {
                final String capturedSavingFilename = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME");
                // A save that was replaced by a later one no longer matches savingFilename and is
                // ignored.
                if (capturedSavingFilename != null && capturedSavingFilename.equals(savingFilename))
                {
                    // hasUnsavedChanges uses a strict greater-than, so a change stamped in the
                    // same millisecond as the save's start counts as saved. For example, a save
                    // starting at 5200, a change at 5200 and a later SAVED give lastSaveTime 5200
                    // and no unsaved changes.
                    lastSaveTime = savingStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME", capturedSavingFilename);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFilename = "";
                    // A load queued behind the save starts once the save ends; the same happens
                    // after a cancelled or failed save below.
                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        startLoading(queuedLoad);
                        // Cleared here as well, because startLoading leaves it set when that file
                        // is already loading.
                        queuedLoad = "";
                    }
                }
            } else if (BROADCAST_AudioCacheSaver_CANCELLED.equals(action))
            {
                String filename = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save does not update lastSaveTime, so its changes still count as
                    // unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        startLoading(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if (BROADCAST_AudioCacheSaver_ERROR.equals(action))
            {
                String filename = intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A failed save does not update lastSaveTime either, so the next saveIfChanged
                    // tries again.
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        startLoading(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Stores the mark in the app-private AUDIO_CACHE_PREFERENCES file, so it survives restarts;
     * apply writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // mark the file as not found
                    editor.putBoolean(PREF_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or for a name that was never marked. A null filename is not
     * accepted, since its length is read first.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean result = false;

        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                result = prefs.getBoolean(PREF_NOT_FOUND + filename, false);
            }
        }

        return result;
    }
}
