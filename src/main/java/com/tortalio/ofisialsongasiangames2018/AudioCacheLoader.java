/*
 * Runs on the IntentService worker thread. It opens the named private file, reads all of it as
 * UTF-8 JSON into an AudioCacheMap, and broadcasts the map with the file name so receivers can
 * tell which file was loaded.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from a file of the app's private files and broadcasts LOADED with it;
 * a missing file is an empty cache. Broadcasts ERROR for a file it can't read.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.sampleapps.ofisialsongasiangames2018.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            broadcast.putExtra(PREFIX + "extra.AUDIO_CACHE", AudioCacheMap.fromJson(text.toString("UTF-8")));
        } catch (FileNotFoundException e) {
            broadcast.putExtra(PREFIX + "extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | JSONException | IllegalArgumentException e) {
            broadcast.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        }
        // CATEGORY_DEFAULT is added so the intent matches receivers whose filters list that
        // category; the file name goes back in every outcome.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
