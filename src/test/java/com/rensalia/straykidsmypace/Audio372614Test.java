/*
 * Feeds ScreenJobsTest its three hooks for Audio372614: the screen class, five titles in listed
 * order, and false for expandable; the inherited tests do all the checking.
 */
package com.rensalia.straykidsmypace;

import android.app.Activity;

/** The jobs of ScreenJobsTest on Audio372614: built at once from its arrays (three assets, a remote song, the station). */
public class Audio372614Test extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio372614.class;
    }

    @Override
    protected String[] titles() {
        return new String[] {"Morning", "Noon", "Night", "Remote Song Two", "Live Radio"};
    }

    @Override
    protected boolean expandable() {
        return false;
    }
}
