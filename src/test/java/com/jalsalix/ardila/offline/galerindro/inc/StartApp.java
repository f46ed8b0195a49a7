/*
 * Launches the manifest's launcher activity under Robolectric with native graphics, after
 * bindServices has created the player and cache services and registered their binders. The test
 * then idles the main looper and delivers pending service starts for up to ten rounds. It prints
 * the screen title, each laid-out row and the player bar, then draws the decor view into a PNG.
 * Screen.start also uses bindServices, and the services created there are the same instances that
 * receive onStartCommand here.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app: the launcher screen from the manifest runs under Robolectric, which stands in for
 * the device, with the services it binds and starts created and run as Android would. Prints what
 * the screen shows and writes target/screen.png. Run with the start command in README.md; the
 * test run leaves this class out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Map<String, Service> services = bindServices(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // startId counts across all services, so each start gets a new id, as on a device.
        int startId = 0;
        // The loop stops once a round finds no started service, and after ten rounds in any case,
        // so services that keep starting each other cannot loop forever.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedService();
            if (started == null) {
                break;
            }
            String name = started.getComponent().getClassName();
            Service service = services.get(name);
            if (service != null) {
                // A bound service receives its start on the instance it was bound from, so binding
                // and starting share that service's state.
                service.onStartCommand(started, 0, ++startId);
            } else {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                // Any other service is built fresh for each start.
                Robolectric.buildService(cls, started).create().startCommand(0, ++startId);
            }
        }
        // This runs the work posted by the last starts before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.recycler);
        // Only the rows that are laid out as children of the list are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  row " + i + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("Player bar: " + text(decor, R.id.track_title) + "  " + text(decor, R.id.time_current)
                + " / " + text(decor, R.id.time_total));

        // The decor view's size comes from the layout done by setup().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Android's part in binding: creates the services the screen binds and hands their binders to
     * the screen's bind intents.
     */
    static Map<String, Service> bindServices(Application app) {
        Map<String, Service> services = new HashMap<>();
        bind(app, services, "com.jalsalix.ardila.offline.galerindro.inc.audio.action.START", AudioService.class);
        bind(app, services, AudioCacheService.ACTION_START, AudioCacheService.class);
        return services;
    }

    private static void bind(Application app, Map<String, Service> services, String action, Class<? extends Service> cls) {
        // create() runs onCreate before onBind asks for the binder.
        Service service = Robolectric.buildService(cls).create().get();
        services.put(cls.getName(), service);
        Intent intent = new Intent(action, null, app, cls);
        // Robolectric hands this binder to a bindService call whose intent matches this one, so
        // the screen's bind intent needs the same action and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // A missing view, or one that is not a TextView, prints as an empty string instead of
        // failing.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
