/*
 * Drives the playlist manager service under Robolectric: each start is built, its IntentService
 * worker looper idled, and the service destroyed. setUp records every manager broadcast in
 * received. The tests then check the broadcast extras and the status the manager leaves in its
 * preferences. The last test opens the screen with a track list that includes a remote track and
 * runs every manager start the screen makes, along with the starts its broadcasts lead to.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import static com.jalsalix.ardila.offline.galerindro.inc.Audio535068_PlaylistManager.getLastPlaylist;
import static com.jalsalix.ardila.offline.galerindro.inc.Audio535068_PlaylistManager.getStatus;
import static com.jalsalix.ardila.offline.galerindro.inc.Audio535068_PlaylistManager.setLastPlaylist;
import static org.junit.Assert.assertEquals;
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
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's intents and the screen's expandable playlist path. */
@RunWith(RobolectricTestRunner.class)
public class Audio535068PlaylistManagerTest {

    /**
     * Actions are NS + "action.X" and broadcasts NS + "broadcast.X"; intent(), last() and setUp
     * all build names this way.
     */
    static final String NS = Audio535068_PlaylistManager.getActionPrefix();
    /**
     * A literal key prefix, so it has to match the names the manager uses for its extras.
     */
    static final String EXTRA = "com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.";
    static final String FILE = "Audio535068_playlist.json";
    /**
     * The part before the slash is what the loaded playlist's folder is checked against in the
     * round-trip test.
     */
    static final String ID = "Audio535068/playlist_974272_647135_535068";
    /**
     * The second track in both sample() and remoteTracks, so the screen's list and the saved list
     * hold the same remote item.
     */
    static final String REMOTE = "http://127.0.0.1:9/remote.mp3";

    private Application app;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Every matching broadcast, in arrival order; tests clear it when only a later step's answers
     * should count.
     */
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
        // The last playlist is static state, so each test starts with none rather than one left by
        // an earlier test.
        setLastPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(NS + "broadcast." + name);
        // The filter lists CATEGORY_DEFAULT so broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Screens the test already closed are taken out of the list, so none is destroyed twice.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Intent intent(String action, String filename) {
        // An explicit component, so buildService and the manager both get the same action; CANCEL
        // is built with a null filename and so carries no FILENAME extra.
        Intent intent = new Intent(NS + "action." + action, null, RuntimeEnvironment.getApplication(), Audio535068_PlaylistManager.class);
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** The live IntentService worker loopers (one per created manager not yet destroyed). */
    private static List<Looper> workers() {
        List<Looper> workers = new ArrayList<Looper>();
        // IntentService names its thread "IntentService[...]"; a destroyed manager's looper has
        // quit and its thread has ended, so only managers still alive are found.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().isAlive() && looper.getThread().getName().startsWith("IntentService["))
                workers.add(looper);
        return workers;
    }

