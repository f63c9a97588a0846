/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by intent action. Each job records its progress as a PlaylistStatus, held both
 * in a volatile field and in private shared preferences, so the static helpers can read it from
 * any ContextWrapper without a service instance. A loaded or expanded playlist becomes the static
 * current playlist, which later expand and save requests use as their source. Results go out as
 * local broadcasts. A cancel request is handled in onStartCommand on the main thread, where it can
 * reach a job that is still running.
 */
package com.rensalia.straykidsmypace;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/* Loads, expands and saves playlists in the background, keeping the current status in shared
preferences and reporting results through local broadcasts. */
public class Audio372691_PlaylistManager extends IntentService {
    /**
     * Request actions, dispatched in onHandleIntent except CANCEL, which onStartCommand acts on.
     */
    public static final String ACTION_LOAD = "com.rensalia.straykidsmypace.Audio372691.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.rensalia.straykidsmypace.Audio372691.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.rensalia.straykidsmypace.Audio372691.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.rensalia.straykidsmypace.Audio372691.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.rensalia.straykidsmypace.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.rensalia.straykidsmypace.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.rensalia.straykidsmypace.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rensalia.straykidsmypace.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rensalia.straykidsmypace.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.rensalia.straykidsmypace.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.rensalia.straykidsmypace.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rensalia.straykidsmypace.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Result actions, sent only through the local broadcast manager with CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the preferences file shared by setStatus and the static status readers.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.rensalia.straykidsmypace.Audio372691.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getKeyPrefix() {return SHARED_PREFERENCES_KEY + ".";}

    /**
     * Set only by a cancel request and not cleared anywhere in this class.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because it is written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy to cancel the job in flight.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is reachable through the static getter
     * and setter; EXPAND and SAVE read it, and successful LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    /**
     * Gives UNKNOWN when the file or key is absent. Only setStatus writes the key, using name(),
     * so valueOf gets back a valid constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        SharedPreferences p = cw.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if ((p == null) || !p.contains(PREF_STATUS))  return PlaylistStatus.UNKNOWN;
        return PlaylistStatus.valueOf(p.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows.
     * A receiver calling getStatus then sees the value matching the event.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences p = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (p == null) return;
        SharedPreferences.Editor e = p.edit();
        if (e == null) return;
        e.putString(PREF_STATUS, s.name());
        e.commit();
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        if ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING))  return true;
        return false;
    }

    /**
     * EXPANDING counts here because an expansion can end in a save when EXTRA_SAVE_AFTER_EXPANDING
     * is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        if ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING))  return true;
        return false;
    }

    static boolean isExpanding(ContextWrapper cw) {
        if (getStatus(cw) == PlaylistStatus.EXPANDING)  return true;
        return false;
    }

    public Audio372691_PlaylistManager() {super("Audio372691_PlaylistManager");}

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    /**
     * A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. An intent missing this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio372691_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every path except a full read. The status tells the cases apart: STALE,
     * NOT_FOUND or ERROR_LOADING where those paths set it. The loader goes into the field before
     * loading so a cancel can mark it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistFile();
        if (loader == null)  return null;
        try {
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            if ((loader.isCancelled()) || loader.isFailed())  return null;
            // Age is measured from the start of this call. Example: maxAgeMillis 86400000 and a
            // timestamp 90000000 ms before start give age 90000000, which is over the limit, so
            // STALE. A timestamp after start gives a negative age, also STALE.
            long age = start - loader.timestamp;
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist p = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(p);
            return p;
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * A null playlist, null filename or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast. An IOException does the same after printing its trace.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)  return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Puts the current status field into the intent, so callers must call setStatus first for
     * receivers to get the right reason. A null filename or id is left out rather than added.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)  intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)  intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent by this service goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run. A pending or running load is marked cancelled, and a
        // pending or running expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.JobState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))  expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means a one-day limit (86400000 ms); createLoadIntent passes 0 for
                // no limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over the load result: even a playlist that was read is
                // dropped, and CANCELLED_LOADING is reported as an error.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra tells receivers why nothing was loaded, such as STALE or
                // NOT_FOUND.
                if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                } else if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before the broadcast goes out, so a receiver
                    // calling getCurrentPlaylist gets the new one.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs an earlier successful load or expansion; without one it reports
                // ERROR_EXPANDING with no filename or id.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourceId = source.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set. savePlaylist then rejects
                // it and reports ERROR_SAVING after the expansion succeeds.
                boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // Stored in the field before tracks are added, so onStartCommand or
                        // onDestroy can cancel it during the build.
                        expander = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the id, title and metadata of the source;
                            // only the tracks come from the resource arrays.
                            expander.author = source.author;
                            expander.artist = source.artist;
                            expander.album = source.album;
                            expander.genre = source.genre;
                            expander.path = source.folder;
                            playlist = expander
                                .addTracks(files,titles,descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled build reports
                // CANCELLED_EXPANDING even if it produced a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }
                // Order is status, AudioService, then static playlist and broadcast, so receivers
                // find the expanded playlist already in place.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // Runs after the EXPANDED broadcast. Status then moves to SAVING and on to SAVED
                // or ERROR_SAVING, and a second broadcast follows.
                if (save)  savePlaylist(playlist, filename);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no playlist loaded or expanded yet, this ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the flags reach a job the worker
        // is already running instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)  loader.state = Playlist.PlaylistFile.JobState.CANCELLED;
            if (expander != null)  expander.cancel();
            stopSelf();
        }
        // Cancel intents are still queued by the superclass; onHandleIntent takes no action for
        // them.
        return super.onStartCommand(intent, flags, startId);
    }
}
