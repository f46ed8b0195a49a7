// Stand-in for the Android support library's android.support.v4.view.MenuItemCompat (outside code,
// not part of this app): the two setActionView forms the app calls, each delegating to the
// framework MenuItem.setActionView.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    /** Shows the given view in the item's place; null takes it away. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    /** Shows the layout resource, inflated with the menu's own context, in the item's place. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
