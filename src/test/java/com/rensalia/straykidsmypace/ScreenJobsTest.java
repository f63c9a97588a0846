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
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowToast;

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

    /** The rows drawn as current: bold title, and the state icon when a track is loaded. */
    private String current() {
        String current = "";
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            TextView title = (TextView) row(i).findViewById(R.id.row_title);
            if (title.getTypeface() == Typeface.DEFAULT_BOLD) current += " " + i;
            if (row(i).findViewById(R.id.row_state).getVisibility() == View.VISIBLE) current += " icon " + i;
        }
        return current.trim();
    }

    /** The first row whose item has this type. */
    private int rowOf(AudioItem.TrackType type) {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).type == type) return i;
        }
        throw new AssertionError("no " + type + " row");
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private String sent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String pref(String key) {
        return app.getSharedPreferences("com.rensalia.straykidsmypace.AudioActivity", 0).getString(key, null);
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

    @Test
    public void tapATrack_playsIt() {
        open(null);
        tap(1);
        assertTrue(service().isPlaying());
        assertEquals(titles()[1], service().getCurrentItem().title);
        assertEquals(titles()[1] + " 0:00/1:00 pause", bar());
        assertEquals("1 icon 1", current());
    }

    @Test
    public void pauseThenPlay_resumesTheSameTrack() {
        open(null);
        tap(0);
        idleFor(2000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(bar(), bar().endsWith(" play"));
        View time = view(R.id.time_current);
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idleFor(500);
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(titles()[0], service().getCurrentItem().title);
        assertTrue(service().getCurrentPosition() >= 2000);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(bar(), bar().endsWith(" pause"));
    }

    @Test
    public void nextAndPrevious_movePlaybackOrOnlyTheSelection() {
        open(null);
        // While the service plays another screen's list, only this list's selection moves.
        service().setPlaylist(new Playlist.PlaylistBuilder("another screen", null).build());
        click(R.id.next);
        assertEquals("1", current());
        click(R.id.prev);
        assertEquals("0", current());
        assertTrue(service().isStopped());
        assertEquals("No track 0:00/0:00 play", bar());

        tap(0);
        click(R.id.next);
        assertEquals(titles()[1], service().getCurrentItem().title);
        assertEquals(titles()[1] + " 0:00/1:00 pause", bar());
        click(R.id.prev);
        assertEquals(titles()[0], service().getCurrentItem().title);
        assertEquals("0 icon 0", current());
    }

    @Test
    public void seekBar_seeksThePlayingTrack() {
        open(null);
        tap(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, service().getCurrentPosition());
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
        idleFor(2000);
        assertTrue(seekBar.getProgress() > 31000 && seekBar.getProgress() < 33000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeat_toggleAndAreReadBackOnTheNextStart() {
        open(null);
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
        assertTrue(!off.equals(shuffle.getColorFilter()));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service().getPlaybackOrder());
        assertEquals(off, shuffle.getColorFilter());

        String toasts = "";
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts += ShadowToast.getTextOfLatestToast() + ", " + pref("REPEAT_MODE") + "; ";
        }
        assertEquals("Repeating the current song, ONE_TRACK; Repeating all songs, ALL_TRACKS; "
                + "Repeat is off, OFF; ", toasts);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals("SHUFFLE ONE_TRACK", pref("PLAYLIST_MODE") + " " + pref("REPEAT_MODE"));
        restart();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void optionsMenu_shareStopGoToCurrentAndRefresh() {
        open(null);
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.share);
        assertEquals("Listening to " + titles()[0], sent());
        int url = rowOf(AudioItem.TrackType.URL);
        tap(url);
        menu(R.id.share);
        assertEquals("Listening to " + titles()[url] + " " + service().getCurrentItem().url, sent());
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(bar(), bar().endsWith(" play"));
        if (expandable()) {
            managerEvents.clear();
            shadowOf(activity).clickMenuItem(R.id.refresh);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(spinning());
            host.settle();
            assertEquals("PLAYLIST_EXPANDED", managerEvents.get(0));
            assertTrue(!spinning());
        }
    }

    /** The refresh item shows its progress spinner in the action bar. */
    private boolean spinning() {
        return find(activity.getWindow().getDecorView(), ProgressBar.class);
    }

    private static boolean find(View view, Class<?> type) {
        if (view.getClass() == type && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), type)) return true;
            }
        }
        return false;
    }
}
