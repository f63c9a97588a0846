/*
 * Base activity for the player screens. onCreate first calls the subclass's setContentView hook
 * and then reads the support action bar, which it hides or gives an up arrow according to the
 * subclass's answers. The nested ParentChecker decides whether a parent screen exists by trying to
 * load the class names the activity lists, skipping its own name.
 */
package com.rensalia.straykidsmypace;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the player screens. Lets the subclass inflate its content through the
 * {@link #setContentView()} hook, then sets up the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before getSupportActionBar so the content is in place first; a null action
        // bar skips all toolbar setup.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else {
                // isToolbarEnabled is checked first, so a hidden bar never gets the up arrow
                // whatever isParentReachable says.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** No shared menu items exist, so addSharedItems adds nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        // The result is the platform answer for menu alone; inflater and addSharedItems are
        // ignored.
        return super.onCreateOptionsMenu(menu);
    }

    /** Hook for a toolbar palette; there is no header image, so nothing calls it here. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Hook for a delayed ad load; ads are not rebuilt, so nothing calls it here. */
    public void onDelayedAdLoad() {
    }

    /** Tells whether a screen has a parent screen to navigate up to. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * True when the activity names a parent class, other than its own, that can be loaded.
         * The navigation style is not used.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // The activity's own name is skipped, so a screen listing itself never counts as its
            // own parent; for example the list {own name, an unloadable name} gives false.
            String ownName = activity.getClass().getName();

            for (String name : activity.getParentClassNamesArray()) {
                if (name.equals(ownName)) continue;

                try {
                    // Passing false loads the class without running its static initializers; the
                    // first loadable name ends the search with true.
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not a class of this app
                }
            }

            return false;
        }
    }
}
