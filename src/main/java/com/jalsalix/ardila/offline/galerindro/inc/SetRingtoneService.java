/*
 * Sets a track as a system sound on the IntentService worker thread, one intent at a time.
 * onHandleIntent reads the item, folder and sound type, and copyTrack writes the bytes to a file.
 * insertIntoMediaStore registers that file's path, and RingtoneManager then points the default of
 * the type at the returned content URI. Whatever happens, one broadcast goes back echoing the item
 * and type, so a receiver can tell which request it answers.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the system's default ringtone, notification sound or alarm: copies it into the
 * shared folder of that sound type, registers the copy with the media store flagged for the type
 * and sets it as the default. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.jalsalix.ardila.offline.galerindro.inc.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the request is for the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false unless the media store returned a URI and the default was set without
        // throwing, so a null insert result also ends in ERROR.
        boolean done = false;
        try {
            // The copy must exist before the insert, because the media store row records the
            // copy's absolute path as its data.
            Uri uri = insertIntoMediaStore(copyTrack(item, folder, type), item, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                done = true;
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a refused settings write (SecurityException) or media
            // store insert.
            e.printStackTrace();
        }
        // The action name is the only success flag; both answers carry the same two extras.
        Intent answer = new Intent(done ? RINGTONE_SET : ERROR);
        // A receiver filter matches an intent with a category only if the filter lists that
        // category, so listeners must add CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AUDIO_ITEM, item);
        answer.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Copies the track into the public folder of the sound type: a bundled asset from the
     * playlist folder, else the cached file of a cached track, else the track read from its URL.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String name;
        if (item.isAsset()) {
            // An asset lives under the playlist folder when one is given: folder "Tones" and url
            // "a.wav" open "Tones/a.wav", while a null or empty folder opens "a.wav".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            in = getAssets().open(assetPath);
            // The copy keeps only the last path segment of the asset name.
            name = new File(item.url).getName();
        } else {
            // getMap can answer null, and then the track is read from the network like an uncached
            // one.
            AudioCacheMap cacheMap = AudioCacheService.getMap("audio_cache.dat");
            if (cacheMap != null && cacheMap.isCached(item.url)) {
                File source = new File(cacheMap.getCachePath(item.url));
                in = new FileInputStream(source);
                name = source.getName();
            } else {
                // A URL that does not parse throws MalformedURLException, an IOException, so the
                // request ends in an ERROR broadcast.
                URL url = new URL(item.url);
                in = url.openStream();
                name = new File(url.getPath()).getName();
            }
        }
        // The outer finally closes the input even when the folder cannot be made or the copy
        // fails.
        try {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            // mkdirs runs only when the folder is missing; a failure stops here before any file is
            // opened.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            // A file of the same name in the folder is overwritten, because FileOutputStream
            // truncates it.
            File target = new File(directory, name);
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed before the file is handed on, so the media store sees the
                // whole copy.
                out.close();
            }
            return target;
        } finally {
            in.close();
        }
    }

    /** Adds the copy to the media store as a sound of the type. */
    private Uri insertIntoMediaStore(File file, AudioItem item, int type) {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = file.getAbsolutePath();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An item with a null or empty title is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // For the three known types exactly one of the three flags is true; any other type value
        // leaves all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // insert can return null, which onHandleIntent treats as failure.
        return resolver.insert(contentUri, values);
    }

    private static String getMimeType(String name) {
        // Only the text after the last dot counts: "Mix.Live.MP3" looks up "mp3".
        int dot = name.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase(Locale.US));
        }
        return mimeType != null ? mimeType : "audio/*";
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // TYPE_RINGTONE and any unknown type share the Ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
