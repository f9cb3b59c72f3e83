package com.tortalio.ofisialsongasiangames2018;

/**
 * Told on the main thread whether a file was deleted.
 */
interface FileDeleteCallback {
    void onResult(boolean success);
}
