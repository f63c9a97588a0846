/*
 * Feeds ScreenJobsTest its three hooks for Audio372578: the screen class, five titles in listed
 * order, and false for expandable; the inherited tests do all the checking.
 */
package com.rensalia.straykidsmypace;

import android.app.Activity;

/** The jobs of ScreenJobsTest on Audio372578: built at once from its arrays (three assets, a url, the station). */
public class Audio372578Test extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio372578.class;
    }

    @Override
    protected String[] titles() {
        return new String[] {"First Step", "Second Step", "Third Step", "Remote Song", "Live Radio"};
    }

    @Override
    protected boolean expandable() {
        return false;
    }
}
