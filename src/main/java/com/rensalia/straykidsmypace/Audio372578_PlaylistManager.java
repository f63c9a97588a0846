/*
 * Runs playlist jobs on an IntentService worker thread and reports each outcome through local
 * broadcasts. onHandleIntent dispatches by action. LOAD reads a playlist file, rejects it if it is
 * older than a maximum age, and publishes it as the shared static current playlist. EXPAND
 * rebuilds the current playlist with tracks from string-array resources and can then save it, and
 * SAVE writes the current playlist to a file. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, which the static query helpers read. CANCEL is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after its long steps.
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

public class Audio372578_PlaylistManager
	extends IntentService
{
	
	/**
	 * The name given to super names the worker thread. Status stays UNKNOWN until the first
	 * setStatus call.
	 */
	public Audio372578_PlaylistManager()
	{
		super("Audio372578_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * The max age here is 0, which loadPlaylist treats as no age limit, so the one-day default in
	 * onHandleIntent never applies to intents built here.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.action.LOAD"
				, null, context, Audio372578_PlaylistManager.class);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an I/O error. The
	 * cancelled and failed paths set no status here, so the status stays LOADING. Example: start
	 * 10,000, timestamp 4,000 and a max of 5,000 give an age of 6,000, which is STALE; a timestamp
	 * later than start gives a negative age, which is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
			try
			{
				long start = System.currentTimeMillis();
				// The job is stored in the field before load starts, so onStartCommand or
				// onDestroy can mark it cancelled while it runs.
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed())
					return null;
				long age = start - playlistFile.timestamp;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent checks the cancel flags
				// again.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		else
			return null;
	}
	
	/**
	 * Reads the persisted value, so this works from any ContextWrapper without the service
	 * running, and yields UNKNOWN if nothing was ever written. valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.rensalia.straykidsmypace.Audio372578.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Every action and broadcast string in this class begins with this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.rensalia.straykidsmypace.Audio372578.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename or an IOException ends in ERROR_SAVING and an error broadcast.
	 * Success sends PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field keeps the status for later broadcasts. commit writes synchronously, so getStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.rensalia.straykidsmypace.Audio372578.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The receiver gets the current status name, with the filename and playlist id added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last value written even by an
	 * earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast relies on this manager, which exists before onHandleIntent first runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A job that is saving is left alone so its write is not marked cancelled, while a pending
		// or running load is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistFile.JobState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME");
			// Default 86,400,000 ms is one day. It applies only when the extra is absent.
			long maxAge = intent.getLongExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				playlist = loadPlaylist(filename, maxAge);
				// A CANCEL received during the load, or a cancelled file or builder job, ends in
				// CANCELLED_LOADING even when a playlist came back.
				if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// The shared playlist is set before the broadcast goes out, so
							// receivers can read it at once.
							currentPlaylist = playlist;
							broadcast.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// The status carried here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled or failed job.
						broadcast.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		else
		if ("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// The shared static is read once, so the whole expansion uses a single playlist.
			Playlist current = currentPlaylist;
			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;
			int filesResId = intent.getIntExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding;
			// An empty filename turns off saving. A null filename still honours the extra, and
			// savePlaylist then reports ERROR_SAVING.
			if ("".equals(filename))
				saveAfterExpanding = false;
			else
				saveAfterExpanding = intent.getBooleanExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				playlist = null;
				return;
			} else
			if (current != null)
			{
				playlist = null;
				Resources resources = getResources();
				if (resources != null)
				{
					// The builder is stored in the field so onStartCommand and onDestroy can
					// cancel it during the build.
					expander = new Playlist.PlaylistBuilder(current.id, current.title);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = current.author;
						expander.artist = current.artist;
						expander.album = current.album;
						expander.genre = current.genre;
						expander.path = current.folder;
						// Metadata is copied from the current playlist, and the four resource
						// arrays supply the track list.
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			} else
			{
				playlist = null;
			}
			// If the build was cancelled, the status becomes CANCELLED_EXPANDING even when a
			// playlist was built.
			if (expander == null || !expander.isCancelled())
			{
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast and before any save.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						broadcast.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs on this same worker thread after EXPANDED, moving the status
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else
		if ("com.rensalia.straykidsmypace.Audio372578.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// If no current playlist exists, savePlaylist reports ERROR_SAVING.
			Playlist playlistToSave = currentPlaylist;
			String filename = intent.getStringExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME");
			savePlaylist(playlistToSave, filename);
		} else
		{
			"com.rensalia.straykidsmypace.Audio372578.PlaylistManager.action.CANCEL".equals(action);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the intent arrives, so it reaches the job the
		// worker is busy with, not only queued ones. The intent is still passed on to super
		// afterwards.
		if (intent != null && "com.rensalia.straykidsmypace.Audio372578.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Nothing resets this flag, so it stays set for this service instance.
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.JobState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Static, so it outlives service instances and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status;
}