    /** Waits until the workers have handled what they were given, then delivers the broadcasts. */
    private static void idle() {
        // Workers go first, because the broadcasts they send are delivered on the main looper,
        // which is idled afterwards.
        for (Looper worker : workers())
            shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part for one start: a new instance, onCreate, onStartCommand, the worker, onDestroy. */
    private static void run(Class<? extends Audio535068_PlaylistManager> cls, Intent intent) {
        // create() starts the worker thread, and startCommand queues the intent on it with start
        // id 1.
        ServiceController<?> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        idle();
        // Destroying quits the worker looper, so the next workers() call no longer finds this
        // manager.
        controller.destroy();
    }

    private static void run(Intent intent) {
        run(Audio535068_PlaylistManager.class, intent);
    }

    private Intent last(String broadcast) {
        // Keeps the latest match, and answers null when no broadcast of that action arrived.
        Intent found = null;
        for (Intent intent : received)
            if ((NS + "broadcast." + broadcast).equals(intent.getAction()))
                found = intent;
        return found;
    }

    private PlaylistStatus status() {
        return getStatus(app);
    }

    private static Playlist sample() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Tones");
        expander.playMode = Playlist.PlayMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // One item of each type; the item arrays carry no album or year, so item 1 gets them
        // afterwards to prove they survive the file.
        Playlist playlist = expander.expand(new String[]{"tone1.wav", REMOTE, "icy://127.0.0.1:9/live"},
                new String[]{"Low", "Remote", "Live"}, new String[]{"a", "b", "c"},
                new String[]{"BUNDLED", "REMOTE", "LIVE_STREAM"}).build();
        playlist.items.get(1).album = "Album";
        playlist.items.get(1).year = "1999";
        // With SHUFFLE the playlist has a shuffle order, and both it and current index 2 must come
        // back unchanged.
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void saveThenLoadKeepsItemsModesAndShuffleOrder() {
        Playlist saved = sample();
        setLastPlaylist(saved);
        run(intent("SAVE", FILE));
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so the loaded playlist can only come from the file.
        setLastPlaylist(null);
        run(intent("LOAD", FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(ID, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getLastPlaylist();
        // A new instance with the same content, proving LOAD rebuilt it rather than reusing the
        // one in memory.
        assertTrue(loaded != saved && loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        AudioItem remote = loaded.getItem(1);
        assertEquals(Arrays.asList("b", "Album", null, "1999"), Arrays.asList(remote.description, remote.album, remote.artist, remote.year));
        assertEquals(Playlist.PlayMode.SHUFFLE, loaded.playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio535068", loaded.folder);
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        setLastPlaylist(sample());
        run(intent("SAVE", FILE));
        // Sleeping 20 ms before a load with a 10 ms maximum age makes the file older than allowed.
        Thread.sleep(20);
        // Cleared so last() reads the load's answer and not the save's.
        received.clear();

        run(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anAbsentFileIsNotFound() {
        run(intent("LOAD", FILE));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aMalformedFileOrNothingToSaveIsAnError() throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // JSON cut off inside the items array, so the file exists but cannot be parsed.
            out.write("{\"timestamp\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        run(intent("LOAD", FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // A file that cannot be read is reported like a missing one, so the screen expands the list again.
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(getLastPlaylist());

        // After the failed load there is no last playlist, which makes SAVE fail.
        run(intent("SAVE", FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsALoadOrAnExpansionWaitingOnTheWorker() {
        setLastPlaylist(sample());
        run(intent("SAVE", FILE));
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            received.clear();
            // create() alone starts the worker, so workers() can find and pause it before any
            // intent is queued.
            ServiceController<Audio535068_PlaylistManager> controller = Robolectric.buildService(Audio535068_PlaylistManager.class, intent(action, FILE)).create();
            // The worker is held, so the cancel reaches onStartCommand before the intent is handled.
            List<Looper> workers = workers();
            for (Looper worker : workers)
                shadowOf(worker).pause();
            controller.startCommand(0, 1);
            // The cancel is sent as start id 2 while the first intent still waits on the paused
            // worker.
            controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
            for (Looper worker : workers)
                shadowOf(worker).unPause();
            idle();
            controller.destroy();

            // Builds the expected name from the action: "LOAD" gives "CANCELLED_LOADING", "EXPAND"
            // gives "CANCELLED_EXPANDING".
            String cancelled = "CANCELLED_" + action + "ING";
            assertEquals(PlaylistStatus.valueOf(cancelled), status());
            // One error broadcast, the cancellation, and no result.
            assertEquals(1, received.size());
            assertEquals(cancelled, last("ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void anExpandableListIsExpandedSavedAndLoadedOnTheNextStart() {
        // Both services must be bound before the screen opens, since setup() reaches the screen's
        // bindService calls.
        bind(AudioService.class, "com.jalsalix.ardila.offline.galerindro.inc.audio.action.START");
        bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        RemoteScreen first = open();
        assertTrue(Playlist.isExpandable(first));
        // No file exists yet, so LOAD answers NOT_FOUND and the screen answers that broadcast by
        // starting EXPAND, whose result is saved.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runStartedManagers());
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertTrue(last("PLAYLIST_EXPANDED") != null && last("PLAYLIST_SAVED") != null);
        assertEquals(PlaylistStatus.SAVED, status());
        // Only the two tracks from remoteTracks are shown, not the three of sample().
        assertEquals(Arrays.asList("Low", "Remote"), shownTitles(first));
        screens.remove(0).pause().stop().destroy();
        // Closing the screen starts one more SAVE.
        assertEquals(Arrays.asList("SAVE"), runStartedManagers());

        received.clear();
        RemoteScreen next = open();
        // This time the saved file loads, so no EXPAND runs; the SAVE comes after the load.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runStartedManagers());
        assertTrue(last("PLAYLIST_LOADED") != null && last("PLAYLIST_EXPANDED") == null);
        assertEquals(Arrays.asList("Low", "Remote"), shownTitles(next));

        // The menu's refresh expands again, its item showing progress until PLAYLIST_EXPANDED.
        MenuItem refresh = shadowOf(next).getOptionsMenu().findItem(R.id.refresh);
        next.onOptionsItemSelected(refresh);
        // While the expansion is pending, the refresh item's action view is a ProgressBar; it is
        // cleared once the expansion's broadcast arrives.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertEquals(Arrays.asList("EXPAND"), runStartedManagers());
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    /** Android's part of the screen's bindService. */
    private void bind(Class<? extends Service> cls, String action) {
        // The binder comes from a separately created instance and is registered for that exact
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), Robolectric.buildService(cls).create().get().onBind(null));
    }

    private RemoteScreen open() {
        ActivityController<RemoteScreen> screen = Robolectric.buildActivity(RemoteScreen.class);
        screens.add(screen);
        // setup() takes the screen through create, start and resume, so its onCreate starts and
        // bindService calls have run on return.
        return screen.setup().get();
    }

    /** Runs the manager starts the screen makes (also those its broadcasts lead to); their actions. */
    private List<String> runStartedManagers() {
        List<String> actions = new ArrayList<String>();
        // Idling the main looper first runs any posted work that starts services before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Each run() delivers broadcasts, which can make the screen start another manager; the
        // loop picks those up until no start is left.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Starts of other services are taken from the queue and dropped.
            if (Audio535068_PlaylistManager.class.getName().equals(started.getComponent().getClassName())) {
                actions.add(started.getAction().substring((NS + "action.").length()));
                // Run as RemoteManager so the manager reads the same track list as RemoteScreen.
                run(RemoteManager.class, started);
            }
        }
        return actions;
    }

    private static List<String> shownTitles(Audio535068 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Reads the adapter's playlist, which is what the list shows.
        Playlist shown = ((AudioListAdapter) list.getAdapter()).playlist;
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < shown.size(); i++)
            titles.add(shown.getItem(i).title);
        return titles;
    }

    /** Resources answering a list with a remote track (built as the framework builds a context's). */
    static Resources remoteTracks(Resources base) {
        Resources resources = new Resources(base.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                // Four array ids are answered with the two-track list; any other id goes to the
                // base resources.
                return id == R.array.Audio535068_track_files ? new String[]{"tone1.wav", REMOTE}
                        : id == R.array.Audio535068_track_titles ? new String[]{"Low", "Remote"}
                        : id == R.array.Audio535068_track_descriptions ? new String[]{"bundled", "remote"}
                        : id == R.array.Audio535068_track_types ? new String[]{"BUNDLED", "REMOTE"}
                        : super.getStringArray(id);
            }
        };
        // Gives the subclass the base implementation, so every lookup it does not override behaves
        // as before.
        resources.setImpl(base.getImpl());
        return resources;
    }

    /** The screen with a track list that holds a remote track. */
    public static class RemoteScreen extends Audio535068 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Wrapped once and then reused, so every call returns the same Resources.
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
