/*
 * Holds one parsed 7.html status; ShoutcastInfoTask's parse fills it from the page's first six
 * numbers and the song title.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

/** A Shoutcast server's status as its 7.html page reports it; empty() stands for "no status". */
public class StreamStatus {
    /**
     * empty() returns this same instance on every call; its int fields are public and not final,
     * so a write to one shows in every later empty().
     */
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the 7.html column order: listeners, stream status, peak, max, unique,
     * bitrate.
     */
    StreamStatus(int currentListeners, int status, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public static StreamStatus empty() {
        return EMPTY;
    }
}
