/*
 * A LinearLayout whose first draw records the canvas's maximum bitmap width and height into the
 * static fields of TextureLimits, then stops drawing itself.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default, so clearing this flag makes onDraw run at least once.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The limits are read only from a hardware-accelerated canvas on API 14 or newer, the
        // level getMaximumBitmapWidth and getMaximumBitmapHeight need; otherwise the fields are
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        // The limits only need to be read once, so further drawing is turned off.
        setWillNotDraw(true);
    }
}
