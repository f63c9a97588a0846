/*
 * Resolves the application's display name, either from a given string resource or from the label
 * the package manager reports.
 */
package com.rensalia.straykidsmypace;

import android.content.Context;

/**
 * The application's name, as shared when nothing else can be named.
 */
public final class AppNameHelper {

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** Falls back to the application label when appNameResId is not a resource id. */
    public static String getAppName(Context context, int appNameResId) {
        // A labelRes of 0 means the label is a literal string, which loadLabel below still
        // returns.
        if (appNameResId > 0) {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
