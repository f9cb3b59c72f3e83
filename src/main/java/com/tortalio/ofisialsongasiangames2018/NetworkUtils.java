/*
 * Both checks read the active network from ConnectivityManager, reached through
 * AndromoActivity.appContext. With no context, no manager or no active network, both return false.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, and on Wi-Fi, through the app's context that the screens keep.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // This is true only when Wi-Fi is the active network, not merely switched on.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = AndromoActivity.appContext;
        // Until the app context is set, the device is treated as offline.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
