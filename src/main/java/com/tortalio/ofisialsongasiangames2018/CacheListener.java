package com.tortalio.ofisialsongasiangames2018;

/**
 * Told of each change of a cached track's status.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
