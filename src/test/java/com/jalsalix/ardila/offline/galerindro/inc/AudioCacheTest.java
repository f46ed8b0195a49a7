/*
 * Robolectric tests for the audio cache service. They cover downloading from a local HTTP server,
 * playing the cached file, deleting it, cancelling a download, refusing a wrong content type and
 * resetting progress. They also cover merging an older cache file, saving and loading through
 * started services, and recording a download in a cache file other than the current one. setUp
 * clears the static map registry, starts a loopback HTTP server and records every cache broadcast
 * in arrival order. Background work is waited for through await. await does the platform's part of
 * startService: it delivers each started intent to a single controller per service class, idles
 * the main looper and polls a condition.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Body of every normal response: 40000 zero bytes. Its length is the declared Content-Length,
     * and downloaded files are compared with it byte for byte.
     */
    private static final byte[] SONG = new byte[40000];
    /**
     * Prefix shared by every action and extra name the app uses, so tests build names as NS plus a
     * suffix.
     */
    private static final String NS = "com.jalsalix.ardila.offline.galerindro.inc.";
    private Application app;
    private HttpServer server;
    /**
     * Written by the server thread on each request, so it holds the Accept header of the latest
     * request and is only read after an await.
     */
    private String acceptHeader;
    /**
     * One controller per service class, filled by bindable, cacheService and await, so repeated
     * starts reach the same instance as they would on a device.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Every recorded cache broadcast in the order received; last() searches it from its end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;
    private Audio535068 screen;
    /**
     * Incremented for each start that await delivers, so each startCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The registry of cache maps is static: each test starts without the maps of the last.
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 1000 ms duration, so the media player shadow can prepare
        // cached files and URLs without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves requests in parallel, so a slow body does not hold up later
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // Paths ending in .html are served as text/html, the type the refused-mime test
            // expects to be rejected; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean slow = path.startsWith("/slow");
            exchange.sendResponseHeaders(200, slow ? 1000000 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For /slow paths, 1000 chunks of 1000 bytes go out 20 ms apart, about 20 seconds,
                // which leaves time to see DOWNLOADING and cancel it.
                for (int sent = 0; slow && sent < 1000000; sent += 1000) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
                out.write(SONG);
            } catch (Exception clientLeft) {
                // The downloader hung up.
            }
        });
        server.start();
        // Registered on the local broadcast manager, which delivers through the main looper, so
        // broadcasts arrive when await idles it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Prefixes each short action with NS and adds the default category.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(NS + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Android's part of startService: every recorded start reaches the one instance of its service. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void await(BooleanSupplier condition) throws Exception {
        // Up to 500 rounds with a 20 ms sleep each, roughly ten seconds plus the work done, before
        // the test fails.
        for (int n = 0; n < 500; n++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class cls = Class.forName(intent.getComponent().getClassName());
                // Playlist manager starts are drained and dropped, because openScreen sets the
                // last playlist and sends its broadcast itself.
                if (cls != Audio535068_PlaylistManager.class) {
                    // Controllers made by bindable are found here, so a start reaches the same
                    // instance the screen is bound to.
                    ServiceController<?> controller = services.computeIfAbsent(cls, c -> Robolectric.buildService((Class) c).create());
                    controller.withIntent(intent).startCommand(0, ++startId);
                }
            }
            // Idling runs posted work and queued local broadcasts before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Creates the service, keeps its controller for await, and has bindService with this action
     * and class return the service's own binder.
     */
    private <T extends Service> T bindable(Class<T> cls, String action) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.put(cls, controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), controller.get().onBind(null));
        return controller.get();
    }

    /**
     * Returns the single cache service instance, creating it without any binding when no test step
     * has yet.
     */
    private AudioCacheService cacheService() {
        return (AudioCacheService) services.computeIfAbsent(AudioCacheService.class,
                c -> Robolectric.buildService(AudioCacheService.class).create()).get();
    }

    /** The screen bound to both services, given a playlist of remote tracks the way the manager does. */
    private void openScreen(String... paths) throws Exception {
        // Both services are made bindable before the activity is built, so the binds made during
        // setup find them.
        cache = bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        bindable(AudioService.class, NS + "audio.action.START");
        screen = Robolectric.buildActivity(Audio535068.class).setup().get();
        String[] urls = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = url(paths[i]);
            types[i] = "REMOTE";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio535068/remote", "Remote");
        expander.setTracks(urls, urls, urls, types);
        // The playlist is stored where the manager keeps its last one, then announced with the
        // broadcast the screen listens for.
        Audio535068_PlaylistManager.setLastPlaylist(expander.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NS + "Audio535068.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        // Ready once the cache has opened "audio_cache.dat" and the list shows one row per path.
        await(() -> "audio_cache.dat".equals(cache.currentFilename) && ((ViewGroup) screen.findViewById(R.id.recycler)).getChildCount() == paths.length);
    }

    /**
     * Keeps the latest matching broadcast; returns null when none with that action arrived.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = intent.getAction().equals(NS + "AudioCache.broadcast." + broadcast) ? intent : found;
        }
        return found;
    }

    /** The entry of this group in the row's context menu, or null when the row does not offer it. */
    private MenuItem entry(int row, int group) {
        // A new menu is built on each call, so its entries follow the row's current cache state.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int row, int group) {
        MenuItem item = entry(row, group);
        assertNotNull("group " + group + " offered on row " + row, item);
        screen.onContextItemSelected(item);
    }

    @Test
    public void downloadCachesTheFileDownloadAndPlayPlaysItAndDeleteRemovesIt() throws Exception {
        openScreen("/a.mp3", "/b.mp3");
        String a = url("/a.mp3");
        // Before any download, row 0 offers group 14 and not group 15.
        assertNull(entry(0, 15));
        assertNotNull(entry(0, 14));
        // Choosing group 12 on row 0 starts the download awaited on the next line.
        select(0, 12);
        await(() -> cache.isCached(a));
        File file = new File(cache.getCachePath(a));
        // The file lands under Audio535068/cache on external storage, named after the last segment
        // of the URL path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Audio535068/cache/a.mp3"), file);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);
        // Once cached, row 0 shows 15 in place of 14, adds 19, and drops 11 and 12, while row 1,
        // still uncached, keeps 12.
        assertNull(entry(0, 14));
        assertNotNull(entry(0, 15));
        assertNotNull(entry(0, 19));
        assertNull(entry(0, 11));
        assertNull(entry(0, 12));
        assertNotNull(entry(1, 12));
        // A request for the file already on disk starts no download and leaves the foreground.
        assertTrue(cache.download(a));
        assertTrue(shadowOf(cache).isForegroundStopped());

        String b = url("/b.mp3");
        // Group 11 on row 1 ends with b both cached and playing from its file rather than
        // streaming.
        select(1, 11);
        AudioService player = (AudioService) services.get(AudioService.class).get();
        await(() -> player.getCurrentItem() != null && b.equals(player.getCurrentItem().url));
        assertTrue(cache.isCached(b));
        assertFalse(player.isStreaming());

        // Group 19 deletes the file; the DELETED broadcast carries the removed path in the TO_PATH
        // extra.
        select(0, 19);
        await(() -> !cache.isCached(a));
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(NS + "extra.TO_PATH"));
        assertNull(entry(0, 19));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        openScreen("/slow.mp3");
        String slow = url("/slow.mp3");
        // Group 13 is offered only while a download runs, before and after it is absent.
        assertNull(entry(0, 13));
        select(0, 12);
        // The slow body keeps the item in DOWNLOADING long enough for the cancel to land
        // mid-transfer.
        await(() -> cache.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        select(0, 13);
        await(() -> cache.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(slow));
        // The partly written file is gone as well as the cached flag.
        assertFalse(new File(cache.getCachePath(slow)).exists());
        assertNull(entry(0, 13));
    }

    @Test
    public void refusedMimeTypeIsReportedAndLeavesNoFile() throws Exception {
        openScreen("/page.html");
        String page = url("/page.html");
        select(0, 12);
        await(() -> cache.getItem(page).status == CacheItem.Status.ERROR);
        // The message names the media type without its parameter: "text/html; charset=utf-8" is
        // reported as text/html.
        assertEquals("Unacceptable file type: text/html", last("ERROR").getStringExtra(NS + "extra.ERROR_MESSAGE"));
        assertEquals(page, last("ERROR").getStringExtra(NS + "extra.FILE"));
        assertFalse(new File(cache.getCachePath(page)).exists());
    }

    @Test
    public void stopAndResetClearsTheStoredProgress() throws Exception {
        openScreen("/a.mp3", "/b.mp3");
        String b = url("/b.mp3");
        // A paused item with 5000 stored; group 18 on row 1 resets progress at once, so no await
        // is needed.
        cache.setStatus(b, CacheItem.Status.PAUSED);
        cache.setProgress(b, 5000);
        select(1, 18);
        assertEquals(0, cache.getItem(b).progress);
    }

    @Test
    public void bindingOpensAudioCacheAndMergesAndDeletesTheScreensCacheFile() throws Exception {
        // An older map saved in the app's private files under the screen's file name, holding one
        // cached entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename("http://x/old.mp3", "old.mp3");
        old.setCached("http://x/old.mp3", true);
        old.save(app, "Audio535068_cache.dat");
        openScreen("/a.mp3");
        // After binding, the old entry is merged into the current map, the old file is deleted,
        // marked not found and dropped from the registry.
        await(() -> cache.isCached("http://x/old.mp3"));
        await(() -> !app.getFileStreamPath("Audio535068_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio535068_cache.dat"));
        assertNull(AudioCacheService.getMap("Audio535068_cache.dat"));
        assertEquals("audio_cache.dat", cache.currentFilename);
    }

    @Test
    public void saveAndLoadIntentsRoundTripTheMapThroughTheSaverAndLoader() throws Exception {
        AudioCacheService service = cacheService();
        service.currentFilename = "x.dat";
        // The filename is set before ACTION_START so the service works on x.dat.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_START), 0, 1);
        service.setStatus("http://x/s.mp3", CacheItem.Status.DOWNLOADED);
        service.cacheMap.setFilename("http://x/s.mp3", "s.mp3");
        service.setMarked("http://x/s.mp3", true);
        // The save is done by AudioCacheSaver, started through startService and delivered by
        // await; it runs in the foreground with the cache notification id.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
        await(() -> !broadcasts.isEmpty());
        assertEquals(NS + "AudioCache.broadcast.SAVED", broadcasts.get(0).getAction());
        assertEquals(R.id.audio_cache_notification,
                shadowOf((Service) services.get(AudioCacheSaver.class).get()).getLastForegroundNotificationId());

        // An empty map, and x.dat removed from the registry, so the load must read the file
        // written by the save.
        service.cacheMap = new AudioCacheMap(null);
        AudioCacheService.registerMap("x.dat", null);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 3);
        await(() -> broadcasts.size() == 2);
        assertEquals(NS + "AudioCache.broadcast.LOADED", broadcasts.get(1).getAction());
        assertTrue(service.isCached("http://x/s.mp3"));
        // The cache path is rebuilt from the stored filename under the cache directory.
        assertTrue(service.getCachePath("http://x/s.mp3").endsWith("/cache/s.mp3"));
    }

    @Test
    public void aChangeWhileASaveIsInFlightIsSavedNext() throws Exception {
        AudioCacheService service = cacheService();
        service.currentFilename = "x.dat";
        service.setStatus("http://x/s.mp3", CacheItem.Status.DOWNLOADED);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        // The short sleep lets the first save begin before the status changes, so the change
        // arrives while that save is in flight.
        Thread.sleep(5);
        service.setStatus("http://x/s.mp3", CacheItem.Status.PAUSED);
        await(() -> broadcasts.size() == 1);
        // With ONLY_IF_CHANGED the second save still runs and broadcasts SAVED, because the PAUSED
        // change came after the first save began.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        await(() -> broadcasts.size() == 2);
        assertEquals(NS + "AudioCache.broadcast.SAVED", broadcasts.get(1).getAction());
    }

    @Test
    public void loadIntentOpensTheNamedFileWhenNoneIsCurrent() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFilename("http://x/y.mp3", "y.mp3");
        saved.setCached("http://x/y.mp3", true);
        saved.save(app, "y.dat");
        AudioCacheService service = cacheService();
        // With no current file, the FILENAME extra names the file to open.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "y.dat"), 0, 1);
        await(() -> !broadcasts.isEmpty());
        assertEquals(NS + "AudioCache.broadcast.LOADED", broadcasts.get(0).getAction());
        assertEquals("y.dat", service.currentFilename);
        assertTrue(service.isCached("http://x/y.mp3"));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        AudioCacheService service = cacheService();
        service.currentFilename = "other.dat";
        String a = url("/a.mp3");
        // The download is requested while other.dat is current.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(NS + "extra.FROM_URI", a), 0, 1);
        // The cache is switched before the download runs.
        service.currentFilename = "audio_cache.dat";
        service.cacheMap = new AudioCacheMap(null);
        await(() -> !broadcasts.isEmpty());
        assertEquals(NS + "AudioCache.broadcast.DOWNLOADED", broadcasts.get(0).getAction());
        // The finished download is written to other.dat on disk and its registered map, not to the
        // new current map.
        assertFalse(service.isTracked(a));
        assertTrue(AudioCacheMap.load(app, "other.dat").isCached(a));
        assertTrue(new File(AudioCacheService.getMap("other.dat").getCachePath(a)).exists());
    }

    @Test
    public void deleteIntentReportsAFileThatCannotBeDeleted() throws Exception {
        AudioCacheService service = cacheService();
        service.setMarked("http://x/d.mp3", true);
        service.cacheMap.setFilename("http://x/d.mp3", "d.mp3");
        // A directory with a child sits at the cache path, so deleting the path fails; the error
        // names that path and the entry stays cached.
        File stuck = new File(service.getCachePath("http://x/d.mp3"), "inside");
        assertTrue(stuck.mkdirs());
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(NS + "extra.FROM_URI", "http://x/d.mp3"), 0, 1);
        await(() -> !broadcasts.isEmpty());
        assertEquals("Unable to delete " + stuck.getParent(), broadcasts.get(0).getStringExtra(NS + "extra.ERROR_MESSAGE"));
        assertTrue(service.isCached("http://x/d.mp3"));
    }
}
