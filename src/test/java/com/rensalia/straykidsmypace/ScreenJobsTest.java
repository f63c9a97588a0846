/*
 * Drives a player screen through its controller and checks results as short strings: playing() for
 * the service's state and current title, bar() for the player bar, rows() for the list, prefs()
 * for the saved modes and info() for the track-info dialog. Each test starts with open(), which
 * launches the screen through a Host, and after each user action calls host.settle() before
 * asserting. The fields host, controller and activity are replaced whenever the screen is
 * recreated or restarted, so the helpers look views and the service up again on every call instead
 * of keeping them. close() runs after each test to end the screen.
 */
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
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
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
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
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
 * The jobs of a player screen, one test each, run through the screen as the app joins it (Host).
 * A screen's test subclasses this and gives what differs per screen: screen() (the activity),
 * titles() (the titles its list shows once open; an expandable list shows the podcast's episodes
 * in place of the feed) and expandable() (its list is loaded or expanded by its manager). Rows
 * are told apart by the track type of their item (asset, url, stream).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = Host.ManagedDialogs.class)
public abstract class ScreenJobsTest {
    /**
     * Answers the podcast feed and station lookups; tests call after() to make those requests fail
     * and before() to bring it back.
     */
    @ClassRule
    public static StubServer server = new StubServer();

    protected abstract Class<? extends Activity> screen();

    protected abstract String[] titles();

    protected abstract boolean expandable();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final: restart() swaps in a new Host, whose service is a fresh AudioService.
     */
    private Host host = new Host();
    private ActivityController<? extends Activity> controller;
    /**
     * Reassigned after each recreate, since findViewById must then search the new instance's
     * views.
     */
    private Activity activity;

    /** Ends the screen, so its receivers leave the process-wide broadcast manager. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        // Running what is pending here keeps it from spilling into the next test or the restart
        // that follows.
        host.settle();
    }

    private void open(Intent intent) {
        // Sets the screen's class as the intent's component, so callers pass only extras.
        activity = (controller = host.launch(screen(), intent.setClass(app, screen()))).get();
    }

    /** Closes the screen and starts the app again (a new process: a new AudioService). */
    private void restart(Intent intent) {
        close();
        host = new Host();
        open(intent);
    }

    private void idleFor(int ms) {
        // Advances the main looper's clock by ms and runs the tasks that come due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private AudioService service() {
        // Looked up on each call so that after a restart the new host's service is used.
        return host.service(AudioService.class, null);
    }

    private String playing() {
        // For example "Playing Noon", or "Stopped " with a trailing space when there is no current
        // item.
        return service().getState() + " " + (service().getCurrentItem() != null ? service().getCurrentItem().title : "");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /** The player bar: title, current/total time, and the shown button (play or pause). */
    private String bar() {
        // For example "No track 0:00/0:00 play" when idle, or "Noon 0:00/1:00 pause" while a
        // one-minute track plays.
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
                + (view(R.id.play).isShown() ? " play" : "") + (view(R.id.pause).isShown() ? " pause" : "");
    }

    private View row(int index) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must be on screen.
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
    }

    private int rowOf(AudioItem.TrackType type) {
        // Scans from row 0 and returns the first row whose item has the given type; the list must
        // hold one.
        int index = 0;
        while (item(index).type != type) index++;
        return index;
    }

    private AudioItem item(int index) {
        return adapter().getItem(index);
    }

