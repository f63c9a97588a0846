/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, each started by
 * an Intent. Every step records a status both in a field and in a private preferences file, so
 * other code can read the status through the static helpers. Results go out as local broadcasts. A
 * successful load or expand replaces the static currentPlaylist, which the later EXPAND and SAVE
 * jobs work on. A CANCEL intent is acted on in onStartCommand on the main thread, by flagging the
 * running loader and builder, which the worker checks after each long call.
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

public class Audio372614_PlaylistManager extends IntentService {
    /**
     * Local broadcasts stay inside this process. This is created in onCreate, so it exists before
     * any handler sends through it.
     */
    private         LocalBroadcastManager
                                broadcastManager;
    /**
     * Written by the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile. broadcastError copies it into its STATUS extra.
     */
    private volatile
                    PlaylistStatus
                                status              = PlaylistStatus.UNKNOWN;
    /**
     * Set only from onStartCommand on the main thread. The worker reads it after a load and before
     * building an expansion.
     */
    private volatile
                    boolean     cancelled;
    /**
     * Holds the most recent load or save job, so onStartCommand and onDestroy can mark it
     * cancelled from another thread. savePlaylist replaces it with the job being saved.
     */
    private volatile
                    Playlist.PlaylistFile
                                loader;
    /**
     * The expansion job in progress, kept so a cancel or destroy can call cancel() on it while the
     * worker is still inside addTracks or build.
     */
    private volatile
                    Playlist.PlaylistBuilder
                                builder;

    /**
     * Static, so the playlist outlives a single service instance. A later EXPAND or SAVE intent,
     * handled by a new instance, still finds the last loaded or expanded playlist here.
     */
    private static  Playlist    currentPlaylist;


    public Audio372614_PlaylistManager() {
        super("Audio372614_PlaylistManager");
    }


    // Intent management

    static Intent createLoadIntent(Context context, String filename) {
        // Targets this service explicitly, with the LOAD action that onHandleIntent matches.
        Intent result = new Intent(
            "com.rensalia.straykidsmypace.Audio372614.PlaylistManager.action.LOAD", null, context, Audio372614_PlaylistManager.class
            );

        result.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a file of any age. The larger default in
        // onHandleIntent applies only when this extra is absent.
        result.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }


    // PlaylistManager definitions

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on a stale file, a cancelled or failed job, or any exception. The caller then
        // reports PLAYLIST_NOT_LOADED with the status set here.
        Playlist result = null;

        // Stored in the field before loading, so a CANCEL arriving during load() can flag this
        // exact job.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before load(), so the time spent reading the file does not count towards
                // the file's age.
                long currentTime = System.currentTimeMillis();
                long age;

                loader.load(this, filename);

                // A cancelled or failed job sets no status here, so it stays LOADING unless the
                // caller notices the cancellation.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    age = currentTime - loader.timestamp;

                    // Example: maxAge 500 and a file stamped 1000 ms before currentTime gives age
                    // 1000, which exceeds 500, so the status becomes STALE and null is returned. A
                    // timestamp later than currentTime gives a negative age, which is also STALE
                    // unless maxAge is 0 or less.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the caller stores currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }

            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    // PlaylistStatus definitions

    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sharedPreferences;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same file and key that setStatus writes, so this reflects the last status persisted by
        // any instance, even after the service has stopped.
        sharedPreferences = context.getSharedPreferences("com.rensalia.straykidsmypace.Audio372614.PlaylistManager", Context.MODE_PRIVATE);

