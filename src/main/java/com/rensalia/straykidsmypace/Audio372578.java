package com.rensalia.straykidsmypace;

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

/**
 * Acts as the adapter's track click and track menu listener, since refreshPlaylistView passes this
 * same instance three times to the PlaylistAdapter constructor. onCreate also attaches it as click
 * listener to the play, pause, previous, next, shuffle and repeat buttons it finds in the layout.
 */
public class Audio372578 extends AndromoActivity 
        implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        View.OnClickListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows and edits. onServiceConnected can swap it for the service's own
     * instance when both are the same list, and PLAYLIST_LOADED or PLAYLIST_EXPANDED replace it
     * with the manager's result, so code must not keep an older reference across those events.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, but left in place by
     * onServiceDisconnected. Before use it is tested for null, either directly, through
     * isPlayingCurrentPlaylist, or through a flag that is only set while it was non-null.
     */
    private AudioService audioService;
    /**
     * Last text handed to setTrackTitle, kept even when no title view is found. It survives
     * rotation under the StatusText key, and updateServiceState rewrites the title only when the
     * title view is not cached, this is null, or it equals the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Refresh action item, captured in onCreateOptionsMenu only while refreshNeeded is set. While
     * it is null, startRefreshSpinner just raises progressPending, and the spinner starts once the
     * menu is built.
     */
    private MenuItem refreshMenuItem;

    /**
     * Static, so all instances of this activity share one checker; isParentReachable queries it
     * with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 marks the app name resource as not yet looked up; onCreate resolves it once, and both
     * share paths use it for the listening_to fallback sentence.
     */
    int appNameResId = -1;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it from the
     * view only while the dialog is showing, onPrepareDialog scrolls back to it, and each new
     * fetch result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. A null or empty value hides that section's heading,
     * divider line and text in onPrepareDialog, while the title alone falls back to
     * track_has_no_title. All six survive rotation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable under GettingTrackInfo, and a non-null value on restore makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching metadata for pendingItem; cancelling the progress dialog and
     * onDestroy both cancel it with interruption allowed and set this to null.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last remote metadata fetch that failed with code -3 or -1, written by
     * RemoteInfoCallback. hasNewHtml is false for that URL, so asking again skips the network and
     * shows the bare item. volatile makes a write from any thread visible to reads on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from the manager rather than being built in place; it gates saving
     * in onStop and reloading in onRestart, and is kept across rotation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once playlist and service are both ready; it is cleared
     * after that first chance, and onCreate starts it at false.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Local broadcasts keep the receivers below limited to intents sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheListener cacheListener;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Remembers that a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * then starts it, and stopRefreshSpinner clears it. Saved across rotation.
     */
    private boolean progressPending;
    /**
     * True while the track info dialog is meant to be on screen: set just before
     * showDialog(trackInfoDialogId) and cleared by its OK button and by cancelling.
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Keeps the refresh menu item in place; it is set whenever the playlist is expandable.
     */
    private boolean refreshNeeded;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index parked while a permission
     * dialog or the write-settings screen is open; -1 means nothing is pending. The paths that
     * finish or abandon a request reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private StreamType playerMode = StreamType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the toast on screen instead of
     * queuing another one.
     */
    private Toast toast = null;
    /**
     * defaultIconColor tints the main controls and the active shuffle and repeat icons; iconColor
     * is the secondary shade for inactive ones. applyThemeColors recomputes both.
     */
    private int defaultIconColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Binding callback for AudioService. On connect it refreshes the controls first, then
     * reconciles the two playlists, may start autoplay, and finally syncs the mode icons from
     * preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                final IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // Read through the binder's serviceRef; the null checks below cover an empty
            // reference.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateServiceState();

            // A service paused on this same playlist makes the elapsed time blink, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playerState =
                        audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Get media service to update its playlist
            if (playlist != null && audioService != null) {
                Playlist mediaPlaylist = audioService.getPlaylist();

                // Three cases: the service has no tracks, so it takes ours as is; it holds the
                // same list, so we adopt its instance and point the adapter at it, giving both
                // sides one current index; or it holds a different list, which is left untouched.
                if (mediaPlaylist == null || mediaPlaylist.size() == 0) {
                    // The media service can use the playlist as is
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(mediaPlaylist)) {
                    playlist = mediaPlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(
                                mediaPlaylist);
                    }
                }

                // A track index from the launch intent is played only if the service is stopped,
                // or paused on another list, so a track already playing is not restarted. It is
                // consumed either way, so a later rebind does not replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons follow the saved preferences, not the service's playlist.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService. On connect it selects audio_cache.dat and loads this
     * screen's own Audio372578_cache.dat; the cache menu actions call the service directly while
     * audioCacheService is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                final IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(
                    "audio_cache.dat");
            audioCacheService.loadCache("Audio372578_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // cacheListener is dropped so a later bind starts from a clean state.
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Display rotation read at the end of onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Track to play once the service is bound, taken from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    // Toggles the elapsed time view so it blinks while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int v;
                    // Each tick applies the current flag and then flips it, so successive ticks
                    // alternate visible and invisible; stopBlinking forces the view back to
                    // visible.
                    if (blinkVisible) {
                        v = View.VISIBLE;
                    } else {
                        v = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(v);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    // Update progress bar while track is playing
    private Runnable progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) return;
                if (seekBar != null) {
                    int millis = audioService.getCurrentPosition();

                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        setCurrentTimeText(TimeFormatter.format(millis));
                    } else {
                        seekBar.setProgress(millis);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so pausing or stopping ends the loop; updateServiceState posts it
                    // again when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372578_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the event name from the activity type: "Audio" lower-cased is "audio", and appending
     * "_event" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Order matters: the mini player stub is inflated before any control lookup, the RecyclerView
     * and its layout manager exist before refreshPlaylistView can run, and saved state is restored
     * before the playlist load picks its max age.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio372578_activity_title);

        // Add music controls as the mini player
        ViewStub miniControls = (ViewStub) findViewById(R.id.music_controls);

        // Replaces the stub with the music_controls layout; View.NO_ID leaves the inflated root's
        // own id in place. If inflation gives no view the stub is hidden.
        if (miniControls != null) {
            miniControls.setLayoutResource(R.layout.music_controls);
            miniControls.setInflatedId(View.NO_ID);
            View view = miniControls.inflate();

            if (view == null) {
                miniControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayButtons; the other controls only need
        // the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // For performance, tell Android UI elements have fixed sizes
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Define layout
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        boolean showTrackInfo = false;

        // Restores dialog, status and refresh state saved by onSaveInstanceState. A saved
        // pendingItem means a metadata fetch was running, and the local showTrackInfo flag carries
        // that into the max age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) showTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored status text is written back to the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Index to autoplay when the service connects; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // With the manager idle, this activity decides how to get the list: an expandable one is
        // loaded through the manager, any other is built here from the resource arrays. If the
        // manager is already loading or expanding, its result arrives through
        // PlaylistManagerReceiver, so only the flags and spinner are set.
        if (!Audio372578_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio372578_track_types, R.array.Audio372578_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A showing or pending info dialog forces max age 0; otherwise a saved file up to
                // 86,400,000 ms (24 hours) old is accepted.
                long maxAgeMillis = (showingTrackInfo || showTrackInfo)
                        ? 0L : 86400000L;

                loadPlaylist(maxAgeMillis);
            } else {
                // The id is the class name; expandPlaylist sets the same id and case 11 sends it
                // as PLAYLIST_ID, so lists built by either path carry one id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.path = "Audio372578/playlist_840592_681005_372578";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(
                        this, R.array.Audio372578_track_files, R.array.Audio372578_track_titles,
                        R.array.Audio372578_track_descriptions, R.array.Audio372578_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Installs the adapter; its autoplay part returns early here because the service
                // is not bound yet.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; after rotation the restored values stand.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable
                        = Playlist.isExpandable(this,
                                R.array.Audio372578_track_types, R.array.Audio372578_track_files);
            }

            if (Audio372578_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Route volume keys to the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
     * answer is a PLAYLIST_LOADED broadcast, after which the manager's current playlist is read,
     * or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.action.LOAD",
                null, Audio372578.this, Audio372578_PlaylistManager.class);

        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", "Audio372578_playlist.json");
        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The empty playlist template must be handed to the manager through setCurrentPlaylist before
     * startService. The manager fills it from the four resource arrays and saves it after
     * expanding.
     */
    private void expandPlaylist() {
        // Built with the application context. The template gets the same path, load mode, saved
        // modes and class-name id as the list built in onCreate, so only the tracks differ.
        Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio372578_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.path = "Audio372578/playlist_840592_681005_372578";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playbackOrder = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio372578_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio372578_track_files);
        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio372578_track_titles);
        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio372578_track_descriptions);
        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio372578_track_types);
        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", "Audio372578_playlist.json");
        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    /**
     * Dispatches the mini player buttons by view id; play, pause and stop reach the service as
     * intents rather than direct calls.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) return;
        final int id = view.getId();
        Intent intent;

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands our playlist to the service, replacing whatever it held, then asks it
                // to play our current index (0 when there is no playlist).
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist; otherwise
            // they move our own cursor and redraw the list without starting playback.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle; any mode other than SEQUENTIAL counts as
            // shuffled and turns shuffle off.
            Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();

            if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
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

            default:
                break;
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index plays that track.
     */
    @Override
    public final void onTrackClick(final int trackIndex) {
        if (trackIndex < 0) return;
        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each item's id is the track index and its group id tells
     * onContextItemSelected the action: 6 track info (only for a real item), 1 ringtone (also
     * needs telephony), 2 notification sound, 3 alarm sound, 4 share. An invalid index yields no
     * entries.
     */
    @Override
    public final void onCreateTrackContextMenu(
            final ContextMenu menu, final int itemId) {
        if (this.playlist == null || !playlist.isValidIndex(itemId)) {
            return;
        }

        AudioItem item = playlist.getItem(itemId);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneAvailable()) {
            // GroupId 1
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            // GroupId 2
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            // GroupId 3
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            // GroupId 4
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index and the group selects the action; -1 and unknown groups
     * go to the base class. Each handled group returns true even when its feature flag is off or
     * nothing was done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Group 6 shows the track info dialog
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);

                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    // showDialog opens the progress dialog, and onPrepareDialog then starts the
                    // fetch for pendingItem.
                    showDialog(gettingTrackInfoDialogId);
                }
            }

            return true;
        }

        switch (groupId) {
        // Groups 1 to 3 first need the system write-settings grant; requestWriteSettings parks the
        // group and index, and onActivityResult resumes through setAsSound.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setAsSound(1, itemId);
                } else {
                    requestWriteSettings(1, itemId);
                }
            }

            return true;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAsSound(2, itemId);
                } else {
                    requestWriteSettings(2, itemId);
                }
            }

            return true;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAsSound(3, itemId);
                } else {
                    requestWriteSettings(3, itemId);
                }
            }

            return true;

        case 4:
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        // describeItem gives an empty string when the item has neither title nor
                        // url, and the app name sentence is used instead.
                        String description = describeItem(item);
                        String shareText = description.length() == 0
                                ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId))
                                : description;

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }

            return true;

        case 11:
            // Download the track and play it when done
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);

                // Live streams and items that are not downloadable are skipped. The PLAY intent
                // carries the index, player type 0, playlist id, manager action prefix, title and
                // a pending LOAD intent for the playlist file, and is wrapped in a PendingIntent
                // handed to the cache download.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    int requestId = RequestIdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.rensalia.straykidsmypace.audio.action.PLAY",
                            null, this, AudioService.class);

                    playIntent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playIntent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio372578_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.rensalia.straykidsmypace.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio372578_PlaylistManager.createLoadIntent(this,
                            "Audio372578_playlist.json");

                    // Each PendingIntent gets a fresh request code from RequestIdGenerator; the
                    // request code is part of a PendingIntent's identity, so these do not match an
                    // earlier one built from an equal intent.
                    playIntent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));

                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // With the cache service bound the download starts by direct call; otherwise a
                    // DOWNLOAD intent with autoplay set carries the same pending intent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(item.url, false, true, playPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.rensalia.straykidsmypace.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                        startService(downloadIntent);
                    }

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }

            return true;

        case 12:
            // Download the track without playing it
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);

                // Queues the download directly when the cache service is bound, else sends
                // DOWNLOAD with autoplay false; live and non-downloadable items are skipped.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item.url);
                        return true;
                    }

                    Intent downloadIntent = new Intent("com.rensalia.straykidsmypace.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI", item.url);
                    downloadIntent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }

            return true;

        case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(itemId);

                if (item != null) {
                    audioCacheService.cancelDownload(item.url);
                    return true;
                }
            }

            return true;

        case 14:
        case 15:
            // Groups 14 and 15 both play the chosen track.
            playTrack(itemId);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            return true;

        case 16:
            // Pause and stop (16, 17) act only when the service plays this playlist and the chosen
            // row is its current track; auto resume is switched off before the intent is sent.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }

            return true;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }

            return true;

        case 18:
            // Rewind the track to its start
            if (audioService != null && playlist != null) {
                // Only the current track is also seeked to 0; for any other row just the saved
                // position is reset, which needs the cache service. The list is redrawn only when
                // something changed.
                boolean changed = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.savePosition(playlist.getUri(itemId), 0);
                    }

                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.savePosition(playlist.getUri(itemId), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return true;

        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);

                if (item != null) {
                    // Deletes the cached copy directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(item.url);
                        return true;
                    }

                    Intent deleteIntent = new Intent("com.rensalia.straykidsmypace.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI", item.url);
                    startService(deleteIntent);
                    return true;
                }
            }

            return true;

        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Keeps the share action in the toolbar when enabled and removes it otherwise, and keeps the
     * refresh item only while refreshNeeded is set; a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Ticks the submenu entries matching the saved shuffle and repeat modes each time the menu
        // is prepared; an unmatched repeat mode ticks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();
                MenuItem shuffleItem = null;

                if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    shuffleItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                MenuItem repeatItem = null;
                int itemId;

                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }

                repeatItem = submenu.findItem(itemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items that leave result false, including the two shuffle entries, are also passed on to
        // the base class.
        boolean result = false;
        int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            // This entry answers with the no_current_track toast whatever the playback state.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            result = true;
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat entries apply only with a playlist; the null feedback means no toast.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            result = true;
        } else if (itemId == R.id.refresh) {
            // Saves the list scroll and playback state before re-expanding, so refreshPlaylistView
            // can scroll back to the same row.
            savePlaybackState();
            expandPlaylist();
            result = true;
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            // With a loaded track the text is the listening_to sentence for the now playing text,
            // unless that is empty or the no_track string, followed by the item's url for url
            // items; e.g. title T and url U give the sentence for T, a space, then U. Without a
            // loaded track the playlist's current item is described, and if nothing results the
            // app name is used.
            String shareText = "";

            if (audioService != null && audioService.isTrackLoaded()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText = shareText + currentItem.url;
                }
            } else if (playlist != null) {
                int trackIndex = playlist.getCurrentIndex();

                if (trackIndex != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppNameHelper.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            result = true;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True only when the service is bound and its playlist isSameAs ours; the buttons, the
     * receivers and the seek listener are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist mediaPlaylist = audioService.getPlaylist();

            if (playlist.isSameAs(mediaPlaylist)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Keys mirror those read in onCreate. The dialog scroll is read from the live view only while
     * the track info dialog shows; otherwise TrackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Dialog ids for showDialog: 2 is the track info dialog, 3 the indeterminate progress dialog
     * shown while fetching.
     */
    private final static int trackInfoDialogId = 2;
    private final static int gettingTrackInfoDialogId = 3;

    /**
     * Creates the two dialogs; their content is filled in onPrepareDialog, which runs before each
     * show.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch (dialogId) {
        case gettingTrackInfoDialogId:
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            final DialogInterface dialog) {
                        // Cancelling stops the running task and discards the cached dialog, so the
                        // next request builds a fresh one; with no task, cancelling only closes
                        // it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(gettingTrackInfoDialogId);
                        }
                    }
                });

            return dialog;

        case trackInfoDialogId:
            LayoutInflater inflater = LayoutInflater.from(this);

            // The inflated view is kept in trackInfoView, where onPrepareDialog and
            // onSaveInstanceState look up its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                                final DialogInterface dialog, final int which) {
                            // Both closing paths clear showingTrackInfo, so later saved state no
                            // longer records the dialog as open.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                                final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
        default:
            return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // For the info dialog each of the five sections below follows one pattern: heading,
        // divider line and text are shown with the value when it is non-empty and are all GONE
        // otherwise. Nothing is filled unless showingTrackInfo is set and the view exists.
        if (dialogId == trackInfoDialogId) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String chosenTitle;

                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            chosenTitle = getString(
                                    R.string.track_has_no_title);
                        } else {
                            chosenTitle = trackInfoTitle;
                        }

                        textView.setText(chosenTitle);
                    }

                    View heading;

                    heading = trackInfoView.findViewById(R.id.artist_heading);

                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) 
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The saved offset is posted rather than applied directly, so it
                                // runs after the text set above.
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

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
            }
        } else if (dialogId == gettingTrackInfoDialogId) {
            // For the progress dialog this starts the fetch for pendingItem. Live streams query
            // the remote source unless the url is the one that failed last, which goes straight to
            // an empty result; assets are read through a file descriptor; any other item is read
            // from its url by StreamMetadataTask.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;

                        final RemoteMetadataTask.DownloadCallback callback = new RemoteInfoCallback(this, item);

                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {item.url});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;

                    final TrackInfoCallback callback = new LocalInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;

                        try {
                            String path = item.url;

                            // Asset paths are relative to playlist.folder when it is set and
                            // non-empty: folder music and url a.mp3 open music/a.mp3, while an
                            // empty folder opens a.mp3.
                            if (playlist != null && playlist.folder != null) {
                                if (!"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);

                            assetTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ItemInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask fileTask = new StreamMetadataTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[] {item.url});
                    }
                }

                return;
            }

            // Without a pending item the progress dialog is removed and an
            // unable_to_get_track_info toast is shown.
            if (handler != null) {
                handler.post(new NoTrackInfoNotice(this));
            }
        }
    }

    /**
     * Forwards a finished download to showTrackInfo. Failure codes -3 and -1 keep the url in
     * lastBadHtml; other codes are ignored.
     */
    private static final class RemoteInfoCallback
        implements RemoteMetadataTask.DownloadCallback
    {
        
        RemoteInfoCallback(Audio372578 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
        
        @Override
        public final void onDownloadComplete(DownloadResult downloadResult)
        {
            this.audio.showTrackInfo(this.item, downloadResult);
        }
        
        @Override
        public final void onDownloadFailed(String url, int code)
        {
            switch (code)
            {
            case -3:
            case -1:
                this.audio.lastBadHtml = url;
                return;
            }
        }
        
        private final Audio372578 audio;
        private final AudioItem item;
    }

    /**
     * Receives local metadata for one item and, on the calling thread, closes the progress dialog,
     * clears the fetch state, fills the dialog fields and opens the info dialog. A null result
     * leaves artist, album and year empty, and the status block is blanked for local items.
     */
    private static final class LocalInfoCallback
        implements TrackInfoCallback
    {
        
        LocalInfoCallback(Audio372578 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
        
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            this.audio.removeDialog(gettingTrackInfoDialogId);
            this.audio.infoTask = null;
            this.audio.pendingItem = null;
            this.audio.stopBlinking();
            this.audio.trackInfoTitle = this.item.title;
            if (trackInfo != null)
            {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            }
            else
            {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            // showingTrackInfo is set before the scroll is reset here.
            this.audio.showingTrackInfo = true;
            this.audio.trackInfoScrollY = 0;
            this.audio.showDialog(trackInfoDialogId);
        }
        
        private final Audio372578 audio;
        private final AudioItem item;
    }

    /**
     * Posted on the handler when an asset could not be opened; it shows the info dialog with only
     * the item's own title and description, as a local result without metadata would.
     */
    private static final class ItemInfoFallback
        implements Runnable
    {
        
        ItemInfoFallback(Audio372578 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }
        
        @Override
        public final void run()
        {
            this.audio.removeDialog(gettingTrackInfoDialogId);
            this.audio.stopBlinking();
            this.audio.trackInfoScrollY = 0;
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(trackInfoDialogId);
        }
        
        private final Audio372578 audio;
        private final AudioItem item;
    }

    /**
     * Removes the progress dialog and shows a long toast.
     */
    private static final class NoTrackInfoNotice
        implements Runnable
    {
        
        NoTrackInfoNotice(Audio372578 audio)
        {
            this.audio = audio;
        }
        
        @Override
        public final void run()
        {
            this.audio.removeDialog(gettingTrackInfoDialogId);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        
        private final Audio372578 audio;
    }

    /**
     * Fills the dialog fields from a remote result. The title gains the song title below a blank
     * line: item Radio and song S give Radio, two line separators, then S. The status block holds
     * online or offline (non-zero status means online), then listeners, peak, max and bitrate
     * lines, and is stored in trackInfoShoutcast; artist, album and year are blanked.
     */
    private static void fillTrackInfo(Audio372578 activity,
            AudioItem item, DownloadResult info) {
        String status = "";

        // Null, or the DownloadResult.empty() instance compared by reference, yields just the item
        // title and an empty status block.
        if (info != null && info != DownloadResult.empty()) {
            String sep = System.getProperty("line.separator");
            String shoutcastAdditionalStats = "";

            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            } else {
                activity.trackInfoTitle = item.title;
            }

            status += activity.getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;

            shoutcastAdditionalStats += activity.getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) + sep;

            shoutcastAdditionalStats += activity.getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners) + sep;

            shoutcastAdditionalStats += activity.getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners) + sep;

            shoutcastAdditionalStats += activity.getString(
                    R.string.metadata_bitrate, info.bitrate);
            status += shoutcastAdditionalStats;
        } else {
            activity.trackInfoTitle = item.title;
        }

        activity.trackInfoShoutcast = status;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then does the dialog swap on the handler, which was created
     * with the activity on the main thread, so callbacks from worker threads reach the UI through
     * it.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(gettingTrackInfoDialogId);
                    fillTrackInfo(Audio372578.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(trackInfoDialogId);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path getFilePath
     * maps it to exists.
     */
    private static boolean isCachedFile(Audio372578 activity, String uri) {
        boolean result = false;

        if (activity.audioCacheService != null && uri != null) {
            String path = uri;

            if (path != null && path.length() > 0) {
                path = activity.audioCacheService.getFilePath(uri);

                File file = new File(path);

                if (file.exists()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. A null service
     * playlist takes the new one directly; a service list that is neither identical to the
     * activity's nor the same list keeps playing and nothing is handed over. Otherwise the
     * service's index is kept when that row still holds its current item, else the item is
     * searched for by identity, then by url: row 3 no longer holding playing item X, which the new
     * list has at row 5, gives index 5.
     */
    private static void applyPlaylist(Audio372578 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist mediaPlaylist = activity.audioService.getPlaylist();

            if (mediaPlaylist != null) {
                Playlist.prepareMerge();

                if (!mediaPlaylist.isIdenticalTo(activity.playlist)) {
                    if (!mediaPlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int trackIndex = mediaPlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(mediaPlaylist.getItem(trackIndex),
                            activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied onto the new list before the service
                // takes it.
                playlist.playerState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 0;
        }
    }

    /**
     * Builds share text in the form "Title (album, artist, year)", leaving out empty parts. For
     * example, title "Song", album "X", artist "Y" and no year give "Song (X, Y)". URL items get "
     * uri" appended. With no title, the uri alone is used. The result is wrapped in the
     * listening_to string; with neither title nor uri it is empty.
     */
    private String describeItem(final AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean displayAlbum = album != null && album.length() > 0;
                boolean displayArtist = artist != null && artist.length() > 0;
                boolean displayYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one part is present: artist alone gives
                // Song (Y), album alone gives Song (X).
                if (displayAlbum || displayArtist || displayYear) {
                    title += " (";

                    if (displayAlbum) {
                        title += album;

                        if (displayArtist) {
                            title += ", " + artist;
                        }

                        if (displayYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (displayArtist) {
                            title += artist;

                            if (displayYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (displayYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                description = title;

                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description = description + item.url;
                }
            } else {
                String uri = item.url;

                if (uri != null && uri.length() > 0) {
                    description = item.url;
                }
            }
        }

        // A non-empty result is already wrapped in listening_to here, so callers use it as the
        // full sentence.
        return description.length() == 0 ? description : getString(R.string.listening_to, description);
    }

    /**
     * serviceBound is true while connected and bindRequested records a bind already issued.
     * onStart binds only when both are false, onStop unbinds when either is true, and playTrack
     * binds again when not connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu groups and the share action; they start true and no
     * code in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the asset
     * fallback use it.
     */
    private final Handler handler = new Handler();

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rensalia.straykidsmypace.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the manager's current playlist
     * with the saved shuffle and repeat modes laid over it; LOADED also saves it back and EXPANDED
     * stops the spinner. NOT_LOADED falls back to expanding from resources, and an ERROR carrying
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;

            if ("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service is switched
                // to the new list only if it had none or was on ours.
                boolean usingMediaPlaylist = false;

                if (audioService != null) {
                    Playlist mediaPlaylist = audioService.getPlaylist();

                    if (mediaPlaylist == null || mediaPlaylist.isSameAs(playlist)) {
                        usingMediaPlaylist = true;
                    }
                }

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio372578_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved preferences override any modes stored with the list.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedShuffleMode;
                    applyPlaylist(Audio372578.this, playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Writes the installed list back through the manager, using savePlaylist's
                    // static hand-off.
                    savePlaylist();

                    if (usingMediaPlaylist) {
                        // audioService is non-null here, since usingMediaPlaylist is only set
                        // while it was.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateServiceState();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playerState =
                                audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usingMediaPlaylist = false;

                if (audioService != null) {
                    Playlist mediaPlaylist = audioService.getPlaylist();

                    if (mediaPlaylist == null || mediaPlaylist.isSameAs(playlist)) {
                        usingMediaPlaylist = true;
                    }
                }

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio372578_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedShuffleMode;
                    applyPlaylist(Audio372578.this, playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (usingMediaPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Response to an operation failure intent
                String statusText =
                        intent.getStringExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // Enum valueOf throws IllegalArgumentException for a name PlaylistStatus does
                    // not declare.
                    status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * state in the background, reporting whether anything changed so onPostExecute can redraw. The
     * activity field must be set before execute because it is used without a check, and once
     * cancelled the loop stops at the next item; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio372578 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean cacheChanged = false;
            AudioItem audioItem;

            // Without a playlist and a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowStreaming = ConnectivityChecker.canUseCache();
                boolean allowDownload = ConnectivityChecker.canDownload();
                boolean usingMediaPlaylist;
                AudioItem mediaItem;

                // With the service bound the full pass runs; without it only the file checks in
                // the else branch run.
                if (activity.audioService != null) {
                    usingMediaPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // Check to see if service is playing it yet
                    if (usingMediaPlaylist) {
                        mediaItem = activity.audioService.getCurrentItem();
                    } else {
                        mediaItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameAs(mediaItem);

                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone, or when cached use is not
                                // allowed, is marked uncached. A DOWNLOADED entry not yet marked
                                // cached becomes cached if its file exists, otherwise its status
                                // is reset to NONE.
                                if (cacheItem.cached) {
                                    boolean isCached = (allowStreaming
                                            && isCachedFile(activity, cacheItem.fileName));

                                    if (!isCached) {
                                        activity.audioCacheService.setCached(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    boolean isDownloaded = (cacheItem.status == CacheItem.Status.DOWNLOADED);

                                    if (isDownloaded) {
                                        boolean isCached = (allowStreaming
                                                && isCachedFile(activity, cacheItem.fileName));

                                        if (isCached) {
                                            activity.audioCacheService.setCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }

                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.Status cacheState = cacheItem.status;

                                // QUEUED entries are queued again when downloads are allowed and
                                // the item is downloadable and not live; a PLAYING or STREAMING
                                // entry that is not the service's current track becomes STOPPED.
                                if (allowDownload
                                            && cacheState == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(audioItem.url);
                                        }
                                    }
                                } else if (cacheState == CacheItem.Status.PLAYING
                                        || cacheState == CacheItem.Status.STREAMING) {
                                    if (!usingMediaPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves the entry
                            // unchanged.
                            if (usingMediaPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.PLAYING);
                                    }

                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.Status.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.url;

                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean isCached = (allowStreaming
                                            && isCachedFile(activity, cacheItem.fileName));

                                    if (!isCached) {
                                        activity.audioCacheService.setCached(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    boolean isDownloaded = (cacheItem.status == CacheItem.Status.DOWNLOADED);

                                    if (isDownloaded) {
                                        boolean isCached = (allowStreaming
                                                && isCachedFile(activity, cacheItem.fileName));

                                        if (isCached) {
                                            activity.audioCacheService.setCached(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }

                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean cacheChanged = (Boolean) result;

            // A cancelled task does not redraw.
            if (isCancelled()) return;

            if (cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Picks icon colors and tints the mini player. -1 reads the main color from the toolbar theme,
     * keeping the previous value when the theme attribute is unset; any other value is used
     * directly. iconColor becomes the theme's secondary shade of it. Play, pause, prev, next and
     * the texts get the main color, shuffle and repeat the secondary one until their update
     * methods apply the mode.
     */
    private void applyThemeColors(final int containerColor) {
        if (containerColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultIconColor = ThemeUtils.getIconColor(
                        ThemeUtils.getThemeContext(this, themeResId));
            }
        } else {
            defaultIconColor = containerColor;
        }

        iconColor = defaultIconColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            iconColor = ThemeUtils.getSecondaryIconColor(
                    ThemeUtils.getThemeContext(this, themeResId), defaultIconColor);
        }

        ImageView view;

        view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        view = (ImageView) findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retained across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from stopped with an expandable list: an EXPANDED manager status runs the expansion
        // again, a SAVED status reloads the file with a 24-hour max age, and other statuses change
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio372578_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service, so later callbacks find null.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int primaryDarkColor) {
        // -1 for darkVibrantColor leaves the mini player background alone; primaryDarkColor
        // becomes the icon color, or the theme color is read when it is -1 as well.
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;
            LinearLayout miniController = (LinearLayout) findViewById(R.id.music_controls);
            if (miniController != null) {
                miniController.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryDarkColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(Audio372578
                .this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable list unless the manager is busy saving or expanding,
        // cancels the cache sync, unbinds, and unregisters the three receivers, setting each to
        // null so onStart registers fresh ones. titleView and seekBar are cleared so the next
        // refresh looks them up again, and stopping the spinner also clears progressPending.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio372578_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The manager reads the list to save from setCurrentPlaylist, so it must be set before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.action.SAVE",
                null, this, Audio372578_PlaylistManager.class);

        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", "Audio372578_playlist.json");
        Audio372578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Removes the spinner view and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Called when the activity returns from the write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings opens the settings screen with. On a grant the
        // parked group and index continue into setAsSound, which still checks storage permission;
        // without a grant both are cleared.
        if (requestCode == 50) {
            boolean granted = canWriteSettings();

            if (granted) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below API level M there is no write-settings grant, so it counts as given.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups passed to requestPermissions.
        // Both parked values are cleared whatever the outcome.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingTrackIndex was parked by setAsSound before the permission request.
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE means no
        // telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a null uri or for the url that failed last: after url U failed with -1,
     * hasNewHtml(U) is false while any other url gives true.
     */
    private boolean hasNewHtml(final String uri) {
        boolean result = false;

        if (uri != null && !uri.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Shows the spinner now if the refresh item exists, otherwise defers it to onCreateOptionsMenu
     * through progressPending.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored name that RepeatMode does not declare makes
     * valueOf throw. The fallbacks to the playlist, the service and OFF apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = (audioService.getRepeatMode());
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The modes live in this named file, apart from the per-activity preferences where
     * savePlaybackState keeps the list index and player state.
     */
    private SharedPreferences getPrefs() {
        return this.
                getSharedPreferences("com.rensalia.straykidsmypace.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Same scheme under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.PlaybackOrder shuffleMode = null;

        if (settings != null) {
            shuffleMode = Playlist.PlaybackOrder.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = (audioService.getPlaybackOrder());
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is) and, with a playlist, its player state
     * name and current index; commit writes synchronously. refreshPlaylistView scrolls back to
     * listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listViewIndex
                = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listViewIndex == RecyclerView.NO_POSITION) {
                listViewIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listViewIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback state is saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Null or empty messages are ignored; the single toast is created on first use and reused.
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

    @Override
    protected void onStart() {
        // Binds to AudioService with a START intent and BIND_AUTO_CREATE unless a bind is live or
        // pending, registers the service, ringtone and playlist manager receivers once each, then
        // refreshes the controls from whatever state is known.
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // Listen again for messages from the Audio Service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.rensalia.straykidsmypace.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rensalia.straykidsmypace.broadcast.STATE_CHANGED");

            filter.addAction("com.rensalia.straykidsmypace.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rensalia.straykidsmypace.broadcast.POSITION_CHANGED");
            filter.addAction("com.rensalia.straykidsmypace.broadcast.TRACK_CHANGED");
            filter.addAction("com.rensalia.straykidsmypace.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.rensalia.straykidsmypace.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateServiceState();
    }

    /**
     * Creates the adapter on first use, with this activity as click, menu and view listener, or
     * points the existing one at the current playlist, then scrolls to the saved row. With
     * playlist and service both present, a pending autoPlayTrack or autoPlayFirst request runs
     * under the same rule as onServiceConnected: play only when stopped, or paused on another
     * list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio372578));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean usingMediaPlaylist = playlist.isSameAs(
                    audioService.getPlaylist());

            boolean isStopped = audioService.isStopped();

            if (isStopped || (audioService.isPaused() && !usingMediaPlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            // Without an autoplay request there is nothing left to do.
            if (!autoPlayFirst) return;
            boolean usingMediaPlaylist = playlist.isSameAs(
                    audioService.getPlaylist());

            boolean isStopped = audioService.isStopped();

            if (isStopped || (audioService.isPaused() && !usingMediaPlaylist)) {
                playTrack(0);
            }

        }

        autoPlayFirst = false;
    }

    /**
     * Moves our current index even when playback cannot start. With an adapter item and a bound
     * service, our playlist is pushed to the service and a PLAY intent for the index is sent;
     * titleView is cleared so updateServiceState refreshes the title, and a missing connection is
     * requested again with the same intent.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
        AudioItem item = null;

        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    /**
     * Re-syncs the bar from the service. With the service absent or on another playlist everything
     * resets to 0:00 and no_track. Otherwise the seek bar takes the duration as max and the
     * position as progress, and -1 from either shows 0:00: position 65000 ms with duration -1
     * shows the formatted position over 0:00. The progress loop starts while playing.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) return;

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {
            int maxMillis = audioService.getDuration();
            String trackTitle;

            seekBar.setMax(maxMillis);

            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }

            int millis = audioService.getCurrentPosition();
            String positionTimeText;

            if (millis != -1) {
                seekBar.setProgress(millis);
                positionTimeText = TimeFormatter.format(millis);
            } else {
                seekBar.setProgress(0);
                positionTimeText = "0:00";
            }

            setCurrentTimeText(positionTimeText);

            String totalTimeText;

            if (maxMillis != -1) {
                totalTimeText = TimeFormatter.format(maxMillis);
            } else {
                totalTimeText = "0:00";
            }

            setTotalTimeText(totalTimeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on each call. User drags seek only while the service plays this
        // playlist, but the elapsed label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser) {
                    if (audioService == null) return;
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        // Make state refresh
        boolean audioPlaying = audioService.isPlaying();
        updatePlayButtons(audioPlaying);
    }

    private void setTrackTitle(final String text) {
        // The text is recorded even when no title view is found.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        // The view is looked up on first use and cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Stops only once the elapsed view is known, then forces it visible so a blink does
            // not leave it hidden.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayButtons(final boolean audioPlaying) {
        // Exactly one of play and pause ends up visible: pause only when audio is playing and the
        // service is on this playlist.
        if ((!audioPlaying) || (!isPlayingCurrentPlaylist())) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the mode to the service and to our playlist, updates the icon and saves REPEAT_MODE;
     * null or empty feedback, as the options menu passes, skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
            final String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = (repeatMode);
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Sets the order on our playlist and reshuffles it for SHUFFLE. The service's playlist takes
     * the same order mode and is reshuffled only when hasSameOrder reports a different order from
     * ours, or when we have no playlist; the icon and PLAYLIST_MODE preference follow.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder shuffleMode,
            final String feedback) {
        if (playlist != null) {
            playlist.playbackOrder = (shuffleMode);

            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist mediaPlaylist = null;

        if (audioService != null) {
            mediaPlaylist = audioService.getPlaylist();
        }

        if (mediaPlaylist != null) {
            mediaPlaylist.playbackOrder = (shuffleMode);

            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!mediaPlaylist.hasSameOrder(playlist)) {
                        mediaPlaylist.shuffle();
                    }
                } else {
                    mediaPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the main color; SEQUENTIAL and any other mode
     * set the plain shuffle drawable with the secondary color.
     */
    private void updateShuffleIcon(final Playlist.PlaybackOrder shuffleMode) {
        int iconColor;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = this.iconColor;
                break;

            case SHUFFLE:
                iconColor = this.defaultIconColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = this.iconColor;
                break;
            }

            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable in the secondary color, ONE_TRACK the repeat-one drawable in
     * the main color, ALL_TRACKS the repeat drawable in the main color; the last two lines apply
     * drawable and tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        int resId = 0;
        int iconColor;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                iconColor = this.iconColor;
                resId = R.drawable.ic_repeat_black_24dp;
                break;

            case ONE_TRACK:
                iconColor = this.defaultIconColor;
                resId = R.drawable.ic_repeat_one_black_24dp;
                break;

            case ALL_TRACKS:
                imageView.setColorFilter(
                    ThemeUtils.getColor(this, R.attr.colorPrimary));
                iconColor = this.defaultIconColor;
                resId = R.drawable.ic_repeat_black_24dp;
                break;

            default:
                iconColor = this.iconColor;
                resId = R.drawable.ic_repeat_black_24dp;
                break;
            }

            imageView.setImageDrawable(getResources().getDrawable(resId));
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Parks the group and index, then: with storage permission granted it starts the matching
     * sound type at once and clears them; if a rationale is due it explains first and requests on
     * OK; otherwise it requests directly. The group number is the permission request code, which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void setAsSound(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (!(ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            switch (requestCode) {
            case 1:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(
                                Audio372578.this, new String[]
                                    {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]
                    {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Parks the group and index and explains; OK opens the system write-settings screen for this
     * app's package with request code 50, and the other button or cancelling clears the parked
     * values.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                    intent.setData(Uri.parse("package:com.rensalia.straykidsmypace"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones that telephony exists; each failure shows its
     * own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void startSetRingtone(final int trackIndex, final int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        } else {
            Intent intent = null;

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);

                            startService(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeId;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeId);
    }

    /**
     * Applies service broadcasts to the bar, ignoring them unless the service plays this playlist.
     * Preparing and Playing show pause and stop blinking, Paused shows play and blinks, Stopped
     * resets progress and blanks a real title; the list is redrawn after each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.rensalia.straykidsmypace.broadcast.STATE_CHANGED".equals(action)) {
                String newStateText = intent.getStringExtra("com.rensalia.straykidsmypace.extra.STATE");
                intent.getIntExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateText);

                switch (newState) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();

                    // A real title is blanked, but no_track is left showing.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                case Playing:
                    updateServiceState();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rensalia.straykidsmypace.broadcast.POSITION_CHANGED".equals(action)) {
                int millis;
                String timeText;

                if (seekBar != null) {
                    // The seek position extra defaults to 0 when missing.
                    millis = intent.getIntExtra("com.rensalia.straykidsmypace.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    timeText = TimeFormatter.format(millis);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.rensalia.straykidsmypace.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.rensalia.straykidsmypace.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while the service is stopped, a non-empty text
                // replaces a real current title with an empty one.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getState();

                    if (playerState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.rensalia.straykidsmypace.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rensalia.straykidsmypace.broadcast.ERROR".equals(action)) {
                // Handle Player error event
                String errorMessage = intent.getStringExtra("com.rensalia.straykidsmypace.extra.ERROR_MESSAGE");

                // Error messages take the title slot; a null message changes nothing.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }
}
