/*
 * Robolectric tests of the screen's row context-menu entries that set a track as ringtone,
 * notification sound or alarm sound. Each test selects an entry through the Screen helper and
 * looks for the SetRingtoneService intent the screen started. Where the service must run, the test
 * runs it by hand, then checks the recorded MediaStore insert, the copied file and the new system
 * default. setUp mounts storage, grants the storage permission and removes the media provider
 * before each test. Other tests cover the write-settings and rationale dialogs before the
 * permission request, and the toasts for no phone, removed storage and live streams.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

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
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** Set as ringtone, notification sound or alarm from a row: the service, the permission flows, the refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Each value is at once a context-menu group id (rowItem matches getGroupId), the permission
     * request code the screen uses (asserted below), and, minus one, the index into DIRECTORIES
     * and FLAGS.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    /**
     * These are the grant results passed to onRequestPermissionsResult; 0 and -1 are
     * PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private static final int[] GRANTED = {0}, DENIED = {-1};
    /**
     * The order follows the groups, so NOTIFICATION (2) selects DIRECTORIES[1], the public
     * notifications directory.
     */
    private static final String[] DIRECTORIES = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
    /**
     * The order matches DIRECTORIES; setAndCheck expects only the flag at group - 1 to be true.
     */
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts mounted and granted, and some tests then change these states.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric's FakeMediaProvider models scoped storage, which refuses the file path that a
        // targetSdkVersion 28 app (legacy storage) gives. Without a provider the resolver records each
        // insert and answers the new row's Uri.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /** The SetRingtoneService intent the screen started, or null. */
    private Intent ringtoneIntent() {
        // This drains the started-service queue. Intents for other services are consumed and
        // dropped, and so is the matching one, so a second call returns null unless the screen
        // starts the service again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the started service as Android would, and answers the new default of its type. */
    private Uri runService() {
        Intent intent = ringtoneIntent();
        // onHandleIntent is called on the test thread, so the copy and insert have finished when
        // the next line runs. If nothing was started, intent is null and this line fails.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        Screen.idle();
        // The sound type is read back from the intent itself, so the default checked is the one
        // for the type the screen asked for.
        return RingtoneManager.getActualDefaultRingtoneUri(app, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
    }

    /** Sets the row's track as the group's sound type and checks that the default is now its copy. */
    private Uri setAndCheck(Audio535068 screen, int row, int group, byte[] content) throws IOException {
        Screen.select(screen, row, group);
        Uri uri = runService();
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        // With no provider, the nth recorded insert is answered as EXTERNAL_CONTENT_URI/n; after
        // three inserts the new default must end in /3.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + inserts.size(), uri.toString());
        // The DATA column holds the path of the copy the service wrote.
        File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(DIRECTORIES[group - 1]), copy.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        for (int i = 0; i < FLAGS.length; i++) {
            // For NOTIFICATION (2) this expects IS_RINGTONE false, IS_NOTIFICATION true and
            // IS_ALARM false.
            assertEquals(i == group - 1, values.getAsBoolean(FLAGS[i]));
        }
        return uri;
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultFromItsCopy() throws IOException {
        Audio535068 screen = Screen.start().get();
        byte[] tone;
        try (InputStream in = app.getAssets().open("Audio535068/tone1.wav")) {
            tone = in.readAllBytes();
        }
        // Row 0 of the starting playlist plays this asset, so its copy must match byte for byte,
        // first as ringtone (insert 1), then as alarm (insert 2).
        setAndCheck(screen, 0, RINGTONE, tone);
        setAndCheck(screen, 0, ALARM, tone);

        // A remote track goes from its cached file, an uncached one from its URL; a bad URL sets nothing.
        byte[] bell = {5, 6, 7};
        // Port 0 lets the system pick a free port, which row 2 reads from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bell.length);
            exchange.getResponseBody().write(bell);
            exchange.close();
        });
        server.start();
        // This URL names no port of the test server, so the chime bytes can only come from the
        // cached file written below.
        String url = "http://127.0.0.1/chime.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(url, "chime.mp3");
        map.setCached(url, true);
        // The map is registered under the name audio_cache.dat, marking the URL as cached under
        // the file name chime.mp3.
        AudioCacheService.registerMap("audio_cache.dat", map);
        File cached = new File(map.getCachePath(url));
        cached.getParentFile().mkdirs();
        byte[] chime = {1, 2, 3, 4};
        Files.write(cached.toPath(), chime);
        // Row 0 is the cached chime, row 1 a path with no file behind it, and row 2 the local
        // server's bell.
        Screen.hand(screen, "REMOTE|" + url + "|Chime", "REMOTE|/no/such/file.mp3|Gone",
                "REMOTE|http://127.0.0.1:" + server.getAddress().getPort() + "/media/bell.mp3|Bell");
        Uri chimeUri = setAndCheck(screen, 0, NOTIFICATION, chime);
        Screen.select(screen, 1, NOTIFICATION);
        // The failing source inserts nothing, so the notification default is still the chime's
        // Uri.
        assertEquals(chimeUri, runService());
        try {
            setAndCheck(screen, 2, RINGTONE, bell);
        } finally {
            // The server stops even if an assertion fails; 0 means no wait for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void storagePermissionDeniedThenGrantedAfterWriteSettingsAndTheRationale() {
        shadowOf(app).denyPermissions(STORAGE);
        Audio535068 screen = Screen.start().get();
        Screen.select(screen, 1, NOTIFICATION);
        // The request code is the group of the chosen entry.
        assertEquals(NOTIFICATION, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(NOTIFICATION, new String[]{STORAGE}, DENIED);
        // A denied answer must not start the service.
        assertNull(ringtoneIntent());

        // A new screen (Android's own answer, not that direct call, ends a request), now without
        // write-settings access and with the storage rationale to show.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED removes write-settings access, so the screen has to send the user to the
        // system settings first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen = Screen.start().get();
        Screen.select(screen, 2, ALARM);
        clickOk();
        // After the first dialog's OK, the screen starts the write-settings page for a result,
        // addressed to this package.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Access is allowed before the result is delivered, so the screen's check after the result
        // passes.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Screen.idle();
        // This second OK is on the dialog that comes after the settings result, and it leads to
        // the permission request asserted next.
        clickOk();
        assertEquals(ALARM, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The permission is granted in the shadow as well as in the answer, so any check of it
        // agrees with GRANTED.
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(ALARM, new String[]{STORAGE}, GRANTED);
        Intent intent = ringtoneIntent();
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        // The item passed to the service is row 2 of the screen's resource playlist.
        assertEquals(Screen.titleOf(screen, 2), ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    @Test
    public void refusalsToast() {
        Audio535068 screen = Screen.start().get();
        // The entry is built while the phone type is unchanged, and the phone type is set to none
        // just before the selection.
        MenuItem ringtoneEntry = Screen.rowItem(screen, 0, RINGTONE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtoneEntry);
        // With no phone, the ringtone entry is refused with a toast.
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the refusal names the sound type, here "notification sound".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Screen.select(screen, 0, NOTIFICATION);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, "notification sound"),
                ShadowToast.getTextOfLatestToast());

        // Storage is mounted again, so only the live-stream type causes the next refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen.hand(screen, "LIVE_STREAM|http://127.0.0.1:8000/live|Radio");
        Screen.select(screen, 0, ALARM);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, "alarm sound"), ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(ringtoneIntent());
    }
}
