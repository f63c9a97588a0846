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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio372614
	extends AndromoActivity
	implements View.OnClickListener,
			PlaylistAdapter.TrackClickListener,
			PlaylistAdapter.TrackMenuListener
{

	/**
	 * Holds the track rows; refreshAdapter attaches a PlaylistAdapter on first use and afterwards
	 * only swaps the adapter's playlist.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this screen shows. onServiceConnected replaces it with the service's own
	 * instance when that holds the same list, and PlaylistManagerReceiver replaces it with the
	 * manager's current playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
	 */
	private Playlist playlist;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to tell whether a real title is
	 * showing.
	 */
	private String statusText;

	private static boolean sEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Inflated by onCreateDialog(2) and reused by onPrepareDialog to fill the sections and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog should be visible; the dialog's OK and cancel handlers
	 * clear it, and a restored true makes onCreate request the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved on recreation and reapplied by a posted scrollTo;
	 * reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are filled by LocalInfoCallback, ItemInfoFallback or showTrackInfo
	 * before dialog 2 opens; a null or empty one hides its section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 until onCreate asks AppNameHelper; the resolved id feeds the share fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Track whose info is being fetched. It is saved as a parcelable so a recreated activity knows
	 * a fetch was under way, read by onPrepareDialog(3) to start the task, and cleared when the
	 * result or a failure arrives.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelled by onDestroy and by cancelling the progress dialog, and
	 * set to null when its result is handled.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last stream whose metadata download failed with code -1 or -3. It is written from
	 * RemoteInfoCallback, hence volatile, and isNewBadHtml compares against it so the same failing
	 * URL is not downloaded again.
	 */
	volatile String lastBadHtml;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and restored from
	 * saved state.
	 */
	private boolean needRefresh;
	/**
	 * Set when the spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it later; saved under the key StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Refresh menu item, null until the menu is created or when the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the track arrays need the manager to expand them. It decides between the load and
	 * expand path and a direct resource build in onCreate, and whether onStop and onRestart touch
	 * the saved playlist file.
	 */
	private boolean playlistExpandable;
	private int swatchColor;
	/**
	 * When true, refreshAdapter and onServiceConnected may start track 0; each clears it after
	 * use.
	 */
	private boolean reloadPending;
	/**
	 * -1 means no ringtone request is pending. pendingTrackIndex holds the row index for that request.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private boolean retainingConfig;
	/**
	 * Bound player, taken from the binder in onServiceConnected; null before the first connection
	 * and after onDestroy, so each use checks it.
	 */
	private AudioService audioService;
	/**
	 * Cache service set by cacheConnection; where it is null, the context menu's cache actions
	 * send intents to AudioCacheService instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheListener cacheListener;
	/**
	 * Background reconcile of cache states; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Row to play once the service is bound, read from the launching intent's AutoPlayTrack extra;
	 * -1 means none, and it is reset to -1 after one use.
	 */
	private int autoPlayTrack = -1;
	private StreamType playerType = StreamType.STREAM;
	private boolean showShareAction = true;

	private static String getEventPrefix()
	{
		return "audio_" + "event";
	}

	/**
	 * Asks Audio372614_PlaylistManager to rebuild the playlist from the track resource arrays. The
	 * builder supplies an empty playlist carrying the saved shuffle and repeat modes and this
	 * class name as id; the expanded list comes back as a PLAYLIST_EXPANDED broadcast, and
	 * SAVE_AFTER_EXPANDING has the manager write it to the JSON file as well.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio372614_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio372614/playlist_840592_681005_372614";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playbackOrder = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();

		// Published through the manager's static slot before startService, so the template is
		// already in place when the service handles the intent.
		Audio372614_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio372614_track_files);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio372614_track_titles);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio372614_track_descriptions);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio372614_track_types);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME",
				"Audio372614_playlist.json"
);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// hideRefreshAction.
		showRefreshAction();
	}

	/**
	 * Hands the current playlist to the manager through the same static slot and asks it to write
	 * the JSON file; the PLAYLIST_SAVED reply is received but has no effect.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.action.SAVE",
				null,
				this,
				Audio372614_PlaylistManager.class);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME",
				"Audio372614_playlist.json"
);
		Audio372614_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		
	}

	/**
	 * Requests a load of the saved JSON file; the answer arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. Callers pass either 0 or one day,
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.action.LOAD",
				null,
				this,
				Audio372614_PlaylistManager.class);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME",
				"Audio372614_playlist.json"
);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Binds the current playlist to the list, restores the scroll row saved by savePlaybackState,
	 * and then, if the service is bound, runs any pending auto-play. It is called after a direct
	 * resource build and after each manager broadcast that delivers a playlist.
	 */
	private void refreshAdapter()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later calls keep it and only give it the new playlist.
		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio372614));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// Row saved by savePlaybackState in onPause; 0 on a first run.
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null)
		{
			Playlist loadedPlaylist;

			// autoPlayTrack wins over reloadPending. Playback starts only when the service is
			// stopped, or paused on a different playlist, so a track already running or paused on
			// this list is left alone. Example: autoPlayTrack 2 with the service paused on this
			// same list plays nothing, yet the request is still dropped.
			if (this.autoPlayTrack >= 0)
			{
				loadedPlaylist = this.audioService.getPlaylist();
				boolean same = this.playlist.isSameAs(loadedPlaylist);
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !same))
				{
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else if (this.reloadPending)
			{
				loadedPlaylist = this.audioService.getPlaylist();
				boolean same = this.playlist.isSameAs(loadedPlaylist);
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !same))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// Nothing was pending, so there is no flag to clear.
				return;
			}
			this.reloadPending = false;
		}
	}

	/**
	 * Starts a row: moves the playlist cursor, reads the item through the adapter, gives the
	 * service this playlist and sends its play action with the index. If the adapter returns no
	 * item for that index, nothing is sent.
	 */
	private void playTrackAt(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = (AudioItem)adapter.getItem(index);
		}

		if (audioItem != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setAutoResume(false);

			Intent intent = new Intent(this.audioService.getPlayAction(),
					null,
					this,
					this.audioService.getClass());
			intent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached view makes the next refreshControls reload the title from the
			// service's now-playing text.
			trackTitleView = null;

			// Without a connection the same play intent is used to bind, and onServiceConnected
			// later updates the controls; with one, the controls are refreshed right away.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshControls();
			}
		}
	}

	/**
	 * Binds the player, registers the three local receivers through broadcastManager, then syncs
	 * the controls with whatever the service reports.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested keeps a second bind from being issued while the first one is still
		// connecting.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.rensalia.straykidsmypace.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so each start and stop cycle registers every receiver once.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rensalia.straykidsmypace.broadcast.STATE_CHANGED");
			filter.addAction("com.rensalia.straykidsmypace.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rensalia.straykidsmypace.broadcast.POSITION_CHANGED");
			filter.addAction("com.rensalia.straykidsmypace.broadcast.TRACK_CHANGED");
			filter.addAction("com.rensalia.straykidsmypace.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rensalia.straykidsmypace.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Without a bound service this resets the seek bar, time labels and title to the no-track
		// look.
		refreshControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back on stop unless the manager is already saving or
		// expanding it.
		if (this.playlistExpandable && !Audio372614_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// bindRequested also covers a bind that has not connected yet, so that one is released
		// too.
		if (this.serviceBound || this.bindRequested)
		{
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropped so these views are looked up again after the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		
		// Also clears refreshInProgress, so the next menu creation does not bring the spinner
		// back.
		hideRefreshAction();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio372614_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onDestroy()
	{
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Every key written here is read back in onCreate. The pending item is stored only while a
	 * fetch is under way, and the info scroll offset only while the dialog is showing and its
	 * scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		// The key LastBad7Html must match the one onCreate reads.
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		// refreshInProgress goes under StartProgressWhenActionReady and needRefresh under
		// NeedRefreshAction.
		outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Removes the spinner action view if the menu item exists, and forgets any request to show it
	 * later.
	 */
	private void hideRefreshAction()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, (View) null);
		}
		this.refreshInProgress = false;
	}

	/**
	 * Puts the spinner on the refresh item when it exists; otherwise records the request so
	 * onCreateOptionsMenu shows it once the item is created.
	 */
	private void showRefreshAction()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.refreshInProgress = false;
		}
		else
		{
			this.refreshInProgress = true;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list scroll position and the playlist state each time the screen loses focus.
		savePlaybackState();

		this.retainingConfig = false;
	}

	/**
	 * Writes the first fully visible row to the activity's own preferences, using 0 when no row is
	 * fully visible, plus the playlist's player state name and current index. commit writes
	 * synchronously before returning.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Inflates the options menu, pins the share action to the bar, and keeps the refresh item only
	 * when needRefresh is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that the item is available.
			if (this.refreshInProgress)
			{
				showRefreshAction();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items that set handled to true are consumed here; anything else, including repeat choices
	 * while there is no playlist and unknown ids, also goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// The shuffle items leave handled false, so the superclass also receives the selection.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll row is saved first, so the list returns to it when refreshAdapter
				// binds the expanded playlist.
				savePlaybackState();
				this.expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
			{
				String description = "";

				// While the service has a track loaded, the text comes from its now-playing
				// string, skipped when empty or equal to the no_track placeholder, and a URL
				// item's address is appended after a space. Otherwise the playlist's current item
				// is described by buildTrackDescription.
				if (this.audioService != null && this.audioService.isTrackLoaded())
				{
					String trackDescription = this.audioService.getNowPlayingText();
					if (trackDescription != null &&
							trackDescription.length() > 0 &&
							!trackDescription.equals(this.getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, trackDescription);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl())
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += audioItem.url;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					description = buildTrackDescription(this.playlist.getCurrentItem());
				}

				// With nothing else to say, the shared text names the app instead.
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to,
							AppNameHelper.getAppName(this, this.appNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");

				sendIntent.putExtra(Intent.EXTRA_TEXT, description);

				startActivity(sendIntent);
				handled = true;
				break;
			}
			
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item) || handled;
		}
		else
		{
			return handled;
		}
	}

	/**
	 * Marks the checked shuffle and repeat choices from the saved preferences rather than from the
	 * playlist, so the menu matches what setShuffleMode and setRepeatMode stored.
	 */
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem thisItem = null;

				Playlist.PlaybackOrder playlistMode = getSavedShuffleMode();

				if (playlistMode == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					thisItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					thisItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}

				if (thisItem != null)
				{
					thisItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				MenuItem thisItem = null;

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				switch (repeatMode)
				{
					case ONE_TRACK:
						thisItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						thisItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
						break;

					case OFF:
					default:
						thisItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (thisItem != null)
				{
					thisItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reuses one Toast instance and only changes its text; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private Toast toast = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set first, because onStart registers the receivers through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio372614_activity_title);

		// The music controls are inflated from a stub; if inflation yields no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need the click listener.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Declares that adapter changes do not alter the RecyclerView's own size.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appNameResId == -1)
		{
			this.appNameResId = AppNameHelper.getAppNameResId(this);
		}

		// startingBack is true when the saved state holds an open info dialog or an unfinished
		// info fetch; it makes the playlist load below use a zero max age.
		boolean startingBack = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			startingBack = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				startingBack = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown right away.
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the launching intent has no AutoPlayTrack extra.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		this.reloadPending = false;
		// When the manager is idle, expandable tracks go through a load of the saved file,
		// answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, while fixed tracks are built here
		// from the resource arrays. Example: with no restored dialog the max age is one day; with
		// one restored it is 0.
		if (!Audio372614_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio372614_track_types,
					R.array.Audio372614_track_files);
			if (this.playlistExpandable)
			{
				this.needRefresh = true;
				loadPlaylistIfStale(startingBack || this.showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio372614/playlist_840592_681005_372614";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio372614_track_files, R.array.Audio372614_track_titles,
						R.array.Audio372614_track_descriptions,
						R.array.Audio372614_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playbackOrder = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.id = getClass().getName();
				this.playlist = resourceBuilder.build();
				// audioService is still null here, since only onServiceConnected sets it, so the
				// auto-play part of refreshAdapter waits for the connection.
				refreshAdapter();
			}
		}
		else
		{
			// The manager is busy, so its broadcast will deliver the playlist. On a fresh start
			// the expandable flag is computed here; after recreation the restored values stand. An
			// expansion already running gets its spinner back.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio372614_track_types,
						R.array.Audio372614_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio372614_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}

	private int displayRotation = -1;

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A background of -1 leaves the controls' background alone; the text color is passed on, where
	 * -1 again means the theme's icon color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			this.swatchColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Colors the player controls; -1 takes the color from the toolbar theme
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				this.normalColor = ThemeUtils.getIconColor(ThemeUtils.getThemeContext(this, themeId));
			}
		}
		else
		{
			this.normalColor = color;
		}
		// activeColor starts as normalColor and becomes the theme's secondary icon color when a
		// toolbar theme exists; the shuffle and repeat indicators use it, every other control uses
		// normalColor.
		this.activeColor = this.normalColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.activeColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemeContext(this, themeId), this.normalColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(this.normalColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(this.normalColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(this.normalColor);
		}
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the spinner shown while that info is fetched;
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				// The view is kept in trackInfoView so onPrepareDialog can fill it each time the
				// dialog is shown.
				this.trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo, so the dialog is no longer saved as
				// showing.
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int button)
					{
						Audio372614.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						Audio372614.this.showingTrackInfo = false;
					}
				}).create();

			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the spinner stops the fetch and forgets the pending item, and
				// removeDialog discards the dialog so the next showDialog(3) creates and prepares
				// a fresh one; all this happens only while a task is recorded.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (Audio372614.this.infoTask != null)
						{
							Audio372614.this.infoTask.cancel(true);
							Audio372614.this.infoTask = null;
							Audio372614.this.pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2 this fills each info section from the trackInfo fields; for dialog 3 it starts
	 * the fetch whose result replaces the spinner.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A missing or empty title shows the track_has_no_title string.
					textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description each show their heading, line
				// and text views only when the string is non-empty, and hide all three otherwise.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted to run after the current layout pass, so the restored offset
							// applies to the filled-in text.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, Audio372614.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// pendingItem was set by the context menu's track info entry or restored from saved
			// state.
			final AudioItem audioItem = this.pendingItem;
			if (audioItem != null)
			{
				// Live streams download server metadata unless their URL is the last one that
				// failed, in which case showTrackInfo gets DownloadResult.empty() instead of a
				// download.
				if (audioItem.type.isLiveStream())
				{
					boolean getNewMetadata = this.isNewBadHtml(audioItem.url);

					if (!getNewMetadata)
					{
						showTrackInfo(audioItem, DownloadResult.empty());
					}
					else
					{
						this.pendingItem = audioItem;
						RemoteMetadataTask.DownloadCallback callback = new RemoteInfoCallback(this, audioItem);
						this.infoTask = new RemoteMetadataTask(callback);
						((RemoteMetadataTask)this.infoTask).execute(new String[]{audioItem.url});
					}
				}
				else
				{
					this.pendingItem = audioItem;
					TrackInfoCallback taskCallback = new LocalInfoCallback(this, audioItem);
					// Bundled assets are opened through the AssetManager; other items are read
					// from their URL by StreamMetadataTask.
					if (audioItem.isAsset())
					{
						this.infoTask = new AssetMetadataTask(taskCallback);
						try
						{
							String fromUri = audioItem.url;

							// Asset names are taken relative to the playlist folder when it is
							// set. Example: folder audio and url a.mp3 open audio/a.mp3.
							if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder))
							{
								fromUri = this.playlist.folder + "/" + fromUri;
							}

							AssetFileDescriptor afd = this.getAssets().openFd(fromUri);

							((AssetMetadataTask)this.infoTask).execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the task state is cleared and the
							// title-only fallback is posted to run after this method returns.
							e.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if (this.handler != null)
							{
								this.handler.post(new ItemInfoFallback(this, audioItem));
							}
							return;
						}
					}
					else
					{
						this.infoTask = new StreamMetadataTask(taskCallback);
						((StreamMetadataTask)this.infoTask).execute(new String[]{audioItem.url});
					}
				}
			}
			else
			{
				// No item to describe: the spinner is removed and a toast is shown, both from the
				// handler.
				if (this.handler != null)
				{
					this.handler.post(new NoTrackInfoNotice(this));
				}
			}
		}
	}

	/**
	 * Forwards a finished download to showTrackInfo. Failure codes -3 and -1 keep the URL in
	 * lastBadHtml; other codes are ignored.
	 */
	private static final class RemoteInfoCallback
		implements RemoteMetadataTask.DownloadCallback
	{
		
		RemoteInfoCallback(Audio372614 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onDownloadComplete(DownloadResult result)
		{
			this.audio.showTrackInfo(this.item, result);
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
		
		private final Audio372614 audio;
		private final AudioItem item;
	}

	/**
	 * Receives local or asset metadata: closes the spinner, clears the task state, copies artist,
	 * album and year, or blanks them when no info was found, and opens dialog 2 with the item's
	 * title and description.
	 */
	private static final class LocalInfoCallback
		implements TrackInfoCallback
	{
		
		LocalInfoCallback(Audio372614 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			this.audio.removeDialog(3);
			this.audio.infoTask = null;
			this.audio.pendingItem = null;
			this.audio.stopTimeBlink();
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
			this.audio.showDialog(2);
		}
		
		private final Audio372614 audio;
		private final AudioItem item;
	}

	/**
	 * Opens dialog 2 with only the item's title and description when an asset cannot be opened;
	 * the caller has already cleared infoTask and pendingItem.
	 */
	private static final class ItemInfoFallback
		implements Runnable
	{
		
		ItemInfoFallback(Audio372614 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void run()
		{
			this.audio.removeDialog(3);
			this.audio.stopTimeBlink();
			this.audio.trackInfoScrollY = 0;
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}
		
		private final Audio372614 audio;
		private final AudioItem item;
	}

	/**
	 * Removes dialog 3 and shows a long toast.
	 */
	private static final class NoTrackInfoNotice
		implements Runnable
	{
		
		NoTrackInfoNotice(Audio372614 audio)
		{
			this.audio = audio;
		}
		
		@Override
		public final void run()
		{
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
		private final Audio372614 audio;
	}

	/**
	 * True for a non-null URL that differs from the last failed one; a null URL gives false, so
	 * that item skips the download.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Clears the task state at once and posts the dialog update to the handler created with the
	 * activity.
	 */
	private void showTrackInfo(AudioItem item, DownloadResult result)
	{
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null)
		{
			final AudioItem audioItem = item;

			final DownloadResult infoResult = result;

			this.handler.post(new Runnable()
			{
				public void run()
				{
					Audio372614.this.removeDialog(3);

					// Any result that is not the same object DownloadResult.empty() returns counts
					// as data; the comparison is by reference.
					if (infoResult != null && infoResult != DownloadResult.empty())
					{
						String lf = System.getProperty("line.separator");

						if (infoResult.getSongTitle().length() > 0)
						{
							// Example: item title Radio and song title Tune give Radio, a blank
							// line, then Tune, joined with the platform line separator.
							Audio372614.this.trackInfoTitle = audioItem.title + lf + lf + infoResult.getSongTitle();
						}
						else
						{
							Audio372614.this.trackInfoTitle = audioItem.title;
						}

						// Five lines: online or offline, where status 0 means offline, then
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						Audio372614.this.trackInfoShoutcast = Audio372614.this.getString(infoResult.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lf +
								Audio372614.this.getString(R.string.metadata_current_listeners, infoResult.currentListeners, infoResult.uniqueListeners) + lf +
								Audio372614.this.getString(R.string.metadata_peak_listeners, infoResult.peakListeners) + lf +
								Audio372614.this.getString(R.string.metadata_max_listeners, infoResult.maxListeners) + lf +
								Audio372614.this.getString(R.string.metadata_bitrate, infoResult.bitrate);
					}
					else
					{
						Audio372614.this.trackInfoTitle = audioItem.title;
						Audio372614.this.trackInfoShoutcast = "";
					}

					Audio372614.this.trackInfoArtist = "";
					Audio372614.this.trackInfoAlbum = "";
					Audio372614.this.trackInfoYear = "";
					Audio372614.this.trackInfoDescription = audioItem.description;

					Audio372614.this.trackInfoScrollY = 0;
					Audio372614.this.showingTrackInfo = true;
					Audio372614.this.showDialog(2);

					Audio372614.this.isNewBadHtml(audioItem.url);
				}
			});
		}
	}

	/************************************************************************************************
	 * Audio Service support
	 ***********************************************************************************************/

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; doInBackground reads it without a null check.
		 */
		Audio372614 activity;

		/**
		 * Walks the playlist on a background thread and reconciles each cache entry with the files
		 * on disk, connectivity and the player state; the returned Boolean says whether any entry
		 * changed, so onPostExecute redraws only then.
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			boolean anythingChanged = false;
			// Sync the cache states of the playlist items
			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				// canUseCache decides whether cached files may count as cached, canDownload
				// whether queued downloads may be handed back to the queue.
				boolean connected = ConnectivityChecker.canUseCache();
				boolean queuedConnected = ConnectivityChecker.canDownload();

				if (this.activity.audioService != null)
				{
					boolean playlistsMatch = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service holds a different playlist, the empty item makes every row
					// a non-match, so only the cleanup below runs.
					AudioItem currentItem = playlistsMatch ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = this.activity.playlist.size();
					for (int i = 0; i < itemCount && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);

						if (item != null)
						{
							String fromUri = item.url; 

							boolean itemMatches = item.isSameAs(currentItem);

							if (this.activity.cacheService.hasCacheItem(fromUri))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);

								// A cached entry is marked uncached while the cache is unusable or
								// its file is gone. A DOWNLOADED entry becomes cached when its
								// file exists and the cache is usable, and otherwise returns to
								// NONE.
								if (cacheItem.cached)
								{
									if (!connected || !this.activity.isDownloaded(cacheItem.fileName))
									{
										this.activity.cacheService.setCached(fromUri, false);
										anythingChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (connected && this.activity.isDownloaded(cacheItem.fileName))
									{
										this.activity.cacheService.setCached(fromUri, true);
									}
									else
									{
										this.activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									anythingChanged = true;
								}
								// The status tested below is read from the cacheItem fetched
								// above.
								CacheItem.Status status = cacheItem.status;

								// Queued entries go back to the download queue, except live
								// streams and items that cannot be downloaded.
								if (queuedConnected && status == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.cacheService.queueDownload(item.url);
									}
								}
								else if (status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING)
								{
									// Rows still marked playing or streaming that are not the
									// service's current item are set to STOPPED.
									if (!playlistsMatch || !itemMatches)
									{
										this.activity.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
										anythingChanged = true;
									}
								}
							}

							// Only the row matching the service's current item goes on to receive
							// the live playback state.
							if (!playlistsMatch || !itemMatches)
							{
								continue;
							}

							// The current row takes STREAMING or PLAYING while the service plays,
							// PAUSED while it is paused, and keeps its state otherwise.
							if (this.activity.audioService.isPlaying())
							{
								if (this.activity.audioService.isStreaming())
								{
									this.activity.cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
								}
								else
								{
									this.activity.cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
								}
								anythingChanged = true;
							}
							else if (this.activity.audioService.isPaused())
							{
								this.activity.cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
								anythingChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only the cached flags are reconciled; continue skips
					// rows that needed no change, so they do not set anythingChanged.
					int itemCount = this.activity.playlist.size();
					for (int i = 0; i < itemCount && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);

						if (item != null)
						{
							String fromUri = item.url;

							if (this.activity.cacheService.hasCacheItem(fromUri))
							{
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);

								if (cacheItem.cached)
								{
									if (!connected || !this.activity.isDownloaded(cacheItem.fileName))
									{
										this.activity.cacheService.setCached(fromUri, false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (connected && this.activity.isDownloaded(cacheItem.fileName))
									{
										this.activity.cacheService.setCached(fromUri, true);
									}
									else
									{
										this.activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
								}
								else
								{
									continue;
								}
								anythingChanged = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
			}
			return new Boolean(anythingChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task leaves the list as it is.
			boolean anythingChanged = ((Boolean)result).booleanValue();

			if (!this.isCancelled())
			{
				if (anythingChanged && this.activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * True only when the cache service is set, the name is non-empty and a file exists at the path
	 * the service builds for that name.
	 */
	private boolean isDownloaded(String fileName)
	{
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getFilePath(fileName)).exists();
	}

	// Carries the service's current track and state over to a reloaded playlist and hands it to the service
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist loadedPlaylist = this.audioService.getPlaylist();
			if (loadedPlaylist != null)
			{
				Playlist.prepareMerge();
				// If the service already holds exactly this screen's current list, only the player
				// state is copied. If it holds some other list that is not the same as the new
				// one, the merge stops and the service keeps its list.
				if (!loadedPlaylist.isIdenticalTo(this.playlist))
				{
					if (!loadedPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's index is kept when its item is still the one playing;
					// otherwise the playing item is looked up in the new list, first as an item
					// and then by URL. Example: the service at index 4 playing X, with X at index
					// 6 in the new list, gives 6. An index that is not valid in the new list is
					// not applied.
					int index = loadedPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			// The service gets the new list even when it had none before, and playerType is
			// reset to 0.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 0;
		}
	}

	/**
	 * Connection for the player service, used by the binds in onStart and playTrackAt.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is a LocalBinder holding a reference to the service; the null checks
			// below cover a reference that returns null.
			Audio372614.this.audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			Audio372614.this.serviceBound = true;

			refreshControls();

			// A service paused on this playlist gets the blinking time label back.
			if (Audio372614.this.audioService != null && isPlayingCurrentPlaylist()
					&& Audio372614.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (Audio372614.this.blinkController != null)
				{
					Audio372614.this.blinkController.start();
				}
			}

			if (Audio372614.this.playlist != null && Audio372614.this.audioService != null)
			{
				Playlist loadedPlaylist = Audio372614.this.audioService.getPlaylist();

				// A service with no tracks takes this playlist; one holding the same list becomes
				// the shared instance, so cursor and state changes made through either reference
				// land on one object.
				if (loadedPlaylist == null || loadedPlaylist.size() == 0)
				{
					Audio372614.this.audioService.setPlaylist(Audio372614.this.playlist);
					Audio372614.this.audioService.playerType = 0;
					Audio372614.this.audioService.setAutoResume(false);
				}
				else if (Audio372614.this.playlist.isSameAs(loadedPlaylist))
				{
					Audio372614.this.playlist = loadedPlaylist;
					Audio372614.this.audioService.playerType = 0;
					Audio372614.this.audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter)Audio372614.this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(loadedPlaylist);
					}
				}

				// Same auto-play rule as refreshAdapter, while a pending reload here starts track
				// 0 without checking the player state.
				if (Audio372614.this.autoPlayTrack >= 0)
				{
					if (Audio372614.this.audioService.isStopped() || (Audio372614.this.audioService.isPaused()
							&& !Audio372614.this.playlist.isSameAs(Audio372614.this.audioService.getPlaylist())))
					{
						Audio372614.this.playTrackAt(Audio372614.this.autoPlayTrack);
					}
					Audio372614.this.autoPlayTrack = -1;
					Audio372614.this.reloadPending = false;
				}
				else if (Audio372614.this.reloadPending)
				{
					Audio372614.this.playTrackAt(0);
					Audio372614.this.reloadPending = false;
				}
			}
			
			// The indicators follow the saved preferences, not the service's modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// bindRequested stays set, so onStop still calls unbindService.
			Audio372614.this.serviceBound = false;
		}
	};

	private LocalBroadcastManager broadcastManager;

	/**
	 * Connection for the cache service; on connect it sets the current file and loads this
	 * screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Audio372614.this.cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			Audio372614.this.cacheBound = true;
			Audio372614.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio372614.this.cacheService.loadCache("Audio372614_cache.dat"
					);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Audio372614.this.cacheBound = false;
			Audio372614.this.cacheListener = null;
		}
	};

	/**
	 * Dispatches the control buttons by view id.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			
			if (id == R.id.play)
			{
				// Play hands the service this playlist and its current row, or 0 when there is no
				// playlist, so this list plays even if the service held another.
				if (Audio372614.this.audioService != null)
				{
					Audio372614.this.audioService.setPlaylist(Audio372614.this.playlist);
					Audio372614.this.audioService.playerType = 0;

					Intent intent = new Intent(Audio372614.this.audioService.getPlayAction(),
							null,
							Audio372614.this,
							Audio372614.this.audioService.getClass());
					intent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX",
							Audio372614.this.playlist != null ? Audio372614.this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} 
			else
			{
				if (id == R.id.pause)
				{
					if (Audio372614.this.audioService != null)
					{
						startService(new Intent(Audio372614.this.audioService.getPauseAction(),
								null,
								Audio372614.this,
								Audio372614.this.audioService.getClass()));
					}
				} 
				else
				{
					if (id == R.id.stop)
					{
						if (Audio372614.this.audioService != null)
						{
							startService(new Intent(Audio372614.this.audioService.getStopAction(),
									null,
									Audio372614.this,
									Audio372614.this.audioService.getClass()));
						}
					} 
					else
					{
						if (id == R.id.prev)
						{
							// While the service holds this list, previous and next go to the
							// service; otherwise only the local cursor moves and the list is
							// redrawn to show it.
							if (isPlayingCurrentPlaylist())
							{
								startService(new Intent(Audio372614.this.audioService.getPreviousAction(),
										null,
										Audio372614.this,
										Audio372614.this.audioService.getClass()));
							} 
							else
							{
								if (Audio372614.this.playlist != null)
								{
									Audio372614.this.playlist.previous();

									RecyclerView.Adapter adapter = Audio372614.this.recyclerView.getAdapter();

									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(Audio372614.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} 
						else
						{
							if (id == R.id.next)
							{
								if (isPlayingCurrentPlaylist())
								{
									startService(new Intent(Audio372614.this.audioService.getNextAction(),
											null,
											Audio372614.this,
											Audio372614.this.audioService.getClass()));
								} 
								else
								{
									if (Audio372614.this.playlist != null)
									{
										Audio372614.this.playlist.next(Playlist.AdvanceReason.MANUAL);

										RecyclerView.Adapter adapter = Audio372614.this.recyclerView.getAdapter();

										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
									else
									{
										Toast.makeText(Audio372614.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} 
							else
							{
								if (id == R.id.indicator_shuffle)
								{
									// Shuffle flips between SEQUENTIAL and SHUFFLE based on the
									// saved mode, with a toast naming the result.
									if (getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
									{
										setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else if (id == R.id.indicator_repeat)
								{
									Playlist.RepeatMode repeatMode = getSavedRepeatMode();
									
									// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
									// each step with a toast naming the new mode.
									switch (repeatMode)
									{
									case OFF:
										setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
										break;
										
									case ONE_TRACK:
										setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
										break;
										
									case ALL_TRACKS:
										setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onTrackClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
		{
			return;
		}

		playTrackAt(index);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu with the action in the group id and the row index as the item id; the
	 * track info entry appears only when the row has an item, and the ringtone entry only on
	 * devices with telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		AudioItem item = null;

		if (this.playlist != null && this.playlist.isValidIndex(index))
		{
			item = this.playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the row position.
		int position = menuItem.getItemId();

		if (position == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(menuItem);
		}

		// The group id selects the action and the item id carries the row position, as set by
		// onCreateTrackContextMenu.
		switch (menuItem.getGroupId())
		{
			// Track info: the item is parked in pendingItem and dialog 3 is shown, and
			// onPrepareDialog(3) starts the fetch.
			case 6:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			// Ringtone: without write-settings access the system settings screen is offered first;
			// the group id doubles as the permission request code, and the notification and alarm
			// cases follow the same pattern.
			case 1:
				if (this.ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(1, position);
						return true;
					}
					else
					{
						requestWriteSettingsPermission(1, position);
						return true;
					}
				}
				break;

			case 2:
				if (this.notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(2, position);
						return true;
					}
					else
					{
						requestWriteSettingsPermission(2, position);
						return true;
					}
				}
				break;

			// Download with autoplay: the play intent carries the row, playlist id, manager prefix
			// and title, plus a PendingIntent that reloads the saved playlist file. Distinct
			// request ids keep these PendingIntents from matching earlier ones, since extras do
			// not count when PendingIntents are compared.
			case 11:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int requestId = RequestIdGenerator.next();
						Playlist playlist = this.playlist;
						String track = audioItem.title;
						final Intent playIntent = new Intent("com.rensalia.straykidsmypace.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_MANAGER_PREFIX", Audio372614_PlaylistManager.getActionPrefix());
						if (track != null && !track.isEmpty())
						{
							playIntent.putExtra("com.rensalia.straykidsmypace.extra.TITLE", track);
						}
						Intent intent = Audio372614_PlaylistManager.createLoadIntent(this,
								"Audio372614_playlist.json"
						);
						playIntent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestIdGenerator.next(),
										intent,
										0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingIntent != null)
						{
							if (this.cacheService != null)
							{
								// A bound cache service starts the download directly; otherwise
								// the same request goes as an intent to AudioCacheService.
								this.cacheService.startDownload(audioItem.url, false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("com.rensalia.straykidsmypace.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY", true);
								intent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventPrefix();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}

			// Queues a download without autoplay, skipping live streams and items that cannot be
			// downloaded.
			case 12:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (this.cacheService != null)
						{
							this.cacheService.queueDownload(audioItem.url);
						}
						else
						{
							Intent intent = new Intent("com.rensalia.straykidsmypace.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY", false);
							this.startService(intent);
						}
						return true;
					}
				}
				break;

			// Cancelling a download needs the bound cache service.
			case 13:
				if (this.playlist != null && this.cacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if (audioItem != null)
					{
						this.cacheService.cancelDownload(audioItem.url);
					}
					return true;
				}
				break;

			// Pause and stop act only when the row is the current track of a list the service
			// holds as the same one.
			case 16:
				if (this.audioService != null && this.playlist != null &&
						this.playlist.isSameAs(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(position))
				{
					this.audioService.playerType = 0;
					this.audioService.setAutoResume(false);

					Intent intent = new Intent(this.audioService.getPauseAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(intent);
					return true;
				}
				break;

			case 17:
				if (this.audioService != null && this.playlist != null &&
						this.playlist.isSameAs(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(position))
				{
					this.audioService.playerType = 0;
					this.audioService.setAutoResume(false);

					Intent intent = new Intent(this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass());
					this.startService(intent);
					return true;
				}
				break;

			// Restart from the beginning: the current row is sought to 0, and its stored position
			// is reset to 0 whenever the cache service is bound.
			case 18:
				if (this.audioService != null && this.playlist != null)
				{
					boolean update = false;

					if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position))
					{
						this.audioService.playerType = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null)
						{
							this.cacheService.savePosition(this.playlist.getUri(position), 0);
						}
						update = true;
					}
					else if (this.cacheService != null)
					{
						this.cacheService.savePosition(this.playlist.getUri(position), 0);
						update = true;
					}

					if (update)
					{
						RecyclerView.Adapter adapter =
								this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					return true;
				}
				break;

			// Removes the cached copy, directly or through an intent to AudioCacheService.
			case 19:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);

					if (audioItem != null)
					{
						if (this.cacheService != null)
						{
							this.cacheService.deleteCached(audioItem.url);
						}
						else
						{
							Intent intent = new Intent("com.rensalia.straykidsmypace.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI", audioItem.url);
							this.startService(intent);
						}
						return true;
					}
				}
				break;

			case 3:
				if (this.alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(3, position);
						return true;
					}
					else
					{
						requestWriteSettingsPermission(3, position);
						return true;
					}
				}
				break;

			// Both ids play the row.
			case 14:
			case 15:
			{
				playTrackAt(position);

				getEventPrefix();
				getActivityTitleForAnalytics();

				return true;
			}

			// Shares the row's description, falling back to the app name; toasts report a missing
			// playlist or item.
			case 4:
				if (this.shareEnabled)
				{
					String description = "";

					if (this.playlist != null)
					{
						AudioItem playlistTrack = this.playlist.getItem(position);
						if (playlistTrack != null)
						{
							description = this.buildTrackDescription(playlistTrack);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return true;
					}

					if (description.length() == 0)
					{
						description = getString(R.string.listening_to,
								AppNameHelper.getAppName(this, this.appNameResId));
					}

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");

					sendIntent.putExtra(Intent.EXTRA_TEXT, description);

					startActivity(sendIntent);
					return true;
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Cases that break out without acting still end here and report the selection as handled.
		return true;
	}

	/**
	 * Examples: title "T", artist "A" and year "Y" give "T (A, Y)". Album "B" alone gives "T (B)",
	 * and no details give "T". A web item's URI follows after a space, and with no title the URI
	 * is used alone. The result is wrapped in listening_to; with neither it is empty.
	 */
	private String buildTrackDescription(AudioItem audioItem)
	{
		String description = "";

		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					description += audioItem.title + " (";
					if (hasArtist)
					{
						description += artist;
						if (hasAlbum)
						{
							description += ", " + album;
						}
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							description += album;
							if (hasYear)
							{
								description += ", " + year;
							}
						}
						else if (hasYear)
						{
							description += year;
						}
					}
					description += ")";
				}
				else
				{
					description += audioItem.title;
				}

				if (audioItem.isUrl())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += audioItem.url;
				}
			}
			else
			{
				if (audioItem.url != null && audioItem.url.length() > 0)
				{
					description += audioItem.url;
				}
			}
		}
		return description.length() == 0 ? description : this.getString(R.string.listening_to, description);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the menu group ids and map to ringtone, notification and
		// alarm. pendingTrackIndex holds the row index.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending state is cleared whether or not permission was granted.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Checks the row and hands it to SetRingtoneService with the playlist folder and the
	 * RingtoneManager type. External storage must be mounted, live streams are refused, and the
	 * ringtone type needs telephony; each refusal shows a toast.
	 */
	private void setTrackAsRingtone(int index, int type)
	{
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState))
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (this.playlist != null)
		{
			if (this.playlist.isValidIndex(index))
			{
				audioItem = this.playlist.getItem(index);
			}

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int id = 0;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(id);
	}

	/**
	 * Records the pending action and row, then asks whether to open the write-settings screen; OK
	 * launches it with request code 50, which onActivityResult picks up, and cancel or dismissal
	 * clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Points the settings screen at this app's own package.
						settingsIntent.setData(Uri.parse("package:com.rensalia.straykidsmypace"));
						startActivityForResult(settingsIntent, 50);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio372614.this.pendingRequestCode = -1;
						Audio372614.this.pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				Audio372614.this.pendingRequestCode = -1;
				Audio372614.this.pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The result code is not checked; canWriteSettings is asked again, and on success the
		// stored request continues to the storage permission step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
				{
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Records the request, then asks for WRITE_EXTERNAL_STORAGE; the answer arrives in
	 * onRequestPermissionsResult under the same code 1, 2 or 3. When the permission is already
	 * granted, the track is set at once and the pending state cleared.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int index)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, a confirm dialog explains first
			// and its OK makes the request; Cancel clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio372614.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										Audio372614.this.pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio372614.this.pendingRequestCode = -1;
								Audio372614.this.pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						Audio372614.this.pendingRequestCode = -1;
						Audio372614.this.pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(this.getString(R.string.file_save_permission_request),
						listener,
						cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String messageText,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings()
	{
		// Write-settings access is a runtime grant from API 23 on; earlier versions are treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// True unless the device has no telephony
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager also counts as telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			{
				if ("com.rensalia.straykidsmypace.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Cached control views; onStop nulls seekBar and trackTitleView, and the setters look them up
	 * again on demand.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Brings the seek bar, time labels, title and buttons in line with the service when it holds
	 * this playlist, and resets them otherwise. The seek bar is looked up on each call, and
	 * nothing happens when the layout has none.
	 */
	private void refreshControls()
	{
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (this.seekBar != null)
		{
			if (this.audioService != null && isPlayingCurrentPlaylist())
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.isTrackLoaded())
				{
					// The bar uses the same units as getDuration and getCurrentPosition, which
					// also feed TimeFormatter.
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is refreshed from the service when no title view is cached,
					// nothing has been shown yet, or only the no_track text is showing.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
					{
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					String currentTimeText = null;
					int currentPosition = this.audioService.getCurrentPosition();
					// -1 means no position: the bar goes to 0 and the label reads 0:00. The total
					// time uses the same rule.
					if (currentPosition != -1)
					{
						this.seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormatter.format(currentPosition);
					}
					else
					{
						this.seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);

					int totalTime = this.audioService.getDuration();
					String totalTimeText = "0:00";
					if (totalTime != -1)
					{
						totalTimeText = TimeFormatter.format(totalTime);
					}
					setTotalTimeText(totalTimeText);

					if (this.audioService.isPlaying())
					{
						// Starts the once-a-second progress loop while playing; progressUpdater
						// reposts itself until playback stops.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service holds this playlist; the
						// time label follows the thumb either way.
						if (fromUser && Audio372614.this.audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								Audio372614.this.audioService.seekTo(progress);
							}
							Audio372614.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(Audio372614.this.audioService.isPlaying());
			}
			else
			{
				// Service absent or holding another playlist: everything resets to the no-track
				// look and the list is redrawn.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist isSameAs this one, whatever its playback state; false
	 * while unbound or without a playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (this.audioService == null || this.playlist == null)
		{
			return false;
		}
		else
		{
			return this.playlist.isSameAs(this.audioService.getPlaylist());
		}
	}

	/**
	 * Stops the blink and leaves the time label visible; does nothing until the time view has been
	 * looked up.
	 */
	private void stopTimeBlink()
	{
		if (this.blinkController != null && this.currentTimeView != null)
		{
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}
	
	/**
	 * For expandable playlists, resets the ad helper and, from the manager's last recorded status,
	 * re-expands on EXPANDED or reloads with a one-day max age on SAVED; any other status leaves
	 * the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (this.playlistExpandable)
		{
			AdHelper.reset();
			
			PlaylistStatus playlistStatus =
					Audio372614_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(24 * 60 * 60 * 1000L);
			}
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Starting colors until applyThemeColors sets them in onCreate.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int activeColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set on connection; bindRequested is set when a bind is issued and cleared in
	 * onStop, so onStop unbinds even before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context menu entries; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Reads REPEAT_MODE from the named preferences, defaulting to OFF; valueOf throws
	 * IllegalArgumentException for an unknown stored name. The playlist, service and OFF fallbacks
	 * apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
					sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.PlaybackOrder getSavedShuffleMode()
	{
		Playlist.PlaybackOrder playbackOrder = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			playbackOrder = Playlist.PlaybackOrder.valueOf(
					sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (playbackOrder == null)
		{
			if (this.playlist != null)
			{
				playbackOrder = this.playlist.playbackOrder;
			}
			else if (this.audioService != null)
			{
				playbackOrder = this.audioService.getPlaybackOrder();
			}
			else
			{
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * Applies the order to this playlist and to the service's playlist, reshuffling for SHUFFLE,
	 * then updates the indicator, stores PLAYLIST_MODE and shows the optional message. Switching
	 * to SEQUENTIAL does not reshuffle.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		Playlist loadedPlaylist = null;
		if (this.audioService != null)
		{
			loadedPlaylist = this.audioService.getPlaylist();
		}
		if (loadedPlaylist != null)
		{
			loadedPlaylist.playbackOrder = playbackOrder;
			boolean rebuildList = true;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
			{
				if (this.playlist != null)
				{
					// When hasSameOrder reports that the service's list matches this one, which
					// was just shuffled, it is not shuffled again.
					if (loadedPlaylist.hasSameOrder(this.playlist))
					{
						rebuildList = false;
					}
				}
				if (rebuildList)
				{
					loadedPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playbackOrder);

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Named preferences file for shuffle and repeat, separate from the activity preferences that
	 * hold listIndex.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
				"com.rensalia.straykidsmypace.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; started when the
	 * service is paused on this playlist and stopped by stopTimeBlink.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (Audio372614.this.currentTimeView != null)
			{
				Audio372614.this.currentTimeView.setVisibility(
						Audio372614.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio372614.this.blinkVisible = !Audio372614.this.blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	/**
	 * Handler on the thread that constructs the activity; the info fallbacks and showTrackInfo
	 * post through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Applies the service's broadcasts to the controls; every one is ignored while the service
	 * holds another playlist.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.rensalia.straykidsmypace.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.rensalia.straykidsmypace.extra.STATE");
				intent.getIntExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
				// Paused shows play and starts the blink; Stopped resets bar, time, buttons and
				// blink and blanks a real title; Preparing shows the new title with the pause
				// button and zeroed time; Playing runs refreshControls, which also restarts the
				// progress loop. The list is redrawn after each state.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Paused:
						Audio372614.this.updatePlayPauseButtons(false);
						if (Audio372614.this.blinkController != null)
						{
							Audio372614.this.blinkController.start();
						}
						break;

					case Stopped:
						if (Audio372614.this.seekBar == null)
						{
							Audio372614.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (Audio372614.this.seekBar != null)
						{
							Audio372614.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (Audio372614.this.audioService != null)
						{
							setTrackTitle(Audio372614.this.audioService.getNowPlayingText());
						}
						Audio372614.this.updatePlayPauseButtons(true);
						Audio372614.this.stopTimeBlink();
						if (Audio372614.this.seekBar != null)
						{
							Audio372614.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						Audio372614.this.refreshControls();
						updatePlayPauseButtons(true);
						Audio372614.this.stopTimeBlink();
						break;
				}
				
				RecyclerView.Adapter adapter = Audio372614.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.rensalia.straykidsmypace.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio372614.this.seekBar != null)
				{
					int position = intent.getIntExtra("com.rensalia.straykidsmypace.extra.SEEK_POSITION", 0);
					Audio372614.this.seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.rensalia.straykidsmypace.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra(
						"com.rensalia.straykidsmypace.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty one arriving while the service is
				// stopped and a real title is showing blanks the title instead.
				if (text == null || text.length() == 0)
				{
					text = Audio372614.this.getString(R.string.no_track);
				}
				else
				{
					if (Audio372614.this.audioService != null &&
							Audio372614.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
							Audio372614.this.statusText != null &&
							!Audio372614.this.statusText.equals(Audio372614.this.getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.rensalia.straykidsmypace.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.rensalia.straykidsmypace.broadcast.ERROR".equals(action))
			{
				// Errors replace the track title when the broadcast carries a message.
				String text = intent.getStringExtra("com.rensalia.straykidsmypace.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Copies the service position to the bar and label, then reposts itself after 1000 ms while
	 * the service is still playing, so a pause or stop ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (Audio372614.this.audioService != null)
			{
				if (Audio372614.this.seekBar != null)
				{
					int currentPosition = Audio372614.this.audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						Audio372614.this.seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						Audio372614.this.seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					if (Audio372614.this.audioService.isPlaying())
					{
						Audio372614.this.seekBar.postDelayed(progressUpdater,
								1000);
					}
				}
			}
		}
	};

	/**
	 * Shows pause only when playing is true and the service holds this playlist, and play
	 * otherwise; when both buttons exist, exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlayingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (isPlayingCurrentPlaylist)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (isPlayingCurrentPlaylist)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sends the mode to the service and this playlist, updates the indicator, stores REPEAT_MODE
	 * and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
	 * normalColor, and ALL_TRACKS the plain icon in normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in activeColor; SHUFFLE keeps the current drawable and only
	 * switches it to normalColor.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			switch (playbackOrder)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SHUFFLE:
					shuffleButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Receives the manager's results and installs the playlist they deliver.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needsUpdate is decided against the old playlist: true when the service is bound
				// and holds no list or the same list as before, false when it holds something
				// else.
				boolean needsUpdate = true;
				if (Audio372614.this.audioService == null
						|| (Audio372614.this.audioService.getPlaylist() != null
						&& !Audio372614.this.audioService.getPlaylist().isSameAs(Audio372614.this.playlist)))
				{
					needsUpdate = false;
				}
				Playlist.RepeatMode repeatMode = Audio372614.this.getSavedRepeatMode();
				Playlist.PlaybackOrder playbackOrder = Audio372614.this.getSavedShuffleMode();
				// The list comes from the manager's static slot, not the intent; the saved shuffle
				// and repeat modes replace whatever it carried before it is merged with the
				// service's state.
				Playlist newPlaylist = Audio372614_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					Audio372614.this.playlist = newPlaylist;
					Audio372614.this.playlist.repeatMode = repeatMode;
					Audio372614.this.playlist.playbackOrder = playbackOrder;
					Audio372614.this.mergePlaylist(Audio372614.this.playlist);
					// refreshAdapter may start a pending auto-play now that a list exists.
					Audio372614.this.refreshAdapter();

					Audio372614.this.updateShuffleIndicator(Audio372614.this.getSavedShuffleMode());
					Audio372614.this.updateRepeatIndicator(Audio372614.this.getSavedRepeatMode());

					// The loaded list is written back to the JSON file.
					Audio372614.this.savePlaylist();

					if (needsUpdate)
					{
						Audio372614.this.audioService.setPlaylist(Audio372614.this.playlist);
						Audio372614.this.audioService.playerType = 0;
					}

					Audio372614.this.refreshControls();

					if (Audio372614.this.audioService != null && isPlayingCurrentPlaylist()
							&& Audio372614.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (Audio372614.this.blinkController != null)
						{
							Audio372614.this.blinkController.start();
						}
					}
				}
			}
			else if ("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needsUpdate = true;
				if (Audio372614.this.audioService == null
						|| (Audio372614.this.audioService.getPlaylist() != null
						&& !Audio372614.this.audioService.getPlaylist().isSameAs(Audio372614.this.playlist)))
				{
					needsUpdate = false;
				}
				Playlist.RepeatMode repeatMode = Audio372614.this.getSavedRepeatMode();
				Playlist.PlaybackOrder playbackOrder = Audio372614.this.getSavedShuffleMode();
				Playlist newPlaylist = Audio372614_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					Audio372614.this.playlist = newPlaylist;
					Audio372614.this.playlist.repeatMode = repeatMode;
					Audio372614.this.playlist.playbackOrder = playbackOrder;
					Audio372614.this.mergePlaylist(Audio372614.this.playlist);
					Audio372614.this.refreshAdapter();

					Audio372614.this.updateShuffleIndicator(Audio372614.this.getSavedShuffleMode());
					Audio372614.this.updateRepeatIndicator(Audio372614.this.getSavedRepeatMode());

					// Not saved here, because the expand request already asked the manager to save
					// after expanding.
					if (needsUpdate)
					{
						Audio372614.this.audioService.setPlaylist(Audio372614.this.playlist);
						Audio372614.this.audioService.playerType = 0;
					}
				}
				
				// The spinner goes away even when no playlist was delivered.
				hideRefreshAction();
			}
			else if ("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.rensalia.straykidsmypace.Audio372614.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusCode = intent.getStringExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					// Only ERROR_EXPANDING has an effect: it removes the spinner started by
					// expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status)
					{
						case ERROR_LOADING:
							break;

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
}
