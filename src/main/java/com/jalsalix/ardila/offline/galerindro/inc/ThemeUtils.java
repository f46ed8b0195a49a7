package com.jalsalix.ardila.offline.galerindro.inc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the current theme and mixes them.
 */
final class ThemeUtils {
    /**
     * The alpha of the player bar's texts and icons, 0xDF of 0xFF (about 87% opaque).
     */
    private static final int ACTIVE_ALPHA = 0xDF;

    private ThemeUtils() {
    }

    /**
     * @return the resource id that the theme attribute names, or 0 when the theme has none
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return the primary text colour of the given theme or style
     */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * @return the colour with the player bar's alpha
     */
    static int adjustColor(int color) {
        return (color & 0x00FFFFFF) | (ACTIVE_ALPHA << 24);
    }

    /**
     * @return the colour half way between the two, channel by channel
     */
    static int blendColors(int color1, int color2) {
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }

    /**
     * @return the colour that the theme attribute holds, or 0 when the theme has none
     */
    static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }
}
