// Stand-in for the Android support library's android.support.v4.content.LocalBroadcastManager
// (outside code, not part of this app): broadcasts inside the app's process. A receiver gets the
// intents its IntentFilter matches (the framework's IntentFilter.match), later, on the main
// looper, with the application context. Only the members the app calls.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Each registration: the receiver and the filter it was registered with
    private final List<Object[]> registrations = new ArrayList<>();

    /**
     * One manager per application (so one per process on a device). A test run that starts a new
     * application gets a new manager, free of the old one's receivers.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.appContext != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Object[] {receiver, filter});
    }

    /** Removes every registration of the receiver; intents not yet delivered no longer reach it. */
    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i)[0] == receiver) {
                registrations.remove(i);
            }
        }
    }

    /**
     * Queues the intent for each receiver with a matching filter.
     *
     * @return whether any receiver matched
     */
    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        for (Object[] registration : registrations) {
            IntentFilter filter = (IntentFilter) registration[1];
            if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0
                    && !matched.contains(registration[0])) {
                matched.add((BroadcastReceiver) registration[0]);
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matched) {
                    if (isRegistered(receiver)) {
                        receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        for (Object[] registration : registrations) {
            if (registration[0] == receiver) {
                return true;
            }
        }
        return false;
    }
}
