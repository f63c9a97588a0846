/*
 * Drives each Audio<n> playlist manager through run(), handing it intents straight to
 * onHandleIntent and reading back what it broadcasts on the LocalBroadcastManager. A receiver
 * registered in run() turns each broadcast into a short string such as "PLAYLIST_NOT_LOADED
 * NOT_FOUND", and broadcasts() drains those strings after idling the main looper, so each
 * assertion sees exactly what the step before it sent. The steps depend on their order: the first
 * LOAD finds no file, EXPAND saves one, the next LOAD reads it, and the stale LOAD and the
 * cancelled EXPAND reuse the same two intents.
 */
package com.rensalia.straykidsmypace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each playlist manager driven as its activity drives it: LOAD, then EXPAND of the resource arrays
 * (the podcast feed comes from the stub server), then LOAD of the saved file, fresh and stale.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    @ClassRule
    public static StubServer server = new StubServer();

    /**
     * Package prefix shared by the action names and the playlist ids built in run().
     */
    private static final String P = "com.rensalia.straykidsmypace.";
    /**
     * Extra keys are the same for every manager, while action names carry the per-manager prefix
     * built in run().
     */
    private static final String E = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000, so a file saved moments earlier counts as fresh.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in run() and emptied by each broadcasts() call.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void audio372578() throws InterruptedException {
        // create() runs the service's onCreate, so onHandleIntent can then be called directly on
        // the test thread.
        Audio372578_PlaylistManager manager = Robolectric.buildService(Audio372578_PlaylistManager.class).create().get();
        run("372578", R.array.Audio372578_track_files, R.array.Audio372578_track_titles,
                R.array.Audio372578_track_descriptions, R.array.Audio372578_track_types,
                manager::onHandleIntent, manager,
                Audio372578_PlaylistManager::setCurrentPlaylist, Audio372578_PlaylistManager::getCurrentPlaylist,
                () -> Audio372578_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()),
                "First Step", "Second Step", "Third Step", "Remote Song", "Live Radio");
    }

    @Test
    public void audio372614() throws InterruptedException {
        Audio372614_PlaylistManager manager = Robolectric.buildService(Audio372614_PlaylistManager.class).create().get();
        run("372614", R.array.Audio372614_track_files, R.array.Audio372614_track_titles,
                R.array.Audio372614_track_descriptions, R.array.Audio372614_track_types,
                manager::onHandleIntent, manager,
                Audio372614_PlaylistManager::setCurrentPlaylist, Audio372614_PlaylistManager::getCurrentPlaylist,
                () -> Audio372614_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()),
                "Morning", "Noon", "Night", "Remote Song Two", "Live Radio");
    }

    @Test
    public void audio372659() throws InterruptedException {
        // This list holds a podcast feed, so after EXPAND the feed's two episodes from the stub
        // server follow Live Radio in the expected titles.
        Audio372659_PlaylistManager manager = Robolectric.buildService(Audio372659_PlaylistManager.class).create().get();
        run("372659", R.array.Audio372659_track_files, R.array.Audio372659_track_titles,
                R.array.Audio372659_track_descriptions, R.array.Audio372659_track_types,
                manager::onHandleIntent, manager,
                Audio372659_PlaylistManager::setLoadedPlaylist, Audio372659_PlaylistManager::getLoadedPlaylist,
                () -> Audio372659_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()),
                "Intro", "Outro", "Live Radio", "Episode 1", "Episode 2");
    }

    @Test
    public void audio372691() throws InterruptedException {
        Audio372691_PlaylistManager manager = Robolectric.buildService(Audio372691_PlaylistManager.class).create().get();
        run("372691", R.array.Audio372691_track_files, R.array.Audio372691_track_titles,
                R.array.Audio372691_track_descriptions, R.array.Audio372691_track_types,
                manager::onHandleIntent, manager,
                Audio372691_PlaylistManager::setCurrentPlaylist, Audio372691_PlaylistManager::getCurrentPlaylist,
                () -> Audio372691_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()),
                "Warm-up", "Cool-down", "Live Radio", "Episode 1", "Episode 2");
    }

    private void run(String n, int files, int titles, int descriptions, int types, Consumer<Intent> manager,
            Service service, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist, Supplier<PlaylistStatus> status,
            String... expectedTitles) throws InterruptedException {
        // For n = "372578" this is "com.rensalia.straykidsmypace.Audio372578.PlaylistManager.", to
        // which "action." or "broadcast." and a name are appended.
        String prefix = P + "Audio" + n + ".PlaylistManager.";
        // For example "Audio372578_playlist.json"; LOAD and EXPAND both name this same file.
        String file = "Audio" + n + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(prefix + "broadcast." + action);
        // Intents with no category still match this filter; DEFAULT lets ones that carry that
        // category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(E + "STATUS");
                // Strips the prefix and "broadcast." and appends the STATUS extra if present: an
                // ERROR broadcast with STATUS CANCELLED_EXPANDING becomes "ERROR
                // CANCELLED_EXPANDING".
                broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        // Reused by all three LOADs; the stale case overwrites its MAX_AGE_MILLISECS extra in
        // place.
        Intent load = new Intent(prefix + "action.LOAD")
                .putExtra(E + "FILENAME", file).putExtra(E + "MAX_AGE_MILLISECS", DAY);

        // Nothing has been saved yet in this test's files directory, so the manager reports
        // NOT_FOUND.
        manager.accept(load);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", broadcasts());

        // The template the activity hands over before EXPAND.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The folder and id set here must come through EXPAND unchanged, as checked after it.
        builder.path = "Audio" + n + "/playlist_840592_681005_" + n;
        builder.id = P + "Audio" + n;
        // EXPAND keeps the folder and id of the playlist the manager holds, so this template is
        // set before the EXPAND intent is handled.
        setPlaylist.accept(builder.build());
        Intent expand = new Intent(prefix + "action.EXPAND")
                .putExtra(E + "FILES_RES_ID", files).putExtra(E + "TITLES_RES_ID", titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", descriptions).putExtra(E + "TRACK_TYPES_RES_ID", types)
                .putExtra(E + "FILENAME", file).putExtra(E + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes the manager write the file as well, so PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED, in that order.
        manager.accept(expand);
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", broadcasts());
        Playlist expanded = getPlaylist.get();
        assertEquals(Arrays.asList(expectedTitles), titles(expanded));
        assertEquals(builder.path, expanded.folder);
        assertEquals(builder.id, expanded.id);

        // Reads the file just saved; the manager then holds a new Playlist object with the same
        // titles.
        manager.accept(load);
        assertEquals("PLAYLIST_LOADED", broadcasts());
        Playlist loaded = getPlaylist.get();
        assertNotSame(expanded, loaded);
        assertEquals(titles(expanded), titles(loaded));
        // Index 4 is the last track; in the podcast lists it is an episode whose URL came from the
        // feed, so this checks the resolved URL was saved.
        assertEquals(expanded.getUri(4), loaded.getUri(4));
        assertEquals(PlaylistStatus.FRESH, status.get());

        // The file's age counts in wall-clock time: a few ms is past a max age of 1 ms.
        Thread.sleep(5);
        // Same LOAD intent with a 1 ms limit: the file is found but refused, and the status moves
        // from FRESH to STALE.
        manager.accept(load.putExtra(E + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts());
        assertEquals(PlaylistStatus.STALE, status.get());

        // After a cancel, the expand that follows ends with the one CANCELLED_EXPANDING.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.accept(expand);
        assertEquals("ERROR CANCELLED_EXPANDING", broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.get());
    }

    /** The broadcasts since the last call, delivered as the main looper runs. */
    private String broadcasts() {
        // LocalBroadcastManager delivers on the main looper, so idling it runs every queued
        // onReceive before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        String result = String.join(", ", broadcasts);
        // Cleared so the next call reports only newer broadcasts.
        broadcasts.clear();
        return result;
    }

    /**
     * Titles in index order, from 0 up to size() - 1.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            result.add(playlist.getItem(i).title);
        return result;
    }
}
