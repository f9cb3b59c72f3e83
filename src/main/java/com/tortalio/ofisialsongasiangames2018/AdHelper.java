package com.tortalio.ofisialsongasiangames2018;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service. The app has no ad network here, so it shows no ad: the ad container
 * is hidden, and a restart has nothing to refresh.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadBannerAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
        // No ad is shown, so there is none to refresh.
    }
}
