/*
 * Static helpers for opening an app's store page. Two manufacturer checks let the caller choose a
 * store, and extractPackageName pulls the package id out of a relative details link. openUri
 * starts a VIEW activity, with a fallback when nothing handles the first URI.
 */
package com.calmera.mp3.alquran.offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store pages: tells which app store the device uses from its maker (Amazon devices use
 * Amazon's store, Samsung devices the Galaxy Store, any other Google Play).
 */
public final class StoreLauncher {

    private StoreLauncher() {
    }

    public static boolean isAmazonMarket() {
        // Compared with Build.MANUFACTURER ignoring case, so any capitalisation the maker reports
        // matches.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAlternateMarket() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package a store link names, such as com.example.app in details?id=com.example.app&hl=en;
     * empty when it names none.
     */
    public static String extractPackageName(String link) {
        // Only links that start exactly with details? are parsed; a link that already has a scheme
        // gives the empty string.
        if (!link.startsWith("details?")) {
            return "";
        }
        final String id = Uri.parse("market://" + link).getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * Opens uri, or fallback when no app takes uri.
     */
    public static void openUri(Context context, String uri, String fallback) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            // If the fallback has no handler either, this second startActivity throws
            // ActivityNotFoundException to the caller.
            context.startActivity(viewIntent(context, fallback));
        }
    }

    /**
     * The Galaxy Store's page for the package the link names; null when it names none.
     */
    public static String getAlternateMarketUri(Context context, String link) {
        final String packageName = extractPackageName(link);
        // Returns null rather than an empty string, so callers must check it before passing it to
        // openUri.
        return packageName.length() > 0 ? "https://galaxystore.samsung.com/detail/" + packageName : null;
    }

    private static Intent viewIntent(Context context, String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-Activity context, such as a service or the application,
        // needs FLAG_ACTIVITY_NEW_TASK. From an Activity the new activity joins that activity's
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