        if (
            (sharedPreferences != null) &&
            sharedPreferences.contains("STATUS")
            ) {
                // setStatus always stores an enum name(), so the value round-trips through
                // valueOf.
                result = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                    );
            }

        return result;
    }


    // Service definitions

    public static String getActionPrefix() {
        // Common start of the action and broadcast strings used in this class.
        return "com.rensalia.straykidsmypace.Audio372614.PlaylistManager.";
    }


    // Property accessors

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }


    // Savers

    private void savePlaylist(Playlist playlist, String filename) {
        Intent intent;

        // A null or empty filename fails before any file work, with ERROR_SAVING and an error
        // broadcast that carries whatever filename was given.
        if (
            (playlist == null)              ||
            (filename == null)              ||
            ("".equals(filename))
            ) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader means onDestroy now sees the save job, which it leaves alone while
            // status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                intent = new Intent();
                // Sent only after SAVED is persisted, so a receiver that calls readStatus sees
                // SAVED.
                intent.setAction("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

        return;
    }


    // Status setter

    private void setStatus(PlaylistStatus value) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor sharedPreferencesEditor;

        // The field is set first, so a following broadcastError reports this value.
        status = value;

        sharedPreferences = getSharedPreferences("com.rensalia.straykidsmypace.Audio372614.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", value.name());
                // commit() writes synchronously, so readStatus called just after, from any
                // component, already sees the new value.
                sharedPreferencesEditor.commit();
            }
        }
    }


    // Event broadcaster

    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status before calling here, so this extra names the specific
        // error or cancellation.
        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status rather than the field, so they work from code
        // that holds no reference to a running service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    // Intent handlers: Overrides

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file is not left half written. A load job is
        // only flagged, by setting its state.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.JobState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status is.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Process an Intent sent to the current instance of this service
        // instance. This method executes on a worker thread.

        if (intent == null) {
            return;
        }

        Playlist         playlist;

        String           action = intent.getAction();

        if ("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String           filename = intent.getStringExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is missing. createLoadIntent always sets 0.
            long             maxAge = intent.getLongExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Runs synchronously on the worker. CANCEL sets its flags from the main thread
            // meanwhile, so they are checked right after.
            playlist = loadPlaylist(filename, maxAge);
            if (
                cancelled                   ||
                ((loader != null) && loader.isCancelled()) ||
                ((builder != null) && builder.isCancelled())
                ) {
                // Cancellation takes priority over a playlist that was loaded, which is discarded
                // without updating currentPlaylist.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", filename);
                    localIntent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }
            else {
                // The STATUS extra tells receivers why no playlist came back: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the job failed without an exception.
                Intent localIntent = new Intent();
                localIntent.setAction("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.STATUS", status.name());
                localIntent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(localIntent);
            }
        }

        else if ("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from whatever the last load or expand left in the static field. With
            // none, it ends in ERROR_EXPANDING with no filename or id.
            playlist = currentPlaylist;
            if (playlist != null) {
                boolean saveAfterExpanding;
                // Resource ids default to 0 when the sender leaves them out.
                int     filesResId = intent.getIntExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILES_RES_ID", 0);
                int     titlesResId = intent.getIntExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.TITLES_RES_ID", 0);
                int     descriptionsResId = intent.getIntExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int     trackTypesResId = intent.getIntExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String  filename = intent.getStringExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME");

                // A missing filename is not "" and so passes this check. Example: the flag set
                // with no filename goes on to savePlaylist, which reports ERROR_SAVING.
                saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    if (playlist == null) {
                        newPlaylist = null;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources == null) {
                            newPlaylist = null;
                        }
                        else {
                            // The new playlist keeps the source's id and title, so broadcasts
                            // before and after expansion carry the same id.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (builder == null) {
                                newPlaylist = null;
                            }
                            else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the source's author, artist, album
                                // and genre.
                                builder.author = playlist.author;
                                builder.artist = playlist.artist;
                                builder.album = playlist.album;
                                builder.genre = playlist.genre;
                                builder.path = playlist.folder;

                                // The four arrays are passed in matching order, each read from its
                                // own resource id.
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked after build, so a cancel that arrives during addTracks or build discards
                // the result and keeps currentPlaylist unchanged.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist here, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after AudioService has the new playlist, and before the
                        // broadcast goes out.
                        currentPlaylist = newPlaylist;
                        localIntent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }

                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if ("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds at this moment. If there is none, savePlaylist
            // turns this into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME"));
        }

        else if ("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand(). Nothing to do.
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Runs on the main thread as soon as the intent arrives, not after queued jobs. This
            // is what lets it reach a job that is already running on the worker.
            if ("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.JobState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
