/*
 * Sets tracks as ringtone, notification or alarm sound, and shares them, through each screen's
 * context menu. Host.screens supplies each screen class with the row count its list reaches. The
 * constructor installs MediaStoreProvider under the "media" authority, mounts external storage and
 * grants the write-storage permission. Each test opens the screen and waits for its rows, picks a
 * menu entry, then reads the default sound back through RingtoneManager and maps its URI to a file
 * path with MediaStoreProvider.path. TestServer serves remote files and is closed after every
 * test.
 */
package com.tortalio.ofisialsongasiangames2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collection;

/**
 * Setting a track as ringtone, notification or alarm sound, and sharing it, from each screen's
 * context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    private final Class<? extends AppCompatActivity> screenClass;
    private final int rowCount;
    private final Host host = new Host();
    private final TestServer server = new TestServer();
    /**
     * Set by open, which every test calls before using it.
     */
    private AppCompatActivity screen;

    public RingtoneTest(Class<? extends AppCompatActivity> screenClass, int rowCount) throws Exception {
        this.screenClass = screenClass;
        this.rowCount = rowCount;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void open() {
        screen = host.launch(screenClass).get();
        // Waits until all rows are laid out, so context menus can be opened on any row.
        host.runUntil(() -> Host.list(screen).getChildCount() == rowCount);
    }

    private AudioItem item(int row) {
        // Tracks come from the running AudioService's playlist, so fields a test changes here are
        // what the menu then acts on.
        return host.service(AudioService.class).getPlaylist().getItem(row);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for a refused write-settings permission, which makes the screen ask
        // first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The file the default sound of the type is, once the ringtone service has set it. */
    private String defaultSound(int type) {
        // The sound is set asynchronously, so this waits for a non-null URI before reading it.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        return MediaStoreProvider.path(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    private String expected(String folder, String name) {
        // For DIRECTORY_ALARMS and "song.wav" this is song.wav inside the public alarms directory.
        return new File(Environment.getExternalStoragePublicDirectory(folder), name).getAbsolutePath();
    }

    @Test
    public void bundledTrackBecomesEachKindOfSound() {
        open();
        // A bundled track's url is its file name, and the copied sound keeps that name in each
        // directory.
        String name = item(0).url;
        Host.contextMenu(screen, 0, "Set as notification sound");
        assertEquals(expected(Environment.DIRECTORY_NOTIFICATIONS, name), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        // The copy must hold more than 2000 bytes, not just exist.
        assertTrue(new File(expected(Environment.DIRECTORY_NOTIFICATIONS, name)).length() > 2000);
        Host.contextMenu(screen, 0, "Set as ringtone");
        assertEquals(expected(Environment.DIRECTORY_RINGTONES, name), defaultSound(RingtoneManager.TYPE_RINGTONE));
        Host.contextMenu(screen, 0, "Set as alarm sound");
        assertEquals(expected(Environment.DIRECTORY_ALARMS, name), defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteFileBecomesTheNotificationSound() throws Exception {
        server.serveAsset("/tones/chime.wav", "Audio348354/song_a.wav");
        open();
        // Pointing row 1 at the server as a REMOTE source makes the sound a download; its file
        // name comes from the URL's last segment.
        item(1).url = server.url("/tones/chime.wav");
        item(1).source = AudioItem.Source.REMOTE;
        Host.contextMenu(screen, 1, "Set as notification sound");

        String path = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(expected(Environment.DIRECTORY_NOTIFICATIONS, "chime.wav"), path);
        // The downloaded file must match the served asset byte count exactly.
        assertEquals(new File("src/main/assets/Audio348354/song_a.wav").length(), new File(path).length());
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirst() {
        // With write-settings refused, the menu shows a question first; the negative button starts
        // nothing.
        allowWriteSettings(false);
        open();
        Host.contextMenu(screen, 0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        Host.contextMenu(screen, 0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.tortalio.ofisialsongasiangames2018", settings.intent.getDataString());
        // The settings screen opens for a result with this package's URI and request code 50, and
        // the alarm stays unset until that result comes back.
        assertEquals(50, settings.requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        allowWriteSettings(true);
        // Only after the permission is allowed and RESULT_OK returns is the alarm sound set.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(expected(Environment.DIRECTORY_ALARMS, item(0).url), defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundsThatCannotBeSetAreRefused() {
        open();
        // The last row is a live stream in every screen, which the menu refuses as a sound.
        Host.contextMenu(screen, rowCount - 1, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // Unmounted storage is refused with its own message; mounting it again keeps the later
        // steps apart.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Host.contextMenu(screen, 0, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The user takes the storage permission question on a device that has no phone.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permission is denied, so the menu waits on the permission answer; the phone type is set
        // before that answer arrives.
        Host.contextMenu(screen, 0, "Set as ringtone");
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Request code 1 with a grant resumes the ringtone action, which then finds no phone.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        host.run();
        // Every refusal leaves no service started and no notification sound set.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheTrackDescription() {
        open();
        // Artist and year set here appear in parentheses after the title.
        item(0).artist = "Games Choir";
        item(0).year = "2018";
        Host.contextMenu(screen, 0, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + item(0).title + " (Games Choir, 2018)", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing the live stream row sends its title followed by its stream URL.
        Host.contextMenu(screen, rowCount - 1, "Share");
        assertEquals("Listening to Games Radio http://radio.example.com:8000/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
