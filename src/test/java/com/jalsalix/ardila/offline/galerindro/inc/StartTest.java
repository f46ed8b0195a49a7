/*
 * Checks under Robolectric that Audio535068 opens with its title from a string resource, one list
 * row per entry of the track-title array in array order, and a player bar showing no track with
 * both times at zero.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void screenOpensWithTheTracksAndAnIdleBar() {
        Audio535068 activity = Screen.start().get();

        assertEquals(activity.getString(R.string.Audio535068_activity_title), activity.getTitle().toString());
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio535068_track_titles);
        // The row count is fixed at 3, so adding a title to the array or removing one fails here
        // even though the loop below follows titles.length.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }
}
