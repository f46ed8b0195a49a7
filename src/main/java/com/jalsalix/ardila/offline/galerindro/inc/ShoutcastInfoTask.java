package com.jalsalix.ardila.offline.galerindro.inc;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a Shoutcast stream's status page, the stream server's "/7.html", into a StreamStatus. The
 * page body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE (the song title may itself hold commas).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    /** Answers on the main thread: the status, or onError for a failed request or a malformed page. */
    public interface Listener {
        void onStatusLoaded(StreamStatus status);

        void onError();
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;
    private StreamStatus result;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getStatusUrl(urls[0])).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast server sends the audio stream instead of the page to clients that do
            // not name themselves as a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return Boolean.FALSE;
            }
            String page = read(connection.getInputStream(), charsetOf(connection.getContentType()));
            result = parse(page);
            return result != null;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return Boolean.FALSE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        if (loaded) {
            listener.onStatusLoaded(result);
        } else {
            listener.onError();
        }
    }

    /** Scheme, host and port of the stream URL + "/7.html" (an icy:// URL is read as http://). */
    static String getStatusUrl(String streamUrl) {
        Uri uri = Uri.parse(AudioItem.normalizeUrl(streamUrl));
        String base = uri.getScheme() + "://" + uri.getHost();
        if (uri.getPort() != -1) {
            base += ":" + uri.getPort();
        }
        return base + "/7.html";
    }

    /**
     * The status in a 7.html page, or null when the page has no body holding six numbers and a
     * song title.
     */
    static StreamStatus parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        int start = bodyTag < 0 ? -1 : lower.indexOf('>', bodyTag);
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + 1, end).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; ++i) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The server writes the song title with HTML entities (&amp; and the like).
        String songTitle = Html.fromHtml(fields[6]).toString().trim();
        return new StreamStatus(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], songTitle);
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase(Locale.US).startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return "ISO-8859-1";
    }

    private static String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
