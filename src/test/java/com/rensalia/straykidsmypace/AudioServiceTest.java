/*
 * Drives AudioService directly and checks the order of its local broadcasts and the values its
 * getters report. setUp makes every media source decode to one second, builds the Audio372578
 * playlist from its resource arrays, registers one receiver that turns each broadcast into a short
 * event string, and binds to the service to hand it the playlist. Each test sends start intents
 * through send, advances the paused main looper with playFor, and compares events() with the
 * expected sequence; each read clears the list.
 */
package com.rensalia.straykidsmypace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService as the activities drive it: started intents in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and broadcast name the test builds, so it must match the names
     * the service uses.
     */
    private static final String P = "com.rensalia.straykidsmypace.";
    /**
     * Every source decodes to this length, so playFor(TRACK_MS) runs a track started at position 0
     * to its end.
     */
    private static final int TRACK_MS = 1000;

    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // As a device's decoder would: every source decodes to a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio372578/playlist_840592_681005_372578";
        // The builder returned by fromResources is the one carried forward, so id is set on it
        // before build.
        builder = builder.fromResources(context, R.array.Audio372578_track_files,
                R.array.Audio372578_track_titles, R.array.Audio372578_track_descriptions,
                R.array.Audio372578_track_types);
        // The id doubles as the class name the notification opens, as the first test asserts.
        builder.id = P + "Audio372578";
        playlist = builder.build();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // Broadcasts are told apart by suffix: a state change records the state name
                // alone, the others carry a prefix, and anything else counts as an error.
                if (action.endsWith("STATE_CHANGED"))
                    events.add(intent.getStringExtra(P + "extra.STATE"));
                else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED"))
                    events.add("text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                else if (action.endsWith("POSITION_CHANGED"))
                    events.add("position " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                else
                    events.add("error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        // The binder's service reference gives the test the instance itself, so its methods can be
        // called directly besides sending intents.
        LocalBinder binder = (LocalBinder) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(P + "audio.action.START"));
        service = (AudioService) binder.serviceRef.get();
        service.setAutoResume(false);
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // onStartCommand is called by hand instead of through startService, so the command runs at
        // once, always with start id 1.
        Intent intent = new Intent(P + "audio.action." + action, null, service, AudioService.class);
        // A negative index sends a bare action; a real index goes with player type 0.
        if (index >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        // Idling the main looper delivers what the command posted, broadcasts included, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int ms) {
        // idleFor moves the fake clock forward, so the shadow player's position and end of track
        // follow from this many milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The events since the last call. */
    private String events() {
        String result = String.join(", ", events);
        events.clear();
        return result;
    }

    @Test
    public void playPauseResumeNextPreviousAndSeek() {
        send("PLAY", 1);
        // Every track change broadcasts Preparing, then the new text, then Playing, in this order.
        assertEquals("Preparing, text Second Step, Playing", events());
        assertTrue(service.isPlaying());
        assertEquals("Second Step", service.getNowPlayingText());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(TRACK_MS, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.id, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // 400 ms into the one-second track, so the position after resuming must be at least 400.
        playFor(400);
        send("PAUSE", -1);
        assertEquals("Paused", events());
        assertTrue(shadowOf(service).isForegroundStopped());
        // PLAY with the current index resumes: only Playing is broadcast, with no Preparing or
        // text, and the position is kept.
        send("PLAY", 1);
        assertEquals("Playing", events());
        assertTrue(service.getCurrentPosition() >= 400);
        service.seekTo(100);
        // A zero-length idle delivers the position broadcast that seekTo posted.
        playFor(0);
        assertEquals("position 100", events());

        send("NEXT", -1);
        assertEquals("Preparing, text Third Step, Playing", events());
        assertEquals(2, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        // From index 2, two PREVIOUS steps reach index 0.
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("First Step", service.getNowPlayingText());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Index 3 is the remote song, two tracks before the end of the list.
        send("PLAY", 3);
        // Discards the events of starting playback, so the next read holds only what the end of
        // the track caused.
        events();
        playFor(TRACK_MS);
        assertEquals("OFF goes on to the next track", 4, playlist.getCurrentIndex());
        assertEquals("Preparing, text Live Radio, Playing", events());
        playFor(TRACK_MS);
        // With OFF, the end of the last index broadcasts only Stopped, with no further track
        // prepared.
        assertEquals("OFF stops after the last track", "Stopped", events());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        events();
        // ONE_TRACK replays index 2 with the full Preparing, text, Playing sequence.
        playFor(TRACK_MS);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Preparing, text Third Step, Playing", events());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 4);
        events();
        // ALL_TRACKS wraps from the last index, 4, back to 0.
        playFor(TRACK_MS);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Preparing, text First Step, Playing", events());
    }

    @Test
    public void aSourceThatFailsReportsTheErrorAndStops() {
        // Registering an IOException for the remote song's data source makes the shadow player
        // throw it when that source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(3)),
                new IOException("Connection refused"));
        send("PLAY", 3);
        // A failing source still broadcasts Preparing and its text; Stopped comes before the
        // error, which carries the exception's message.
        assertEquals("Preparing, text Remote Song, Stopped, error Connection refused", events());
        assertTrue(service.isStopped());
    }
}
