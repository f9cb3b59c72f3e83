package com.tortalio.ofisialsongasiangames2018;

import android.content.Context;

/**
 * The app's own name, for share texts that have no track to name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The resource id of the app's label, or -1 when the app has none.
     */
    public static int getAppIndex(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : -1;
    }

    public static String getAppName(Context context, int appIndex) {
        if (appIndex != -1) {
            return context.getString(appIndex);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
