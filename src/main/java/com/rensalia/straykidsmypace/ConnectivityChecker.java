/*
 * Static checks backed by an application Context stored by init(). Each check copies the volatile
 * field into a local once, so a concurrent init() cannot change it between the null test and its
 * use.
 */
package com.rensalia.straykidsmypace;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** Whether the audio cache can be used and downloads can run; both false before init. */
public final class ConnectivityChecker {
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        // The application context is stored rather than the one passed in, so an Activity handed
        // to init() is not held by the static field.
        appContext = context.getApplicationContext();
    }

    /** The cache dir exists and is writable. */
    public static boolean canUseCache() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        File dir = context.getCacheDir();
        return dir != null && dir.isDirectory() && dir.canWrite();
    }

    /** An active network is connected. */
    public static boolean canDownload() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, so the result is false instead of a
        // NullPointerException.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
