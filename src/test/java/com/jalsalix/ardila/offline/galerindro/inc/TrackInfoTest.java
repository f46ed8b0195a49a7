package com.jalsalix.ardila.offline.galerindro.inc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info (bundled file, live stream, failure fallback), share, recreation, and 7.html parsing. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int TRACK_INFO = 6;
    private static final int SHARE = 4;
    private static final String EOL = System.getProperty("line.separator");

    private final List<Runnable> tasks = new ArrayList<>();
    private final AtomicInteger hits = new AtomicInteger();
    private volatile int status = 200;
    private HttpServer server;

    @Before
    public void holdTasks() {
        // The lookups queue here and run when the test says, as a background thread would later.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    private void runTasks() {
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        Screen.idle();
    }

    private String streamUrl() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = "<html><body>5,1,9,100,4,128,Song, with comma &amp; more</body></html>".getBytes(UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/7.html") && status == 200;
            exchange.sendResponseHeaders(found ? 200 : status, found ? body.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void metadataForFirstTone(Audio535068 screen) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio535068/tone1.wav");
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Meta title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void bundledTrackShowsProgressThenItsMetadata() throws IOException {
        Audio535068 screen = Screen.start().get();
        metadataForFirstTone(screen);

        Screen.select(screen, 0, TRACK_INFO);
        Dialog progress = shownDialog();
        assertTrue(progress instanceof ProgressDialog);
        runTasks();

        // (Robolectric's removeDialog forgets the progress dialog without dismissing it.)
        Dialog info = shownDialog();
        assertTrue(info != progress);
        assertEquals("Meta title", text(info, R.id.title_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsItsShoutcastStatus() throws IOException {
        Audio535068 screen = Screen.start().get();
        Screen.hand(screen, "LIVE_STREAM|" + streamUrl() + "|Radio");

        Screen.select(screen, 0, TRACK_INFO);
        runTasks();

        Dialog info = shownDialog();
        assertEquals("Radio" + EOL + EOL + "Song, with comma & more", text(info, R.id.title_text));
        assertEquals("Stream is online" + EOL + "Listeners: 5 (4 unique)" + EOL + "Peak listeners: 9" + EOL
                + "Max listeners: 100" + EOL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("About Radio", text(info, R.id.description_text));
    }

    @Test
    public void failedStreamLookupFallsBackToTheTitleAndIsNotAskedAgain() throws IOException {
        status = 404;
        Audio535068 screen = Screen.start().get();
        Screen.hand(screen, "LIVE_STREAM|" + streamUrl() + "|Radio");

        for (int i = 0; i < 2; i++) {
            Screen.select(screen, 0, TRACK_INFO);
            runTasks();
            Dialog info = shownDialog();
            assertEquals("Radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            info.dismiss();
        }
        assertEquals(1, hits.get());
    }

    @Test
    public void progressDialogWithNothingPendingGivesTheToast() {
        ActivityController<Audio535068> controller = Screen.start();
        Screen.hand(controller.get(), "BUNDLED|missing.wav|Missing");
        Screen.select(controller.get(), 0, TRACK_INFO);
        assertEquals(EOL + EOL + "Unable to get track info" + EOL + "Missing", ShadowToast.getTextOfLatestToast());

        // The progress dialog outlived its failed lookup; shown again after recreation it has
        // nothing to look up.
        Screen.recreate(controller);
        assertEquals(EOL + EOL + "Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationRestartsAPendingLookupAndKeepsTheShownDialog() throws IOException {
        ActivityController<Audio535068> controller = Screen.start();
        metadataForFirstTone(controller.get());
        Screen.select(controller.get(), 0, TRACK_INFO);

        Screen.recreate(controller);
        runTasks();
        assertEquals("Meta title", text(shownDialog(), R.id.title_text));

        Screen.recreate(controller);
        Dialog info = shownDialog();
        assertEquals("Meta title", text(info, R.id.title_text));
        assertEquals("Album", text(info, R.id.album_text));
    }

    @Test
    public void recreationKeepsTheStatusText() {
        ActivityController<Audio535068> controller = Screen.start();
        Intent error = new Intent("com.jalsalix.ardila.offline.galerindro.inc.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.ERROR_MESSAGE", "Stream failed");
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(error);
        Screen.idle();
        assertEquals("Stream failed", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());

        Screen.recreate(controller);
        assertEquals("Stream failed", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void menuShareNamesTheCurrentRowElseTheScreen() {
        Audio535068 screen = Screen.start().get();
        String first = screen.getResources().getStringArray(R.array.Audio535068_track_titles)[0];
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to " + first, Screen.sharedText(screen));

        Screen.hand(screen);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tones", Screen.sharedText(screen));
    }

    @Test
    public void rowShareTextRules() {
        Audio535068 screen = Screen.start().get();
        Playlist playlist = Screen.hand(screen, "BUNDLED|a.wav|T", "REMOTE|http://h/x.mp3|U",
                "REMOTE|http://h/y.mp3|", "BUNDLED|b.wav|V");
        AudioItem t = playlist.getItem(0);
        t.album = "A";
        t.artist = "R";
        t.year = "Y";
        playlist.getItem(1).artist = "R";
        playlist.getItem(1).year = "Y";
        playlist.getItem(3).year = "Y";
        String[] expected = {"T (A, R, Y)", "U (R, Y) http://h/x.mp3", "http://h/y.mp3", "V (Y)"};
        for (int i = 0; i < expected.length; i++) {
            Screen.select(screen, i, SHARE);
            assertEquals("Listening to " + expected[i], Screen.sharedText(screen));
        }
    }

    @Test
    public void statusPageParsing() {
        StreamStatus status = ShoutcastInfoTask.parse("<HTML><BODY>3,0,7,50,2,64,A, B</BODY></HTML>");
        assertEquals(3, status.currentListeners);
        assertEquals(0, status.status);
        assertEquals(7, status.peakListeners);
        assertEquals(50, status.maxListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(64, status.bitrate);
        assertEquals("A, B", status.getSongTitle());
        assertNull(ShoutcastInfoTask.parse("<html><body>3,1,7,50,2,64</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>3,x,7,50,2,64,Song</body></html>"));
        assertNull(ShoutcastInfoTask.parse("ICY 200 OK"));
        assertEquals("http://h:8000/7.html", ShoutcastInfoTask.getStatusUrl("icy://h:8000/stream/"));
    }
}
