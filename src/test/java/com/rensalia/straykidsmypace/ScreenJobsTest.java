package com.rensalia.straykidsmypace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The jobs of JOBS.md, one test each, run through a player screen as the app joins it (Host).
 * A screen's test subclasses this and gives what differs per screen: screen() (the activity),
 * titles() (the titles its list shows once open, an expandable list with the podcast's episodes
 * in place of the feed) and expandable() (its list is loaded or expanded by its manager). Rows
 * are told apart by the track type of their item (asset, url, stream).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public abstract class ScreenJobsTest {
    @ClassRule
    public static StubServer server = new StubServer();

    protected abstract Class<? extends Activity> screen();

    protected abstract String[] titles();

    protected abstract boolean expandable();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerEvents = new ArrayList<>();
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.rensalia.straykidsmypace." + screen().getSimpleName() + ".PlaylistManager.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerEvents.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        host = new Host();
    }

    /** Ends the screen as Android would, so its receivers leave the process-wide broadcast manager. */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            host.settle();
            controller = null;
        }
    }

    private void open(Intent intent) {
        controller = host.launch(screen(), intent != null ? intent : new Intent(app, screen()));
        activity = controller.get();
    }

    /** Closes the screen and starts the app again (a new process: a new AudioService). */
    private void restart() {
        close();
        managerEvents.clear();
        host = new Host();
        open(null);
    }

    private AudioService service() {
        return host.service(AudioService.class, null);
    }

    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        host.settle();
    }

    /** The player bar: title, current/total time, and the shown button (play or pause). */
    private String bar() {
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
                + (view(R.id.play).getVisibility() == View.VISIBLE ? " play" : "")
                + (view(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : "");
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    private View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    private void tap(int index) {
        row(index).performClick();
        host.settle();
    }

    @Test
    public void open_showsTheTracksAndAnIdleBar() {
        open(null);
        assertEquals(Arrays.asList(titles()), rows());
        assertEquals("No track 0:00/0:00 play", bar());
        if (expandable()) {
            assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerEvents.toString());
            restart();
            assertEquals("[PLAYLIST_LOADED]", managerEvents.subList(0, 1).toString());
            assertEquals(Arrays.asList(titles()), rows());
        }
    }
}
