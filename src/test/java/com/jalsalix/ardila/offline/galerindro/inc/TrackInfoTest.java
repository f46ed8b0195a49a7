/*
 * Exercises Audio535068's track-info dialog, sharing and recreation, plus the static Shoutcast
 * parsing, with each test starting a screen through Screen. Every AsyncTask the screen starts is
 * held in tasks instead of running. A test can therefore assert on the progress dialog first and
 * then run the lookups itself with runTasks. Bundled tracks get their metadata from Robolectric's
 * shadow retriever, registered by asset offset, while live streams query a loopback HttpServer
 * whose answer the status field switches. After each test the server is stopped and the shadow
 * data sources are reset, so the next test starts without them.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info (bundled file, live stream, failure fallback), share, recreation, and 7.html parsing. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Action arguments passed to Screen.select after a row index: TRACK_INFO opens the info lookup
     * and SHARE builds the share text.
     */
    private static final int TRACK_INFO = 6, SHARE = 4;
    /**
     * Expected multi-line texts join their lines with the JVM's separator; for example, "Radio",
     * two separators, then the song title.
     */
    private static final String EOL = System.getProperty("line.separator");

    /**
     * Executor runnables in submission order, filled by holdTasks and drained by runTasks.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    /**
     * Counts every request the loopback server receives, whatever its path or answer.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The test writes this and the HttpServer's own thread reads it, hence volatile. A value of
     * 200 serves the status page; any other value is sent as the response code with no body.
     */
    private volatile int status = 200;
    private HttpServer server;

    @Before
    public void holdTasks() {
        // Lookups wait here until the test runs them, as a background thread would run them later.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void stopServer() {
        // Only tests that call streamUrl create a server.
        if (server != null) {
            server.stop(0);
        }
        // Drops the file-descriptor transform and the data sources set by metadataForFirstTone.
        DataSource.reset();
    }

    private void runTasks() {
        // The queue is checked again on every pass, so a task that submits another while running
        // also gets run, in order.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        Screen.idle();
    }

    /** A Shoutcast server on loopback answering 7.html with the status, or with this.status. */
    private String streamUrl() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: only /7.html with status 200 gets the body, and a 200 on
        // any other path gets an empty reply.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Fields in parse order: 5 current listeners, status 1, 9 peak, 100 max, 4 unique, 128
            // kbps, then the rest as the song title, its comma and the &amp; entity included.
            byte[] body = "<html><body>5,1,9,100,4,128,Song, with comma &amp; more</body></html>".getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/7.html") && status == 200;
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(found ? 200 : status, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // getStatusUrl maps a stream URL to the same host and port with /7.html, the only path
        // that gets the body.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The decoder's answer for the first bundled tone. */
    private static void metadataForFirstTone(Audio535068 screen) throws IOException {
        // Robolectric keys a descriptor-based data source by this string. Metadata registered
        // under "asset@" plus the tone's start offset therefore answers a lookup that opens that
        // asset by its descriptor and offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio535068/tone1.wav");
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        // Only the offset was needed.
        afd.close();
        // No artist is registered, which is why the first test expects the artist section hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Meta title");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
    }

    /** The text of a shown section of the latest (showing) dialog, or null when it is hidden. */
    private static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog was dismissed rather than replaced by a showing one.
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden; a shown view that is not a TextView throws
        // ClassCastException.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsProgressThenItsMetadata() throws IOException {
        Audio535068 screen = Screen.start().get();
        metadataForFirstTone(screen);
        Screen.select(screen, 0, TRACK_INFO);
        // The lookup is still held in tasks, so only the progress dialog can be showing yet.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        runTasks();
        // Running the lookup makes the info dialog the latest dialog.
        assertEquals("Meta title", text(R.id.title_text));
        assertEquals("Album", text(R.id.album_text));
        assertEquals("1999", text(R.id.year_text));
        assertNull(text(R.id.artist_text));
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsStatusThenFallsBackToItsTitleAndIsNotAskedAgain() throws IOException {
        // Entries are written as kind|location|title, the form Screen.hand takes.
        String radio = "LIVE_STREAM|" + streamUrl() + "|Radio";
        Audio535068 screen = Screen.start().get();
        Screen.hand(screen, radio);
        Screen.select(screen, 0, TRACK_INFO);
        runTasks();
        // The title, a blank line, then the song from the status page with &amp; decoded and its
        // comma kept.
        assertEquals("Radio" + EOL + EOL + "Song, with comma & more", text(R.id.title_text));
        // Built from the body's fields: 5 listeners with 4 unique, peak 9, max 100 and 128 kbps.
        assertEquals("Stream is online" + EOL + "Listeners: 5 (4 unique)" + EOL + "Peak listeners: 9" + EOL
                + "Max listeners: 100" + EOL + "Bitrate: 128 kbps", text(R.id.shoutcast_text));

        // A new screen: Robolectric's showDialog prepares a dialog only when it creates it.
        status = 404;
        // From here on the 404 makes the status lookup fail, so the dialog falls back to the
        // entry's own title and the description text.
        screen = Screen.start().get();
        Screen.hand(screen, radio);
        for (int i = 0; i < 2; i++) {
            Screen.select(screen, 0, TRACK_INFO);
            runTasks();
            assertEquals("Radio", text(R.id.title_text));
            assertNull(text(R.id.shoutcast_text));
            assertEquals("About Radio", text(R.id.description_text));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // One request comes from the first screen and one from the first lookup on the new screen;
        // the second selection reached no server.
        assertEquals(2, hits.get());
    }

    @Test
    public void progressDialogWithNothingPendingGivesTheToast() {
        ActivityController<Audio535068> controller = Screen.start();
        // The asset does not exist, and the toast appears without runTasks, so this failure is
        // found during select.
        Screen.hand(controller.get(), "BUNDLED|missing.wav|Missing");
        Screen.select(controller.get(), 0, TRACK_INFO);
        // Two separators, the error line, then the track title.
        assertEquals(EOL + EOL + "Unable to get track info" + EOL + "Missing", ShadowToast.getTextOfLatestToast());
        // The progress dialog outlived its failed lookup: shown again after recreation, it has nothing to look up.
        Screen.recreate(controller);
        assertEquals(EOL + EOL + "Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationRestartsAPendingLookupAndKeepsTheShownDialog() throws IOException {
        ActivityController<Audio535068> controller = Screen.start();
        metadataForFirstTone(controller.get());
        Screen.select(controller.get(), 0, TRACK_INFO);
        // Recreation comes before the held lookup runs, so its result must reach the new activity.
        Screen.recreate(controller);
        runTasks();
        assertEquals("Meta title", text(R.id.title_text));
        // No tasks run after this recreation, so the metadata is kept rather than looked up again.
        Screen.recreate(controller);
        assertEquals("Meta title", text(R.id.title_text));
        assertEquals("Album", text(R.id.album_text));
    }

    @Test
    public void recreationKeepsTheStatusText() {
        ActivityController<Audio535068> controller = Screen.start();
        Intent error = new Intent("com.jalsalix.ardila.offline.galerindro.inc.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.ERROR_MESSAGE", "Stream failed");
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(error);
        // The LocalBroadcastManager stub delivers on the main looper later, so idling here is what
        // lets the screen see the error before recreation.
        Screen.idle();
        Screen.recreate(controller);
        assertEquals("Stream failed", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shareFromTheMenuAndFromRows() {
        Audio535068 screen = Screen.start().get();
        // On a fresh screen the menu shares the first track's title.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to " + Screen.titleOf(screen, 0), Screen.sharedText(screen));

        Playlist playlist = Screen.hand(screen, "BUNDLED|a.wav|T", "REMOTE|http://h/x.mp3|U", "REMOTE|http://h/y.mp3|",
                "BUNDLED|b.wav|V");
        playlist.getItem(0).album = "A";
        playlist.getItem(0).artist = playlist.getItem(1).artist = "R";
        playlist.getItem(0).year = playlist.getItem(1).year = playlist.getItem(3).year = "Y";
        // Share text is the title, then whichever of album, artist and year are set in
        // parentheses, then the URL for remote entries. Entry 2 has an empty title and no details,
        // so its text is the URL alone.
        String[] expected = {"T (A, R, Y)", "U (R, Y) http://h/x.mp3", "http://h/y.mp3", "V (Y)"};
        for (int i = 0; i < expected.length; i++) {
            Screen.select(screen, i, SHARE);
            assertEquals("Listening to " + expected[i], Screen.sharedText(screen));
        }
        // Without a current track the menu names the screen.
        Screen.hand(screen);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tones", Screen.sharedText(screen));
    }

    @Test
    public void statusPageParsing() {
        // Upper-case tags parse too: 3 current, 0 status, 7 peak, 50 max, 2 unique, 64 kbps, and
        // "A, B" keeps its comma as the song title.
        StreamStatus status = ShoutcastInfoTask.parse("<HTML><BODY>3,0,7,50,2,64,A, B</BODY></HTML>");
        assertEquals("3 0 7 50 2 64 A, B", status.currentListeners + " " + status.status + " " + status.peakListeners + " "
                + status.maxListeners + " " + status.uniqueListeners + " " + status.bitrate + " " + status.getSongTitle());
        // Six fields without a song title give null.
        assertNull(ShoutcastInfoTask.parse("<html><body>3,1,7,50,2,64</body></html>"));
        // A non-numeric status field gives null.
        assertNull(ShoutcastInfoTask.parse("<html><body>3,x,7,50,2,64,Song</body></html>"));
        // A reply without an HTML body gives null.
        assertNull(ShoutcastInfoTask.parse("ICY 200 OK"));
        // The icy scheme becomes http, the host and port stay, and the path, trailing slash
        // included, is replaced by /7.html.
        assertEquals("http://h:8000/7.html", ShoutcastInfoTask.getStatusUrl("icy://h:8000/stream/"));
    }
}
