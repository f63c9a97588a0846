/*
 * Foreground playback service wrapping one MediaPlayer around a held Playlist. Activities bind
 * through LocalBinder for queries and seeking, send started intents for transport actions, and
 * hear back through local broadcasts. Play, next, previous and completion all go through
 * startTrack, which resets the player, broadcasts Preparing and prepares asynchronously so that
 * onPrepared starts playback; setState mirrors every transition into the playlist and the
 * notification. A PLAY naming another list stores the index, fires that list's load intent and
 * continues in onPlaylistLoaded.
 */
package com.rensalia.straykidsmypace;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with one MediaPlayer. The activities bind it and send
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT as started intents; it answers with local broadcasts. While
 * preparing or playing it runs in the foreground with a notification. Main thread only, except
 * the static hooks the playlist managers call from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.rensalia.straykidsmypace.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The created instance, read by onPlaylistLoaded; main thread only. */
    private static AudioService instance;

    /**
     * Taken from the PLAYER_TYPE extra of PLAY intents, kept when the extra is absent, and echoed
     * in every STATE_CHANGED broadcast.
     */
    public int playerType;

    private MediaPlayer player;
    private AudioManager audioManager;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set by clients; decides whether regaining focus restarts a track that was paused for focus
     * loss.
     */
    private boolean autoResume;
    /**
     * Set only by a focus-loss pause and cleared by every startPlayer, so a pause the user made is
     * not resumed by a focus gain.
     */
    private boolean pausedForFocusLoss;
    /** A PLAY for another list waits for that list (id) to be loaded, then plays the index. */
    private String waitingPlaylistId;
    /**
     * Meaningful only while waitingPlaylistId is non-null; enterPreparing and stop clear that id,
     * which drops the wait.
     */
    private int waitingIndex;

    /**
     * Called by the managers after a LOAD. A service waiting for this list takes it and plays the
     * remembered index.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Managers call this from worker threads, so the work is posted to the main looper, where
        // instance and the waiting fields are read.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.waitingPlaylistId)) {
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.startTrack(service.waitingIndex);
                }
            }
        });
    }

    /**
     * Called by the managers after an EXPAND with the expanded list. The activity hands it over
     * itself, so nothing changes here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null
                && (currentItem.type == AudioItem.TrackType.URL || currentItem.type == AudioItem.TrackType.STREAM);
    }

    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        // While stopped, the placeholder string replaces whatever text the last track left behind.
        return state == PlaybackState.Stopped ? getString(R.string.no_track) : nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // Gives -1 when no track is loaded or the item is a live STREAM, otherwise the player's
        // duration in milliseconds.
        return isTrackLoaded() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int positionMs) {
        if (isTrackLoaded()) {
            player.seekTo(positionMs);
            // Seeks are ignored unless Playing or Paused; the broadcast carries the requested
            // position, not the one the player settles on.
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", positionMs));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored on the held list, so with no list the call does nothing.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            // Without a TRACK_INDEX the held list's current index is used, or -1 when no list is
            // held.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A PLAYLIST_ID that differs from the held list's id, or any id while no list is held,
            // starts the wait; a missing id means the held list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent);
            } else if (playlist != null && playlist.isValidIndex(index)) {
                // Resuming the paused item continues from where it paused instead of reloading
                // from the start: paused on track 3, a PLAY for index 3 resumes while index 4
                // reloads.
                if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                    playlist.setCurrentIndex(index);
                    startPlayer();
                } else {
                    startTrack(index);
                }
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // PREVIOUS always restarts the resulting current index; NEXT restarts only when next
            // returns true, otherwise the current track keeps playing.
            if (playlist != null) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so an onPlaylistLoaded post that runs after destruction finds no service.
        instance = null;
        player.release();
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED, rather than MANUAL, tells the list the track ended on its own; a false result
        // stops playback and the service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any change other than a full gain, including transient and duck losses, pauses a playing
        // track.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedForFocusLoss && autoResume && state == PlaybackState.Paused) {
                startPlayer();
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            pausedForFocusLoss = true;
        }
    }

    /** Loads track index of the held list from its start; the player calls onPrepared. */
    private void startTrack(int index) {
        // No list or an invalid index leaves the state untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // enterPreparing resets the player first, since setDataSource is only valid on an idle
        // MediaPlayer.
        enterPreparing(item, item.title);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                // File paths and http(s) urls go straight to the player, which fetches remote ones
                // itself during prepare.
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    /** A PLAY for a list not held: asks its manager to load it; onPlaylistLoaded plays it. */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        String title = intent.getStringExtra(PREFIX + "extra.TITLE");
        // Shows Preparing with no item and the intent's TITLE until the list arrives; this also
        // clears any earlier wait before the new one is set.
        enterPreparing(null, title != null ? title : "");
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            fail(e.getMessage());
        }
    }

    private void enterPreparing(AudioItem item, String text) {
        player.reset();
        waitingPlaylistId = null;
        currentItem = item;
        nowPlayingText = text;
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
        // TRACK_CHANGED is sent after the text, by which time getCurrentItem already returns the
        // new item.
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    }

    private void startPlayer() {
        // Each start clears pausedForFocusLoss, so a later focus gain does not resume a pause the
        // user made.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        pausedForFocusLoss = false;
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // A pause is ignored unless Playing, so the focus handler never marks a Preparing or
        // Stopped track.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        player.reset();
        waitingPlaylistId = null;
        currentItem = null;
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no client is bound; bound activities keep it alive
        // in the Stopped state.
        stopSelf();
    }

    /** Stopped first, so the error text the activities show is not cleared by the Stopped state. */
    private void fail(String message) {
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the held list's playerState, so the list object carries the latest
            // state as well.
            playlist.playerState = newState;
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
        // Foreground only while Preparing or Playing; Paused and Stopped remove the notification
        // along with foreground status.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    /** Shows the now-playing text; a tap opens the activity that owns the list (playlist.id). */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the owning activity's class name, and the fromNotification
            // extra marks the launch as coming from here.
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    private void send(Intent intent) {
        // CATEGORY_DEFAULT is added to every broadcast, so a receiver's IntentFilter must list
        // that category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
