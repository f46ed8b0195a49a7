// Stand-in for the Android support library's android.support.v4.app.ActivityCompat (outside code,
// not part of this app): only the members the app calls, each delegating to the framework
// android.app.Activity methods that do the work.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
