/*
 * Runs on the IntentService worker thread. It takes the map and file name from the intent extras,
 * writes the map's JSON in UTF-8 (the charset the loader reads with), and broadcasts the outcome
 * with the same file name.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the audio cache map to a file of the app's private files, then broadcasts SAVED, or ERROR
 * when it can't.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.sampleapps.ofisialsongasiangames2018.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        try (Writer out = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8)) {
            out.write(map.toJson());
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action is SAVED unless writing or building the JSON threw, in which case it ends in
        // ERROR.
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
