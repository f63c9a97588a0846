package com.rensalia.straykidsmypace;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of JOBS.md, one test each, run through a player screen as the app joins it (Host).
 * A screen's test subclasses this and gives what differs per screen: screen() (the activity),
 * titles() (the titles its list shows once open; an expandable list shows the podcast's episodes
 * in place of the feed) and expandable() (its list is loaded or expanded by its manager). Rows
 * are told apart by the track type of their item (asset, url, stream).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = Host.ManagedDialogs.class)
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
        for (String event : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(P + screen().getSimpleName() + ".PlaylistManager.broadcast." + event);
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

    private static final String P = "com.rensalia.straykidsmypace.";

    private void open(Intent intent) {
        controller = host.launch(screen(), intent != null ? intent : new Intent(app, screen()));
        activity = controller.get();
    }

    /** Closes the screen and starts the app again (a new process: a new AudioService). */
    private void restart(Intent intent) {
        close();
        managerEvents.clear();
        host = new Host();
        open(intent);
    }

    /** Recreates the screen as a rotation does; runs the main looper only. */
    private void rotate() {
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioService service() {
        return host.service(AudioService.class, null);
    }

    private String playing() {
        return service().getState() + " " + (service().getCurrentItem() != null ? service().getCurrentItem().title : null);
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

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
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

    private AudioItem item(int index) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(index);
    }

    private int rowOf(AudioItem.TrackType type) {
        int index = 0;
        while (item(index).type != type) index++;
        return index;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    /** The rows drawn as current: a bold title, and the state icon while a track is loaded. */
    private String current() {
        String current = "";
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (((TextView) row(i).findViewById(R.id.row_title)).getTypeface() == Typeface.DEFAULT_BOLD) current += " " + i;
            if (row(i).findViewById(R.id.row_state).getVisibility() == View.VISIBLE) current += " icon " + i;
        }
        return current.trim();
    }

    private void tap(int index) {
        row(index).performClick();
        host.settle();
    }

    /** Opens the row's context menu, as the screen builds it, and picks the item of this group. */
    private void pick(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " on row " + index);
    }

    /** The tags the device's retriever would read from an asset. */
    private static void tagAssets() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Pace Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "My Pace");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2019");
    }

    private ScrollView infoView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (ScrollView) dialog.findViewById(R.id.scrollview);
    }

    /** Picks Track info on the row; the texts of the dialog shown, which OK then closes. */
    private String info(int index) {
        pick(index, 6);
        host.settle();
        String texts = Host.texts(infoView()).toString();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        return texts;
    }

    private String sent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String pref(String key) {
        return app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
    }

    /** The SetRingtoneService request started last (item title, folder, type), then delivered. */
    private String ringtoneRequest() {
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        String extra = P + "SetRingtoneService.";
        host.settle();
        return ((AudioItem) intent.getParcelableExtra(extra + "AUDIO_ITEM")).title + " "
                + intent.getStringExtra(extra + "AUDIO_FOLDER") + " " + intent.getIntExtra(extra + "RINGTONE_TYPE", -1);
    }

    /** The refresh item shows its progress spinner in the action bar. */
    private boolean spinning() {
        return spinner(activity.getWindow().getDecorView());
    }

    private static boolean spinner(View view) {
        boolean found = view.getClass() == ProgressBar.class && view.isShown();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= spinner(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void open_showsTheTracksAndAnIdleBar() {
        open(null);
        assertEquals(Arrays.asList(titles()), rows());
        assertEquals("No track 0:00/0:00 play", bar());
        if (expandable()) {
            assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerEvents.toString());
            restart(null);
            assertEquals("PLAYLIST_LOADED", managerEvents.get(0));
            assertEquals(Arrays.asList(titles()), rows());
        }
    }

    @Test
    public void tapATrack_playsIt() {
        open(null);
        tap(1);
        assertEquals("Playing " + titles()[1], playing());
        assertEquals(titles()[1] + " 0:00/1:00 pause", bar());
        assertEquals("1 icon 1", current());
    }

    @Test
    public void pauseThenPlay_resumesTheSameTrack() {
        open(null);
        tap(0);
        idleFor(2000);
        click(R.id.pause);
        assertEquals("Paused " + titles()[0], playing());
        assertTrue(bar(), bar().endsWith(" play"));
        View time = view(R.id.time_current);
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idleFor(500);
        click(R.id.play);
        assertEquals("Playing " + titles()[0], playing());
        assertTrue(service().getCurrentPosition() >= 2000);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(bar(), bar().endsWith(" pause"));
    }

    @Test
    public void nextAndPrevious_movePlaybackOrOnlyTheSelection() {
        open(null);
        // While the service holds another screen's list, only this list's selection moves.
        service().setPlaylist(new Playlist.PlaylistBuilder("another screen", null).build());
        click(R.id.next);
        assertEquals("1", current());
        click(R.id.prev);
        assertEquals("0", current());
        assertEquals("Stopped null", playing());
        assertEquals("No track 0:00/0:00 play", bar());

        tap(0);
        click(R.id.next);
        assertEquals("Playing " + titles()[1], playing());
        assertEquals(titles()[1] + " 0:00/1:00 pause", bar());
        click(R.id.prev);
        assertEquals("Playing " + titles()[0], playing());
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
        assertEquals("30000 0:30", seekBar.getProgress() + " " + text(R.id.time_current));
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
        assertEquals("Shuffle is on SHUFFLE", ShadowToast.getTextOfLatestToast() + " " + pref("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
        assertTrue(!off.equals(shuffle.getColorFilter()));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off SEQUENTIAL", ShadowToast.getTextOfLatestToast() + " " + pref("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service().getPlaybackOrder());
        assertEquals(off, shuffle.getColorFilter());

        String toasts = "";
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts += ShadowToast.getTextOfLatestToast() + " " + pref("REPEAT_MODE") + " " + service().getRepeatMode() + "; ";
        }
        assertEquals("Repeating the current song ONE_TRACK ONE_TRACK; Repeating all songs ALL_TRACKS ALL_TRACKS; "
                + "Repeat is off OFF OFF; ", toasts);

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals("SHUFFLE ONE_TRACK", pref("PLAYLIST_MODE") + " " + pref("REPEAT_MODE"));
        restart(null);
        assertEquals("SHUFFLE ONE_TRACK", service().getPlaybackOrder() + " " + service().getRepeatMode());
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
        assertEquals("Listening to " + titles()[url] + " " + item(url).url, sent());
        menu(R.id.stop);
        assertEquals("Stopped null", playing());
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

    @Test
    public void trackInfo_showsTheTagsOrTheStation_once_andCancels() throws Exception {
        open(null);
        tagAssets();
        assertEquals("[" + titles()[0] + ", Artist, Pace Band, Album, My Pace, Year, 2019, Description, "
                + item(0).description + "]", info(0));
        int stream = rowOf(AudioItem.TrackType.STREAM);
        String station = info(stream);
        assertTrue(station, station.matches("(?s)\\[" + titles()[stream] + "\\s+Pace Band - .*, Station, "
                + "Station online\\s+Listeners: .*Bitrate: 128 kbps, Description, .*"));

        // Cancelling the progress dialog cancels the lookup (held back until then).
        CountDownLatch held = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        pick(stream, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(ProgressDialog.class, progress.getClass());
        progress.cancel();
        held.countDown();
        host.settle();
        assertTrue(!progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());

        String plain = "[" + titles()[stream] + ", Description, " + item(stream).description + "]";
        server.after();
        assertEquals(plain, info(stream));
        server.before();
        assertEquals("a failed station is not asked again", plain, info(stream));
    }

    @Test
    public void ringtone_setWithThePermissionsOrOnceGranted() {
        open(null);
        String n = screen().getSimpleName();
        String request = titles()[0] + " " + n + "/playlist_840592_681005_" + n.substring(5) + " ";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, 2);
        assertEquals(request + TYPE_NOTIFICATION, ringtoneRequest());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION).toString());

        // Without WRITE_SETTINGS the dialog explains, leads to the system's screen, and the
        // request follows on return.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                android.app.AppOpsManager.MODE_ERRORED);
        pick(0, 3);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.rensalia.straykidsmypace",
                settings.getAction() + " " + settings.getData());
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(request + TYPE_ALARM, ringtoneRequest());

        // Without storage permission it is requested, and the grant sets the sound.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, 1);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Arrays.toString(asked.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(request + TYPE_RINGTONE, ringtoneRequest());

        pick(rowOf(AudioItem.TrackType.STREAM), 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void rowShare_sendsTheTitleAndTheUrl() {
        open(null);
        pick(0, 4);
        assertEquals("Listening to " + titles()[0], sent());
        int url = rowOf(AudioItem.TrackType.URL);
        pick(url, 4);
        assertEquals("Listening to " + titles()[url] + " " + item(url).url, sent());
    }

    @Test
    public void bar_followsTheServicesBroadcasts() {
        open(null);
        // Network sources take a second to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 1000));
        int url = rowOf(AudioItem.TrackType.URL);
        tap(url);
        assertEquals("Preparing " + titles()[url], playing());
        assertEquals(titles()[url] + " 0:00/0:00 pause", bar());
        idleFor(1000);
        assertEquals(titles()[url] + " 0:00/1:00 pause", bar());
        service().seekTo(15000);
        host.settle();
        assertEquals("0:15", text(R.id.time_current));
        ShadowMediaPlayer.addException(DataSource.toDataSource(item(url).url), new IOException("Connection refused"));
        tap(url);
        assertEquals("Connection refused 0:00/1:00 play", bar());
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp") // the track-info dialog is taller than the screen: it scrolls
    public void rotation_keepsTheInfoDialogTheBarAndTheRefresh_andAutoPlayTrackPlays() throws Exception {
        open(null);
        tagAssets();
        tap(0);
        click(R.id.pause);
        pick(0, 6);
        host.settle();
        infoView().scrollTo(0, 40);
        String shown = Host.texts(infoView()) + " " + infoView().getScrollY() + ", " + bar();
        assertTrue(shown, shown.contains(" 40, "));
        rotate();
        host.settle();
        assertEquals(shown, Host.texts(infoView()) + " " + infoView().getScrollY() + ", " + bar());

        if (expandable()) {
            // A refresh still running (its feed not answered yet) keeps its spinner.
            server.after();
            try (ServerSocket feed = new ServerSocket(8765)) {
                feed.setSoTimeout(20000);
                shadowOf(activity).clickMenuItem(R.id.refresh);
                shadowOf(Looper.getMainLooper()).idle();
                host.start();
                try (Socket request = feed.accept()) {
                    rotate();
                    assertTrue(spinning());
                }
            } finally {
                server.before();
            }
            host.settle();
            assertTrue(!spinning());
        }

        restart(new Intent(app, screen()).putExtra("AutoPlayTrack", 1));
        assertEquals("Playing " + titles()[1], playing());
    }
}
