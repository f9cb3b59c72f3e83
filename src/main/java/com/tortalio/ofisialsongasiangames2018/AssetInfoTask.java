/*
 * Reads, in the background, the last bytes of a bundled audio file and hands them to
 * TrackInfo.fromId3v1. It then passes the result to the listener on the main thread, or null when
 * reading fails.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the tags of a bundled audio file.
 */
class AssetInfoTask extends AsyncInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try (FileInputStream in = file.createInputStream()) {
            long length = file.getLength();
            // At most the final 128 bytes, the size of an ID3v1 tag, are read: a 5000-byte file
            // skips 4872 bytes, and a 100-byte file skips none and reads all 100.
            int size = (int) Math.min(length, 128);
            in.skip(length - size);
            byte[] tail = new byte[size];
            int read = 0;
            while (read < size) {
                int count = in.read(tail, read, size - read);
                if (count == -1) {
                    break;
                }
                read += count;
            }
            return TrackInfo.fromId3v1(tail, read);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
