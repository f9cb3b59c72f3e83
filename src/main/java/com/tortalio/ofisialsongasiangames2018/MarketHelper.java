package com.tortalio.ofisialsongasiangames2018;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the store the build is made for. The store is a setting of the build:
 * STORE is "google" as shipped, "amazon" for the Amazon Appstore, or the link prefix of another
 * store's app.
 */
public final class MarketHelper {

    static String STORE = "google";

    private MarketHelper() {
    }

    public static boolean isAmazonMarket() {
        return "amazon".equals(STORE);
    }

    public static boolean isAlternativeMarket() {
        return !isAmazonMarket() && !"google".equals(STORE);
    }

    /**
     * The package name in a store sublink such as "details?id=com.example.app", or "" when the
     * link names none.
     */
    public static String extractPackageName(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * The alternative store's link for a sublink: its prefix followed by the package name, or ""
     * when the sublink names no package.
     */
    public static String resolveMarketLink(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        return packageName.length() > 0 ? STORE + packageName : "";
    }

    /**
     * Opens the store app's link, or the web link when no app takes the first.
     */
    public static void openMarketLink(Context context, String appLink, String webLink) {
        try {
            context.startActivity(viewIntent(appLink));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(webLink));
        }
    }

    private static Intent viewIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
