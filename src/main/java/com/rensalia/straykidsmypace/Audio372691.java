/*
 * Shows one audio playlist with playback controls and drives playback through a bound
 * AudioService. The list is built from resource arrays or, when it is expandable, requested from
 * Audio372691_PlaylistManager. That manager replies with local broadcasts, which
 * PlaylistManagerReceiver turns into a new value of the shared playlist field. onStart binds the
 * service and registers three local receivers; onStop saves, unbinds and unregisters them, so
 * player broadcasts reach the UI only between the two. Ringtone actions pass a write-settings step
 * and a storage permission step, carried by pendingRequestCode and pendingTrackIndex, before
 * SetRingtoneService starts. Track info comes from background tasks whose callbacks fill the
 * trackInfo fields and open a managed dialog.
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

public class Audio372691 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean initialized = true;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Returns the shared checker's answer for this activity and the key "material".
		return parentChecker.isReachable(Audio372691.this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before any view lookup below.
		super.onCreate(savedInstanceState);

		// Kept in a field because onStart and onStop register and unregister all three receivers
		// through it, and onCreate always runs before onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio372691_activity_title);

		// The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
		// inflated view keeps the id its own layout gives it. If inflation yields nothing, the
		// stub is hidden instead.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields, because updatePlayPauseButtons toggles
		// their visibility on every state change. They may already have been looked up there.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// The previous, next, shuffle and repeat buttons are not cached. Their clicks go to
		// onClick, and the indicator images are looked up again by id whenever they are
		// recoloured.
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// There is no null check here, so the layout must contain R.id.recycler. Later code calls
		// recyclerView.getAdapter() directly.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name has not been resolved yet.
		if (appNameResId == -1) {
			appNameResId = AppNameHelper.getAppNameResId(this);
		}

		// True when the saved state shows the track info dialog was open, or a track info fetch
		// was still pending when the activity was torn down.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState, spelling included.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as restoring. The saved playlist is then loaded with a
			// maximum age of 0 below, instead of the 24-hour limit.
			if (gettingTrackInfoItem != null) {
				restoringTrackInfo = true;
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
				// Going through setTrackTitle restores the title text in the view as well as in
				// statusText.
				setTrackTitle(statusText);
			}

			// A refresh spinner that was running is started again by onCreateOptionsMenu, once the
			// refresh menu item exists.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// When the extra is absent, autoPlayTrack is -1, which means no automatic start.
			// refreshPlaylistView or onServiceConnected uses a value of 0 or more once, then
			// resets it to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		reloadPending = false;
		// Only when the manager is not already busy does this activity decide how to obtain the
		// list. Otherwise it waits for the broadcast that the running job will send.
		if (!Audio372691_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the list is expandable depends only on the track type and track file arrays.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio372691_track_types, R.array.Audio372691_track_files);
			if (playlistExpandable) {
				// needRefresh keeps the refresh entry in the options menu, so the user can rebuild
				// an expandable list.
				needRefresh = true;
				// While track info is being shown or restored, accept the saved playlist at any age.
				long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ?
					86400000L : 0L;
				// The LOAD request is answered by PLAYLIST_LOADED, or by PLAYLIST_NOT_LOADED,
				// which makes the receiver call expandPlaylist. Example: 86400000 ms is 24 hours,
				// so a saved list older than a day should be rejected; 0 is used while track info
				// is involved.
				loadPlaylist(maxAgeMillis);
			} else {
				// A list that is not expandable is built at once from the four resource arrays.
				// Shuffle and repeat modes come from the stored preferences. The path matches the
				// one expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio372691/playlist_840592_681005_372691";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio372691_track_files,
					R.array.Audio372691_track_titles, R.array.Audio372691_track_descriptions,
					R.array.Audio372691_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.playbackOrder = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				// The class name is the playlist id, the same value expandPlaylist gives its list.
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes these flags. After a restart, the values read from the
			// bundle above stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio372691_track_types,
					R.array.Audio372691_track_files);
				needRefresh = playlistExpandable;
			}
			// While an expand job is running, the spinner is shown. PLAYLIST_EXPANDED, or an ERROR
			// broadcast with ERROR_EXPANDING, stops it.
			if (Audio372691_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// While this activity is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}

		// -1 tells applyToolbarColors to take the icon colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to AudioService broadcasts. It is registered in onStart and unregistered in onStop,
	 * so the UI only follows the player while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is working on this activity's
			// playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.rensalia.straykidsmypace.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.rensalia.straykidsmypace.extra.STATE");
				intent.getIntExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws if the state extra is missing or is not a PlaybackState
				// name, so senders must always include a valid name.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// While preparing, the control already shows pause and the progress is zeroed,
				// before the track's duration is known.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped clears the title, but a title that already reads no_track is kept as it
				// is.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Paused makes the current time blink, through blinkTimer.
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				// refreshPlayerUi reads the duration and position again and restarts the
				// once-a-second progress updates.
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				default:
					break;
				}

				// The list is redrawn after any state change, so the rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.rensalia.straykidsmypace.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same unit as the seek bar maximum, which refreshPlayerUi
				// sets from the service's duration.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.rensalia.straykidsmypace.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.rensalia.straykidsmypace.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.rensalia.straykidsmypace.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text that arrives while the service
				// is stopped and the title shows something else is blanked, which matches the
				// Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.rensalia.straykidsmypace.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.rensalia.straykidsmypace.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a missing message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.rensalia.straykidsmypace.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService actions; neither action changes any
	 * state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.rensalia.straykidsmypace.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies to the LOAD, EXPAND and SAVE requests sent by this activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so the service's list is
				// compared with the old local list. A service with no list counts as a match.
				boolean playlistsMatch = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				// The modes come from the stored preferences, so a loaded list follows the user's
				// current settings rather than the ones it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				// The manager passes the list through its static current-playlist slot, not
				// through intent extras.
				Playlist playlistCopy = Audio372691_PlaylistManager.getCurrentPlaylist();
				if (playlistCopy != null) {
					playlist = playlistCopy;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					// replacePlaylist may hand the list to the service and carry its current track
					// over. The explicit setPlaylist below then covers a service that had no list.
					replacePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Saving straight after the load writes the list back with the current shuffle
					// and repeat modes.
					savePlaylistFile();
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved file exists, the list is rebuilt from resources by an
				// EXPAND request.
				expandPlaylist();
			} else if ("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, without a save, because expandPlaylist already
				// asked the manager to save after expanding. The spinner stops even if no list was
				// delivered.
				boolean playlistsMatch = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist playlistCopy = Audio372691_PlaylistManager.getCurrentPlaylist();
				if (playlistCopy != null) {
					playlist = playlistCopy;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					replacePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws on an unknown status name. Only expand errors stop the
					// spinner; save and load errors change nothing.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist first. Later broadcasts then pass
					// isPlayingThisPlaylist, and the play intent's track index, the current index
					// or 0 without a list, refers to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio372691.this,
						audioService.getClass());
					intent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
						Audio372691.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
						Audio372691.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, the service moves to the previous track.
				// Otherwise only the local cursor moves and the list is redrawn; nothing starts
				// playing.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
						Audio372691.this, audioService.getClass()));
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
				// Same rule as previous: without this list in the service, next only moves the
				// local cursor, with MANUAL as the reason.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
						Audio372691.this, audioService.getClass()));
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
				// Toggles between sequential and shuffle. setShuffleMode reshuffles, stores the
				// mode and shows the toast.
				Playlist.PlaybackOrder currentMode = getShuffleMode();
				if (currentMode == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
				// naming each new mode.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onTrackClick(int index) {
		// A click on the list item starts the track.
		if (index < 0) {
			return;
		}
		// playTrackAt moves the cursor and asks the service to play that index.
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem track = playlist.getItem(index);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices that isCellularNetwork treats as phones.
		if (ringtoneMenuEnabled && isCellularNetwork()) {
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Resolved lazily in onCreate, and used for the share text that names the app.
	 */
	int appNameResId = -1;
	/**
	 * These hold a ringtone request across the rationale dialog, the permission prompt and the
	 * settings screen; -1 means no request is pending. Every path that ends the request resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Codes 1 to 3 serve as permission request codes and also choose the ringtone type in
	 * requestStoragePermissionThen and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// The item id holds the track index set in onCreateTrackContextMenu, so -1 marks an entry
		// that did not come from that menu.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// Menu groups: 1-4 ringtone, notification sound, alarm sound and share; 6 track info;
		// 11-19 playback and cache commands.
		switch (item.getGroupId()) {
		// Setting a ringtone needs the system write-settings permission before the storage
		// permission. When write access is missing, the settings screen comes first, and
		// onActivityResult continues the request.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThen(PERMISSION_REQUEST_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThen(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThen(PERMISSION_REQUEST_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
				}
			}
			break;
		case 4:
			// buildNowPlayingText already wraps its text in listening_to. An empty result falls
			// back to listening_to with the app name.
			if (shareMenuEnabled) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						String text = buildNowPlayingText(track);
						String content = text.length() == 0 ?
							getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId)) : text;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, content);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// The item is stored before showDialog, because onPrepareDialog reads gettingTrackInfoItem
		// to choose and start the metadata fetch.
		case 6:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					track.type.isLiveStream();
					gettingTrackInfoItem = track;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		// Groups 14 and 15 both play the chosen track.
		case 14:
		case 15:
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Group 11 downloads the track and plays it afterwards. Live streams and tracks that
		// cannot be downloaded fall through to the final return true without doing anything.
		case 11:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Separate request ids from the generator keep the two PendingIntents
					// distinct. PendingIntents with the same request code and equal intents would
					// be reused by the system.
					int requestId = RequestIdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = track.title;
					intent = new Intent("com.rensalia.straykidsmypace.audio.action.PLAY", null, this,
						AudioService.class);
					intent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX", index);
					intent.putExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						intent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_MANAGER_PREFIX",
						Audio372691_PlaylistManager.getKeyPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.rensalia.straykidsmypace.extra.TITLE", title);
					}
					// The manager's load intent for the same playlist file is attached as a
					// PendingIntent.
					Intent loadIntent = Audio372691_PlaylistManager.createLoadIntent(this,
						"Audio372691_playlist.json");
					intent.putExtra("com.rensalia.straykidsmypace.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
					if (playIntent != null) {
						// A bound cache service is called directly. Without one, a DOWNLOAD intent
						// carries the URI, AUTOPLAY set to true and the play PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(track.url, false, true, playIntent);
						} else {
							intent = new Intent("com.rensalia.straykidsmypace.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI", track.url);
							intent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY", true);
							intent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
					return true;
				}
			}
			break;
		// Pause, and stop below, apply only to the track the service is currently on in this same
		// playlist. Auto-resume is switched off first.
		case 16:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, Audio372691.this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, Audio372691.this, audioService.getClass()));
			}
			break;
		// Rewinding the current track seeks the player to 0 and also resets the saved cache
		// position. For any other track, only the saved position is reset, and only when the cache
		// service is bound.
		case 18:
			if (audioService != null && playlist != null) {
				boolean handled = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.savePosition(playlist.getUri(index), 0);
					}
					handled = true;
				} else if (audioCacheService != null) {
					audioCacheService.savePosition(playlist.getUri(index), 0);
					handled = true;
				}
				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Group 12 queues a download without autoplay, under the same live-stream and downloadable
		// checks as group 11.
		case 12:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(track.url);
					} else {
						intent = new Intent("com.rensalia.straykidsmypace.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI", track.url);
						intent.putExtra("com.rensalia.straykidsmypace.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; without one nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					audioCacheService.cancelDownload(track.url);
				}
			}
			break;
		// Deleting the cached copy goes to the bound service directly, or otherwise to a DELETE
		// intent.
		case 19:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(track.url);
					} else {
						intent = new Intent("com.rensalia.straykidsmypace.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.rensalia.straykidsmypace.extra.FROM_URI", track.url);
						startService(intent);
					}
					return true;
				}
			}
			break;
		// Groups not handled here go to the base class.
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * True when there is no TelephonyManager or the phone type is not NONE. Only a device that
	 * reports PHONE_TYPE_NONE, such as a tablet with no radio, gets false.
	 */
	private boolean isCellularNetwork() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shareVisible is set, the share item is pinned to the toolbar with an icon.
		// Otherwise it is removed from the menu.
		if (shareVisible) {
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
		// The refresh item exists only for expandable lists. It is kept in refreshMenuItem so the
		// spinner can be attached to it, and a start request that came before the menu existed is
		// carried out now.
		if (needRefresh) {
			// Remember the menu item so you can start or stop the animation.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument overload decides the return value.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, so the checked shuffle and repeat entries always match
		// the stored preferences.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaybackOrder order = getShuffleMode();
				MenuItem shuffleMenuItem = subMenu.findItem(order == Playlist.PlaybackOrder.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
				default: break;
				}
				MenuItem repeatMenuItem = subMenu.findItem(menuId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// handled starts as true. Cases that set it to false also let the base class see the item.
		boolean handled = true;

		switch (itemId) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
					Audio372691.this, audioService.getClass()));
			}
			break;
		// The shuffle entries change the mode without a toast and still leave handled false, so
		// the base class is also asked.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			handled = false;
			break;
		// Each repeat entry needs a playlist; without one, the base class is asked instead.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh: {
			// The scroll position and player state are saved before the list is rebuilt.
			// refreshPlaylistView scrolls back to the saved position.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.share: {
			// The text is built in this order of preference: the service's now-playing text plus
			// the item URL, then the local current item, then listening_to with the app name.
			// Example: title "X" and a URL item give listening_to("X") followed by a space and the
			// URL.
			String content = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					content = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (content.length() > 0) {
						content += " ";
					}
					content += currentItem.url;
				}
			} else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
				content = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (content.length() == 0) {
				content = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(intent);
			break;
		}
		default:
			handled = false;
			break;
		}

		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; the next onPause
		// clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio372691_activity_title);
	}

	private void savePlaybackState() {
		// Without a layout manager, nothing is saved.
		if (layoutManager == null) {
			return;
		}
		// The first fully visible row is saved; when none is fully visible, -1 is turned into 0.
		// refreshPlaylistView later scrolls back to it.
		int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleIndex == -1) {
			firstVisibleIndex = 0;
		}
		// These are activity-private preferences, separate from the named file that getPrefs uses
		// for the modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);
				if (playlist != null) {
					// The player state and the current index are written only when a list exists.
					// commit writes synchronously before returning.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
                editor.commit();
            }
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The permission is checked again here rather than read from resultCode. With access
		// granted, the pending request moves on to the storage permission step; otherwise it is
		// dropped.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionThen(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground always saves the scroll position and player state.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Both flags guard the call, so a bind already in progress or already done is never
		// requested twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running. The result arrives in
			// audioConnection.onServiceConnected.
			Intent intent = new Intent("com.rensalia.straykidsmypace.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rensalia.straykidsmypace.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and resets the field, so the pairs stay balanced.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.rensalia.straykidsmypace.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.rensalia.straykidsmypace.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.rensalia.straykidsmypace.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.rensalia.straykidsmypace.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.rensalia.straykidsmypace.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.rensalia.straykidsmypace.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter(
				"com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}

		// This shows the current player state, if any. Once the bind completes, onServiceConnected
		// calls it again.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is written out on stop, unless the manager is still saving or
		// expanding.
		if (playlistExpandable && !Audio372691_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbindService is also called while a bind is only pending, because bindService has
		// already registered the connection.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
        // Dropping the cached views makes the next setTrackTitle and refreshPlayerUi look them up
        // again. refreshPlayerUi also treats a null titleView as a reason to rewrite the title.
        titleView = null;
        seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case GETTING_TRACK_INFO_DIALOG: {
			// Indeterminate progress dialog shown while metadata is fetched. Cancelling it cancels
			// the task and forgets the pending item.
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
                    // Only a running task is cancelled. Without one, the dialog just closes.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
				}
			});
			return d;
		}
		case TRACK_INFO_DIALOG: {
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView, so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
							.setCancelable(true)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int whichButton) {
										// Closing the dialog with OK or by cancelling clears
										// showingTrackInfo, so a restart does not restore the
										// dialog's fields.
										showingTrackInfo = false;
									}
								})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
							.create();
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// The views are filled only while showingTrackInfo is set, from the trackInfo fields
			// the callbacks wrote.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title_text != null) {
					// An empty or null title shows track_has_no_title instead.
					title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// The heading, divider line and text of each optional section are shown or hidden
				// together. Example: an empty artist hides all three artist views.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_text != null) {
						artist_text.setText(trackInfoArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (artist_text != null) {
						artist_text.setVisibility(View.GONE);
					}
				}

				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (album_heading != null) {
						album_heading.setVisibility(View.VISIBLE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.VISIBLE);
					}
					if (album_text != null) {
						album_text.setText(trackInfoAlbum);
						album_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (album_heading != null) {
						album_heading.setVisibility(View.GONE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.GONE);
					}
					if (album_text != null) {
						album_text.setVisibility(View.GONE);
					}
				}

				View year_heading = trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (year_heading != null) {
						year_heading.setVisibility(View.VISIBLE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.VISIBLE);
					}
					if (year_text != null) {
						year_text.setText(trackInfoYear);
						year_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (year_heading != null) {
						year_heading.setVisibility(View.GONE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.GONE);
					}
					if (year_text != null) {
						year_text.setVisibility(View.GONE);
					}
				}

				View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.VISIBLE);
					}
					if (shoutcast_text != null) {
						shoutcast_text.setText(trackInfoShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.GONE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.GONE);
					}
					if (shoutcast_text != null) {
						shoutcast_text.setVisibility(View.GONE);
					}
				}

				View description_heading = trackInfoView.findViewById(R.id.description_heading);
				View description_line = trackInfoView.findViewById(R.id.description_line);
				TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (description_heading != null) {
						description_heading.setVisibility(View.VISIBLE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.VISIBLE);
					}
					if (description_text != null) {
						description_text.setText(trackInfoDescription);
						description_text.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll happens after layout. It restores the position
							// saved in onSaveInstanceState, or 0, the value every callback sets
							// for a fresh dialog.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (description_heading != null) {
						description_heading.setVisibility(View.GONE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.GONE);
					}
					if (description_text != null) {
						description_text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// After a restart, the saved pending item reaches this point again and restarts its
			// fetch.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// A live stream's remote metadata is fetched only when its URL differs from the
				// last one that failed. A repeat of that URL shows the dialog at once, with empty
				// metadata.
				if (item.type.isLiveStream()) {
					if (isNewErrorHtml(item.url)) {
						gettingTrackInfoItem = item;
						RemoteMetadataTask.DownloadCallback listener = new RemoteInfoCallback(this, item);
						RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
						trackInfoTask = remoteMetadataTask;
						remoteMetadataTask.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				gettingTrackInfoItem = item;
				TrackInfoCallback listener = new LocalInfoCallback(this, item);
				// An asset is opened under the playlist folder. Example: folder "music" and url
				// "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
				if (item.isAsset()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
					trackInfoTask = assetMetadataTask;
					try {
						String filename = item.url;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new ItemInfoFallback(this, item));
						}
						return;
					}
				}
				// All other items have their metadata read from the stream at their URL.
				StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
				trackInfoTask = streamMetadataTask;
				streamMetadataTask.execute(new String[]{item.url});
			} else {
				// With no pending item, the progress dialog is removed and a toast explains that
				// no info is available.
				if (handler != null) {
					handler.post(new NoTrackInfoNotice(this));
				}
			}
		}
	}

	/**
	 * A static nested class that holds the activity explicitly. It receives the outcome of the
	 * remote metadata fetch for one live-stream item.
	 */
	private static final class RemoteInfoCallback implements RemoteMetadataTask.DownloadCallback {
		final Audio372691 activity;
		final AudioItem item;

		RemoteInfoCallback(Audio372691 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onDownloadComplete(DownloadResult result) {
			// showTrackInfo posts the dialog work to the activity's handler.
			activity.showTrackInfo(item, result);
		}

		@Override
		public final void onDownloadFailed(String url, int failureCode) {
			// Only failure codes -3 and -1 keep the url; other codes are ignored.
			switch(failureCode) {
			case -3: 
			case -1: 
				// lastErrorHtml is volatile, so a write from another thread is seen by the UI
				// thread. The next track info request for this URL then skips the remote fetch.
				activity.lastErrorHtml = url;
				break;
			}
		}
	}

	/**
	 * Fills the track info fields for one item and shows the track info dialog.
	 */
	private static final class LocalInfoCallback implements TrackInfoCallback {
		final Audio372691 activity;
		final AudioItem item;

		LocalInfoCallback(Audio372691 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// The progress dialog and the pending fetch state are cleared before the fields are
			// filled, so a restart after this point does not start the fetch again.
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
			activity.trackInfoTask = null;
			activity.gettingTrackInfoItem = null;
			activity.stopTitleBlink();
			activity.trackInfoTitle = item.title;
			// A null result clears artist, album and year to empty strings, which hides those
			// sections in onPrepareDialog.
			if(trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// onPrepareDialog fills the view from these fields when the dialog opens.
			activity.showingTrackInfo = true;
			activity.trackInfoScrollY = 0;
			activity.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Used when an asset file cannot be opened. Its dialog carries only the item's own title and
	 * description.
	 */
	private static final class ItemInfoFallback implements Runnable {
		final Audio372691 activity;
		final AudioItem item;

		ItemInfoFallback(Audio372691 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
			activity.stopTitleBlink();
			// The scroll position is reset first; the fields are filled below.
			activity.trackInfoScrollY = 0;
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item.
	 */
	private static final class NoTrackInfoNotice implements Runnable {
		final Audio372691 activity;

		NoTrackInfoNotice(Audio372691 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// The progress dialog is removed before the toast.
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * False for a null URL, or for the URL stored in lastErrorHtml. Example: with lastErrorHtml
     * "x", the URL "x" gives false and "y" gives true.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastErrorHtml);
    }

    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        // The pending state is cleared right away on the calling thread. The dialog work is posted
        // to the handler, which was created on the UI thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Example: item title "Radio" with song title "Live set" gives "Radio", two line separators,
     * then "Live set". Without metadata, or with the object DownloadResult.empty() returns, the
     * title is the item title alone and the server block is empty. A status of 0 reads as
     * offline.
     */
    private void setTrackInfo(AudioItem item, DownloadResult metadata) {
        String shoutcast;
        // The comparison with DownloadResult.empty() is by reference, so only that exact object
        // counts as no metadata.
        if (metadata != null && metadata != DownloadResult.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                item.title + nl + nl + metadata.getSongTitle() : item.title;
            // The server block has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)) + nl +
                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared for remote items.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	/**
	 * Hands a freshly loaded playlist to the service and keeps the service's current track where
	 * it can be found. Nothing happens without a bound service or with a null list. Callers have
	 * already stored the loaded list in the playlist field, so the isIdenticalTo check below compares
	 * against that field.
	 */
	private void replacePlaylist(Playlist loadedPlaylist) {
		if (audioService == null || loadedPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepareMerge();
			// When the service already holds a list identical to the local one, the current track
			// is not searched for. The player state is still copied and the list handed over.
			if (!servicePlaylist.isIdenticalTo(playlist)) {
				// A service working on some other playlist keeps it; the loaded list is not handed
				// over.
				if (!servicePlaylist.isSameAs(loadedPlaylist)) {
					return;
				}
				// Carry the service's current track over to the loaded playlist.
				int currentTrackIndex = servicePlaylist.getCurrentIndex();
				// Example: the service is at index 3, but the item there is no longer the
				// service's current item. That item is looked up in the loaded list, first as an
				// item and then by URL. If neither finds it, the index is -1 and the loaded list
				// keeps its own cursor.
				if (currentTrackIndex == -1 ||
					!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null) {
						currentTrackIndex = loadedPlaylist.indexOf(nowPlayingItem);
						if (currentTrackIndex == -1) {
							currentTrackIndex = loadedPlaylist.indexOfUrl(nowPlayingItem.url);
						}
					} else {
						currentTrackIndex = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
					loadedPlaylist.setCurrentIndex(currentTrackIndex);
				}
			}
			// The loaded list takes the service's playback state, so the UI keeps showing the
			// correct state.
			loadedPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 0;
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.action.SAVE", null, this,
			Audio372691_PlaylistManager.class);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", "Audio372691_playlist.json");
		// The list travels through the manager's static slot, which is set before the SAVE intent
		// is sent. The intent carries only the file name.
		Audio372691_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// Without a service on this playlist, the controls show an idle player: disabled seek bar,
		// 0:00 times, play button and the no_track title.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.isTrackLoaded()) {
			seekBar.setMax(audioService.getDuration());
			// The title is overwritten only when no title view is cached, no status text exists,
			// or it reads no_track. An error message already on screen stays.
			if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			String timeText = "0:00";
			// -1 from the service means the position is unknown; the bar then shows 0 and the time
			// 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				timeText = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTimeText(timeText);
			timeText = "0:00";
			int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				timeText = TimeFormatter.format(totalTime);
			}
			setTotalTimeText(timeText);
			if (audioService.isPlaying()) {
				// While playing, the progress updates are restarted and then repeat each second.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are acted on. A drag seeks the player only when it is on this
				// playlist, but the time label follows the thumb in both cases.
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
		});

		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the bar and time once a second. It stops rescheduling itself as soon as the service
	 * is no longer playing or the seek bar reference is gone.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int playProgress = audioService.getCurrentPosition();
				if (playProgress != -1) {
					seekBar.setProgress(playProgress);
					setCurrentTimeText(TimeFormatter.format(playProgress));
				} else {
					seekBar.setProgress(playProgress);
					setCurrentTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list, the manager's last status decides what happens: a list still
		// marked EXPANDED is expanded again, and a SAVED one is loaded under the 24-hour age
		// limit.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio372691_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
		// -1 means no background colour was found; the controls bar then keeps its colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primaryTextColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch is running; onCreate treats its presence as
		// restoring track info.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is shown. Otherwise the
		// key is not written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void applyToolbarColors(int primaryTextColor) {
		// -1 means: take the text color from the toolbar theme.
		if (primaryTextColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryTextColor = ThemeUtils.getIconColor(ThemeUtils.getThemeContext(this, toolbarTheme));
				accentColor = primaryTextColor;
			}
		} else {
			accentColor = primaryTextColor;
		}
		// inactiveColor equals accentColor unless the toolbar theme supplies a secondary icon
		// colour.
		inactiveColor = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemeContext(this, toolbarTheme), accentColor);
		}

		ImageView image;
		TextView text;

		// The transport controls and the time and title texts use accentColor. The shuffle and
		// repeat indicators start with inactiveColor until their update methods recolour them.
		image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

    private void requestStoragePermissionThen(int requestCode, int trackIndex) {
        // The pending values are stored first, because the rationale dialog listener and
        // onRequestPermissionsResult read them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // See if user has previously denied the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingRequestCode, which still
                                // holds the value stored above.
                                ActivityCompat.requestPermissions(Audio372691.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // Ask for permission now.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // The checks run in this order, each with its own toast: external storage mounted, a
        // playlist, a valid item, not a live stream, and for a ringtone a phone-capable device.
        // Only then is SetRingtoneService started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.rensalia.straykidsmypace.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        // Maps alarm, ringtone and notification types to their display names; any other type
        // throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        boolean succeeded;
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            // Success means the first result is PERMISSION_GRANTED; an empty result array, such as
            // an interrupted prompt, counts as refused.
            succeeded = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (succeeded) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            succeeded = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (succeeded) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_ALARM_SOUND:
            succeeded = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (succeeded) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so access is assumed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings screen for this package. Its result
                        // comes back to onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rensalia.straykidsmypace"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

	private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.action.LOAD", null,
            this, Audio372691_PlaylistManager.class);
        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", "Audio372691_playlist.json");
        intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, so the listeners passed in must branch on which.
		// A dismissal by back press goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Builds the share text: the title, followed by its artist, album and year in parentheses,
	 * and the URL where it may be shared.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "A", album "B" give "Song (A, B)", followed by the URL
		// when it is shareable. Without a title only the URL is used, or "" when there is none.
		// A non-empty result goes through the listening_to string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				String nowListening = title;
				// Example: artist "A" with year "1999" and no album gives "Song (A, 1999)"; only a
				// year gives "Song (1999)".
				if (haveArtist || haveAlbum || haveYear) {
					nowListening += " (";
					if (haveArtist) {
						nowListening += artist;
						if (haveAlbum) {
							nowListening += ", " + album;
						}
						if (haveYear) {
							nowListening += ", " + year;
						}
					} else if (haveAlbum) {
						nowListening += album;
						if (haveYear) {
							nowListening += ", " + year;
						}
					} else if (haveYear) {
						nowListening += year;
					}
					nowListening += ")";
				}
				if (item.isUrl()) {
					if (nowListening.length() > 0) {
						nowListening += " ";
					}
					nowListening += item.url;
				}
				text = nowListening;
			} else {
				String urlText = item.url;
				if (urlText != null && urlText.length() > 0) {
					text = item.url;
				}
			}
		}
		return text.length() == 0 ? text : getString(R.string.listening_to, text);
	}

	private void setShuffleMode(Playlist.PlaybackOrder order, String toastMessage) {
		// The local list is reshuffled each time shuffle is chosen. Choosing sequential only
		// changes the order flag.
		if (playlist != null) {
			playlist.playbackOrder = order;
			if (order == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = order;
			if (order == Playlist.PlaybackOrder.SHUFFLE) {
				// The service's list is reshuffled only when its order differs from the local
				// list, or when there is no local list.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(order);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The stored mode is what getShuffleMode returns, so lists built or loaded later
				// start in this order.
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		// The options menu path passes null, so changes made there show no toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
		ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int color;
			switch (order) {
			// Sequential resets the icon and dims it; shuffle keeps the icon and uses accentColor.
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The mode is pushed to the service, the local list, the indicator and the REPEAT_MODE
		// preference in turn.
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
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			int color;
			switch (mode) {
			// OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. Both
			// active modes end with accentColor.
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding the shuffle and repeat modes, apart from the
		// activity-private file used for the list position.
		return getSharedPreferences("com.rensalia.straykidsmypace.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Without a stored value, the mode defaults to OFF. Enum valueOf throws if the stored
			// text is not a RepeatMode name. The fallbacks below apply only when no preferences
			// object is available.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same rule as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
			// key.
			mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else{
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.rensalia.straykidsmypace.Audio372691.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio372691_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio372691/playlist_840592_681005_372691";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// An empty list with the current modes goes into the manager's slot before the EXPAND
		// request. The manager builds the tracks from the four resource arrays and saves the
		// result to the same file.
		Audio372691_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio372691_track_files);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio372691_track_titles);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio372691_track_descriptions);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio372691_track_types);
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.FILENAME", "Audio372691_playlist.json");
		intent.putExtra("com.rensalia.straykidsmypace.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
		// stops it.
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// setAdapter refuses to replace an existing adapter with a new adapter, so
		// check first.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio372691));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePlaybackState; with nothing saved it goes to
			// row 0.
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}
		// Autoplay starts only when the service is stopped, or paused on another list.
		// autoPlayTrack is consumed either way. Example: AutoPlayTrack 2 with a stopped service
		// plays track 2, then resets the value to -1.
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (reloadPending) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		reloadPending = false;
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The cursor is moved before the service is handed the list, so the list already
			// points at the chosen track.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio372691.this,
				audioService.getClass());
			intent.putExtra("com.rensalia.straykidsmypace.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// A null titleView makes the next refreshPlayerUi rewrite the title with the new
			// track's text.
			titleView = null;
			// If the service is not bound yet, the play intent is also used to bind.
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only when it is this activity's playlist. When both buttons exist,
		// exactly one of them is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds this playlist, whether playing, paused or stopped.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private int autoPlayTrack = -1;
	private Playlist playlist;
	/**
	 * Expandable lists go through the manager and are saved on stop; other lists are built
	 * directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next list refresh or service connection starts track 0; onCreate resets it.
	 */
	private boolean reloadPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * needRefresh keeps the refresh menu entry; refreshAnimating records a spinner start that is
	 * waiting for that entry.
	 */
	private boolean needRefresh;
	private boolean refreshAnimating;
	private MenuItem refreshMenuItem;
	private boolean shareVisible = true;

	private StreamType streamType = StreamType.STREAM;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Toggled on each blink tick to show or hide the current time.
	 */
	private boolean blinkState = false;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	private void setTrackTitle(final String trackTitle) {
		// statusText is updated even without a view. It is saved in the bundle and compared with
		// no_track elsewhere.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private int toolbarColor;

	private void setTotalTimeText(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void startTitleBlink() {
		// Starts the timer that makes the current time blink while paused.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopTitleBlink() {
		// Only stops once the time view has been looked up, and leaves that view visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time's visibility, using blinkState.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
					blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick mode changes replace the text instead of queueing
			// more toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	protected void startRefreshAnimation() {
		// With a menu item, the spinner layout becomes its action view and the waiting flag is
		// cleared.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			// Start it once the menu item exists.
			refreshAnimating = true;
		}
	}

	protected void stopRefreshAnimation() {
		// Removes the spinner if the item exists, and always clears the waiting flag so a later
		// menu creation does not restart it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

    private int rotation = -1;

	/**
	 * Package-private, so the static nested callbacks can fill them. onPrepareDialog shows them,
	 * and they survive restarts through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The last URL whose remote fetch failed with code -3 or -1; isNewErrorHtml compares against
	 * it.
	 */
	volatile String lastErrorHtml;
	private View trackInfoView;
	/**
	 * Non-null while a metadata fetch is pending; saved across restarts so the fetch can start
	 * again.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private CacheListener cacheListener;
	private String statusText;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	private boolean isCacheFilePresent(String fileName) {
		// False without a cache service or with an empty name; otherwise checks that the cache
		// file exists at the service's path.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Brings the cache state of the playlist's items in line with the cache files
	 * and with the player's state.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio372691 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Nothing is checked without a playlist and a cache service, and the result is then
			// false.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Connectivity is read once per run, so every item is judged against the same
				// state.
				final boolean cacheUsable = ConnectivityChecker.canUseCache();
				final boolean downloadAllowed = ConnectivityChecker.canDownload();
				if (activity.audioService != null) {
					boolean playingCurrentList =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, the empty item is the comparison value
					// for each isSameAs check below.
					AudioItem currentItem = playingCurrentList ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String url = item.url;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasCacheItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A cached flag is cleared when the cache is unusable or its file is
							// gone. A DOWNLOADED item without the flag gets it back when the file
							// exists, or is reset to NONE otherwise.
							if (cacheItem.cached) {
								if (!(cacheUsable && activity.isCacheFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setCached(url, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (cacheUsable && activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setCached(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}
							CacheItem.Status status = cacheItem.status;
							// Queued items are queued again while downloads are allowed. PLAYING
							// or STREAMING marks left on items other than the current one become
							// STOPPED.
							if (downloadAllowed && status == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.url);
								}
							} else if ((status == CacheItem.Status.PLAYING ||
									status == CacheItem.Status.STREAMING) &&
									(!playingCurrentList || !isCurrentItem)) {
								activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						if (!playingCurrentList || !isCurrentItem) {
							continue;
						}
						// The current item is marked STREAMING, PLAYING or PAUSED from the service
						// state; a stopped player leaves its status unchanged.
						final CacheItem.Status status;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								status = CacheItem.Status.STREAMING;
							} else {
								status = CacheItem.Status.PLAYING;
							}
						} else if (activity.audioService.isPaused()) {
							status = CacheItem.Status.PAUSED;
						} else {
							continue;
						}
						activity.audioCacheService.setStatus(url, status);
						changed = true;
					}
				} else {
					// Without a player, only the cached flags and DOWNLOADED states are reconciled
					// with the files.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						if (activity.audioCacheService.hasCacheItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached) {
								if (cacheUsable && activity.isCacheFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setCached(url, false);
							} else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (cacheUsable && activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setCached(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// The Boolean tells onPostExecute whether any cache entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only for a run that was not cancelled and changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken from the binder's serviceRef. The controls are refreshed
            // at once, and blinking starts if it is paused on this list.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service already holding a non-empty copy of this list keeps it, and this
                // activity adopts that object, so both sides share one list. A service with no
                // list, or an empty one, is given the local list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Pending autoplay or reload requests are carried out here once the service is
                // connected, then cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
					reloadPending = false;
                } else if (reloadPending) {
					playTrackAt(0);
					reloadPending = false;
				}
            }
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection, the cache service is pointed at its data files, and this activity's
            // cache file is loaded.
            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio372691_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

	@Override
	public String[] getParentClassNamesArray() {
		// The names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// A delayed ad load also reloads the banner into the content ad layout.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
        // A running metadata task is cancelled, because its callback holds this activity and would
        // try to show a dialog.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

}
