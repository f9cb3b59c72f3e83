package com.tortalio.ofisialsongasiangames2018;

/**
 * What the audio cache knows of one track: its download status, whether a downloaded copy is
 * available, where the copy is, and how far the track was played.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    CacheStatus status = CacheStatus.NONE;
    boolean available;
    String path = "";
    int progress;

    /** The item of a track the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
