/*
 * Feeds ScreenJobsTest its three hooks for Audio372659: the screen class, five titles in listed
 * order with the podcast episodes last, and true for expandable.
 */
package com.rensalia.straykidsmypace;

import android.app.Activity;

/** The jobs of ScreenJobsTest on Audio372659: expandable (two assets, the station, the podcast). */
public class Audio372659Test extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio372659.class;
    }

    @Override
    protected String[] titles() {
        return new String[] {"Intro", "Outro", "Live Radio", "Episode 1", "Episode 2"};
    }

    @Override
    protected boolean expandable() {
        return true;
    }
}
