package com.tortalio.ofisialsongasiangames2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme resource an attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the given colour at half strength when the theme has
     * none.
     */
    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            int dimmed = Color.argb(Color.alpha(fallbackColor) / 2, Color.red(fallbackColor),
                    Color.green(fallbackColor), Color.blue(fallbackColor));
            return array.getColor(0, dimmed);
        } finally {
            array.recycle();
        }
    }

    /**
     * The colour an attribute of the theme holds, directly or through a colour resource; black when
     * it holds none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }
}
