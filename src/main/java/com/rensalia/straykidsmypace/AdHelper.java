/*
 * Hides the banner container handed to loadBanner and keeps no state, so reset has nothing to
 * clear and the two calls may come in any order.
 */
package com.rensalia.straykidsmypace;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in: ads are not rebuilt. It loads nothing and shows nothing; the ad container is hidden.
 */
public final class AdHelper {

    public static void loadBanner(Activity activity, ViewGroup container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** No ad exists, so there is nothing to reset. */
    public static void reset() {
    }
}
