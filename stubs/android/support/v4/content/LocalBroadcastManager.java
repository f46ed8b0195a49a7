// Stand-in for the Android support library's android.support.v4.content.LocalBroadcastManager
// (outside code, not part of this app): in-process broadcasts. Receivers are matched with the
// framework's IntentFilter.match and reached asynchronously on the main looper through a framework
// Handler, with the application context, as the library does. Only the members the app calls.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class LocalBroadcastManager {

    private static final String TAG = "LocalBroadcastManager";
    private static final int MSG_EXEC_PENDING_BROADCASTS = 1;

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private static final class ReceiverRecord {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        boolean broadcasting;
        boolean dead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private static final class BroadcastRecord {
        final Intent intent;
        final ArrayList<ReceiverRecord> receivers;

        BroadcastRecord(Intent intent, ArrayList<ReceiverRecord> receivers) {
            this.intent = intent;
            this.receivers = receivers;
        }
    }

    private final Context appContext;
    private final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receivers = new HashMap<>();
    private final HashMap<String, ArrayList<ReceiverRecord>> actions = new HashMap<>();
    private final ArrayList<BroadcastRecord> pendingBroadcasts = new ArrayList<>();
    private final Handler handler;

    /**
     * One manager per application (so one per process on a device), bound to its context. A test
     * run that starts a new application gets a new manager, free of the old one's receivers.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        synchronized (LOCK) {
            if (instance == null || instance.appContext != application) {
                instance = new LocalBroadcastManager(application);
            }
            return instance;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_EXEC_PENDING_BROADCASTS) {
                    executePendingBroadcasts();
                } else {
                    super.handleMessage(msg);
                }
            }
        };
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            ReceiverRecord record = new ReceiverRecord(filter, receiver);
            ArrayList<ReceiverRecord> filters = receivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>(1);
                receivers.put(receiver, filters);
            }
            filters.add(record);
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                ArrayList<ReceiverRecord> entries = actions.get(action);
                if (entries == null) {
                    entries = new ArrayList<>(1);
                    actions.put(action, entries);
                }
                entries.add(record);
            }
        }
    }

    /** Removes every registration of the receiver; broadcasts already queued no longer reach it. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            ArrayList<ReceiverRecord> filters = receivers.remove(receiver);
            if (filters == null) {
                return;
            }
            for (ReceiverRecord record : filters) {
                record.dead = true;
                for (int i = 0; i < record.filter.countActions(); i++) {
                    String action = record.filter.getAction(i);
                    ArrayList<ReceiverRecord> entries = actions.get(action);
                    if (entries != null) {
                        for (int k = entries.size() - 1; k >= 0; k--) {
                            if (entries.get(k).receiver == receiver) {
                                entries.get(k).dead = true;
                                entries.remove(k);
                            }
                        }
                        if (entries.isEmpty()) {
                            actions.remove(action);
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues the intent for every receiver whose filter matches it and returns whether any
     * matched. Delivery happens later on the main looper.
     */
    public boolean sendBroadcast(Intent intent) {
        synchronized (receivers) {
            final String action = intent.getAction();
            final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            final Uri data = intent.getData();
            final String scheme = intent.getScheme();
            final Set<String> categories = intent.getCategories();

            ArrayList<ReceiverRecord> entries = actions.get(action);
            if (entries == null) {
                return false;
            }
            ArrayList<ReceiverRecord> matched = null;
            for (ReceiverRecord record : entries) {
                if (record.broadcasting) {
                    // The same filter reached twice for one intent (registered under two actions).
                    continue;
                }
                int match = record.filter.match(action, type, scheme, data, categories, TAG);
                if (match >= 0) {
                    if (matched == null) {
                        matched = new ArrayList<>();
                    }
                    matched.add(record);
                    record.broadcasting = true;
                }
            }
            if (matched == null) {
                return false;
            }
            for (ReceiverRecord record : matched) {
                record.broadcasting = false;
            }
            pendingBroadcasts.add(new BroadcastRecord(intent, matched));
            if (!handler.hasMessages(MSG_EXEC_PENDING_BROADCASTS)) {
                handler.sendEmptyMessage(MSG_EXEC_PENDING_BROADCASTS);
            }
            return true;
        }
    }

    private void executePendingBroadcasts() {
        while (true) {
            BroadcastRecord[] batch;
            synchronized (receivers) {
                if (pendingBroadcasts.isEmpty()) {
                    return;
                }
                batch = pendingBroadcasts.toArray(new BroadcastRecord[0]);
                pendingBroadcasts.clear();
            }
            for (BroadcastRecord broadcast : batch) {
                for (ReceiverRecord record : broadcast.receivers) {
                    if (!record.dead) {
                        record.receiver.onReceive(appContext, broadcast.intent);
                    }
                }
            }
        }
    }
}
