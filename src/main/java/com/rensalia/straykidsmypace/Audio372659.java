/*
 * Screen that lists one fixed set of audio tracks and drives their playback through a bound audio
 * service, with per-track actions to set a ringtone, notification or alarm sound, share, show
 * metadata, and manage cached downloads. The playlist is either built at once from resource arrays
 * or, when expandable, requested from a playlist manager service that replies with local
 * broadcasts; either way it lands in the playlist field, feeds the list adapter and is handed to
 * the audio service. Playback state comes back through receivers registered in onStart and dropped
 * in onStop, and through getters on the bound service, and is drawn onto the seek bar, time
 * labels, title and play or pause buttons. Repeat and shuffle choices are kept in a preferences
 * file and pushed to both the activity's and the service's playlist. Permission prompts and the
 * system settings screen carry a parked request code and track index between the dialog, the
 * result callbacks and the final action.
 */
package com.rensalia.straykidsmypace;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio372659 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
        {

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks
	 * it, passing the string "material", whether the parent screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Resolved lazily in onCreate while still -1. The share paths pass it to AppNameHelper to
	 * build the fallback listening_to sentence from the app's name when no track text can be
	 * built.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	/**
	 * Ringtone, notification or alarm request code (1, 2 or 3, the same numbers as the
	 * context-menu group ids) kept while a permission dialog or the system settings screen is
	 * open; -1 means nothing is pending. pendingTrackIx holds the matching track index, and both
	 * are reset to -1 together on every exit path: cancel, negative answer, completion or denial.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIx = -1;
	/**
	 * Last text passed to setTrackTitle, saved and restored across recreation. Several paths
	 * compare it with the no_track string to decide whether a title may be overwritten or blanked.
	 */
	private String statusText;
	private StreamType playerType = StreamType.STREAM;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
    private CacheListener cacheListener;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Audio372659.CacheSyncTask cacheTask;
	private Toast toast = null;
	private MenuItem refreshItem;
	private View trackInfoView;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Created while the activity is constructed, so its Runnables run on the thread that built the
	 * activity; the track-info code posts dialog changes through it from the lookup callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * serviceBound turns true only when the connection callback arrives, while bindRequested turns
	 * true as soon as bindService is called. onStop unbinds when either is set, so a bind still in
	 * flight is undone, and onStart skips binding again while a request is outstanding.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean bindRequested;
	/**
	 * Both start equal and are recomputed by applyToolbarColors, first from the toolbar theme in
	 * onCreate and again when onToolbarSwatchReady supplies a foreground colour. The indicator
	 * methods pick between them to show a mode as on or off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private boolean retainedInstance;
	/**
	 * Records a refresh spinner requested before the options menu existed; onCreateOptionsMenu
	 * replays showRefreshAction when it is set. Saved and restored across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the refresh menu item is kept in the options menu at all; only an expandable
	 * playlist sets it.
	 */
	private boolean needRefresh;
	/**
	 * True when the track resources describe a playlist the manager service must load or expand
	 * asynchronously; it gates the load in onCreate, the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private int displayRotation = -1;
	/**
	 * These flags gate the context-menu entries and their handlers; all start true and no code
	 * here changes them. shareVisible decides whether the share action stays in the options menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Builds the share text for one track. With title "Song", artist "A" and album "B" it gives
	 * "Song (A, B)". With only an album it gives "Song (B)". A shareable item also gets a space
	 * and its URL appended. With no title the URL alone is used, and a null item, or one with
	 * neither, yields "".
	 */
	private String buildNowPlayingText(AudioItem item) {
        // Stays empty for a null item or an item with neither title nor URL; that empty value
        // skips the format step at the end, so callers can test for length 0 and substitute their
        // own fallback text.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The year joins the bracket too: title "Song", artist "A", year "2001" and no
                // album give "Song (A, 2001)", and a year alone gives "Song (2001)". Without
                // artist, album or year the title is left bare, with no brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // isUrl decides whether the item's URL is appended; with title "Song", artist "A"
                // and URL u the text becomes "Song (A) u".
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                result = title;
            }
            else if (item.url != null && item.url.length() > 0) {
                result = item.url;
            }
        }
        // The assembled text is inserted into the listening_to format string rather than returned
        // directly, so "Song (A)" reaches callers already wrapped in that sentence.
        return result.length() == 0 ? result : getString(R.string.listening_to, result);
	}

	/**
	 * Runs the ringtone, notification or alarm action once external storage can be written. The
	 * code and index are parked in the pending fields first, because the answer may come later
	 * through the rationale dialog and onRequestPermissionsResult, which reads pendingTrackIx. If
	 * the permission is already held the action runs at once and the pending fields are cleared.
	 * Callers reach this only after the write-settings check in onContextItemSelected or
	 * onActivityResult has passed.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int trackIx) {
        pendingRequestCode = requestCode;
        pendingTrackIx = trackIx;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without blocking further
            // prompts; an explanation is shown first and the system prompt follows only a positive
            // answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field as read at click time, which
                                        // holds the code stored on entry unless another request
                                        // replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio372659.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // showConfirmDialog wires Cancel to this same listener, so the
                                    // negative button lands here and clears the pending request
                                    // just as a back-press cancel does.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIx = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIx = -1;
                            }
                        });
            }
            else {
                // No explanation needed: the system prompt is shown directly, and its answer
                // arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1 to 3 map to the three RingtoneManager types; any other code does nothing
            // here but still clears the pending fields below.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIx, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIx = -1;
        }
	}

    /**
     * Asks the playlist manager service to read this screen's saved playlist file. The answer
     * comes back as a local broadcast: PLAYLIST_LOADED installs the list, PLAYLIST_NOT_LOADED
     * falls back to expandPlaylist. The maximum age is passed through unchanged; onCreate gives 0
     * while a track-info dialog is being restored and 24*60*60*1000 = 86,400,000 ms (one day)
     * otherwise, and onRestart always gives the one-day value.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.action.LOAD", null,
                this, Audio372659_PlaylistManager.class);
        intent.putExtra(
        		"com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME",
                "Audio372659_playlist.json" );
        intent.putExtra(
        		"com.rensalia.straykidsmypace.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs );
        startService(intent);
    }

    /**
     * Text for the track-info dialog, filled by fillTrackInfo or the info callbacks before
     * showDialog and read by onPrepareDialog. All of it is saved in onSaveInstanceState, so a
     * recreated activity can redraw an open dialog, including the description's scroll offset kept
     * in trackInfoScrollY.
     */
    int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Fills the dialog fields from a remote stream lookup. A result that is null or the very
     * instance returned by DownloadResult.empty() leaves only the item title and description.
     * Otherwise the current song goes under the item title after a blank line, e.g. title "Radio"
     * and song "Tune" give "Radio", two line separators, then "Tune", and a status block of online
     * state, listener counts and bitrate is built. Artist, album and year are always cleared on
     * this path, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String str;
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title  + newline + newline + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            str = "";
            // Any nonzero value of status counts as online.
            if (result.status != 0) {
                str += getString(R.string.metadata_status_online) + newline;
            }
            else {
                str += getString(R.string.metadata_status_offline) + newline;
            }
            // Each line comes from a format resource: current and unique listener counts share one
            // line, then peak listeners, max listeners and bitrate each get their own, the last
            // without a trailing separator.
            str += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
            str += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                   getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                   getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            str = "";
        }
        trackInfoShoutcast = str;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the remote lookup callback, and directly by onPrepareDialog when a URL failed last
     * time. The task and pending item are cleared at once, so a state save from here on no longer
     * records a lookup in progress; the dialog swap itself is posted to the handler, where the
     * progress dialog is removed, the fields are filled, the scroll is reset and the info dialog
     * is shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

	/**
	 * SHUFFLE tints the shuffle button with activeColor; SEQUENTIAL and any other value reset its
	 * icon and tint it with inactiveColor. A layout without the button is tolerated.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
	    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (shuffleIndicator != null) {
           int color;
	       switch (mode) {
               case SHUFFLE:
                   color = activeColor;
                   break;
               case SEQUENTIAL:
               default:
                   shuffleIndicator.setImageDrawable(getResources().getDrawable(
                           R.drawable.ic_shuffle_black_24dp));
                   color = inactiveColor;
                   break;
	       }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Applies the order to both the activity's playlist and the service's playlist, which may be
	 * one object (after the service connection adopts it) or two separate ones. The service's list
	 * is reshuffled only when there is no activity list or its order differs from the one just
	 * shuffled, so two lists sharing an order are not shuffled apart. The mode name is then stored
	 * under PLAYLIST_MODE for getShuffleMode, and the toast shows only for non-empty text, so menu
	 * callers pass null to stay silent.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder mode, String toast) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        else {
            current = null;
        }
        if (current != null) {
            current.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE &&
                    (playlist == null || !current.hasSameOrder(playlist))) {
                current.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously; getShuffleMode reads this value straight back in
                // onPrepareOptionsMenu and in the shuffle button handler.
                editor.commit();
            }
        }
        if (toast != null &&
                toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * activeColor; OFF and any other value show the plain icon tinted inactiveColor. A layout
     * without the indicator is tolerated.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(
                            Audio372659.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Pushes the mode to the service first, then to the activity's list, the indicator and the
	 * REPEAT_MODE preference that getRepeatMode reads; the toast follows the same null-or-empty
	 * rule as setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null &&
                toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One Toast is created lazily and reused, so quick successive mode changes replace the text on
     * screen instead of queuing a row of toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which must switch on which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE); dismissing the dialog by back or a tap outside goes to cancelListener
     * instead, which is why callers clear their pending state in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when show is true and the bound service holds this playlist;
     * in every other case the play button is shown instead, so exactly one of the two is visible
     * when both exist. The buttons are looked up lazily because they live in the inflated controls
     * stub.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean active = show && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * pendingItem is the track whose info is being looked up; it is set before the progress dialog
     * appears, read by onPrepareDialog, and saved as a parcelable so a recreated activity knows a
     * lookup was under way. infoTask is the running lookup, cancelled when the progress dialog is
     * cancelled or the activity is destroyed. lastBadHtml is the last remote URL whose lookup
     * failed with code -3 or -1; volatile makes a write from any thread visible to later reads.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    volatile String lastBadHtml;

    /**
     * True only for a non-null URL different from lastBadHtml; with no failure recorded, any
     * non-null URL counts as new. onPrepareDialog uses it to skip a remote lookup for the URL that
     * failed last and show empty stream info instead.
     */
    private boolean isNewBadHtml(String url) {
        boolean isnew = (url != null) && (! url.equals(lastBadHtml));
        return isnew;
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and removed in onStop for the ringtone service's two result actions,
     * set and error.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.rensalia.straykidsmypace.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type but
     * PHONE_TYPE_NONE does. A device reporting no phone radio loses the ringtone menu entry and is
     * refused in setAsRingtoneOrSound.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its icon is swapped for the spinner layout and any deferred
     * request is cleared; before the menu exists the request is only remembered in
     * progressRunning, and onCreateOptionsMenu calls back here once refreshItem is set.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Clears the spinner when the item exists, and always drops a deferred request so a later menu
     * build does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * Redraws the controls from the bound service. The seek bar is looked up afresh each time,
     * since onStop drops the cached reference. When the service holds this playlist the bar is
     * enabled, sized to the track duration in milliseconds, positioned, labelled and, while
     * playing, kept moving by progressTicker; a position or duration of -1 shows as 0:00.
     * Otherwise every control returns to the idle state with the no_track title and the list is
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is applied only when no title view is cached
                    // yet, no status exists, or the status is the no_track text; a title already
                    // set by a broadcast is kept. playTrackAt clears titleView, which makes the
                    // next refresh replace the old track's text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String str = "";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        str = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        str = "0:00";
                    }
                    setCurrentTimeText(str);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        str = TimeFormatter.format(duration);
                    } else {
                        str = "0:00";
                    }
                    setTotalTimeText(str);
                    if (audioService.isPlaying()) {
                        // progressTicker re-posts itself every 1000 ms while the service reports
                        // playing, so one post here starts the loop.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each refresh. Only user drags act: they seek
                // the service when it holds this playlist, and the elapsed label follows the thumb
                // either way; programmatic setProgress calls arrive with fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTitle();
                // recycler is assigned in onCreate, before onStart or any receiver or connection
                // callback can reach this method.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager receives the playlist object through its static setLoadedPlaylist holder, not
     * through the intent, which carries only the file name; the holder is set before startService.
     * The reply is PLAYLIST_SAVED, which needs no action here, or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.action.SAVE", null,
                this, Audio372659_PlaylistManager.class);
        intent.putExtra(
        		"com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME",
                "Audio372659_playlist.json" );
        Audio372659_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Each tick flips the elapsed-time label: blinkVisible starts false, so the first tick hides
     * the label and sets the flag, the second shows it again, and so on. The timer is started for
     * a paused service and stopped by stopBlinkingTitle; ticks before the label is looked up do
     * nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Acts on the elapsed-time label, not the title: the timer stops and the label is forced
	 * visible, so a blink cycle ending while hidden does not leave it blank. Nothing happens until
	 * the label has been looked up.
	 */
	private void stopBlinkingTitle() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    private boolean blinkVisible = false;
	/**
	 * Polls the service once per tick. A position of -1 is passed to setProgress as is, which the
	 * SeekBar clamps to its minimum, and the label reads 0:00. The loop ends once the service
	 * stops playing or is gone, or the seek bar reference is dropped in onStop.
	 */
	private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // With no service playlist the new list is handed over below unchanged.
            if (current != null) {
                Playlist.prepareMerge();
                // The receiver sets the playlist field to newPlaylist before calling here, so this
                // compares the service's list with the incoming one; an identical list needs no
                // reselection and only receives the player state.
                if (! current.isIdenticalTo(playlist)) {
                    // A service list that is not the same playlist at all means the service is
                    // playing something else: the method returns before setPlaylist and leaves it
                    // alone.
                    if (! current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is kept only when it still points at the item
                    // actually playing; otherwise that item is searched in the new list, first as
                    // an item and then by URL, giving -1 when it is absent or nothing is playing.
                    if (index == -1 || ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's own current
                    // index as loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // playerType is reset to 0 on every hand-over, as at every setPlaylist call in this
            // class.
            audioService.playerType = 0;
        }
    }

    /**
     * Handles the manager's replies. playlistsMatch is evaluated against the old playlist before it
     * is replaced, and is true when a service is bound whose playlist is null or matches the old
     * list. The stored repeat and shuffle modes always override the modes in the loaded file.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistsMatch;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaybackOrder playbackMode;
            Playlist newPlaylist;
            // playlistsMatch is taken before playlist is replaced; then the stored modes are
            // applied, the service is synced, the list and indicators are redrawn and the merged
            // list is saved. A match afterwards forces the new list onto the service even when
            // syncServicePlaylist returned early because the service's list differs from the
            // loaded one.
            if ("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playlistsMatch = ! (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = getRepeatMode();
                playbackMode = getShuffleMode();
                newPlaylist = Audio372659_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the stored repeat and shuffle modes back
                    // into the playlist file.
                    savePlaylist();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();
                    // A paused service on this list gets the blinking elapsed time, the same cue
                    // the connection callback and the Paused broadcast give.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays;
                // that answer returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as PLAYLIST_LOADED except that no save is sent (the
                // expand request already asked the manager to save) and the player controls are
                // not refreshed; the refresh spinner is hidden whether or not a list arrived.
                playlistsMatch = ! (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = getRepeatMode();
                playbackMode = getShuffleMode();
                newPlaylist = Audio372659_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name; only an expansion failure has a
                // visible effect, stopping the spinner, while load and save failures are ignored.
                String status = intent.getStringExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that reconciles each playlist item's cache record with the disk and with
     * what the audio service is doing, returning whether any record changed so onPostExecute can
     * redraw the list. It reads the activity's fields through activity, which must be assigned
     * before execute. Cancellation is checked before each item, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio372659 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
				// When canAutoDownload is false no file is checked, so every cached record is
				// marked uncached and every DOWNLOADED record drops to NONE.
				boolean canAutoDownload = ConnectivityChecker.canUseCache();
				boolean canAutoQueue = ConnectivityChecker.canDownload();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service holds another playlist, the empty item stands in for the
                    // current one, so no row counts as current.
                    currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count && (! isCancelled()); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached record stays cached only if its file name is non-empty
                                // and the file exists at the cache service's path for it.
                                if (cacheItem.cached) {
									boolean validCache = false;
                                    if (canAutoDownload && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(filePath);
                                            validCache = cacheFile.exists();
                                        }
                                    }
                                    if (! validCache) {
                                        activity.cacheService.setCached(url, false);
                                        cacheChanged = true;
                                    }
                                }
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean validCache = false;
									if (canAutoDownload && activity.cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(filePath);
											validCache = cacheFile.exists();
										}
									}
									if (validCache) {
										activity.cacheService.setCached(url, true);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.Status state = cacheItem.status;
								// A queued record is queued again only when downloads are allowed
								// and the item is a downloadable track that is not a live stream.
								if (canAutoQueue && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && (! item.type.isLiveStream())) {
										activity.cacheService.queueDownload(item.url);
									}
								}
								else if (state == CacheItem.Status.PLAYING
                                 || state == CacheItem.Status.STREAMING) {
                                    // PLAYING or STREAMING on any row that is not the service's
                                    // current item is reset to STOPPED.
                                    if ((! isPlaylist) || (! isCurrent) ) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The service's current item gets its live state mirrored, STREAMING
                            // or PLAYING while playing and PAUSED while paused, even when it has
                            // no cache record; a stopped service leaves it as it is.
                            if (isPlaylist && isCurrent) {
                                AudioCacheService cacheService = activity.cacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
										cacheService.setStatus(url, CacheItem.Status.STREAMING);
									}
                                    else {
										cacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
									cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    cacheChanged = true;
								}
                            }
                        }
                    }
                }
                else {
                    // Without a bound service only the file checks run; the status corrections
                    // need the service's state.
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count && (! isCancelled()); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
									boolean validCache = false;
									if (canAutoDownload && activity.cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(filePath);
											validCache = cacheFile.exists();
										}
									}
									if (! validCache) {
                                        activity.cacheService.setCached(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean validCache = false;
									if (canAutoDownload && activity.cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
											File cacheFile = new File(filePath);
                                            validCache = cacheFile.exists();
										}
									}
									if (validCache) {
                                        activity.cacheService.setCached(url, true);
                                    }
									else {
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
									}
									cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed because the task is declared with raw types, so results travel as Object.
            return new Boolean(cacheChanged);
        }
        @Override
        protected void onPostExecute(Object result) { Boolean cacheChanged = (Boolean) result;
            // A cancelled task leaves the list as it is.
            if (! isCancelled()) {
                if (cacheChanged && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() { }
    }

    /**
     * Drops every broadcast while the service is unbound or holds another playlist, so playback of
     * another playlist never updates these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            String action = intent.getAction();
            AudioService.PlaybackState playbackState;
            String str;
            int ms;
            if (! isServicePlayingPlaylist()) {
            	return;
            }
            if ("com.rensalia.straykidsmypace.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rensalia.straykidsmypace.extra.STATE");
                intent.getIntExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
                playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                	// Playing refreshes from the service and then forces the pause button and a
                	// steady elapsed label.
                	case Playing:
                		refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                		break;
                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar and time to zero and blanks the title, unless the
                    // title already reads no_track, which stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTitle();
                        if (statusText != null &&
                                (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's text, the pause button and a zeroed position
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // The list is redrawn after every state change so its rows follow the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.rensalia.straykidsmypace.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in milliseconds under the seek-position extra, 0 when
                // absent.
                if (seekBar != null) {
                    ms = intent.getIntExtra("com.rensalia.straykidsmypace.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormatter.format(ms));
                }
            }
            else if ("com.rensalia.straykidsmypace.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                str = intent.getStringExtra("com.rensalia.straykidsmypace.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped is blanked unless the title currently shows no_track, matching the
                // Stopped rule above.
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                (! statusText.equals(getString(R.string.no_track)))) {
                            str = "";
                        }
                    }
                }
                setTrackTitle(str);
            }
            else if ("com.rensalia.straykidsmypace.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.rensalia.straykidsmypace.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves the title
                // unchanged.
                String err = intent.getStringExtra("com.rensalia.straykidsmypace.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onTrackClick(int trackIx) {
        if (trackIx < 0) {
            return;
        }
		playTrackAt(trackIx);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info) and its item id carries the track index, which onContextItemSelected reads back. The
	 * info entry needs a loaded item and the ringtone entry also needs telephony; an invalid index
	 * adds nothing.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIx) {
        if (playlist != null && playlist.isValidIndex(trackIx)) {
            AudioItem item = playlist.getItem(trackIx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIx, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIx, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIx, 0, R.string.audio_context_menu_share);
            }
        }
	}

    /**
     * Makes trackIx current and asks the service to play it. The item is fetched from the adapter,
     * and nothing more happens unless it exists and a service reference is held, so a tap before
     * the service connects only moves the current index. The service receives this playlist with
     * auto-resume off, then a play intent with the index. When the service is not currently bound
     * the same intent is used to bind and the connection callback redraws the controls; otherwise
     * they are redrawn at once.
     */
    private void playTrackAt(int trackIx) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIx) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX", trackIx);
            startService(intent);
            titleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Rebuilds the playlist from the screen's resource arrays through the manager service. An
     * empty shell with the asset path, stored modes and class-name id is parked in the manager's
     * static holder, and the intent carries the resource ids for files, titles, descriptions and
     * types plus the file name and a request to save once done. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion ERROR hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Audio372659_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio372659/playlist_840592_681005_372659";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // onCreate's synchronous build uses the same class-name id.
        builder.id = this.getClass().getName();
        Audio372659_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra(
        		"com.rensalia.straykidsmypace.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio372659_track_files);
        intent.putExtra(
        		"com.rensalia.straykidsmypace.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio372659_track_titles);
        intent.putExtra(
        		"com.rensalia.straykidsmypace.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio372659_track_descriptions);
        intent.putExtra( "com.rensalia.straykidsmypace.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Audio372659_track_types );
        intent.putExtra(
        		"com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME",
        		"Audio372659_playlist.json" );
        intent.putExtra(
        		"com.rensalia.straykidsmypace.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

	/**
	 * Installs or refreshes the adapter, restores the saved scroll row, then consumes any
	 * auto-play request. The first call creates the adapter with this activity as context and as
	 * both listeners; later calls only swap the playlist. Auto-play needs a list and a service
	 * reference, otherwise it waits for the connection callback.
	 */
	private void refreshPlaylistAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(
					new PlaylistAdapter(
							this, this, this,
							playlist, R.layout.audio_list_row_audio372659)
			);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// This is the per-activity preferences file from getPreferences, distinct from getPrefs;
		// savePlaybackState writes listIndex there.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int ixTop = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(ixTop);
			}
		}

        if (playlist != null && audioService != null) {
            boolean canPlay;
            // autoPlayTrack comes from the launching intent. It is consumed, and reset to -1, even
            // when it is not played. It is played only if the service is stopped, or is paused
            // on a playlist other than this one.
            if (autoPlayTrack >= 0) {
                // canPlay is true when the service already holds this list. Playback then starts
                // only from a stopped service, or from a paused one on another list; e.g. a
                // service paused on this same list keeps its track and the request is dropped.
                canPlay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (! canPlay))) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is spent whether or not it played, so a later refresh cannot replay
                // it.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                canPlay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (! canPlay))) {
                    playTrackAt(0);
                }
            }
			else return;
            autoPlayPending = false;
        }
	}

    /**
     * A named, app-private file shared by every caller of this method, not the per-activity file
     * from getPreferences; it holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.rensalia.straykidsmypace.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

	/**
	 * Reads the stored mode name, OFF when the key is missing. The fallbacks to the playlist, then
	 * the service, then OFF apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result;
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            result = null;
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

	/**
	 * Same pattern for the play order: PLAYLIST_MODE, SEQUENTIAL when missing, with the same
	 * fallback chain when no preferences object is returned.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder result;
        if (prefs != null) {
            result = Playlist.PlaybackOrder.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        else {
            result = null;
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            }
            else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            }
            else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible, plus
     * the playlist's state name and current index. Runs from onPause and before a manual refresh,
     * and only once the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether playing, paused or stopped; false
     * with no service or no playlist. Most controls check it before steering the service.
     */
    private boolean isServicePlayingPlaylist() {
        boolean result = false;
        if (audioService != null && this.playlist != null) {
            result = this.playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only newer systems are
     * asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * result code is not read; canWriteSettings is asked again, and on success the parked request
	 * continues to the storage check, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIx != -1) {
                        checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIx);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIx = -1;
                }
                break;
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player bar buttons. Play hands this playlist to the service and plays its
	 * current index (0 without a list); pause and stop only send their actions. Previous and next
	 * steer the service when it holds this list, otherwise they move the local current row and
	 * redraw. The shuffle button toggles between the two orders and the repeat button cycles OFF
	 * to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            Audio372659.this, audioService.getClass());
                    intent.putExtra(
                            "com.rensalia.straykidsmypace.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(
                            "com.rensalia.straykidsmypace.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio372659.this, audioService.getClass());
                    startService(intent);
                }
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
                            audioService.getStopAction(), null,
							Audio372659.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            Audio372659.this, audioService.getClass());
                    startService(intent);
                }
				else {
					if (playlist != null) {
						playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Audio372659.this, audioService.getClass());
                    startService(intent);
                }
                else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
            	Playlist.PlaybackOrder mode = getShuffleMode();
            	if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(
							Playlist.PlaybackOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
            	else {
					setPlaylistMode(
							Playlist.PlaybackOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	switch (repeatMode) {
            		case OFF:
                        setRepeatMode(
                        		Playlist.RepeatMode.ONE_TRACK,
                        		getString(R.string.repeating_current_song));
            			break;
            		case ONE_TRACK:
                        setRepeatMode(
                        		Playlist.RepeatMode.ALL_TRACKS,
                        		getString(R.string.repeating_all_songs));
            			break;
            		case ALL_TRACKS:
                        setRepeatMode(
                        		Playlist.RepeatMode.OFF,
                        		getString(R.string.repeat_is_off));
            			break;
            	}
			}
		}
	}

	/**
	 * Returns "audio_event": "Audio" lower-cased plus "_event".
	 */
	private static String analyticsEventName() {
		String step = "Audio";
		return step.toLowerCase() + "_event";
	}

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Starts the ringtone service for one track after a chain of checks, each failing with a long
     * toast: external storage mounted, a playlist, a valid index with an item, not a live stream,
     * and for ringtones a phone radio. The item, playlist folder and type travel in the intent;
     * the outcome returns as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int trackIx, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIx) ? playlist.getItem(trackIx) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                        R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (! hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action; an id of -1
     * and unknown groups fall through to the base class. Groups 1 to 3 need write-settings access
     * first and then storage access, each step parking the request while the user answers.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIx = item.getItemId();
        if (trackIx != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, trackIx);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIx);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, trackIx);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIx);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, trackIx);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIx);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIx);
                            if (audioItem != null) {
                                // buildNowPlayingText returns an empty string for an item with
                                // neither title nor URL; the app-name sentence then replaces it.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        // Load track info in a separate thread.
                        AudioItem audioItem = playlist.getItem(trackIx);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The lookup itself starts in onPrepareDialog, which reads pendingItem
                            // when the progress dialog is prepared.
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Download then play: a play PendingIntent for this track and playlist, carrying a
                // further PendingIntent built from the manager's load intent for the playlist
                // file, is handed to the cache service along with the URL. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIx);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                                // Separate request ids from RequestIdGenerator keep these
                                // PendingIntents distinct from ones made earlier, since the system
                                // reuses a PendingIntent whose intent and request code match, and
                                // extras do not count in that match.
                                int autoplayIntentId = RequestIdGenerator.next();
                                Playlist autoplayPlaylist = playlist;
                                String autoplayTitle = audioItem.title;
                                Intent autoplayIntent = new Intent(
                                                "com.rensalia.straykidsmypace.audio.action.PLAY", null, this, AudioService.class);
                                autoplayIntent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX", trackIx);
                                autoplayIntent.putExtra(
                                		"com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
                                if (autoplayPlaylist != null) {
                                    autoplayIntent.putExtra(
                                            "com.rensalia.straykidsmypace.extra.PLAYLIST_ID",
                                    		autoplayPlaylist.id);
                                }
                                autoplayIntent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio372659_PlaylistManager.getActionPrefix());
                                if (autoplayTitle != null && (! autoplayTitle.isEmpty())) {
                                    autoplayIntent.putExtra("com.rensalia.straykidsmypace.extra.TITLE", autoplayTitle);
                                }
                                Intent loadIntent = Audio372659_PlaylistManager.createLoadIntent(this,
                                        "Audio372659_playlist.json");
                                int loadIntentId = RequestIdGenerator.next();
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentId, loadIntent, 0);
                                autoplayIntent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent playIntent = PendingIntent.getService(this, autoplayIntentId, autoplayIntent, 0);
                                if (playIntent != null) {
                                    // With the cache service bound the download starts through a
                                    // direct call; otherwise a DOWNLOAD intent with the URI, the
                                    // autoplay flag and the play intent starts that service.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.url,
                                                false, true, playIntent);
                                    }
                                    else {
                                        Intent intent = new Intent(
                                                "com.rensalia.straykidsmypace.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI",
                                                audioItem.url);
                                        intent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY", true);
                                        intent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, by the same direct call or intent fallback
                // and under the same downloadable, non-live rule.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIx);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.url);
                                }
                                else {
                                    Intent intent = new Intent(
                                                    "com.rensalia.straykidsmypace.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI",
                                            audioItem.url);
                                    intent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIx);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIx);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent(
                                                "com.rensalia.straykidsmypace.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Rewind: the current track of the service's playlist is seeked to 0 and its saved
                // position cleared; any other track only has its saved position set to 0, which
                // needs the cache service. Nothing happens without a service reference, and the
                // list is redrawn only when something was rewound.
                case 18:
                    if (playlist != null) {
                        boolean rewound = false;
                        if (audioService != null) {
                            boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            boolean canPlay = (isPlaylist) && playlist.isCurrentIndex(trackIx);
                            if (canPlay) {
                                audioService.playerType = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.savePosition(playlist.getUri(trackIx), 0);
                                }
                                rewound = true;
                            }
                            else {
                                if (cacheService != null) {
                                    cacheService.savePosition(playlist.getUri(trackIx), 0);
                                    rewound = true;
                                }
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    playTrackAt(trackIx);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the track that is current in the service's playlist.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean result = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIx);
                        if (result) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                            audioService.getPauseAction(), null,
                                            Audio372659.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean result = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIx);
                        if (result) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                            audioService.getStopAction(), null,
                                            Audio372659.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Parks the request, then explains why the system write-settings screen is needed. OK opens
     * that screen for this package with request code 50, handled in onActivityResult; Cancel or
     * dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIx) {
        pendingRequestCode = requestCode;
        pendingTrackIx = trackIx;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rensalia.straykidsmypace"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIx = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIx = -1;
                    }
                });
    }

    /**
     * Builds the screen: inflates the player controls, wires the buttons, sets up the list,
     * restores dialog and status state, then obtains the playlist. Without a load already running,
     * an expandable playlist is requested from the manager and arrives later by broadcast, while a
     * fixed one is built here and shown at once. With a load running, the expandable flag is
     * recomputed only for a fresh start and the spinner is restored if the manager is expanding.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio372659_activity_title);

        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own root id.
            musicControlsView.setInflatedId(View.NO_ID);
            View musicControlsActual = musicControlsView.inflate();
            // If inflation yields nothing the stub is hidden.
            if (musicControlsActual == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

    	if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio372659.this);
        }
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
		indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

		// The layout must contain this view: setHasFixedSize is called on it at once.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameHelper.getAppNameResId(this);
		}

        // True when a track-info dialog was open or a lookup was running before recreation; either
        // makes the playlist load below pass a maximum age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		if (intent != null) {
			// A launching intent can ask for a track index to auto-play, -1 meaning none; it is
			// consumed by refreshPlaylistAdapter or by the service connection, whichever first
			// finds both a list and a service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
        boolean loading = Audio372659_PlaylistManager.isLoading(this);
		if (! loading) {
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio372659_track_types,
                    R.array.Audio372659_track_files);
			// When isExpandable returns true, the playlist arrives asynchronously through
			// PLAYLIST_LOADED. Otherwise it is built synchronously from the resource arrays and
			// shown at once.
			if (playlistExpandable) {
                needRefresh = true;
				long maxAgeMillisecs = 0;
				if (! showingTrackInfo &&
						(! trackInfoPending)) {
					// 24*60*60*1000 = 86,400,000 ms, one day.
					maxAgeMillisecs = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMillisecs);
			}
			else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio372659/playlist_840592_681005_372659";
                builder = builder.fromResources(this,
						R.array.Audio372659_track_files,
						R.array.Audio372659_track_titles,
						R.array.Audio372659_track_descriptions,
                        R.array.Audio372659_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio372659_track_types,
						R.array.Audio372659_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio372659_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch colour yet, so the icon colours come from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialog ids for the info dialog and its progress dialog. showingTrackInfo is true
	 * while the info dialog is meant to be up; it is saved across recreation and cleared by the
	 * dialog's OK and cancel.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    boolean showingTrackInfo;

	/**
	 * Managed dialogs are built once and reused until removeDialog; each show runs
	 * onPrepareDialog, which fills the info view or starts the lookup. The info dialog keeps its
	 * inflated view in trackInfoView for that. Cancelling the progress dialog cancels the running
	 * lookup and discards the dialog so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

    /**
     * Share is pinned to the action bar when visible and removed otherwise. The refresh item stays
     * only when needRefresh; its reference is kept for the spinner, and a spinner requested before
     * the menu existed is shown now.
     */
    @Override
	public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem menuItem;
		if (shareVisible) {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the banner into the content ad layout again after the base class signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference.
     */
    @Override
	protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

    /**
     * Share builds a message from the service when it has a track loaded: its now-playing text,
     * skipping the no_track placeholder, wrapped in listening_to, plus the URL of a URL item.
     * Otherwise the playlist's current item goes through buildNowPlayingText, and the app-name
     * sentence is the last fallback. Repeat items need a playlist; the refresh item saves the
     * scroll row and expands the list again.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem mi) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
		switch (mi.getItemId()) {
            default:
            	handled = false;
				break;
			case R.id.share:
				{
					String message = "";
					if (audioService != null && audioService.isTrackLoaded()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 &&
                                (! trackTitle.equals(getString(R.string.no_track)))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.isUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item.url;
                        }
					}
					else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            message = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(intent);
					handled = true;
				}
				break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
                            audioService.getStopAction(), null,
							Audio372659.this, audioService.getClass());
					startService(intent);
				}
                handled = true;
				break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
		}
		boolean result = false;
		if (handled) {
			result = true;
		}
		else {
			if (super.onOptionsItemSelected(mi)) {
				result = true;
			}
			else {
				result = false;
			}
		}
        return result;
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream stats, description) shows
     * heading, divider and text when its field is non-empty and hides all three otherwise; the
     * title falls back to track_has_no_title. For the progress dialog this is where the lookup
     * starts, chosen by item kind: live streams go to a remote metadata task, assets to an asset
     * task, other items to a stream task. Without a pending item the progress dialog is closed
     * with a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				TextView titleText;
				if ((titleText = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				// Artist.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Album.
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				// Year.
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				// If SHOUTcast, show stats.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Description.
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied through post, after the view has been
						// laid out and has a height to scroll within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
        }
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream whose URL failed last time skips the network and shows the dialog
				// with empty stream stats.
				if (item.type.isLiveStream()) {
					String url = item.url;
					boolean isnew = isNewBadHtml(url);
					if (isnew) {
						pendingItem = item;
						RemoteMetadataTask.DownloadCallback callback = new RemoteInfoCallback(this, item);
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(url);
					}
					else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback callback = new LocalInfoCallback(this, item);
					// Asset paths are prefixed with the playlist folder, e.g. folder "music" and
					// URL "a.mp3" open "music/a.mp3"; an empty or missing folder leaves the URL as
					// is.
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						infoTask = assetTask;
						String url;
						try {
							url = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null &&
									! "".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor afd = getAssets().openFd(url);
							assetTask.execute(afd);
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still appears, with a
							// fallback that shows only the item's title and description.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ItemInfoFallback(this, item));
							}
						}
					} else {
						StreamMetadataTask streamTask = new StreamMetadataTask(callback);
						infoTask = streamTask;
						streamTask.execute(item.url);
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new NoTrackInfoNotice(this));
				}
			}
		}
	}

    /**
     * Feeds a remote lookup back into the activity. Success shows the dialog through
     * showTrackInfo. Failure codes -3 and -1 record the URL in lastBadHtml, which makes the next
     * info request for it skip the lookup; other codes are ignored.
     */
    private static final class RemoteInfoCallback implements RemoteMetadataTask.DownloadCallback {
        final Audio372659 activity;
        final AudioItem audioItem;

        RemoteInfoCallback(Audio372659 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onDownloadComplete(DownloadResult downloadResult) {
            activity.showTrackInfo(audioItem, downloadResult);
        }

        @Override
        public final void onDownloadFailed(String remoteUrl, int code) {
            if (code != -3 && code != -1) {
                return;
            }
            activity.lastBadHtml = remoteUrl;
        }
    }

    /**
     * Replaces the progress dialog with the info dialog, filled from the item and the looked-up info.
     */
    private static final class LocalInfoCallback implements TrackInfoCallback {
        final Audio372659 activity;
        final AudioItem audioItem;

        LocalInfoCallback(Audio372659 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog goes first so the info dialog replaces it. A null trackInfo
            // yields empty artist, album and year, which onPrepareDialog hides.
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            activity.infoTask = null;
            activity.pendingItem = null;
            activity.stopBlinkingTitle();
            activity.trackInfoTitle = audioItem.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            }
            else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.showingTrackInfo = true;
            // Here the scroll is reset after the fields are filled and showingTrackInfo is set.
            activity.trackInfoScrollY = 0;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the info dialog with only the item's title and description, every other field empty.
     */
    private static final class ItemInfoFallback implements Runnable {
        final Audio372659 activity;
        final AudioItem audioItem;

        ItemInfoFallback(Audio372659 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            activity.stopBlinkingTitle();
            // Unlike the TrackInfoCallback path, the scroll is reset before the fields are filled.
            activity.trackInfoScrollY = 0;
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog and tells the user track info could not be fetched.
     */
    private static final class NoTrackInfoNotice implements Runnable {
        final Audio372659 activity;

        NoTrackInfoNotice(Audio372659 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ticks the submenu entry for the current shuffle and repeat modes, read from preferences each
     * time the menu is prepared; a repeat value other than the three known ones ticks the off
     * entry.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ?
                		R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
		result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 are the ones sent by checkStoragePermissionAndSet. pendingTrackIx carries
     * the track index. Pending state is cleared for every code, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults counts as denied; the platform delivers one when the
                // request is interrupted.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIx, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIx, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIx, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIx = -1;
    }

    @Override
	protected void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable playlist reloads on return. If the manager's last status is EXPANDED the
     * list is expanded again; if SAVED the file is reloaded with a one-day maximum age; other
     * statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio372659_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Keys must match the ones onCreate restores. The dialog's scroll offset is read live from its
     * scroll view only while the info dialog is showing; otherwise no TrackInfoScrollY entry is
     * written and onCreate restores 0.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

    private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Binds the audio service once per start, registers the three local receivers and draws the
	 * controls. bindRequested prevents a second bind while one is pending; the START intent
	 * carries player type 0. refreshPlayerUi runs now and again when the connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this /* context */);

		// Bind AudioService.
		if (! serviceBound) {
			if (! bindRequested) {
				bindRequested = true;
				Intent serviceIntent = new Intent(
						"com.rensalia.straykidsmypace.audio.action.START", null,
						this, AudioService.class);
				serviceIntent.putExtra(
						"com.rensalia.straykidsmypace.extra.PLAYER_TYPE",
						0);
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Register for AudioService broadcasts.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rensalia.straykidsmypace.broadcast.STATE_CHANGED");
			filter.addAction("com.rensalia.straykidsmypace.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rensalia.straykidsmypace.broadcast.POSITION_CHANGED");
			filter.addAction("com.rensalia.straykidsmypace.broadcast.TRACK_CHANGED");
			filter.addAction("com.rensalia.straykidsmypace.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
	    // Register for SetRingtoneService broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rensalia.straykidsmypace.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
		// Register for PlaylistManager broadcasts.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rensalia.straykidsmypace.Audio372659.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
    }

	/**
	 * Undoes onStart: an expandable list is saved unless the manager is already saving or
	 * expanding, the cache task is cancelled, the service unbound, the receivers unregistered,
	 * cached views dropped so they are looked up again, and the spinner hidden.
	 */
	@Override
	protected void onStop() {
        super.onStop();

		if (playlistExpandable &&
        		(! Audio372659_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also when a bind was only requested covers a connection that has not arrived
		// yet.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
        hideRefreshAction();
	}

	/**
	 * -1 means no background swatch; otherwise it colours the player bar. The foreground colour,
	 * possibly -1, goes to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
			if (llControls != null) {
				llControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(fgColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * statusText is recorded even when the view is absent, so saved state and the title rules in
	 * the receivers see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String current) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	private void setTotalTimeText(String total) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}

	/**
	 * Derives activeColor from the swatch, or from the toolbar theme's icon colour when fgColor is
	 * -1 (keeping the previous value if the theme attribute is missing), and inactiveColor as the
	 * theme's secondary shade of it. Playback buttons and the title and time texts get the active
	 * colour; shuffle and repeat start inactive until their update methods retint them.
	 */
	private void applyToolbarColors(int fgColor) {
		if (fgColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(Audio372659.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themedContext = ThemeUtils.getThemeContext(Audio372659.this, themeResId);
                fgColor = ThemeUtils.getIconColor(themedContext);
				activeColor = fgColor;
            }
        }
        else {
			activeColor = fgColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(Audio372659.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
        	Context themedContext = ThemeUtils.getThemeContext(Audio372659.this, themeResId);
        	inactiveColor = ThemeUtils.getSecondaryIconColor(themedContext, activeColor);
		}
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
            textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
            textView.setTextColor(activeColor);
		}
    }

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCache("Audio372659_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

	/**
	 * On connection the service reference is kept and the controls redrawn, then the two playlists
	 * are reconciled: an empty service receives this list; a service holding the same playlist has
	 * its object adopted; a service with a different list is left alone. A pending auto-play
	 * request is then honoured, and the shuffle and repeat indicators redrawn.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

			if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
                    audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(serviceList)) {
                    // From here the activity and the service work on one Playlist object, so local
                    // previous and next moves change the service's list too.
                    playlist = serviceList;
					audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                if (autoPlayTrack >= 0) {
					// Same rule as refreshPlaylistAdapter: only a stopped service, or one paused
					// on another list, starts the requested track.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
                }
                else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
                }
			}
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
}
