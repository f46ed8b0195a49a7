package com.jalsalix.ardila.offline.galerindro.inc;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of audio tracks with a current index and play/repeat modes; its id is its filename. */
public class Playlist {

    public enum Type { AUTOMATIC }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the move; AUTOMATIC: the previous track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String filename;
    public String folder;
    public String className;
    public String description;
    public String author;
    public String coverImage;
    public int version;
    public Type type;
    public PlayMode playMode;
    public RepeatMode repeatMode;
    public List<AudioItem> items;
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /** Builds the playlist that the loader read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        this();
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        filename = read.filename;
        folder = read.folder;
        className = read.className;
        description = read.description;
        author = read.author;
        coverImage = read.coverImage;
        version = read.version;
        type = read.type;
        playMode = read.playMode;
        repeatMode = read.repeatMode;
        items = new ArrayList<AudioItem>(read.items);
        shuffleOrder = new ArrayList<Integer>(read.shuffleOrder);
        currentIndex = read.currentIndex;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null when the index is invalid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The URL of the item at index, or null when the index is invalid. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** The current index, -1 when none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track following playMode and repeatMode. AUTOMATIC with ONE_TRACK stays on the
     * current track; the end wraps round for ALL_TRACKS or a MANUAL move, while AUTOMATIC with OFF
     * returns false there and leaves the index.
     *
     * @return true when the current index now names a track to play
     */
    public boolean next(AdvanceType advanceType) {
        final int count = size();
        if (count == 0)
            return false;
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = getPosition() + 1;
        if (position >= count) {
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Moves to the previous track following playMode; the start wraps round to the end.
     *
     * @return true when the current index now names a track to play
     */
    public boolean previous() {
        final int count = size();
        if (count == 0)
            return false;
        int position = getPosition() - 1;
        if (position < 0)
            position = count - 1;
        currentIndex = getIndexAt(position);
        return true;
    }

    /** Position of the current index in the play order (shuffleOrder in SHUFFLE mode), -1 when none. */
    private int getPosition() {
        if (playMode != PlayMode.SHUFFLE)
            return isValidIndex(currentIndex) ? currentIndex : -1;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return shuffleOrder.indexOf(currentIndex);
    }

    private int getIndexAt(int position) {
        return playMode == PlayMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** Makes shuffleOrder a new random permutation of 0..size-1. */
    public void shuffle() {
        final int count = size();
        ArrayList<Integer> order = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** True when other is a playlist with the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /** True when the screen's track types hold a type other than BUNDLED (a remote file or a stream). */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio535068_track_types)) {
            if (AudioItem.Type.valueOf(type) != AudioItem.Type.BUNDLED)
                return true;
        }
        return false;
    }

    /**
     * Hook the screen calls before comparing its playlist with the service's. Playlists need no
     * checks here, so it does nothing.
     */
    public static void validate() {
    }

    /** Builds a playlist from the track resource arrays; cancel() stops a running expansion. */
    public static class PlaylistExpander {

        public enum ExpanderState { READY, EXPANDING, EXPANDED, CANCELLED, FAILED }

        public String filename;
        public String className;
        public String description;
        public String author;
        public String coverImage;
        public int version;
        public volatile ExpanderState state = ExpanderState.READY;
        public Playlist.Type type = Playlist.Type.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String id;
        private String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private List<AudioItem> items;
        private volatile boolean cancelled;

        /** An expander whose id and name follow from the filename set afterwards. */
        public PlaylistExpander(Context context) {
        }

        /** An expander for the playlist with this id, which is also its filename. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.filename = id;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /** Builds the items from the arrays (types are AudioItem.Type names), checking cancel() between items. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            state = ExpanderState.EXPANDING;
            final int count = files == null ? 0 : files.length;
            List<AudioItem> result = new ArrayList<AudioItem>(count);
            for (int i = 0; i < count; i++) {
                if (cancelled) {
                    state = ExpanderState.CANCELLED;
                    return this;
                }
                result.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            items = result;
            if (!cancelled)
                state = ExpanderState.EXPANDED;
            return this;
        }

        /** The playlist of the expanded items (expanding the set tracks first if needed); null once cancelled. */
        public Playlist build() {
            if (!cancelled && items == null)
                expand(files, titles, descriptions, types);
            if (cancelled)
                return null;
            Playlist playlist = new Playlist();
            playlist.filename = filename;
            playlist.id = id != null ? id : filename;
            int slash = filename == null ? -1 : filename.lastIndexOf('/');
            playlist.folder = slash < 0 ? "" : filename.substring(0, slash);
            playlist.name = name != null ? name : playlist.folder;
            playlist.className = className;
            playlist.description = description;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.version = version;
            playlist.type = type;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<AudioItem>(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (playMode == PlayMode.SHUFFLE)
                playlist.shuffle();
            else
                playlist.shuffleOrder = new ArrayList<Integer>();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** Reads a playlist from, and writes it to, its JSON file in the app's private storage. */
    public static class PlaylistLoader {

        public enum LoaderState { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.READY;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;

        // The playlist to save, or the one read by load
        private Playlist playlist;

        /** A loader for load(). */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the JSON file from private storage; state ends LOADED, FAILED or CANCELLED.
         *
         * @throws FileNotFoundException when the file is absent
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            state = LoaderState.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist read = new Playlist();
                read.id = getString(json, "id");
                read.name = getString(json, "name");
                read.title = getString(json, "title");
                read.filename = getString(json, "filename");
                read.folder = getString(json, "folder");
                read.className = getString(json, "className");
                read.version = json.getInt("version");
                read.description = getString(json, "description");
                read.author = getString(json, "author");
                read.coverImage = getString(json, "coverImage");
                read.type = Type.valueOf(json.getString("type"));
                read.playMode = PlayMode.valueOf(json.getString("playMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("shuffleOrder");
                read.shuffleOrder = new ArrayList<Integer>(order.length());
                for (int i = 0; i < order.length(); i++)
                    read.shuffleOrder.add(order.getInt(i));
                JSONArray array = json.getJSONArray("items");
                read.items = new ArrayList<AudioItem>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        return;
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(getString(object, "url"), getString(object, "title"),
                            getString(object, "description"), AudioItem.Type.valueOf(object.getString("type")));
                    item.album = getString(object, "album");
                    item.artist = getString(object, "artist");
                    item.year = getString(object, "year");
                    read.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            }
            if (!isCancelled())
                state = LoaderState.LOADED;
        }

        /** Writes the playlist as JSON, stamped with the current time. */
        public void save(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("filename", playlist.filename);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                json.put("version", playlist.version);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("coverImage", playlist.coverImage);
                json.put("type", playlist.type.name());
                json.put("playMode", playlist.playMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (Integer index : playlist.shuffleOrder)
                    order.put(index.intValue());
                json.put("shuffleOrder", order);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("url", item.url);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("album", item.album);
                    object.put("artist", item.artist);
                    object.put("year", item.year);
                    object.put("type", item.type.name());
                    array.put(object);
                }
                json.put("items", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
        }

        // A string member, or null when it is absent
        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
