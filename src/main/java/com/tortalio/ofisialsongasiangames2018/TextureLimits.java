package com.tortalio.ofisialsongasiangames2018;

/**
 * The largest bitmap the hardware canvas can draw, read once by MaxTextureSizeLinearLayout;
 * 0 until then.
 */
public final class TextureLimits {

    public static volatile int maxBitmapWidth;
    public static volatile int maxBitmapHeight;

    private TextureLimits() {
    }
}
