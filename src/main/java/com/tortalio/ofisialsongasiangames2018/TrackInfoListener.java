package com.tortalio.ofisialsongasiangames2018;

/**
 * Gets a file's tags on the main thread; info is null when the file has none or can't be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
