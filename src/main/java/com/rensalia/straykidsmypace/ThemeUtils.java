/*
 * Resolves theme attributes to resource ids and colours for the mini-player icons. getThemeContext
 * wraps a context in a chosen theme; the icon-colour methods read that wrapped context's
 * text-colour attributes through getTextColor, while getColor and getThemeResId read the calling
 * context's own theme. An attribute the theme leaves unset comes back as 0 or the given fallback.
 */
package com.rensalia.straykidsmypace;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the mini-player icon colours.
 */
public final class ThemeUtils {

    /** The resource id the theme attribute names, or 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final value, so
        // resourceId is the id at the end of the chain.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeResId) {
        // The wrapper layers themeResId over the base context's theme, so attribute lookups on it
        // see that theme's values.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** Default colour of the theme's primary text colour. */
    public static int getIconColor(Context themedContext) {
        return getTextColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    /** Default colour of the theme's secondary text colour, else fallbackColor. */
    public static int getSecondaryIconColor(Context themedContext, int fallbackColor) {
        return getTextColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** The colour the theme attribute resolves to, or 0 when the theme does not set it. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Literal colours arrive in data directly; anything else, such as a colour state list, is
        // loaded through its resource id.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    // TypedArray.getColor gives the default colour of a colour state list.
    private static int getTextColor(Context themedContext, int attr, int fallbackColor) {
        TypedArray array = themedContext.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, fallbackColor);
        // The colour is copied out before recycle, because a recycled TypedArray must not be read
        // again.
        array.recycle();
        return color;
    }
}
