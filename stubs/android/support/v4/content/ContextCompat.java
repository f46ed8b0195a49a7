// Stand-in for the Android support library's android.support.v4.content.ContextCompat (outside
// code, not part of this app): only the members the app calls, each delegating to the framework
// android.content.Context methods that do the work.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Android 8.0 (API 26) and later need startForegroundService; earlier ones start it plainly. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
