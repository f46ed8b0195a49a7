package com.jalsalix.ardila.offline.galerindro.inc;

import android.content.Context;

/**
 * The titles of the app's screens, in the order of R.array.activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * @return the title of the screen at index, or the app's name for an index that names none
     */
    static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
