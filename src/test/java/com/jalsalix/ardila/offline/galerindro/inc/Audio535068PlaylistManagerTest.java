package com.jalsalix.ardila.offline.galerindro.inc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 4: the playlist manager's intents and the screen's expandable playlist path. */
@RunWith(RobolectricTestRunner.class)
public class Audio535068PlaylistManagerTest {

    static final String NS = Audio535068_PlaylistManager.getActionPrefix();
    static final String EXTRA = "com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.";
    static final String FILE = "Audio535068_playlist.json";
    static final String ID = "Audio535068/playlist_974272_647135_535068";
    static final String REMOTE = "http://127.0.0.1:9/remote.mp3";

    private Application app;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio535068_PlaylistManager.setLastPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(NS + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Intent intent(String action, String filename) {
        Intent intent = new Intent(NS + "action." + action, null, RuntimeEnvironment.getApplication(), Audio535068_PlaylistManager.class);
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** Waits until the IntentService worker has handled what it was given, then delivers the broadcasts. */
    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                    && looper.getThread().getName().startsWith("IntentService["))
                shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part for one start: a new instance, onCreate, onStartCommand, the worker, onDestroy. */
    private static void run(Class<? extends Audio535068_PlaylistManager> cls, Intent intent) {
        ServiceController<? extends Audio535068_PlaylistManager> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        idle();
        controller.destroy();
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : received)
            if ((NS + "broadcast." + broadcast).equals(intent.getAction()))
                found = intent;
        return found;
    }

    private PlaylistStatus status() {
        return Audio535068_PlaylistManager.getStatus(app);
    }

