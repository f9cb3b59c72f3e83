package com.tortalio.ofisialsongasiangames2018;

/**
 * Keeps the cache state of tracks, by the URL they are downloaded from.
 */
public interface CacheManager {

    /** The folder downloaded tracks are kept in. */
    String getCacheFolder();

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    /** True when a downloaded copy of the track is available. */
    boolean isSaved(String fromUri);

    void setAvailable(String fromUri, boolean available);

    void setProgress(String fromUri, int progress);

    CacheItem.CacheStatus getStatus(String fromUri);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setPath(String fromUri, String path);

    String getPath(String fromUri);

    /** The URL whose copy is kept at a path, or "" when none is. */
    String getSourceUrl(String path);

    /** The path a track's copy is to be kept at. */
    String createPath(String fromUri);

    void setListener(CacheListener listener);
}
