/*
 * Fetches a remote audio file's ID3v1 tag in the background and hands the result, or null, to the
 * listener. The request asks for only the final 128 bytes, where that tag sits. Whatever the
 * server sends is streamed through a rolling 128-byte tail, so a full-file response works as well
 * as a partial one. That tail then goes to TrackInfo.fromId3v1.
 */
package com.tortalio.ofisialsongasiangames2018;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file, asking the server for the file's last bytes only.
 */
class RemoteInfoTask extends AsyncInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // An HTTP suffix range: "-128" asks for the last 128 bytes of the resource.
            connection.setRequestProperty("Range", "bytes=-128");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                // A 200 means the server ignored the range and sent the whole file. A 206 means it
                // sent just the range. Any other code gives null.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    return null;
                }
                // A server that ignores the range sends the whole file: keep its last 128 bytes.
                byte[] tail = new byte[128];
                int length = 0;
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        // Slides the tail window. If the tail holds 128 bytes and a read returns
                        // 50, then keep=50 and shift=78: tail[50..128) moves to the front and the
                        // 50 new bytes fill tail[78..128). A first read of 100 bytes gives shift=0
                        // and length=100.
                        int keep = Math.min(count, 128);
                        int shift = Math.min(length, 128 - keep);
                        System.arraycopy(tail, length - shift, tail, 0, shift);
                        System.arraycopy(buffer, count - keep, tail, shift, keep);
                        length = shift + keep;
                    }
                }
                // With fewer than 128 bytes received, fromId3v1 returns null.
                return TrackInfo.fromId3v1(tail, length);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Network failures end in the same null result as a missing tag.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
