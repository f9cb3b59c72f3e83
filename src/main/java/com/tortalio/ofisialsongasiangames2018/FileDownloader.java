/*
 * Handles queued download requests one at a time on the service's worker thread. Each request is
 * fetched into a ".part" file beside the target, which is renamed to the target once complete. The
 * main-thread cancel path and the worker share the cancelled set: a CANCEL intent adds its URL,
 * and the copy loop checks for that URL between reads. The cache service learns each outcome only
 * through the broadcasts built by newBroadcast.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the audio cache's files one at a time and tells the cache service by broadcast:
 * DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action
 * stops the download of its URL.
 */
public class FileDownloader extends IntentService {

    /**
     * Broadcast actions and most extras use this prefix, but FROM_URI and AUTOPLAY use another
     * one, so receivers must match these exact strings.
     */
    private static final String PREFIX = "com.sampleapps.ofisialsongasiangames2018.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.tortalio.ofisialsongasiangames2018.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.tortalio.ofisialsongasiangames2018.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** URLs whose download was cancelled while it ran; read on the worker. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent works through the queue
     * in order. Marking the URL here lets a cancel reach a download that is already running
     * instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are queued like any other intent; by this point their work is done, so
        // they are dropped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A cancel that arrived before this download began is discarded, so only a cancel sent
        // during the transfer stops it.
        cancelled.remove(fromUri);
        File target = new File(toPath);
        // An existing copy is reported as DOWNLOADED without connecting, unless OVERWRITE was
        // requested.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(intent, fromUri, toPath);
            return;
        }
        // Writing into this file keeps the target from ever holding a partial download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // A prefix match, so an entry "text/" rejects "text/html; charset=UTF-8".
                    if (type.startsWith(mimeType)) {
                        throw new IOException("Not audio: " + type);
                    }
                }
            }
            // DOWNLOADING is sent only after the status and content type checks pass.
            Intent downloading = newBroadcast("DOWNLOADING", fromUri);
            downloading.putExtra(EXTRA_TO_PATH, toPath);
            sendBroadcast(downloading);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per read, so a cancel takes effect at the next chunk of up to
                    // 8192 bytes. Removing the URL also consumes its mark.
                    if (cancelled.remove(fromUri)) {
                        // Closed before the delete so the file is no longer held open.
                        // Try-with-resources closes it a second time, which has no further effect.
                        out.close();
                        part.delete();
                        sendBroadcast(newBroadcast("CANCELLED", fromUri));
                        return;
                    }
                    out.write(buffer, 0, count);
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            }
            broadcastDownloaded(intent, fromUri, toPath);
        } catch (IOException e) {
            part.delete();
            Intent error = newBroadcast("ERROR", fromUri);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloaded(Intent request, String fromUri, String toPath) {
        Intent downloaded = newBroadcast("DOWNLOADED", fromUri);
        downloaded.putExtra(EXTRA_TO_PATH, toPath);
        downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        sendBroadcast(downloaded);
    }

    private static Intent newBroadcast(String name, String fromUri) {
        // For example, "DOWNLOADED" becomes PREFIX + "FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }
}
