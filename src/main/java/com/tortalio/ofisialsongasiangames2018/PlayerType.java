package com.tortalio.ofisialsongasiangames2018;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
