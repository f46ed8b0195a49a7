/*
 * Shows one audio playlist in a RecyclerView under a transport bar and drives playback through a
 * bound AudioService, while AudioCacheService tracks downloaded copies. The playlist is built at
 * once from four resource arrays or, when expandable, loaded, expanded and saved by
 * Audio535068_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop undoes all of it, so handlers null-check
 * audioService, cacheService and playlist. PlaylistStateTask reconciles cache entries with stored
 * files and with the player's state. Context menus add track info, downloads, cache resets and
 * setting ringtone, notification or alarm sounds behind permission checks.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio535068 extends AndromoActivity implements android.view.View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * One checker shared by every instance of this activity; isParentReachable is its only user
     * here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledFlag = true;

    /**
     * Index of this class's name within the activity_000_classes array, found in onCreate; it
     * stays -1 when no entry matches. The share actions pass it to ActivityTitles.get for their
     * fallback text.
     */
    int activityIndex = -1;

    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
     * It is saved in the instance state, so a recreated screen keeps its menu even while the
     * manager is busy.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed;
     * startRefreshing falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Background of the controls bar, taken from onToolbarSwatchReady when the swatch is not
     * white.
     */
    private int swatchColor;
    /**
     * ARGB white with alpha 0xDF (223 of 255, about 87% opaque). It tints play, pause, previous,
     * next and the title and time texts; applyToolbarColors replaces it from the toolbar theme or
     * from the swatch text color.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyToolbarColors sets it to
     * the theme color blended with activeColor, or to activeColor when there is no toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Views looked up lazily by their setters; trackTitleView and seekBar are dropped in onStop so
     * the next start looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Shown one at a time: updatePlayButtons shows pause only while the service is playing this
     * playlist, and play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Carries the in-process broadcasts from the player, the ringtone service and the playlist
     * manager to the receivers below.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It is replaced by the service's own object when both
     * describe the same list, and by the manager's result after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * Chooses the source of the playlist: true means the manager loads or expands it, false means
     * onCreate builds it from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity hands over a configuration instance, and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Last text passed to setTrackTitle, recorded even when the title view is absent. It is saved
     * across recreation, and updatePlayerControls and the receivers compare it with the no_track
     * string to tell the placeholder from a real title.
     */
    private String statusText;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu starts the spinner, which clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, refreshAdapter or a new service connection starts track 0, and whichever handles
     * it resets the flag to false.
     */
    private boolean playFirstOnLoad;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once: refreshAdapter or onServiceConnected, whichever first sees both a connected service
     * and a playlist, plays it and sets it back to -1.
     */
    private int autoPlayTrack = -1;


    /**
     * State of the track info dialog. The flag and the strings go into the instance state so a
     * rotated screen shows the same content; the flag is true from the moment the info dialog is
     * shown until OK or cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * serviceBinding is true from bindService until onStop, serviceBound from onServiceConnected
     * until disconnect or onStop. onStart and playTrack check them so the player service is not
     * bound twice, and onStop unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;


    /**
     * Each flag both adds its entry to the track context menu and lets onContextItemSelected act
     * on that entry.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; flipped after every tick.
     */
    private boolean blinkVisible = false;


    /**
     * Created on the thread that builds the activity, so posted work such as track info results
     * and toasts runs on that thread.
     */
    private final Handler handler = new Handler();

    // toggles the current time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing until setCurrentTime has looked up the time view. blinkVisible starts
            // false, so the first tick hides the time and the next shows it again.
            if (Audio535068.this.currentTimeView != null)
            {
                if (Audio535068.this.blinkVisible)
                {
                    Audio535068.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio535068.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio535068.this.blinkVisible = !Audio535068.this.blinkVisible;
            }
        }
    });
    /**
     * At most one runs: startPlaylistStateTask cancels the earlier task before starting a new one,
     * and onStop cancels it as well.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private PlaylistStateTask playlistStateTask;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int lastRotation = -1;


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The same array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @SuppressWarnings("SameReturnValue")
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535068_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Leaving the screen with Home runs nothing here, and the base implementation is not called.
     */
    @Override
    protected void onUserLeaveHint() {

    }


    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Wires the controls and the list, finds activityIndex, restores saved state and then picks
     * where the playlist comes from: the manager when it is expandable, the resource arrays
     * otherwise. Playback itself waits for the service that onStart binds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Fetched here because onStart registers the receivers with it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio535068_activity_title);


        // The controls bar lives in a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id from the music_controls layout instead of taking one from the stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {

            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View layout = controlStub.inflate();

            if (layout == null) {
                controlStub.setVisibility(View.GONE);
            }
        }


        // The fields may already hold the buttons, so they are only looked up when null;
        // updatePlayButtons relies on the same fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }


        // Previous, next, shuffle and repeat all go to onClick, which tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }


        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }


        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }


        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);


        // Tells RecyclerView that changes to the adapter's contents do not change the list's own
        // size, so it can skip a relayout of the list itself.
        recyclerView.setHasFixedSize(true);


        // Kept in a field because saveListState and refreshAdapter read and restore the first
        // visible row through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Finds this class among the configured class names. Example: with package name p and
        // entries {"Home", "Audio535068"}, the name p.Audio535068 matches entry 1, so
        // activityIndex becomes 1; the loop stops at the first match.
        if (activityIndex == -1) {
            String[] parentClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String classNamePrefix = getPackageName() + ".";
            final int MAX_CLASSES = parentClassNames.length;
            for (int i = 0; i < MAX_CLASSES; ++i) {
                if (className.equals(classNamePrefix + parentClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }


        // True when a track info lookup was running at recreation; together with showingTrackInfo
        // it makes the load below use a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // URL of the last stream whose status query failed, kept so a recreated screen still
            // skips that stream's query.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");


            // The item whose info was being looked up when the activity was recreated; a non-null
            // value marks that lookup as being restored.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shown at once so the title survives rotation; updatePlayerControls keeps this text
            // on screen until the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstOnLoad = false;


        // When the manager is idle the source is chosen now; otherwise the manager's pending
        // broadcast delivers the playlist later.
        if (!Audio535068_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this);

            // An expandable playlist goes through the manager, so the refresh action is offered.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // While track info is showing or being restored, the load asks for a max age of 0
                // rather than one day.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    final int MILLISECS = 1000;
                    final int SECS = 60;
                    final int MINUTES = 60;
                    final int HOURS = 24;
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The long cast keeps the
                    // arithmetic in the type of loadPlaylist's parameter.
                    final long MAX_AGE_MILLISECS =
                            (long) MILLISECS * SECS * MINUTES * HOURS;
                    maxAge = MAX_AGE_MILLISECS;
                }
                loadPlaylist(maxAge);
            } else {

                // A fixed playlist is built here from resources, marked READY and given the stored
                // shuffle and repeat modes, so no round trip through the manager is needed.
                String listfilename = "Audio535068/playlist_974272_647135_535068";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.filename = listfilename;

                expander.state = Playlist.PlaylistExpander.ExpanderState.READY;

                Resources resources = getResources();
                // The four resource arrays are handed together to setTracks; the same four ids go
                // to the manager in expandPlaylist.
                String[] filesArray = resources.getStringArray(R.array.Audio535068_track_files);
                String[] titlesArray = resources.getStringArray(R.array.Audio535068_track_titles);
                String[] descriptionsArray = resources.getStringArray(R.array.Audio535068_track_descriptions);
                String[] trackTypesArray = resources.getStringArray(R.array.Audio535068_track_types);
                expander.setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray);

                expander.type = Playlist.Type.AUTOMATIC;

                Playlist.PlayMode shuffleMode = getShuffleMode();
                expander.playMode = shuffleMode;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;

                // className is among the fields syncServicePlaylist compares between playlists.
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        } else {

            // Without saved state the two flags are computed afresh; after recreation they were
            // already read from the bundle.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner shows now or, before the menu exists, once
            // it is created.
            if (Audio535068_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);



        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // White here means "take the colors from the toolbar theme", which is how
        // applyToolbarColors treats it.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * A color of exactly white selects the toolbar theme's color, adjusted, as activeColor; any
     * other color is used as is, and with white and no theme activeColor keeps its previous value.
     * accentColor then becomes the theme color blended with activeColor, or activeColor without a
     * theme. Play, pause, previous, next, title and times get activeColor; shuffle and repeat get
     * accentColor.
     */
    private void applyToolbarColors(int color) {
        if (color == Color.WHITE) {

            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                activeColor = ThemeUtils.adjustColor(activeColor);
            }
        } else {
            activeColor = color;
        }
        this.accentColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int accentColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            accentColor = ThemeUtils.blendColors(accentColor, activeColor);
            this.accentColor = accentColor;
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {

            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * A white swatch leaves the controls background unchanged. The text color always goes to
     * applyToolbarColors, where white again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Binds the player and cache services, registers the three local receivers and shows the idle
     * controls; the services fill in the rest when they connect.
     */
    @Override
    protected void onStart() {
        super.onStart();


        playerType = PodcastPreferences.getPlayerType(this);


        // serviceBinding is set before bindService so that a later onStart or playTrack does not
        // bind a second time before the connection arrives.
        if (!serviceBound && !this.serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jalsalix.ardila.offline.galerindro.inc.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set by the bind call too, so onStop unbinds a bind still in flight.
        if (!cacheBound) {
            Intent intent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            cacheBound = this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered only when null; onStop nulls the fields, so each start registers each
        // receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalsalix.ardila.offline.galerindro.inc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalsalix.ardila.offline.galerindro.inc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalsalix.ardila.offline.galerindro.inc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalsalix.ardila.offline.galerindro.inc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalsalix.ardila.offline.galerindro.inc.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalsalix.ardila.offline.galerindro.inc.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalsalix.ardila.offline.galerindro.inc.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Until the service connects, this shows the idle state: disabled seek bar, zero times and
        // the "no track" title, or the status text restored after recreation.
        updatePlayerControls();


    }

    /**
     * Runs only when returning from the stopped state. For an expandable playlist the manager's
     * status decides: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio535068_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final int MILLISECS = 1000;
                final int SECS = 60;
                final int MINUTES = 60;
                final int HOURS = 24;
                final long MAX_AGE_MILLISECS =
                        (long) MILLISECS * SECS * MINUTES * HOURS;
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Stores the scroll position and the playback cursor on every pause, so refreshAdapter can
     * scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        this.retainingConfig = false;
    }

    /**
     * Tries the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Reverses onStart. It also asks the manager to save an expandable playlist unless a save or
     * expansion is already running, cancels the state task, and drops the cached title view and
     * seek bar so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();


        if (playlistExpandable) {
            if (!Audio535068_PlaylistManager.isSavingOrExpanding(this)) {
                requestSave();
            }
        }

        if (playlistStateTask != null) {
            playlistStateTask
                    .cancel(true);
            playlistStateTask = null;
        }

        // Unbinds as soon as bindService has been called, even if onServiceConnected has not
        // arrived yet; both flags are cleared together.
        if (serviceBound || serviceBinding) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so that the next updatePlayerControls, seeing a null title view, takes the title
        // from the service again.
        trackTitleView = null;
        seekBar = null;
        // Removes the spinner and any pending request to show it.
        stopRefreshing();
    }

    /**
     * Cancels a running track info task and drops the references to the pending item and to the
     * player service.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Marks that a configuration instance is being handed over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {

        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Each key here is read back under the same name in onCreate, including the spelling
     * LastBad7Html, so renaming one side loses that value. The dialog's scroll position is stored
     * only while the info dialog is showing with its view built.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);



        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only calls the base class; onCreate reads the saved values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }



    /**
     * Asks the manager to rebuild the playlist. A playlist with the file name, modes and class
     * name but no tracks goes to setLastPlaylist, and the intent carries the four array ids, the
     * JSON file name and a request to save after expanding. The spinner starts meanwhile, and
     * PlaylistManagerReceiver's PLAYLIST_EXPANDED branch takes the result and stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio535068_PlaylistManager.class);

        String listfilename = "Audio535068/playlist_974272_647135_535068";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.filename = listfilename;

        expander.type = Playlist.Type.AUTOMATIC;

        Playlist.PlayMode shuffleMode = getShuffleMode();
        expander.playMode = shuffleMode;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;

        expander.className = getClass().getName();

        Playlist playlist = expander.build();
        Audio535068_PlaylistManager.setLastPlaylist(playlist);

        intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio535068_track_files);
        intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio535068_track_titles);
        intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio535068_track_descriptions);
        intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio535068_track_types);


        // The same JSON name is used by loadPlaylist, requestSave and the download-and-play load
        // intent; changing one without the others splits the saved playlist.
        String filename = "Audio535068_playlist.json";
        intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist in later, restarts the cache
     * state check and scrolls back to the row saved as listIndex. With a connected service it then
     * handles autoplay: track autoPlayTrack, or track 0 when playFirstOnLoad is set, starts only
     * when the service is stopped or paused on another playlist. Example: autoPlayTrack 2 with the
     * service paused on this playlist plays nothing, but autoPlayTrack is still reset to -1.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistStateTask();


        // listIndex is written by saveListState; it is 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final String KEY_LISTINDEX = "listIndex";
            final int DEFAULT_LISTINDEX = 0;
            int listIndex = prefs.getInt(KEY_LISTINDEX, DEFAULT_LISTINDEX);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }



        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlayingThisPlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!playFirstOnLoad) {
                    return;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlayingThisPlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Starts the cache state check of the playlist in place of any earlier one. It needs both the
     * cache service and a playlist, so it is called where either of them arrives.
     */
    private void startPlaylistStateTask() {
        if ((playlist != null) && (cacheService != null)) {
            if (playlistStateTask != null) {
                playlistStateTask.cancel(true);
            }
            playlistStateTask = new PlaylistStateTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            playlistStateTask.owner = this;
            playlistStateTask.execute();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick( int position)
    {
        if (position < 0) {
            return;
        }
        this.playTrack(position);

    }
    /**
     * Moves the activity playlist's cursor first. Only when the adapter holds an item at that
     * index and the service is connected does it give the service this playlist, reset its retry
     * count and auto-resume, and send the play action with TRACK_INDEX. Without a service the
     * cursor still moves but nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter's playlist, so a row the adapter does not hold
        // plays nothing.
        AudioItem item = adapter == null ? null
                : (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);


                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);


                // Dropped so that updatePlayerControls takes the new track's title from the
                // service.
                this.trackTitleView = null;


                // The play intent doubles as the bind intent when the connection is gone, and
                // onServiceConnected then refreshes the controls; when bound, the controls are
                // refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes as enum names; separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        String name = "com.jalsalix.ardila.offline.galerindro.inc.AudioActivity";
        return getSharedPreferences(name, MODE_PRIVATE);
    }
    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the stored preference,
     * in that order; commit writes synchronously. A null or empty toast text shows no toast, which
     * is how the menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String KEY_REPEAT_MODE = "REPEAT_MODE";
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    /**
     * Sets the mode on both the activity's and the service's playlists. On SHUFFLE the activity
     * playlist is reshuffled, and the service copies that order when its item count matches or it
     * has no items, so both walk the same order. Example: a 10-entry order and a 10-item service
     * list are copied; a 12-item service list gets its own shuffle. The copy is a new list, so
     * later changes to one order do not reach the other.
     */
    private void setShuffleMode(Playlist.PlayMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                boolean useSavedList = false;
                if (playlist != null) {
                    if ((playlist.shuffleOrder != null)) {
                        if ((servicePlaylist.items == null) ||
                                (servicePlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            servicePlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                            useSavedList = true;
                        }
                    }
                }
                if (!useSavedList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    /**
     * Reads REPEAT_MODE from the audio preferences, defaulting to OFF when the key is absent. The
     * playlist, the service and finally OFF are consulted only when the preferences are
     * unavailable. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            final String KEY_REPEAT_MODE = "REPEAT_MODE";
            final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
            String value =
                    prefs.getString(KEY_REPEAT_MODE, DEFAULT_REPEAT_MODE.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlayMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.PlayMode shuffleMode = null;
        if (prefs != null) {
            final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
            final Playlist.PlayMode DEFAULT_SHUFFLE_MODE = Playlist.PlayMode.SEQUENTIAL;
            String value =
                    prefs.getString(KEY_PLAYLIST_MODE, DEFAULT_SHUFFLE_MODE.name());
            shuffleMode = Playlist.PlayMode.valueOf(value);
        }
        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.playMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayMode();
            } else {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Saves the first fully visible row as listIndex, or 0 when no row is fully visible, for
     * example on an empty list or when one row is taller than the list. With a playlist it also
     * stores the player state's name and the current index.
     */
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }

        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        final int DEFAULTINDEX = 0;
        if (index == RecyclerView.NO_POSITION) {

            index = DEFAULTINDEX;
        }


        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String KEY_LISTINDEX = "listIndex";
                editor.putInt(KEY_LISTINDEX, index);

                if (playlist != null) {
                    final String KEY_PLAYER_STATE = "playerState";
                    editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                    final String KEY_CURRENT_TRACK = "currentTrack";
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }



    /**
     * Share shows as an action icon when enabled. The refresh item stays only for expandable
     * playlists, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any play
     * mode other than SEQUENTIAL checks shuffle on; any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {



            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlayMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {



            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Items that leave processed false go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;


        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus a remote item's URL; without a loaded track it describes the
                // playlist's current item; when still empty it names this screen through
                // activityIndex.
                String shareText = "";

                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }


                if (shareText.length() == 0) {
                    String appName = ActivityTitles.get(this, activityIndex);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            processed = true;
            break;

            case R.id.refresh: {

                // The scroll position is stored before expanding, so refreshAdapter can restore it
                // when the expanded list arrives.
                saveListState();
                expandPlaylist();
            }
            processed = true;
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            processed = true;
            break;

            case R.id.goto_current_track: {

                processed = true;
                // isPlayingThisPlaylist is true only with a connected service, so audioService is
                // non-null when isTrackLoaded is called.
                if (isPlayingThisPlaylist() && audioService.isTrackLoaded()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }


    /**
     * False when either the service or the playlist is missing; otherwise Playlist.isSameAs
     * decides.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                return playlist.isSameAs(servicePlaylist);
            }
        }
        return false;
    }
    /**
     * Each entry carries its action in the group id and the row in the item id;
     * onContextItemSelected decodes the same pair, so the group constants in both methods must
     * stay equal. Example: a remote, cacheable, non-live track that is neither cached, downloading
     * nor playing, with both services bound, gets track info, the sound and share entries,
     * download and play, download, play stream, and stop and reset.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null) {
            // Rows outside the playlist get no entries at all.
            if (playlist.isValidIndex(itemIndex)) {
                final int RINGTONE_GROUPID = 1;
                final int NOTIFICATION_SOUND_GROUPID = 2;
                final int ALARM_SOUND_GROUPID = 3;
                final int SHARE_GROUPID = 4;
                final int TRACK_INFO_GROUPID = 6;

                AudioItem item = playlist.getItem(itemIndex);
                // A readable item gets its title as the header and the track info entry; otherwise
                // a generic header is used.
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(TRACK_INFO_GROUPID, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneItem) {
                    // The ringtone entry needs a device with telephony.
                    if (hasTelephony()) {
                        menu.add(RINGTONE_GROUPID, itemIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationItem) {
                    menu.add(NOTIFICATION_SOUND_GROUPID, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmItem) {
                    menu.add(ALARM_SOUND_GROUPID, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareItem) {
                    menu.add(SHARE_GROUPID, itemIndex, 0, R.string.audio_context_menu_share);
                }
                if (item != null) {
                    final int DOWNLOAD_AND_PLAY_GROUPID = 11;
                    final int DOWNLOAD_GROUPID = 12;
                    final int CANCEL_DOWNLOAD_GROUPID = 13;
                    final int PLAY_STREAM_GROUPID = 14;
                    final int PLAY_LOCAL_FILE_GROUPID = 15;
                    final int PAUSE_GROUPID = 16;
                    final int STOP_GROUPID = 17;
                    final int STOP_AND_RESET_GROUPID = 18;
                    final int DELETE_LOCAL_FILE_GROUPID = 19;

                    // Each cache entry is offered only where onContextItemSelected acts on it.
                    boolean cached = (cacheService != null) && cacheService.isCached(item.url);
                    if (item.isCacheable() && !item.type.isLiveStream() && !cached) {
                        menu.add(DOWNLOAD_AND_PLAY_GROUPID, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(DOWNLOAD_GROUPID, itemIndex, 0, R.string.audio_context_menu_download);
                    }
                    if ((cacheService != null) && (cacheService.cacheMap != null)) {
                        CacheItem.Status status = cacheService.cacheMap.getStatus(item.url);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            menu.add(CANCEL_DOWNLOAD_GROUPID, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                        }
                    }
                    // Uncached remote items can be streamed; cached items play the local copy
                    // instead.
                    if (item.isRemote() && !cached) {
                        menu.add(PLAY_STREAM_GROUPID, itemIndex, 0, R.string.audio_context_menu_play_stream);
                    }
                    if (cached) {
                        menu.add(PLAY_LOCAL_FILE_GROUPID, itemIndex, 0, R.string.audio_context_menu_play_local_file);
                    }
                    // Pause and stop appear only for the row the service is on; stop and reset
                    // also appears for other rows while the cache service is bound, since it then
                    // resets their saved progress.
                    if (audioService != null) {
                        boolean isPlayingThisRow = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingThisRow) {
                            menu.add(PAUSE_GROUPID, itemIndex, 0, R.string.audio_context_menu_pause);
                            menu.add(STOP_GROUPID, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (isPlayingThisRow || (cacheService != null)) {
                            menu.add(STOP_AND_RESET_GROUPID, itemIndex, 0, R.string.audio_context_menu_stop_and_reset);
                        }
                    }
                    if (cached) {
                        menu.add(DELETE_LOCAL_FILE_GROUPID, itemIndex, 0, R.string.audio_context_menu_delete_local_file);
                    }
                }

            }
        }
    }
    /**
     * Items with id -1 and unknown groups go to the base class; every other item is handled here
     * and reports true even when a null check stops its action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int RINGTONE_GROUPID = 1;
        final int NOTIFICATION_SOUND_GROUPID = 2;
        final int ALARM_SOUND_GROUPID = 3;
        final int SHARE_GROUPID = 4;
        final int TRACK_INFO_GROUPID = 6;
        final int DOWNLOAD_AND_PLAY_GROUPID = 11;
        final int DOWNLOAD_GROUPID = 12;
        final int CANCEL_DOWNLOAD_GROUPID = 13;
        final int PLAY_STREAM_GROUPID = 14;
        final int PLAY_LOCAL_FILE_GROUPID = 15;
        final int PAUSE_GROUPID = 16;
        final int STOP_GROUPID = 17;
        final int STOP_AND_RESET_GROUPID = 18;
        final int DELETE_LOCAL_FILE_GROUPID = 19;


        int itemIndex = item.getItemId();
        if (itemIndex == -1) {


            return super.onContextItemSelected(item);
        }


        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            case TRACK_INFO_GROUPID: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;
            // Group ids 1, 2 and 3 equal RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND, so the
            // group id passes straight through as the sound type. Write-settings access is checked
            // first; without it the user is sent to the system screen and onActivityResult
            // continues.
            case RINGTONE_GROUPID: {
                if (showRingtoneItem) {



                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_GROUPID, itemIndex);
                    } else {
                        requestWriteSettings(RINGTONE_GROUPID, itemIndex);
                    }
                }
            }
            break;
            case NOTIFICATION_SOUND_GROUPID: {
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_SOUND_GROUPID, itemIndex);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_GROUPID, itemIndex);
                    }
                }
            }
            break;
            case ALARM_SOUND_GROUPID: {
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_SOUND_GROUPID, itemIndex);
                    } else {
                        requestWriteSettings(ALARM_SOUND_GROUPID, itemIndex);
                    }
                }
            }
            break;
            // Builds the share text for the chosen row rather than the playing one, with a toast
            // when the row or the playlist is missing.
            case SHARE_GROUPID: {
                if (showShareItem) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                String appName = ActivityTitles.get(this, activityIndex);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            // Queues a download whose completion starts playback. The play intent names the track
            // index, playlist id, manager prefix and title, and carries a pending service intent
            // that loads the playlist JSON. Each PendingIntent takes its own request code from
            // RequestCodes.next().
            case DOWNLOAD_AND_PLAY_GROUPID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.jalsalix.ardila.offline.galerindro.inc.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio535068_PlaylistManager.getActionPrefix());
                        // An empty or null title is left out of the play intent.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TITLE", title);
                        }
                        Intent serviceIntent = Audio535068_PlaylistManager.createLoadIntent(this,
                                "Audio535068_playlist.json");
                        playIntent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the request goes to its queue directly;
                            // otherwise the same data travels in a DOWNLOAD intent that starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY", true);
                                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                this.startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Plain download without autoplay, by the same choice between the bound service and an
            // intent.
            case DOWNLOAD_GROUPID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
            }
            break;
            // Only a queued or downloading entry is cancelled. The FileDownloader intent carries
            // the URL, the current time and the cache file name, and is started from the cache
            // service's context.
            case CANCEL_DOWNLOAD_GROUPID: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String fromURL = audioItem.url;
                        if (service.cacheMap != null && fromURL != null && fromURL.length() > 0) {
                            CacheItem.Status status = service.cacheMap.getStatus(fromURL);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.jalsalix.ardila.offline.galerindro.inc.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI", fromURL);
                                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            // Stream and local playback both go through playTrack; the service chooses the source.
            case PLAY_STREAM_GROUPID: {
                playTrack(itemIndex);
            }
            break;
            case PLAY_LOCAL_FILE_GROUPID: {
                playTrack(itemIndex);
            }
            break;
            // The row is checked again against the service, because playback may have moved since
            // the menu was built.
            case PAUSE_GROUPID: {
                if ((audioService != null) && (this.playlist != null)) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    if (isPlayingThisPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
            }
            break;
            case STOP_GROUPID: {
                if ((audioService != null) && (this.playlist != null)) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    if (isPlayingThisPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
            }
            break;
            // For the row being played the service seeks to 0 and the stored progress is reset;
            // for another row only the stored progress is reset, which needs the cache service.
            // The list is redrawn whenever either happened.
            case STOP_AND_RESET_GROUPID: {
                if ((audioService != null) && (this.playlist != null)) {
                    boolean processed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = playlist.getUrl(itemIndex);
                            cacheService.setProgress(uri, 0);
                        }
                        processed = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUrl(itemIndex);
                        cacheService.setProgress(uri, 0);
                        processed = true;
                    }
                    if (processed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the cached copy, directly through the bound service or by a DELETE intent.
            case DELETE_LOCAL_FILE_GROUPID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.jalsalix.ardila.offline.galerindro.inc.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Stores the pending type and row first, because the rationale dialog and
     * onRequestPermissionsResult continue from those fields. Without storage permission it asks,
     * with a confirmation first when shouldShowRequestPermissionRationale says so, using the type
     * (1 to 3) as the request code. With permission it maps the type to the RingtoneManager type,
     * sets the sound and clears the pending state.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        permissionRequest = type;
        permissionItem = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                int permissionTextId = R.string.file_save_permission_request;
                final String message = getString(permissionTextId);
                DialogInterface.OnClickListener confirmDialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequest still holds the type here, so the result
                                // arrives under the same code as a direct request.
                                final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(
                                        Audio535068.this,
                                        permissions, permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                            default:
                            case DialogInterface.BUTTON_NEUTRAL:
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                };
                showConfirmDialog(message, confirmDialogClickListener, cancelListener);

            } else {

                final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);

            }
        } else {


            switch (type) {
                case Audio535068.RINGTONE: {
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case Audio535068.NOTIFICATION_SOUND: {
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case Audio535068.ALARM_SOUND: {
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }
            permissionRequest = -1;
            permissionItem = -1;
        }
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back runs the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmDialogClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        confirmDialogClickListener)
                .setNegativeButton(android.R.string.cancel,
                        confirmDialogClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }
    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission; a grant sets the sound
     * for the stored row and a denial does nothing. The pending state is cleared for every code,
     * including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {


        switch (requestCode) {
            case Audio535068.RINGTONE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case Audio535068.NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case Audio535068.ALARM_SOUND: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(permissionItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from the stored
     * fields; cancel or back clears them.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        permissionRequest = type;
        permissionItem = itemIndex;
        String confirmMessage;

        confirmMessage = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener confirmDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.jalsalix.ardila.offline.galerindro.inc"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequest = -1;
                        permissionItem = -1;
                        break;
                    default:
                    case DialogInterface.BUTTON_NEUTRAL:
                        permissionRequest = -1;
                        permissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionItem = -1;
            }
        };
        showConfirmDialog(confirmMessage, confirmDialogClickListener, cancelListener);
    }
    /**
     * Before Android 6.0 (API 23) this permission is granted at install, so the result is true;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }


    /**
     * URL of the last live stream whose status query failed; isDifferentHtml stops the query from
     * being repeated for it.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup, cleared when a result arrives or when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being looked up; onPrepareDialog reads it when the progress dialog is
     * shown.
     */
    AudioItem pendingItem;

    /**
     * Scroll offset of the info dialog, saved with the instance state and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Clears the pending lookup and, on the handler's thread, fills the info fields for a live
     * stream and shows the info dialog. A null status, or one equal to StreamStatus.empty(), gives
     * the plain title and no stream section. Example: item Radio with song Tune gives Radio, a
     * blank line, then Tune. The stream section lists online or offline, listeners, peak, maximum
     * and bitrate on separate lines.
     */
    private void fetchTrackInfo(final AudioItem item, final StreamStatus info) {
        infoTask = null;
        pendingItem = null;
        if (this.handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    if (info == null || info == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                        + eol +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream items have no artist, album or year; the empty strings hide those
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentHtml(item.url);
                }
            });
        }
    }
    /**
     * True for a non-null URL other than the last failed one. Example: after the query for stream
     * URL U failed, U gives false and the stream info is shown without a new query.
     */
    private boolean isDifferentHtml(String newHtml) {
        return ((newHtml != null) && !newHtml.equals(lastBadHtml));
    }
    /**
     * Ids of the activity's managed dialogs, passed to showDialog and removeDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The info dialog inflates audio_track_info into trackInfoView, which onPrepareDialog fills
     * and onSaveInstanceState reads for the scroll position; OK or cancel clears showingTrackInfo.
     * The progress dialog is indeterminate, and cancelling it while a lookup runs cancels the task
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(
                        this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }

                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });

                dialog = infoBuilder.create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog discards the dialog, so the next showDialog builds a
                            // fresh one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }
    /**
     * Fills the info dialog, or starts the lookup, each time one of the two dialogs is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // Nothing to fill when the dialog is not meant to be showing or has no view.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // Empty titles show the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text together, or hides all
                // three when the value is null or empty; the album, year, stream and description
                // sections follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout, once the
                        // scroll view has its content height.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                // Without a pending item only a toast appears, posted to the handler.
                if (item == null) {

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String eol = System.getProperty("line.separator");
                                String str = getString(R.string.unable_to_get_track_info);
                                str = eol + eol + str;
                                Toast.makeText(
                                        Audio535068.this,
                                        str,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        });
                    }
                    return;
                }
                // Live streams get a status query unless their URL last failed; a failed URL goes
                // straight to fetchTrackInfo with an empty status.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.url)) {

                        pendingItem = item;
                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onStatusLoaded(StreamStatus status) {
                                fetchTrackInfo(item, status);
                            }

                            @Override
                            public void onError() {
                                // Recording the URL makes the next request for this stream skip
                                // the query.
                                lastBadHtml = item.url;
                                fetchTrackInfo(item, StreamStatus.empty());
                            }
                        };
                        ShoutcastInfoTask urlTask = new ShoutcastInfoTask(listener);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                        return;
                    }



                    fetchTrackInfo(item, StreamStatus.empty());
                    return;
                }
                pendingItem = item;
                // Files and assets get their tags from a metadata task. An empty title falls back
                // to the item title, and the stream section is cleared so it stays hidden.
                TrackInfoTask.MetadataListener metadataListener = new TrackInfoTask.MetadataListener() {
                    @Override
                    public void onMetadataLoaded(String title, String album, String artist, String year) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                    }

                    @Override
                    public void onMetadataError() {
                        // A metadata failure still shows the item's own title and description
                        // through fetchTrackInfo.
                        fetchTrackInfo(item, null);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        // Example: folder music and url a.mp3 give music/a.mp3; a null or empty
                        // folder gives a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String eol = System.getProperty("line.separator");
                                    String str = getString(R.string.unable_to_get_track_info);
                                    str = eol + eol + str + eol + item.title;
                                    Toast.makeText(
                                            Audio535068.this,
                                            str,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read by its URL.
                FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.url});
                break;
        }
    }

    /**
     * The sound request waiting on a permission: a type from 1 to 3 and a row index, both -1 when
     * none. They are set together and cleared together.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;
    /**
     * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND are 1, 2 and 3, equal to the context menu group
     * ids, and they double as permission request codes.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = RINGTONE + 1;
    private static final int ALARM_SOUND = NOTIFICATION_SOUND + 1;
    /**
     * Request code 50 comes from requestWriteSettings. If writing settings is now allowed and a
     * request is pending, the sound flow continues with the storage check; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequest != -1) && (permissionItem != -1)) {
                    setSoundWithPermission(permissionRequest, permissionItem);
                }
            } else {
                permissionRequest = -1;
                permissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as true.
     */
    private boolean hasTelephony() {


        boolean result = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }
    /**
     * Needs mounted external storage, an existing item that is not a live stream, and for
     * ringtones a phone; each failed check shows a toast naming the problem. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromItem(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream) {
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Name of a sound type for the toasts. Only the three RingtoneManager types are accepted; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;


        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    /**
     * Builds text for sharing. A title is followed by album, artist and year in parentheses, the
     * present values separated by commas, and a remote item adds a space and its URL. Example:
     * title Song, album LP, year 1999 and no artist give Song (LP, 1999); only an artist Ann gives
     * Song (Ann). Without a title the URL is used. The result always passes through listening_to,
     * even when the name is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String playingName = "";
        if (item != null) {
            String value = item.title;
            if ((value != null) && (value.length() > 0)) {

                String albumTitle;
                albumTitle = item.album;
                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);

                String artist;
                artist = item.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);

                String year;
                year = item.year;
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    value += " (";

                    if (hasAlbum) {
                        value += albumTitle;

                        if (hasArtist) {
                            value += ", " + artist;
                        }

                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasArtist) {
                        value += artist;


                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasYear) {
                        value += year;
                    }
                    value += ")";
                }
                playingName = value;


                if (item.isRemote()) {
                    if (playingName.length() > 0) {
                        playingName += " ";
                    }
                    playingName += item.url;
                }

            } else {
                value = item.url;
                if ((value != null) && (value.length() > 0)) {
                    playingName = item.url;
                }
            }
        }




        String text = getString(R.string.listening_to, playingName);

        return text;
    }

    /**
     * Dispatches the transport buttons by view id; views with other ids do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the service this playlist and sends it the playlist's current index, or 0
            // without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }

                return;
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    this.startService(intent);
                }

                return;
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    this.startService(intent);
                }

                return;
            } else if (viewId == R.id.prev) {




                // When the service plays this playlist, the service changes track; otherwise only
                // the playlist's cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (viewId == R.id.next) {




                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                // preference.
                String toastText;
                Playlist.PlayMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                    shuffleMode = Playlist.PlayMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.PlayMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toastText);
                return;
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String toastText;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Shows the spinner in place of the refresh item or, before the menu exists, records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Removes the spinner and any pending request for it.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Taken from each binder's serviceRef on connection; null until then.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * On connection the activity and the service settle on one playlist. When the service has a
     * non-empty playlist that isSameAs this one, the activity adopts the service's object so both
     * share one cursor; when the service has none or an empty one, it receives this playlist; a
     * different non-empty playlist is left playing. Pending autoplay then starts, and the
     * indicators take the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder b = (LocalBinder) service;

            audioService = (AudioService) b.serviceRef.get();

            serviceBound = true;

            updatePlayerControls();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {

                    // A paused track on this playlist starts the blinking time.
                    if (audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null) {
                if ((audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);


                            AudioListAdapter adapter =
                                    (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {

                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }

                    // Autoplay runs here when the playlist arrived before the service;
                    // refreshAdapter covers the opposite order.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                    } else if (playFirstOnLoad) {
                        playTrack(0);
                        playFirstOnLoad = false;
                    }
                }
            }


            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };
    /**
     * Makes the cache service use audio_cache.dat, first saving and registering a differently
     * named map that is already open. Then AudioCacheLoader is asked to merge and delete
     * Audio535068_cache.dat unless that file is marked not found or is already the open one. The
     * state check starts last, since it needs the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder b = (LocalBinder) service;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;



            String filename = "audio_cache.dat";
            AudioCacheService cacheService = Audio535068.this.cacheService;
            if (filename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    // Nothing changes when audio_cache.dat is already the open file.
                    if (!filename.equals(cacheService.currentFilename)) {
                        if ((cacheService.currentFilename != null) && (cacheService.currentFilename.length() > 0)) {

                            AudioCacheService.registerMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.openCache(filename, false);
                        } else {
                            cacheService.openCache(filename, true);
                        }
                    }
                } else {
                    cacheService.openCache(filename, false);
                }
            }

            filename = "Audio535068_cache.dat";
            cacheService = Audio535068.this.cacheService;
            boolean shouldMerge = true;


            if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, filename) &&
                    !filename.equals(cacheService.currentFilename)) {

                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.FILENAME", filename);
                intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.MERGE_AND_DELETE", shouldMerge);
                cacheService.startService(intent);
            }
            startPlaylistStateTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Polls the position once a second while the service plays, rescheduling itself through the
     * seek bar; it stops when playback stops or the seek bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio535068.this.audioService != null)
            {
                if (Audio535068.this.seekBar != null)
                {


                    int position = Audio535068.this.audioService.getPosition();
                    if (position != -1)
                    {
                        Audio535068.this.seekBar.setProgress(position);
                        Audio535068.this.setCurrentTime(TimeFormatter.format(
                                position));
                    }
                    else
                    {
                        Audio535068.this.seekBar.setProgress(position);
                        Audio535068.this.setCurrentTime("0:00");
                    }

                    if (Audio535068.this.audioService.isPlaying())
                    {
                        Audio535068.this.seekBar.postDelayed(progressUpdater,
                                1000);
                    }

                }
            }
        }
    };

    /**
     * Looks the seek bar up again on each call. With no service, or a service on another playlist,
     * it shows the idle state. Otherwise it enables seeking, sets the range from the duration,
     * refreshes title and times, starts the progress poll while playing, installs the seek
     * listener and sets the play and pause buttons.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if ((this.audioService == null) ||
                    !this.isPlayingThisPlaylist())
            {


                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Before the service connects, a status text restored after recreation stays.
                if ((this.audioService != null) || (this.statusText == null)) {
                    setTrackTitle(this.getString(R.string.no_track));
                }

                stopBlinking();



                RecyclerView.Adapter adapter =
                        this.recyclerView.getAdapter();
                if (adapter != null)
                {

                    adapter.notifyDataSetChanged();
                }
            }
            else
            {



                this.seekBar.setEnabled(true);

                // Without a loaded track the bar is enabled but stays at 0.
                if (this.audioService.isTrackLoaded())
                {
                    this.seekBar.setMax(this.audioService.getDuration());


                    // The service's title replaces the shown one only when the title view was
                    // dropped, no text was set yet, or the no_track placeholder is shown, so an
                    // error message set by the receiver stays.
                    if ((this.trackTitleView == null) ||
                            (this.statusText == null) ||
                            this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 shows 0:00.
                    int position = this.audioService.getPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(
                                position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(
                                duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater,
                                1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; the time label follows the drag either way.
                        if (fromUser)
                        {
                            if (Audio535068.this.audioService != null)
                            {
                                if (Audio535068.this.isPlayingThisPlaylist())
                                {
                                    Audio535068.this.audioService.seekTo(progress);
                                }
                                Audio535068.this.setCurrentTime(TimeFormatter.format(
                                        progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }
    /**
     * Asks the manager to load the saved JSON, passing maxAge in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.action.LOAD",
                null, this, Audio535068_PlaylistManager.class);
        intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.FILENAME",
                "Audio535068_playlist.json");
        intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * The playlist reaches the manager through setLastPlaylist rather than the intent, so it is
     * set before the service is started.
     */
    private void requestSave() {
        Intent intent = new Intent("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.action.SAVE",
                null, this, Audio535068_PlaylistManager.class);
        intent.putExtra("com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.FILENAME",
                "Audio535068_playlist.json");
        Audio535068_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }
    /**
     * A playing service counts only when its playlist is this one; then pause shows and play
     * hides, otherwise the reverse.
     */
    private void updatePlayButtons(boolean isPlayerPlaying) {
        boolean playing = isPlayerPlaying;



        playing = playing && isPlayingThisPlaylist();


        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {

                playButton.setVisibility(View.GONE);
            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {


                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Shuffle off uses the shuffle icon in accentColor; shuffle on keeps the current icon and uses
     * activeColor.
     */
    private void updateShuffleButton(Playlist.PlayMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }


        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
                break;

            case SHUFFLE: {
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            break;


            default: {
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
            }
            break;

        }
    }
    /**
     * OFF and unknown modes use the repeat icon in accentColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the repeat icon in activeColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }

        switch (repeatMode) {

            default:
            case OFF:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

        }
    }

    /**
     * One toast is reused so a new message replaces the shown text instead of queueing behind it.
     */
    private Toast toast = null;
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * statusText is updated even when the view is missing, so the title is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * The running flag keeps a second call from scheduling a second chain of ticks; the first tick
     * comes after the blinker's interval.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            Blinker blinker = this.blinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.interval);
                blinker.running = true;
            }
        }
    }
    /**
     * Acts only once the time view has been looked up, and leaves the time visible.
     */
    private void stopBlinking() {


        if (this.blinker != null && currentTimeView != null) {
            Blinker blinker = this.blinker;
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Static and given the owner so the background task can call it; true only with a bound cache
     * service, a non-empty name and an existing file at the cache path.
     */
    private static boolean isCachedFilePresent(Audio535068 owner, String filePath) {
        return owner.cacheService != null && filePath != null && filePath.length() > 0
                && new File(owner.cacheService.getCachePath(filePath)).exists();
    }
    /**
     * Looks the seek bar up if needed, since onStop drops it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // hands the loaded playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing is handed over without a service or a loaded playlist.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            // The receivers store the loaded playlist in the playlist field before calling, so
            // this compares the activity's playlist with the service's: by identity first, then
            // field by field.
            Playlist currentPlaylist = playlist;
            boolean isSame = true;
            if (currentPlaylist != servicePlaylist) {
                if (currentPlaylist instanceof Playlist) {
                    Playlist otherPlaylist = currentPlaylist;
                    isSame =
                            (ObjectUtils.equal(servicePlaylist.name, otherPlaylist.name) &&
                                    ObjectUtils.equal(servicePlaylist.id, otherPlaylist.id) &&
                                    ObjectUtils.equal(servicePlaylist.filename, otherPlaylist.filename) &&
                                    ObjectUtils.equal(servicePlaylist.folder, otherPlaylist.folder) &&
                                    ObjectUtils.equal(servicePlaylist.playMode, otherPlaylist.playMode) &&
                                    ObjectUtils.equal(servicePlaylist.title, otherPlaylist.title) &&
                                    ObjectUtils.equal(servicePlaylist.repeatMode, otherPlaylist.repeatMode) &&
                                    ObjectUtils.equal(servicePlaylist.className, otherPlaylist.className) &&
                                    ObjectUtils.equal(servicePlaylist.items, otherPlaylist.items) &&
                                    ObjectUtils.equal(servicePlaylist.shuffleOrder, otherPlaylist.shuffleOrder));
                } else {
                    isSame = false;
                }
            }

            // For differing lists the handover happens only when the service's playlist isSameAs
            // the loaded one, and the loaded cursor is moved to the service's track: by the
            // service's current index when the item there matches, else by equals, else by a
            // case-insensitive URL match. Example: the service plays B at index 4 and the loaded
            // list has B at 2, so the loaded cursor becomes 2.
            if (!isSame) {
                if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                    return;
                }
                final int INVALID_TRACK_INDEX = -1;
                int foundIndex = servicePlaylist.getCurrentIndex();
                if (foundIndex == INVALID_TRACK_INDEX
                        || !AudioItem.areSame(servicePlaylist.getItem(foundIndex), audioService.getCurrentItem())) {
                    foundIndex = INVALID_TRACK_INDEX;
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        if (loadedPlaylist.items != null) {
                            final int ITEMCOUNT = loadedPlaylist.items.size();
                            for (int i = 0; i < ITEMCOUNT; ++i) {
                                if (serviceItem.equals(loadedPlaylist.items.get(i))) {
                                    foundIndex = i;
                                    break;
                                }
                            }
                        }
                        if (foundIndex == INVALID_TRACK_INDEX) {
                            String path = serviceItem.url;
                            if ((loadedPlaylist.items != null) && (path != null)) {
                                final int ITEMCOUNT = loadedPlaylist.items.size();
                                for (int i = 0; i < ITEMCOUNT; ++i) {
                                    if (path.equalsIgnoreCase(loadedPlaylist.items.get(i).url)) {
                                        foundIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (loadedPlaylist.isValidIndex(foundIndex)) {
                    loadedPlaylist.setCurrentIndex(foundIndex);
                }
            }
            // The loaded playlist takes the player's state whether or not the lists matched.
            loadedPlaylist.playerState = audioService.getState();
        }
        // Reached when the service had no playlist, when the lists matched, or after the cursor
        // was moved.
        audioService.setPlaylist(loadedPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Reconciles the cache map with the files on storage and with the player, on a worker thread
     * that reads the owner's fields. isCancelled is checked before each item, so a replacing task
     * stops the old one quickly. doInBackground returns whether any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class PlaylistStateTask extends AsyncTask {


        Audio535068 owner;


        @Override
        protected final Object doInBackground(Object... args)
        {

            boolean playlistWasChanged = false;

            if ((this.owner.playlist != null) && (this.owner.cacheService != null)) {
                boolean externalStorageAvailable;


                // Files count as present only on mounted storage, read-only included.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageAvailable = true;
                } else {
                    externalStorageAvailable = false;
                }
                // With auto caching on, entries still QUEUED are started again.
                boolean autoCache = AutoCacheSettings.isEnabled();

                if (this.owner.audioService != null) {
                    Playlist servicePlaylist = this.owner.audioService.getPlaylist();
                    boolean isPlaylistPlaying = this.owner.playlist.isSameAs(servicePlaylist);

                    AudioItem playingItem = null;
                    // Only the service's current item can be the playing one, and only when the
                    // service plays this playlist.
                    if (isPlaylistPlaying) {
                        playingItem = this.owner.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    if (!isCancelled()) {
                        int itemCount = this.owner.playlist.size();
                        for (int i = 0; i < itemCount; ++i) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = this.owner.playlist.getItem(i);
                            if (item != null) {
                                boolean isSameItem = false;

                                String fromURL = item.url;
                                if ((playingItem != null) &&
                                        (item.url != null) &&
                                        (playingItem.url != null)) {
                                    // URLs are compared after normalizeUrl, ignoring case.
                                    String normalizedItemUrl = AudioItem.normalizeUrl(item.url);
                                    String normalizedPlayingUrl = AudioItem.normalizeUrl(playingItem.url);
                                    isSameItem = normalizedItemUrl.equalsIgnoreCase(normalizedPlayingUrl);
                                }
                                if (this.owner.cacheService.isTracked(fromURL)) {
                                    CacheItem cacheItem =
                                            this.owner.cacheService.getItem(fromURL);
                                    // A marked entry whose file is gone is unmarked; a DOWNLOADED
                                    // but unmarked entry is marked when its file exists and reset
                                    // to NONE when it does not.
                                    if (cacheItem.marked) {
                                        boolean fileExists = externalStorageAvailable
                                                && isCachedFilePresent(this.owner, cacheItem.filename);
                                        if (!fileExists) {
                                            this.owner.cacheService.setMarked(fromURL, false);
                                            playlistWasChanged = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = externalStorageAvailable
                                                && isCachedFilePresent(this.owner, cacheItem.filename);
                                        if (fileExists) {
                                            this.owner.cacheService.setMarked(fromURL, true);
                                        } else {
                                            this.owner.cacheService.setStatus(fromURL, CacheItem.Status.NONE);
                                        }
                                        playlistWasChanged = true;
                                    }
                                    CacheItem.Status existingStatus = cacheItem.status;
                                    if (autoCache && (existingStatus == CacheItem.Status.QUEUED)) {

                                        if (item.isCacheable() && !item.type.isLiveStream()) {
                                            this.owner.cacheService.download(item.url);
                                        }
                                    } else if ((existingStatus == CacheItem.Status.PLAYING) ||
                                            (existingStatus == CacheItem.Status.STREAMING)) {
                                        if (!isPlaylistPlaying || !isSameItem) {

                                            this.owner.cacheService.setStatus(fromURL, CacheItem.Status.STOPPED);
                                            playlistWasChanged = true;
                                        }
                                    }
                                }
                                // The current item's entry mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (isPlaylistPlaying && isSameItem) {
                                    if (this.owner.audioService.isPlaying()) {
                                        if (this.owner.audioService.isStreaming()) {
                                            this.owner.cacheService.setStatus(fromURL, CacheItem.Status.STREAMING);
                                        } else {
                                            this.owner.cacheService.setStatus(fromURL, CacheItem.Status.PLAYING);
                                        }
                                        playlistWasChanged = true;
                                    } else if (this.owner.audioService.isPaused()) {
                                        this.owner.cacheService.setStatus(fromURL, CacheItem.Status.PAUSED);
                                        playlistWasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {

                    // Without a player only the file checks run, and play statuses stay as they
                    // are.
                    if (!isCancelled()) {
                        int itemCount = this.owner.playlist.size();
                        for (int i = 0; i < itemCount; ++i) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = this.owner.playlist.getItem(i);
                            if (item != null) {
                                String fromURL = item.url;
                                if (this.owner.cacheService.isTracked(fromURL)) {
                                    CacheItem cacheItem =
                                            this.owner.cacheService.getItem(fromURL);
                                    if (cacheItem.marked) {
                                        boolean fileExists = externalStorageAvailable
                                                && isCachedFilePresent(this.owner, cacheItem.filename);
                                        if (!fileExists) {
                                            this.owner.cacheService.setMarked(fromURL, false);
                                            playlistWasChanged = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = externalStorageAvailable
                                                && isCachedFilePresent(this.owner, cacheItem.filename);
                                        if (fileExists) {
                                            this.owner.cacheService.setMarked(fromURL, true);
                                        } else {
                                            this.owner.cacheService.setStatus(fromURL, CacheItem.Status.NONE);
                                        }
                                        playlistWasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }

            return new Boolean(playlistWasChanged);
        }


        @SuppressWarnings("EmptyMethod")
        @Override
        protected final void onCancelled() {

        }


        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean wereItemsChanged = (Boolean) result;

            // A cancelled task does not redraw the list.
            if (!this.isCancelled()) {
                if (wereItemsChanged) {
                    if (this.owner.recyclerView != null) {

                        RecyclerView.Adapter adapter =
                                this.owner.recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {



        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }
    /**
     * Ignores every broadcast unless the service plays this playlist. State changes set title,
     * buttons, blinking and progress and redraw the list; position changes move the seek bar;
     * now-playing text and error messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {






        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }


            if ("com.jalsalix.ardila.offline.galerindro.inc.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum name and is turned back with valueOf.
                String stateStr =
                        intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.STATE");
                AudioService.State state =
                        AudioService.State.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Stopped:
                    {
                        // A stopped player clears any title other than the no_track placeholder.
                        resetProgress();

                        updatePlayButtons(false);

                        stopBlinking();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing:
                    {
                        // updatePlayerControls also restarts the progress poll.
                        updatePlayerControls();
                        updatePlayButtons(true);

                        stopBlinking();
                    }
                    break;
                    case Paused:
                    {
                        // Pausing shows the play button and blinks the time.
                        updatePlayButtons(false);

                        startBlinking();
                    }
                    break;
                    default:
                    {
                    }
                    break;
                }


                // The rows are redrawn after every state change so they can reflect the new state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                {

                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalsalix.ardila.offline.galerindro.inc.broadcast.POSITION_CHANGED"
                    .equals(action))
            {

                if (seekBar != null)
                {
                    final String KEY_SEEK_POSITION =
                            "com.jalsalix.ardila.offline.galerindro.inc.extra.SEEK_POSITION";
                    // A missing position moves the bar to 0.
                    final int DEFAULT_SEEK_POSITION = 0;
                    int seekPosition = intent.getIntExtra(KEY_SEEK_POSITION,
                            DEFAULT_SEEK_POSITION);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(
                            seekPosition));
                }
            }
            else if ("com.jalsalix.ardila.offline.galerindro.inc.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {

                final String KEY_NOWPLAYING_TEXT =
                        "com.jalsalix.ardila.offline.galerindro.inc.extra.NOW_PLAYING_TEXT";
                String nowPlayingText =
                        intent.getStringExtra(KEY_NOWPLAYING_TEXT);
                // An empty text shows no_track. A non-empty text arriving while the player is
                // stopped blanks the title when a real title is showing. Example: stopped with
                // Song shown, new text Song2 gives an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.State.Stopped)
                        {
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.jalsalix.ardila.offline.galerindro.inc.broadcast.TRACK_CHANGED"
                    .equals(action))
            {

            }
            else if ("com.jalsalix.ardila.offline.galerindro.inc.broadcast.ERROR"
                    .equals(action))
            {

                // An error message replaces the title; a broadcast without one is ignored.
                String errorMessage = intent
                        .getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the activity's, takes
     * the stored modes, is synced into the service and shown; after a load it is also saved again
     * and the controls are refreshed. A playlist that could not be loaded triggers an expansion,
     * and an expansion ends or fails by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {



        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playingThisPlaylist = false;
                if ((audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Computed before the playlist is replaced, so against the old one; a service
                    // without a playlist counts as playing this one.
                    playingThisPlaylist = (servicePlaylist == null) ||
                            servicePlaylist.isSameAs(playlist);
                }




                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();


                Playlist loadedPlaylist = Audio535068_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored preferences override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Saves the list back with the applied modes.
                    requestSave();



                    if (playingThisPlaylist)
                    {

                        // audioService is non-null here, because playingThisPlaylist is true only
                        // with a connected service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {


                            if (audioService.getState() == AudioService.State.Paused)
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no saved list to load, the manager builds one instead.
                expandPlaylist();
            }
            else if ("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThisPlaylist = false;
                if ((audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playingThisPlaylist = (servicePlaylist == null) ||
                            servicePlaylist.isSameAs(playlist);
                }




                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();


                Playlist loadedPlaylist = Audio535068_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());


                    if (playingThisPlaylist)
                    {

                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshing();



            }
            else if ("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status =
                        intent.getStringExtra("com.jalsalix.ardila.offline.galerindro.inc.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name is turned back into PlaylistStatus; only an expansion error
                    // has an effect, stopping the spinner.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        default:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:

                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {



        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalsalix.ardila.offline.galerindro.inc.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.jalsalix.ardila.offline.galerindro.inc.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
