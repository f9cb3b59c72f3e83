/*
 * Handles one intent per request on a worker thread. It downloads or copies the track into the
 * shared folder for its sound kind, registers the copy with the media store, and sets the
 * resulting content URI as the system default for that kind. Success broadcasts RINGTONE_SET. Any
 * IOException or RuntimeException along the way broadcasts ERROR with the exception's message, so
 * callers learn the outcome only from these broadcasts.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder for its kind of sound and makes it the default ringtone,
 * notification or alarm sound. Broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by this service's intent extra keys and its broadcast actions.
     */
    private static final String PREFIX = "com.tortalio.ofisialsongasiangames2018.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the request is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            File file = copyToPublicFolder(item, folder, type);
            // The copy must exist before it is registered, and the registered URI is what becomes
            // the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
            sendBroadcast(newBroadcast("RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            Intent error = newBroadcast("ERROR");
            // String.valueOf turns a null exception message into "null" rather than failing.
            error.putExtra("com.tortalio.ofisialsongasiangames2018.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            sendBroadcast(error);
        }
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types map to their own folders; every other type, TYPE_RINGTONE
        // included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File target = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs can fail, for example when external storage is unavailable; that becomes an
        // IOException and so an ERROR broadcast.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create " + target);
        }
        // The file name is the URL's last path segment, so an existing file of that name is
        // overwritten.
        File file = new File(target, Uri.parse(item.url).getLastPathSegment());
        HttpURLConnection connection = null;
        InputStream in;
        // Asset tracks are read from the APK, under the given folder when one is set: folder
        // "songs" with url "a.mp3" opens "songs/a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            int code = connection.getResponseCode();
            // Only a 200 is accepted. The connection is closed here because the finally block
            // below does not cover this early exit.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.url);
            }
            in = connection.getInputStream();
        }
        // Both streams are closed even when copying fails, and for remote tracks the finally block
        // also drops the connection.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Adds the file to the media store as a sound of the given kind; its content URI is what the
     * ringtone manager takes.
     */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes only from the file name: ".wav" maps to audio/x-wav and anything
        // else to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, file.getName().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        // Exactly one of the three sound flags is set for the three known types. Marking the file
        // as not music keeps it out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // A rejected insert is raised as IOException so it ends in the ERROR broadcast.
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        return uri;
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + name);
        // Each broadcast carries the default category, so receivers whose filters declare that
        // category match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
