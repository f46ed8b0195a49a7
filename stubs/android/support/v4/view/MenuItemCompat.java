// Stand-in for the Android support library's android.support.v4.view.MenuItemCompat (outside code,
// not part of this app). The app calls it only under obfuscated names: b(MenuItem) puts a running
// progress indicator (a framework ProgressBar) in the item's place, a(MenuItem) takes it away. Both
// delegate to the framework MenuItem.setActionView.
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {

    /** Shows an indeterminate progress indicator as the item's action view. */
    public static MenuItem b(MenuItem item) {
        // A MenuItem offers no Context, but setActionView(int) inflates with its menu's own
        // (themed) context: a plain framework layout is inflated first only to reach that context.
        item.setActionView(android.R.layout.simple_list_item_1);
        Context context = item.getActionView().getContext();
        return item.setActionView(new ProgressBar(context));
    }

    /** Removes the action view, so the item shows its icon or title again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
