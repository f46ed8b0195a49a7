package com.jalsalix.ardila.offline.galerindro.inc;

/** The cache record of one URL: whether its file is cached, its status, its file name and play progress. */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean marked;
    public Status status = Status.NONE;
    public String filename = "";
    public int progress;

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.marked = marked;
        item.status = status;
        item.filename = filename;
        item.progress = progress;
        return item;
    }

    /** A new record of an untracked URL: not cached, status NONE, no file name. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
