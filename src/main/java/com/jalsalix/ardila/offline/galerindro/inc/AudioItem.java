package com.jalsalix.ardila.offline.galerindro.inc;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** Where the track comes from. */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        BUNDLED,
        /** An http(s) file, which can be cached. */
        REMOTE,
        /** A Shoutcast/Icecast stream URL. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.BUNDLED);

    static {
        EMPTY.album = "";
        EMPTY.artist = "";
        EMPTY.year = "";
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    /** A remote file or a live stream: anything not bundled. */
    public boolean isRemote() {
        return type != Type.BUNDLED;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.BUNDLED;
    }

    /** The one shared empty item (empty strings, BUNDLED). */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both are items whose normalized URLs are equal ignoring case. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /** null -> "", trimmed, "icy://" read as "http://", one trailing '/' dropped. */
    public static String normalizeUrl(String url) {
        if (url == null)
            return "";
        String result = url.trim();
        if (result.regionMatches(true, 0, "icy://", 0, 6))
            result = "http://" + result.substring(6);
        if (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title) && type == other.type;
    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
