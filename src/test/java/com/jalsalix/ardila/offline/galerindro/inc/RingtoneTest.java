package com.jalsalix.ardila.offline.galerindro.inc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone, notification sound or alarm from a row: the service, the permission flows, the refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /** A device's media store as a legacy-storage app (targetSdkVersion 28) sees it: it takes the file path. */
    public static class LegacyMediaStore extends ContentProvider {
        private int lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return values.containsKey(MediaStore.MediaColumns.DATA) ? ContentUris.withAppendedId(uri, ++lastId) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric's own media provider models scoped storage, which refuses the file path.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        IntentFilter filter = new IntentFilter("com.jalsalix.ardila.offline.galerindro.inc.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.jalsalix.ardila.offline.galerindro.inc.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    /** The SetRingtoneService intent the screen started, or null. */
    private Intent ringtoneIntent() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service as Android would for the intent the screen started. */
    private void runService(Intent intent) {
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        Screen.idle();
    }

    private static byte[] bytes(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private void assertDefault(int type, String directory, String flag, byte[] content) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        ContentValues values = insert.getContentValues();
        File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), copy.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        for (String each : new String[]{MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM}) {
            assertEquals(each.equals(flag), values.getAsBoolean(each));
        }
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultFromItsCopy() throws IOException {
        Audio535068 screen = Screen.start().get();
        byte[] tone = bytes(app.getAssets().open("Audio535068/tone1.wav"));

        Screen.select(screen, 0, RINGTONE);
        runService(ringtoneIntent());
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, tone);
        assertEquals(screen.getString(R.string.ringtone_set, Screen.titleOf(screen, 0), screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        Screen.select(screen, 0, ALARM);
        runService(ringtoneIntent());
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, tone);

        // A remote track goes from its cached file.
        String url = "http://127.0.0.1/chime.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(url, "chime.mp3");
        map.setCached(url, true);
        AudioCacheService.registerMap("audio_cache.dat", map);
        File cached = new File(map.getCachePath(url));
        cached.getParentFile().mkdirs();
        byte[] chime = {1, 2, 3, 4};
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(chime);
        }
        Screen.hand(screen, "REMOTE|" + url + "|Chime");
        Screen.select(screen, 0, NOTIFICATION);
        runService(ringtoneIntent());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION, chime);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
    }

    @Test
    public void aTrackThatCannotBeCopiedAnswersError() {
        Audio535068 screen = Screen.start().get();
        Screen.hand(screen, "REMOTE|/no/such/file.mp3|Gone");
        Screen.select(screen, 0, ALARM);
        runService(ringtoneIntent());
        assertEquals(List.of("ERROR"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void deniedStoragePermissionSetsNothingAndAGrantSetsTheSound() {
        shadowOf(app).denyPermissions(STORAGE);
        Audio535068 screen = Screen.start().get();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        Screen.select(screen, 1, NOTIFICATION);
        assertEquals(NOTIFICATION, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(NOTIFICATION, new String[]{STORAGE}, denied);
        assertNull(ringtoneIntent());

        // A new screen: Android's own answer, not this direct call, ends the first request.
        screen = Screen.start().get();
        Screen.select(screen, 1, NOTIFICATION);
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(NOTIFICATION, new String[]{STORAGE}, granted);
        Intent intent = ringtoneIntent();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        assertEquals(Screen.titleOf(screen, 1),
                ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }

    @Test
    public void writeSettingsThenStorageRationaleLeadToTheSound() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio535068 screen = Screen.start().get();

        Screen.select(screen, 2, ALARM);
        clickOk();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Screen.idle();
        clickOk();
        assertEquals(ALARM, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(ALARM, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtoneManager.TYPE_ALARM, ringtoneIntent().getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
    }

    private static void clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    @Test
    public void refusalsToast() {
        Audio535068 screen = Screen.start().get();
        MenuItem ringtoneEntry = Screen.rowItem(screen, 0, RINGTONE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtoneEntry);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Screen.select(screen, 0, NOTIFICATION);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen.hand(screen, "LIVE_STREAM|http://127.0.0.1:8000/live|Radio");
        Screen.select(screen, 0, ALARM);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneIntent());
    }
}
