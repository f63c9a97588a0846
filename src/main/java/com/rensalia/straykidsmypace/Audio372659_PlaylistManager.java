/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a LocalBroadcastManager broadcast whose action starts with
 * the shared prefix. Load reads a Playlist.PlaylistFile, checks its age and keeps the result in
 * the static loadedPlaylist. Expand rebuilds that stored playlist from four string-array resources
 * and can then save it. Save writes the stored playlist to a file. Each status change goes both to
 * a volatile field and to a private SharedPreferences entry, which the static status queries read.
 * Cancel intents act in onStartCommand on the main thread, setting flags that the worker checks
 * between steps.
 */
package com.rensalia.straykidsmypace;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This IntentService loads, expands and saves the playlist of the application
 * in a background thread and reports the outcome through local broadcasts.
 */
public class Audio372659_PlaylistManager extends IntentService {
	/**
	 * Start of the four action names and of every broadcast action name; getActionPrefix returns
	 * it to outside code.
	 */
	private static final String ACTION_PREFIX = "com.rensalia.straykidsmypace.Audio372659.PlaylistManager.";

	/**
	 * Extra keys shared by incoming intents and outgoing broadcasts; the FILENAME key carries the
	 * path for load, expand and save requests and in loaded, saved and error broadcasts.
	 */
	private static final String PlaylistId = "com.rensalia.straykidsmypace.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PlaylistFileName = "com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME";
	private static final String PlaylistFilesResourceId = "com.rensalia.straykidsmypace.PlaylistManager.extra.FILES_RES_ID";
	private static final String PlaylistTitlesResourceId = "com.rensalia.straykidsmypace.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PlaylistDescriptionsResourceId = "com.rensalia.straykidsmypace.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PlaylistTrackTypesResourceId = "com.rensalia.straykidsmypace.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SaveAfterExpanding = "com.rensalia.straykidsmypace.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MaxAgeMillisecs = "com.rensalia.straykidsmypace.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PlaylistManagerStatus = "com.rensalia.straykidsmypace.PlaylistManager.extra.STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Static, so it outlives one service instance between intents: expand and save read it, and a
	 * successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
	 * (onHandleIntent) both touch it; setStatus mirrors every change into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the most recent load or save job; each loadPlaylist or savePlaylist call replaces it,
	 * and cancellation sets its state directly.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker between steps.
	 */
	private volatile boolean cancelled;

	public Audio372659_PlaylistManager() {
		super("Audio372659_PlaylistManager");
	}

	/**
	 * Max age 0 tells loadPlaylist to skip the age check; onHandleIntent's one-day default applies
	 * only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio372659_PlaylistManager.class);
		intent.putExtra(PlaylistFileName, fileName);
		intent.putExtra(MaxAgeMillisecs, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, or when the loader reports
	 * cancelled or failed. On the cancelled-or-failed path the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		if(playlistLoader != null) {
			try {
				// The time is taken before the read, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if(playlistLoader.isCancelled() || playlistLoader.isFailed())
					return result;
				// Example: with maxAgeMs 86400000 and a timestamp 1000 ms before now, age is 1000
				// and the file is accepted; a timestamp after now gives a negative age and counts
				// as stale.
				long age = now - playlistLoader.timestamp;
				if((maxAgeMs <= 0) || ((age >= 0) && (age <= maxAgeMs))) {
					result = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch(FileNotFoundException fx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void savePlaylist(Playlist playlist, String filePath) {
		// A null playlist or a null or empty path fails at once without touching any file.
		if((playlist == null) || (filePath == null) || ("".equals(filePath))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}
		// Set here as well as in the ACTION_SAVE branch because expansion calls this method
		// directly.
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistLoader makes a cancel intent that arrives now target the save job.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if(playlistLoader != null) {
			try {
				playlistLoader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PlaylistFileName, filePath);
				broadcastManager.sendBroadcast(intent);
			} catch(IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filePath, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.rensalia.straykidsmypace.Audio372659.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		{
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putString("STATUS", newStatus.name());
					editor.commit();
				}
			}
		}
	}
	
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name, so callers set the status before
		// calling this.
		intent.putExtra(PlaylistManagerStatus, status.name());
		if(filePath != null)
			intent.putExtra(PlaylistFileName, filePath);
		if(playlistId != null)
			intent.putExtra(PlaylistId, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads only the persisted copy, so a status written by an earlier process is still reported;
	 * valueOf throws IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.rensalia.straykidsmypace.Audio372659.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading, so callers waiting on a load keep waiting through
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this manager, so none of them may run before onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may still be busy with an earlier intent,
		// so the cancel reaches the running job instead of waiting in the queue; the intent still
		// goes to super and later reaches onHandleIntent, which ignores it.
		if((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if((playlistLoader != null) )
				playlistLoader.state = Playlist.PlaylistFile.JobState.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			// Stopping leads to onDestroy, which cancels any job that is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(PlaylistFileName);
				// The default is one day: 1000*60*60*24 = 86400000 ms, which fits in an int before
				// widening.
				long maxAgeMillisecs = intent.getLongExtra(MaxAgeMillisecs, 1000*60*60*24);
				if((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancelled loader or expander also counts as a cancellation here.
					if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// When null, loadPlaylist has left the status as NOT_FOUND, STALE or
					// ERROR_LOADING, or as LOADING if the loader failed without throwing, and that
					// value goes into the not-loaded broadcast.
					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						if(playlist != null) {
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(PlaylistFileName, fileName);
							broadcastIntent.putExtra(PlaylistId, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(PlaylistManagerStatus, status.name());
						broadcastIntent.putExtra(PlaylistFileName, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty file name is reported as a loading error without trying
					// to read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so later changes to it do not affect this
				// expansion.
				final Playlist container = loadedPlaylist;
				if(container != null) {
					String playlistId = container.id;
					Playlist expanded = null;
					// Each resource ID is 0 when its extra is missing.
					int filesResId = intent.getIntExtra(PlaylistFilesResourceId, 0);
					int titlesResId = intent.getIntExtra(PlaylistTitlesResourceId, 0);
					int descriptionsResId = intent.getIntExtra(PlaylistDescriptionsResourceId, 0);
					int trackTypesResId = intent.getIntExtra(PlaylistTrackTypesResourceId, 0);
					String filePath = intent.getStringExtra(PlaylistFileName);
					// Needs the flag and a path that is not empty; a null path passes this test,
					// so savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpansion = (!"".equals(filePath)) && intent.getBooleanExtra(SaveAfterExpanding, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, container.id);
						expanded = null;
						return;
					} else if(container != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The builder keeps the container's id and title, copies its metadata
							// and takes tracks from four parallel resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(container.id, container.title);
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.author = container.author;
								builder.artist = container.artist;
								builder.album = container.album;
								builder.genre = container.genre;
								builder.path = container.folder;
								expanded = builder.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Cancellation is checked before the result is used, so a playlist built while
					// a cancel arrived is discarded.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before loadedPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expanded);
						if(expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							broadcastIntent.putExtra(PlaylistId, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs only after the expanded broadcast, and it writes the new
						// playlist.
						if(saveAfterExpansion) {
							savePlaylist(expanded, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and sets ERROR_SAVING when there is no loaded
				// playlist or no path.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filePath = intent.getStringExtra(PlaylistFileName);
				savePlaylist(playlist, filePath);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish instead of being marked cancelled; an expansion is
		// still cancelled.
		if(status != PlaylistStatus.SAVING) {
			if((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistFile.JobState.CANCELLED;
		}
		if((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
}
