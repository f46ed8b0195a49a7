package com.jalsalix.ardila.offline.galerindro.inc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Drives Audio535068 as a user, Android and the playlist manager do, for the info and ringtone tests. */
final class Screen {
    private Screen() {
    }

    /** The screen, with the player and cache services it binds answering as Android would. */
    static ActivityController<Audio535068> start() {
        StartApp.bindServices(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Audio535068.class).setup();
    }

    /**
     * recreate(), then shows again the managed dialogs that were showing, as Android's
     * restoreManagedDialogs does (Robolectric's showDialog keeps them out of the saved state).
     */
    static void recreate(ActivityController<Audio535068> controller) {
        List<Integer> showing = new ArrayList<>();
        for (int id = 0; id < 10; id++) {
            Dialog dialog = shadowOf(controller.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
            }
        }
        controller.recreate();
        for (int id : showing) {
            controller.get().showDialog(id);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row's context menu entry of the group, as the screen builds it. */
    static MenuItem rowItem(Audio535068 screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("row " + row + " has no entry of group " + group);
    }

    static void select(Audio535068 screen, int row, int group) {
        screen.onContextItemSelected(rowItem(screen, row, group));
        idle();
    }

    /** Hands the screen a playlist of "TYPE|url|title" tracks as the manager does after a load. */
    static Playlist hand(Audio535068 screen, String... tracks) {
        int n = tracks.length;
        String[] urls = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            String[] parts = tracks[i].split("\\|", -1);
            types[i] = parts[0];
            urls[i] = parts[1];
            titles[i] = parts[2];
            descriptions[i] = "About " + parts[2];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio535068/playlist_974272_647135_535068", null);
        expander.setTracks(urls, titles, descriptions, types);
        Playlist playlist = expander.build();
        Audio535068_PlaylistManager.setLastPlaylist(playlist);
        Intent loaded = new Intent("com.jalsalix.ardila.offline.galerindro.inc.Audio535068.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(loaded);
        idle();
        return playlist;
    }

    static String titleOf(Audio535068 screen, int row) {
        return screen.getResources().getStringArray(R.array.Audio535068_track_titles)[row];
    }

    static String sharedText(Audio535068 screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