    /** The row titles, the current row marked by a bold title (*) and its state icon (>). */
    private String rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            TextView title = (TextView) row(i).findViewById(R.id.row_title);
            // A shown state icon adds ">" and a title whose typeface is exactly
            // Typeface.DEFAULT_BOLD adds "*".
            rows.add((row(i).findViewById(R.id.row_state).isShown() ? ">" : "")
                    + (title.getTypeface() == Typeface.DEFAULT_BOLD ? "*" : "") + title.getText());
        }
        return String.join(", ", rows);
    }

    /** What rows() shows when the row at index is marked so. */
    private String rows(int index, String mark) {
        // Cloned so the titles() array is not changed; rows(1, ">*") turns the second title T into
        // ">*T".
        String[] rows = titles().clone();
        rows[index] = mark + rows[index];
        return String.join(", ", rows);
    }

    /** Opens the row's context menu, as the screen builds it, and picks the item of this group. */
    private void pick(int index, int group) {
        // The menu is filled by the row's own context-menu callback; the groups used below are 1
        // ringtone, 2 notification, 3 alarm, 4 share and 6 track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        int i = 0;
        while (menu.getItem(i).getGroupId() != group) i++;
        activity.onContextItemSelected(menu.getItem(i));
    }

    /** The tags the device's retriever would read from an asset. */
    private static void tagAssets() {
        // Every source opened by file descriptor maps to the key "asset", so these tags answer for
        // any asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Pace Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "My Pace");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2019");
    }

    /** The track-info dialog shown: its texts and scroll position, and with ok, OK closes it. */
    private static String info(boolean ok) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(R.id.scrollview);
        // For example "[Title, Artist, Pace Band, ...] scrolled 40" when the dialog's scroll view
        // has moved 40 pixels.
        String info = Host.texts(view) + (view.getScrollY() > 0 ? " scrolled " + view.getScrollY() : "");
        // With false the dialog stays open, so a recreate can be checked to keep it.
        if (ok) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return info;
    }

    private String info(int index) {
        // settle lets the info lookup finish before the dialog is read.
        pick(index, 6);
        host.settle();
        return info(true);
    }

    private String sent() {
        // Consumes the share intent the screen started; each call takes the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String prefs() {
        // A TreeMap sorts the keys, so the string is stable, as in {PLAYLIST_MODE=SHUFFLE,
        // REPEAT_MODE=ONE_TRACK}.
        return new TreeMap<>(app.getSharedPreferences("com.rensalia.straykidsmypace.AudioActivity", 0).getAll()).toString();
    }

    /**
     * Prefix of the extras on requests to SetRingtoneService.
     */
    private static final String E = "com.rensalia.straykidsmypace.SetRingtoneService.";

    /** The SetRingtoneService request started last: item title, folder, type; then delivered. */
    private String ringtoneRequest() {
        // Peeked, not consumed, then settled so the service handles the request before the caller
        // checks its effect.
        Intent intent = shadowOf(app).peekNextStartedService();
        host.settle();
        // Ends with the RINGTONE_TYPE extra, or -1 if it is absent.
        return intent.getComponent().getShortClassName() + " " + ((AudioItem) intent.getParcelableExtra(E + "AUDIO_ITEM")).title
                + " " + intent.getStringExtra(E + "AUDIO_FOLDER") + " " + intent.getIntExtra(E + "RINGTONE_TYPE", -1);
    }

    private void writeSettings(int appOpsMode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED refuses it
        // and MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), appOpsMode);
    }

    private boolean spinning() {
        return spinning(activity.getWindow().getDecorView());
    }

    /** The refresh item shows its progress spinner in the action bar. */
    private static boolean spinning(View view) {
        // Matches only the exact ProgressBar class while shown, anywhere under the view; the loop
        // ORs in every child's result.
        boolean found = view.getClass() == ProgressBar.class && view.isShown();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= spinning(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void open_showsTheListAndAnIdleBar() throws Exception {
        open(new Intent());
        // The first row is selected (bold) but nothing plays yet.
        assertEquals(rows(0, "*"), rows());
        assertEquals("No track 0:00/0:00 play", bar());
        if (expandable()) {
            // The saved list is loaded: the feed is not needed again.
            server.after();
            restart(new Intent());
            server.before();
            assertEquals(rows(0, "*"), rows());
        }
    }

    @Test
    public void tap_playsTheTrack() {
        open(new Intent());
        // The tapped row becomes both the selected (*) and the playing (>) row, and the bar shows
        // the one-minute track.
        click(row(1));
        assertEquals("Playing " + titles()[1], playing());
        assertEquals(titles()[1] + " 0:00/1:00 pause", bar());
        assertEquals(rows(1, ">*"), rows());
    }

    @Test
    public void pauseAndPlay() {
        open(new Intent());
        click(row(0));
        // Two seconds of playback, so the resumed position can be checked to be at least 2000 ms.
        idleFor(2000);
        click(view(R.id.pause));
        assertEquals("Paused " + titles()[0], playing());
        assertTrue(bar(), bar().endsWith(" play"));
        View time = view(R.id.time_current);
        idleFor(500);
        // While paused the current time blinks: hidden 500 ms in, shown again at 1000 ms.
        int blink = time.getVisibility();
        idleFor(500);
        assertEquals(View.INVISIBLE + " " + View.VISIBLE, blink + " " + time.getVisibility());
        click(view(R.id.play));
        assertEquals("Playing " + titles()[0], playing());
        assertTrue(service().getCurrentPosition() >= 2000);
        assertTrue(bar(), bar().endsWith(" pause") && time.isShown());
    }

    @Test
    public void nextAndPrevious() {
        open(new Intent());
        // While the service holds another screen's list, only this list's selection moves.
        service().setPlaylist(new Playlist.PlaylistBuilder("another screen", null).build());
        click(view(R.id.next));
        assertEquals(rows(1, "*"), rows());
        click(view(R.id.prev));
        assertEquals(rows(0, "*"), rows());
        // The other list stays in the service and nothing was started.
        assertEquals("Stopped ", playing());

        // Once this list plays, next and previous move the service's track as well as the
        // selection.
        click(row(0));
        click(view(R.id.next));
        assertEquals("Playing " + titles()[1], playing());
        assertEquals(titles()[1] + " 0:00/1:00 pause", bar());
        click(view(R.id.prev));
        assertEquals("Playing " + titles()[0], playing());
        assertEquals(rows(0, ">*"), rows());
    }

    @Test
    public void seekBar() {
        open(new Intent());
        click(row(0));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // fromUser true makes the screen seek the service to 30000 ms, which the bar shows as
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals("30000 30000 0:30", service().getCurrentPosition() + " " + seekBar.getProgress() + " " + text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeat_savedAndReadBack() {
        open(new Intent());
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        // The filter in the off state, compared against after each toggle.
        Object off = shuffle.getColorFilter();
        click(view(R.id.indicator_shuffle));
        // Each toggle shows a toast, writes PLAYLIST_MODE to the screen's preferences and sets the
        // service's order.
        assertEquals("Shuffle is on {PLAYLIST_MODE=SHUFFLE} SHUFFLE", ShadowToast.getTextOfLatestToast() + " " + prefs() + " " + service().getPlaybackOrder());
        assertTrue(!off.equals(shuffle.getColorFilter()));
        click(view(R.id.indicator_shuffle));
        assertEquals("Shuffle is off {PLAYLIST_MODE=SEQUENTIAL} SEQUENTIAL", ShadowToast.getTextOfLatestToast() + " " + prefs() + " " + service().getPlaybackOrder());
        assertEquals(off, shuffle.getColorFilter());
        String shown = "";
        // Three taps cycle repeat from off through ONE_TRACK and ALL_TRACKS back to OFF.
        for (int i = 0; i < 3; i++) {
            click(view(R.id.indicator_repeat));
            shown += ShadowToast.getTextOfLatestToast() + " " + service().getRepeatMode() + ", ";
        }
        assertEquals("Repeating the current song ONE_TRACK, Repeating all songs ALL_TRACKS, Repeat is off OFF, ", shown);

        // The menu items set the modes directly; both are saved, and after the restart the new
        // service and the repeat icon show them.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals("{PLAYLIST_MODE=SHUFFLE, REPEAT_MODE=ONE_TRACK}", prefs());
        restart(new Intent());
        assertEquals("SHUFFLE ONE_TRACK", service().getPlaybackOrder() + " " + service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void optionsMenu() {
        open(new Intent());
        menu(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.share);
        // With nothing playing, share uses the selected row's title and adds no URL.
        assertEquals(Intent.ACTION_SEND + " Listening to " + titles()[0], sent());
        int url = rowOf(AudioItem.TrackType.URL);
        click(row(url));
        menu(R.id.share);
        // A URL track's share text ends with its URL.
        assertEquals(Intent.ACTION_SEND + " Listening to " + titles()[url] + " " + item(url).url, sent());
        menu(R.id.stop);
        assertEquals("Stopped ", playing());
        assertTrue(bar(), bar().endsWith(" play"));
        if (expandable()) {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // idleFor(0) runs only what is due now, so the refresh has started and its spinner
            // shows; after settle the spinner is gone.
            idleFor(0);
            assertTrue(spinning());
            host.settle();
            assertTrue(!spinning());
        }
    }

    @Test
    public void trackInfo() throws Exception {
        open(new Intent());
        tagAssets();
        // An asset's info lists the title, the three tags set by tagAssets and the description.
        assertEquals("[" + titles()[0] + ", Artist, Pace Band, Album, My Pace, Year, 2019, Description, "
                + item(0).description + "]", info(0));
        int stream = rowOf(AudioItem.TrackType.STREAM);
        String station = info(stream);
        // A stream's info adds the station details looked up from the stub server, bitrate
        // included.
        assertTrue(station, station.matches("(?s)\\[" + titles()[stream] + "\\s+Pace Band - .*, Station, "
                + "Station online\\s+Listeners: .*Bitrate: 128 kbps, Description, .*"));

        // Cancelling the progress dialog cancels the lookup, held back until then.
        CountDownLatch held = holdAsyncTasks();
        pick(stream, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The lookup task waits behind the held one, so the cancel comes before it runs;
        // afterwards no info dialog replaces the progress dialog.
        progress.cancel();
        held.countDown();
        host.settle();
        assertTrue(!progress.isShowing() && progress == ShadowDialog.getLatestDialog());

        String plain = "[" + titles()[stream] + ", Description, " + item(stream).description + "]";
        server.after();
        // With the server down the station lookup fails and only the title and description show.
        assertEquals(plain, info(stream));
        server.before();
        assertEquals("a failed station is not asked again", plain, info(stream));

        // Rotated while an asset's info loads (an expandable list is not back yet), it still shows.
        held = holdAsyncTasks();
        pick(0, 6);
        try {
            // Inside try so the latch is counted down even if recreate throws, which would leave
            // later AsyncTasks waiting.
            activity = controller.recreate().get();
        } finally {
            held.countDown();
        }
        host.settle();
        String shown = info(true);
        assertTrue(shown, shown.startsWith("[" + titles()[0] + ", ") && shown.endsWith(", Description, " + item(0).description + "]"));
    }

    /** Holds back the AsyncTasks (they run one at a time) until the latch is counted down. */
    private static CountDownLatch holdAsyncTasks() {
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the task ends, so the tasks queued behind it
                // can run.
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    @Test
    public void setAsRingtone() {
        open(new Intent());
        String n = screen().getSimpleName();
        // For screen Audio372578, n.substring(5) is "372578" and the folder is
        // "Audio372578/playlist_840592_681005_372578"; each check appends the ringtone type
        // number.
        String request = ".SetRingtoneService " + titles()[0] + " " + n + "/playlist_840592_681005_" + n.substring(5) + " ";
        // Mounted storage and the storage permission come first; WRITE_SETTINGS is not refused yet
        // here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, 2);
        assertEquals(request + TYPE_NOTIFICATION, ringtoneRequest());
        // The default notification sound now points to a media-store URI for the chosen track.
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION).toString());

        // Without WRITE_SETTINGS: the dialog explains and leads to the system's screen; on return
        // the request follows.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(0, 3);
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK on the dialog starts the system's write-settings screen for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:com.rensalia.straykidsmypace",
                settings.getAction() + " " + settings.getData());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, the returning result lets the alarm request go out.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(request + TYPE_ALARM, ringtoneRequest());

        // Without storage permission: it is asked for, and the grant sets the sound.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, 1);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Arrays.toString(asked.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0, PERMISSION_GRANTED, for the one permission asked for.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        assertEquals(request + TYPE_RINGTONE, ringtoneRequest());

        // A stream is refused for the alarm sound with a toast instead of a request.
        pick(rowOf(AudioItem.TrackType.STREAM), 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the notification request is refused with a toast.
        pick(0, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowShare() {
        open(new Intent());
        pick(0, 4);
        assertEquals(Intent.ACTION_SEND + " Listening to " + titles()[0], sent());
        int url = rowOf(AudioItem.TrackType.URL);
        // A URL row's share text ends with its URL, as it does from the options menu.
        pick(url, 4);
        assertEquals(Intent.ACTION_SEND + " Listening to " + titles()[url] + " " + item(url).url, sent());
    }

    @Test
    public void barFollowsTheService() {
        open(new Intent());
        // Network sources take a second to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 1000));
        int url = rowOf(AudioItem.TrackType.URL);
        click(row(url));
        // While preparing, the bar already shows the title and pause, with no duration yet.
        assertEquals("Preparing " + titles()[url] + ", " + titles()[url] + " 0:00/0:00 pause", playing() + ", " + bar());
        idleFor(1000);
        assertEquals(titles()[url] + " 0:00/1:00 pause", bar());
        // A seek made on the service side reaches the bar's current time.
        service().seekTo(15000);
        host.settle();
        assertEquals("0:15", text(R.id.time_current));
        // The next prepare of this URL throws, and the bar shows the message where the title was,
        // with the play button.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item(url).url), new IOException("Connection refused"));
        click(row(url));
        assertEquals("Connection refused 0:00/1:00 play", bar());
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp") // the track-info dialog is taller than the screen: it scrolls
    public void rotationAndAutoPlayTrack() throws Exception {
        open(new Intent());
        tagAssets();
        click(row(0));
        click(view(R.id.pause));
        pick(0, 6);
        host.settle();
        // Scrolled 40 pixels, which the 320dp-high screen allows.
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 40);
        String shown = info(false) + ", " + bar();
        assertTrue(shown, shown.contains(" scrolled 40, "));
        // Recreating keeps the dialog open, its scroll position and the paused bar.
        activity = controller.recreate().get();
        host.settle();
        assertEquals(shown, info(false) + ", " + bar());

        if (expandable()) {
            // A refresh still running (its feed not answered yet) keeps its spinner.
            server.after();
            // A bare socket on the feed's port takes the refresh request and never answers, so the
            // refresh is still running through the recreate.
            try (ServerSocket feed = new ServerSocket(8765)) {
                // A 20 s timeout keeps accept() from waiting forever if no request comes.
                feed.setSoTimeout(20000);
                shadowOf(activity).clickMenuItem(R.id.refresh);
                idleFor(0);
                host.start();
                try (Socket request = feed.accept()) {
                    activity = controller.recreate().get();
                    idleFor(0);
                    // The recreated screen shows the spinner of the refresh still running.
                    assertTrue(spinning());
                }
            } finally {
                server.before();
            }
            // Once the socket is closed the refresh ends and its spinner goes.
            host.settle();
            assertTrue(!spinning());
        }

        // The AutoPlayTrack extra starts the row at index 1 playing when the screen opens.
        restart(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Playing " + titles()[1], playing());
        // Rotated while that track plays, it goes on.
        idleFor(2000);
        activity = controller.recreate().get();
        host.settle();
        // The position kept growing through the recreate, so playback was not restarted.
        assertTrue(playing() + " " + service().getCurrentPosition(), service().getCurrentPosition() >= 2000);
    }
}
