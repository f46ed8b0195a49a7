// Stand-in for the Android support library's android.support.v7.widget.LinearLayoutManager (outside
// code, not part of this app): the vertical list position of a RecyclerView stand-in, delegating
// to the framework ListView it is set on. Only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    // The list this manager is set on (RecyclerView.setLayoutManager).
    RecyclerView list;

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row at position into view at the list's top (ListView.setSelection). */
    public void scrollToPosition(int position) {
        list.setSelection(position);
    }

    /**
     * The adapter position of the first row that lies wholly inside the list's padded area, or
     * NO_POSITION when there is none (no rows, or none fully shown).
     */
    public int findFirstCompletelyVisibleItemPosition() {
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
