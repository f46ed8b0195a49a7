/*
 * Robolectric tests for AudioService playback, the Audio535068 screen's controls and Playlist
 * navigation. setUp makes every media source report a 5000 ms duration, creates one AudioService
 * whose binder answers binds, and makes the cache service unbindable. Screen tests open the
 * activity and act through click, menu, tapRow or endTrack, each followed by pump. pump idles the
 * main looper and hands started AudioService intents to that one instance. Service-level tests
 * call onStartCommand and idle the looper directly. The pure Playlist test walks indexes with next
 * and previous under each play and repeat mode.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Duration in ms of every track; shown as "0:05", and endTrack advances the clock by it so the
     * playing track completes.
     */
    private static final int DURATION = 5000;
    private static final String NS = "com.jalsalix.ardila.offline.galerindro.inc.";

    private Application app;
    private AudioService service;
    private Audio535068 activity;
    private int startId;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService gets this instance's binder, so screen and test share one
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // the cache service is not part of these jobs: its bind is refused
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    /** Opens the screen bound to the service and hands it whatever the screen starts. */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(Audio535068.class, intent).setup().get();
        pump();
    }

    private void pump() {
        // Three rounds, so starts made while earlier ones are handled are delivered too.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Only AudioService starts are delivered; intents for other services are drained
                // and dropped.
                if (AudioService.class.getName().equals(next.getComponent().getClassName())) {
                    service.onStartCommand(next, 0, ++startId);
                }
            }
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    private void tapRow(int row) {
        ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        pump();
    }

    private void endTrack() {
        // Advances the main looper clock by one track length so the current track reaches its end.
        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
        pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String[] titles() {
        // Titles of the bundled tracks, which the rows and the bar show.
        return activity.getResources().getStringArray(R.array.Audio535068_track_titles);
    }

    /**
     * Reads the screen's saved setting; null when the key was never written.
     */
    private String pref(String key) {
        return app.getSharedPreferences(NS + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void rowTapPlaysAndBarShowsTitleTimesAndPauseButton() {
        open(new Intent(app, Audio535068.class));
        tapRow(1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(titles()[1], text(R.id.track_title));
        // 5000 ms shown as minutes and seconds.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
    }

    @Test
    public void barNextPreviousPauseSeekAndResume() {
        open(new Intent(app, Audio535068.class));
        tapRow(0);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(titles()[1], text(R.id.track_title));
        // From index 0, previous wraps to the last track and a second previous lands on 2 after 1:
        // 1, 0, 2.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, so the seek reaches the service; 3000 ms shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));

        // play on the paused current track resumes it where it was
        click(R.id.play);
        assertTrue(service.isPlaying());
        // At least 3000, because playback may move on after the resume.
        assertTrue(service.getPosition() >= 3000);
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() {
        open(new Intent(app, Audio535068.class));
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Fifteen remote rows, enough that row 14 is off screen once the list is scrolled to the
        // top.
        String[] tracks = new String[15];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = "REMOTE|http://127.0.0.1:9/t" + i + ".mp3|Track " + i;
        }
        Screen.hand(activity, tracks);
        activity.onTrackClick(14);
        pump();
        assertTrue(service.isPlaying());
        activity.layoutManager.scrollToPosition(0);
        pump();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getLastVisiblePosition() < 14);

        ShadowToast.reset();
        menu(R.id.goto_current_track);
        // The menu scrolls row 14 into view and shows no toast, unlike the empty case above.
        assertTrue(list.getFirstVisiblePosition() <= 14 && list.getLastVisiblePosition() >= 14);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modesFromBarAndMenuAreKeptWithToasts() {
        open(new Intent(app, Audio535068.class));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());

        // Three clicks on the repeat indicator step through ONE_TRACK, ALL_TRACKS and OFF, each
        // with its toast and saved setting.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), pref("REPEAT_MODE"));
            assertEquals(modes[i], service.getRepeatMode());
        }
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffleModes() {
        open(new Intent(app, Audio535068.class));
        tapRow(1);
        // From row 1 of three the end moves on to 2; at the last track with repeat OFF, playback
        // stops and the index stays 2.
        endTrack();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        endTrack(); // OFF: the last track ends playback
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        menu(R.id.repeat_mode_all);
        // With ALL_TRACKS, the end of track 2 wraps to 0.
        tapRow(2);
        endTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_single);
        endTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_off);
        // A fixed shuffle order 2, 0, 1: from 0 the next is 1, and 1 is last, so with repeat OFF
        // the next end stops.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        endTrack();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        endTrack(); // 1 is last in the shuffle order
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackFromTheStartingIntent() {
        // The AutoPlayTrack extra starts track 2 as soon as the screen opens.
        open(new Intent(app, Audio535068.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(titles()[2], text(R.id.track_title));
    }

    private static Playlist list(String id, String... urls) {
        String[] texts = new String[urls.length];
        String[] types = new String[urls.length];
        Arrays.fill(texts, "");
        Arrays.fill(types, "BUNDLED");
        // Every track is BUNDLED with empty texts; only the URLs and the id differ.
        return new Playlist.PlaylistExpander(id, "n").expand(urls, texts, texts, types).build();
    }

    /**
     * Records the index after each next, or -1 when next refuses to move.
     */
    private static List<Integer> walk(Playlist p, Playlist.AdvanceType type, int steps) {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            seen.add(p.next(type) ? p.getCurrentIndex() : -1);
        }
        return seen;
    }

    @Test
    public void playlistNavigationUnderPlayAndRepeatModes() {
        Playlist p = list("Audio535068/x", "a", "b", "c");
        p.setCurrentIndex(1);
        // From 1 with repeat OFF: automatic reaches 2 then fails twice; manual wraps round, 2 to 0
        // to 1.
        assertEquals(Arrays.asList(2, -1, -1), walk(p, Playlist.AdvanceType.AUTOMATIC, 3));
        assertEquals(Arrays.asList(0, 1), walk(p, Playlist.AdvanceType.MANUAL, 2));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK holds automatic advances on 1, yet manual moves still step, 2 then 0.
        assertEquals(Arrays.asList(1, 1), walk(p, Playlist.AdvanceType.AUTOMATIC, 2));
        assertEquals(Arrays.asList(2, 0), walk(p, Playlist.AdvanceType.MANUAL, 2));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS from 0 gives 1, 2, 0; previous from 0 wraps to 2.
        assertEquals(Arrays.asList(1, 2, 0), walk(p, Playlist.AdvanceType.AUTOMATIC, 3));
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // Shuffle follows the order 2, 0, 1 from 2: 0, 1, then wraps back to 2.
        assertEquals(Arrays.asList(0, 1, 2), walk(p, Playlist.AdvanceType.AUTOMATIC, 3));
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Index 1 is last in the shuffle order, so an automatic advance with repeat OFF fails
        // while manual moves wrap to 2 and then 0.
        p.setCurrentIndex(1);
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(Arrays.asList(2, 0), walk(p, Playlist.AdvanceType.MANUAL, 2));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps 0; previous then walks the shuffle order backwards, 0 to 2.
        assertEquals(Arrays.asList(0), walk(p, Playlist.AdvanceType.AUTOMATIC, 1));
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous()); // the start of the shuffle order wraps round to its end
        assertEquals(1, p.getCurrentIndex());

        Playlist empty = list("Audio535068/e");
        // An empty playlist moves in neither direction.
        assertFalse(empty.next(Playlist.AdvanceType.MANUAL));
        assertFalse(empty.previous());
    }

    private Intent play(int index) {
        // A play intent addressed to AudioService with the service's own play action and the track
        // index extra.
        return new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(NS + "extra.TRACK_INDEX", index);
    }

    @Test
    public void remoteItemIsRetriedThenReportsError() {
        String url = "http://127.0.0.1:9/missing.mp3";
        // Setting this URL as a data source always throws, so every play attempt fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        Playlist p = new Playlist.PlaylistExpander("Audio535068/r", "r").expand(new String[] {url},
                new String[] {"Remote"}, new String[] {""}, new String[] {"REMOTE"}).build();
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(NS + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(NS + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        service.setPlaylist(p);
        service.onStartCommand(play(0), 0, 1);
        // After 2.5 s the service has retried three times and sent no error; a second later it has
        // stopped with one error naming the track's title.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(3, service.retryCount);
        assertTrue(errors.isEmpty());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("Remote"));
    }

    @Test
    public void cachedItemPlaysFromItsFileAnyOtherStreams() {
        String cached = "http://127.0.0.1:9/cached.mp3";
        // The cached URL would throw if streamed, so playing it proves the file is used. The map
        // is registered under the name the service looks up.
        ShadowMediaPlayer.addException(DataSource.toDataSource(cached), new IOException("not this way"));
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(cached, true);
        AudioCacheService.registerMap("audio_cache.dat", map);
        try {
            String[] urls = {cached, "http://127.0.0.1:9/other.mp3"};
            service.setPlaylist(new Playlist.PlaylistExpander("Audio535068/c", "c").expand(urls, urls, urls,
                    new String[] {"REMOTE", "REMOTE"}).build());
            service.onStartCommand(play(0), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            // The second URL is not cached, so next plays it by streaming.
            service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(service.isPlaying());
            assertTrue(service.isStreaming());
        } finally {
            // The registry is static, so the map is removed even when an assertion fails.
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
    }

    @Test
    public void transientFocusLossPausesAndResumesUnlessTurnedOff() {
        service.setPlaylist(list("Audio535068/playlist_974272_647135_535068", "tone1.wav"));
        service.onStartCommand(play(0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A transient loss pauses and a regain resumes; with auto resume turned off, the regain
        // leaves playback paused.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.setAutoResume(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void playForAnotherPlaylistWaitsUntilTheManagerReportsIt() {
        service.setPlaylist(list("Audio535068/a", "tone1.wav"));
        Intent load = new Intent(NS + "load", null, app, Audio535068_PlaylistManager.class);
        // Track 1 of a playlist other than the current one, with a pending intent for loading that
        // playlist.
        Intent intent = play(1).putExtra(NS + "extra.PLAYLIST_ID", "Audio535068/b")
                .putExtra(NS + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(intent, 0, 1);
        // The service fires the load intent and stays stopped rather than playing from the current
        // list.
        assertEquals(NS + "load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // A loaded playlist with another id is ignored; only b is taken up and played from the
        // requested index 1.
        AudioService.onPlaylistLoaded(list("Audio535068/c", "tone1.wav", "tone2.wav"));
        Playlist b = list("Audio535068/b", "tone1.wav", "tone2.wav");
        AudioService.onPlaylistLoaded(b);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(b, service.getPlaylist());
        assertEquals(1, b.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