    private static Playlist sample() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Tones");
        expander.playMode = Playlist.PlayMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = expander.expand(new String[]{"tone1.wav", REMOTE, "icy://127.0.0.1:9/live"},
                new String[]{"Low", "Remote", "Live"}, new String[]{"a", "b", "c"},
                new String[]{"BUNDLED", "REMOTE", "LIVE_STREAM"}).build();
        playlist.items.get(1).album = "Album";
        playlist.items.get(1).year = "1999";
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void saveThenLoadKeepsItemsModesAndShuffleOrder() {
        Playlist saved = sample();
        Audio535068_PlaylistManager.setLastPlaylist(saved);
        run(Audio535068_PlaylistManager.class, intent("SAVE", FILE));
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        Audio535068_PlaylistManager.setLastPlaylist(null);
        run(Audio535068_PlaylistManager.class, intent("LOAD", FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(ID, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio535068_PlaylistManager.getLastPlaylist();
        assertTrue(loaded != saved && loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        AudioItem remote = loaded.getItem(1);
        assertEquals(Arrays.asList("b", "Album", null, "1999"), Arrays.asList(remote.description, remote.album, remote.artist, remote.year));
        assertEquals(Playlist.PlayMode.SHUFFLE, loaded.playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio535068", loaded.folder);
        assertEquals(AudioService.State.Stopped, loaded.playerState);
    }

    @Test
    public void aFileOlderThanOneDayIsStale() throws Exception {
        Audio535068_PlaylistManager.setLastPlaylist(sample());
        run(Audio535068_PlaylistManager.class, intent("SAVE", FILE));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        write(json.toString());
        received.clear();

        run(Audio535068_PlaylistManager.class, intent("LOAD", FILE));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(last("PLAYLIST_LOADED"));
    }

    @Test
    public void anAbsentFileIsNotFound() {
        run(Audio535068_PlaylistManager.class, intent("LOAD", FILE));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aMalformedFileOrNothingToSaveIsAnError() throws Exception {
        write("{\"timestamp\": 1, \"items\": [");
        run(Audio535068_PlaylistManager.class, intent("LOAD", FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // A file that cannot be read is reported like a missing one, so the screen expands the list again.
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio535068_PlaylistManager.getLastPlaylist());

        run(Audio535068_PlaylistManager.class, intent("SAVE", FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.filename = ID;
        Audio535068_PlaylistManager.setLastPlaylist(base.build());
        Intent expand = intent("EXPAND", FILE);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio535068_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio535068_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio535068_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio535068_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(Audio535068_PlaylistManager.class, expand);

        assertEquals(ID, last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio535068_PlaylistManager.getLastPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio535068_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[2], expanded.getItem(2).title);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Audio535068", expanded.folder);
        assertEquals(0, expanded.getCurrentIndex());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsALoadWaitingOnTheWorker() {
        Audio535068_PlaylistManager.setLastPlaylist(sample());
        run(Audio535068_PlaylistManager.class, intent("SAVE", FILE));
        received.clear();

        ServiceController<Audio535068_PlaylistManager> controller = Robolectric.buildService(Audio535068_PlaylistManager.class, intent("LOAD", FILE)).create();
        List<Looper> workers = new ArrayList<Looper>();
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().isAlive() && looper.getThread().getName().startsWith("IntentService["))
                workers.add(looper);
        for (Looper worker : workers)
            shadowOf(worker).pause();
        controller.startCommand(0, 1);
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        for (Looper worker : workers)
            shadowOf(worker).unPause();
        idle();
        controller.destroy();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(last("PLAYLIST_LOADED"));
    }

    @Test
    public void anExpandableListIsExpandedSavedAndLoadedOnTheNextStart() {
        bind(AudioService.class, "com.jalsalix.ardila.offline.galerindro.inc.audio.action.START");
        bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        RemoteScreen first = open();
        assertTrue(Playlist.isExpandable(first));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runStartedManagers());
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertTrue(last("PLAYLIST_EXPANDED") != null && last("PLAYLIST_SAVED") != null);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Arrays.asList("Low", "Remote"), shownTitles(first));
        screens.remove(0).pause().stop().destroy();
        assertEquals(Arrays.asList("SAVE"), runStartedManagers());

        received.clear();
        RemoteScreen next = open();
        assertEquals(Arrays.asList("LOAD", "SAVE"), runStartedManagers());
        assertTrue(last("PLAYLIST_LOADED") != null && last("PLAYLIST_EXPANDED") == null);
        assertEquals(Arrays.asList("Low", "Remote"), shownTitles(next));

        // The menu's refresh expands again, its item showing progress until PLAYLIST_EXPANDED.
        MenuItem refresh = shadowOf(next).getOptionsMenu().findItem(R.id.refresh);
        next.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertEquals(Arrays.asList("EXPAND"), runStartedManagers());
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    /** Android's part of the screen's bindService: the service created and its binder handed over. */
    private void bind(Class<? extends Service> cls, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), Robolectric.buildService(cls).create().get().onBind(null));
    }

    private RemoteScreen open() {
        ActivityController<RemoteScreen> screen = Robolectric.buildActivity(RemoteScreen.class);
        screens.add(screen);
        return screen.setup().get();
    }

    /** Runs every manager start the screen made (and those its broadcasts lead to); their actions in order. */
    private List<String> runStartedManagers() {
        List<String> actions = new ArrayList<String>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (Audio535068_PlaylistManager.class.getName().equals(started.getComponent().getClassName())) {
                actions.add(started.getAction().substring((NS + "action.").length()));
                run(RemoteManager.class, started);
            }
        }
        return actions;
    }

    private static List<String> shownTitles(Audio535068 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        Playlist shown = ((AudioListAdapter) list.getAdapter()).playlist;
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < shown.size(); i++)
            titles.add(shown.getItem(i).title);
        return titles;
    }

    private void write(String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The screen's resources, answering a track list with a remote track for the four track-array ids.
     * Built as the framework builds a context's Resources (its class loader, the shared ResourcesImpl),
     * so drawables inflate as usual.
     */
    static Resources remoteTracks(Resources base) {
        Resources resources = new Resources(base.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.Audio535068_track_files)
                    return new String[]{"tone1.wav", REMOTE};
                if (id == R.array.Audio535068_track_titles)
                    return new String[]{"Low", "Remote"};
                if (id == R.array.Audio535068_track_descriptions)
                    return new String[]{"bundled", "remote"};
                if (id == R.array.Audio535068_track_types)
                    return new String[]{"BUNDLED", "REMOTE"};
                return super.getStringArray(id);
            }
        };
        resources.setImpl(base.getImpl());
        return resources;
    }

    /** The screen with a track list that holds a remote track. */
    public static class RemoteScreen extends Audio535068 {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null)
                resources = remoteTracks(super.getResources());
            return resources;
        }
    }

    /** The manager reading the same track list as RemoteScreen. */
    public static class RemoteManager extends Audio535068_PlaylistManager {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null)
                resources = remoteTracks(super.getResources());
            return resources;
        }
    }
}
