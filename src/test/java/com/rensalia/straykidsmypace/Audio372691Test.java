/*
 * Feeds ScreenJobsTest its three hooks for Audio372691: the screen class, five titles in listed
 * order with the podcast episodes last, and true for expandable.
 */
package com.rensalia.straykidsmypace;

import android.app.Activity;

/** The jobs of ScreenJobsTest on Audio372691: expandable (two assets, the station, the podcast). */
public class Audio372691Test extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio372691.class;
    }

    @Override
    protected String[] titles() {
        return new String[] {"Warm-up", "Cool-down", "Live Radio", "Episode 1", "Episode 2"};
    }

    @Override
    protected boolean expandable() {
        return true;
    }
}
