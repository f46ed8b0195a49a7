/*
 * Runs queued download requests one at a time on the IntentService worker thread, streaming each
 * HTTP response into a file and announcing every step through local broadcasts that carry the
 * request's identifying extras. Cancel requests take a side path: onStartCommand records them on
 * the main thread in cancelTimes, and onHandleIntent checks that map before, during and after each
 * transfer. Each request ends with one CANCELLED, DOWNLOADED or ERROR broadcast, preceded by
 * DOWNLOADING and throttled PROGRESS broadcasts once the transfer starts.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads FROM_URI over HTTP into TO_PATH on a worker thread and reports it; its CANCEL action stops that download. */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.jalsalix.ardila.offline.galerindro.inc.FileDownloader.action.CANCEL";

    private static final String EXTRA = "com.jalsalix.ardila.offline.galerindro.inc.extra.";
    static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = EXTRA + "AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = EXTRA + "TIMESTAMP";
    static final String EXTRA_OVERWRITE = EXTRA + "OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    /**
     * Minimum gap between PROGRESS broadcasts, so fast reads do not flood receivers with one
     * broadcast per 16 KiB chunk.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The time of the last cancel request per URL. A download requested at or before that time
     * is cancelled, whether it runs already or still waits in the queue.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * This runs on the main thread while onHandleIntent works through the queue, so a cancel
     * reaches the running download at once. The cancel intent is still queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // With no timestamp in the cancel intent, the current time is used, so every download
            // of this URL requested up to now is cancelled; a later cancel for the same URL
            // replaces the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a download stamped 1000 with a cancel stamped 1500 is cancelled, while a new
        // request stamped 2000 for the same URL runs, because its time is later than the cancel.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand, so its queued copy has nothing left
        // to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without a timestamp counts as 0, which is at or before any recorded cancel
        // time for its URL.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, timestamp)) {
            report(intent, AudioCacheService.BROADCAST_FileDownloader_CANCELLED, null);
            return;
        }
        File file = new File(toPath);
        // This refusal returns before the try, so an existing file is left untouched; with
        // overwrite set, any later exit that does not complete deletes the file at toPath in the
        // finally block.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendError(intent, getString(R.string.error_download_failed, toPath));
            return;
        }
        report(intent, AudioCacheService.BROADCAST_FileDownloader_DOWNLOADING, null);
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            // Any status outside 200..299 is an error, and redirects are not followed by hand
            // here.
            if (code < 200 || code >= 300) {
                sendError(intent, getString(R.string.error_download_failed, code + " " + connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null) {
                // Keeps only the media type, lowercased, so "Audio/MPEG; charset=x" compares as
                // "audio/mpeg" against the refused types, which are lowercased too.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptable) {
                    if (mimeType.equals(refused.toLowerCase(Locale.US))) {
                        sendError(intent, getString(R.string.error_unacceptable_mime_type, mimeType));
                        return;
                    }
                }
            }
            // getContentLengthLong returns -1 when the length is unknown, so total becomes 0 in
            // PROGRESS broadcasts.
            long total = Math.max(0, connection.getContentLengthLong());
            long done = 0;
            long lastProgress = 0;
            // Both streams are closed when this block ends, including after a break on cancel,
            // before the final report is sent.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // lastProgress starts at 0 and uptimeMillis counts from boot, so the first
                    // chunk normally sends progress and later ones wait at least 250 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        sendProgress(intent, done, total);
                    }
                }
            }
            // Checked again after the loop, since a cancel can arrive after the last read and must
            // still beat the DOWNLOADED report.
            if (isCancelled(fromUri, timestamp)) {
                report(intent, AudioCacheService.BROADCAST_FileDownloader_CANCELLED, null);
            } else {
                // The throttle can skip the last chunks, so a final PROGRESS with the full byte
                // count goes out before DOWNLOADED.
                sendProgress(intent, done, total);
                complete = true;
                report(intent, AudioCacheService.BROADCAST_FileDownloader_DOWNLOADED, null);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a bad URL or missing extra still ends in an ERROR
            // broadcast; a null message becomes the text "null".
            sendError(intent, getString(R.string.error_download_failed, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // A cancelled or failed download leaves no partial file behind.
            if (!complete) {
                file.delete();
            }
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent progress = newBroadcast(request, AudioCacheService.BROADCAST_FileDownloader_PROGRESS);
        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
        progress.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void sendError(Intent request, String message) {
        report(request, AudioCacheService.BROADCAST_FileDownloader_ERROR, message);
    }

    private void report(Intent request, String action, String errorMessage) {
        Intent broadcast = newBroadcast(request, action);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the request's URL, path, cache file name, autoplay extras and timestamp into every
     * broadcast so receivers can tell which request it reports on.
     */
    private static Intent newBroadcast(Intent request, String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        broadcast.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        return broadcast;
    }
}
