/*
 * Plays a playlist's tracks in a background service that screens both bind to and send action
 * intents to. onStartCommand turns PLAY, PAUSE, STOP, PREV and NEXT into calls on play,
 * prepareTrack and stop. Each track gets a fresh MediaPlayer, and MediaPlayer callbacks move the
 * state on. A PLAY for a playlist the service does not hold waits on the static instance until
 * onPlaylistLoaded posts the play back to the main thread. setState is the one place where state
 * changes are mirrored into the playlist, broadcast to the screens and matched by the foreground
 * notification.
 */
package com.callador.kicaumania;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist's tracks with MediaPlayer. The screens bind it (action START) to read
 * its state and hand it their playlist, and start it with the PLAY, PAUSE, STOP, PREV and NEXT
 * actions. Every change is sent out as a local broadcast, and a notification shows while a track
 * plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the gap between prepareAsync and onPrepared, when a player exists but
     * cannot yet report position or duration.
     */
    public static enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * Screens get these action strings through the get...Action methods and use them to start the
     * service.
     */
    private static final String ACTION_PREFIX = "com.callador.kicaumania.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.callador.kicaumania.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_PREFIX = "com.callador.kicaumania.broadcast.";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One fixed id, so each startForeground call replaces the notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, or null. The static hooks are called on the playlist managers' worker
     * threads and reach the service through this field only, under the class lock.
     */
    private static AudioService instance;

    /**
     * The track a pending play starts from once its playlist has loaded. The screens reset it to 0
     * whenever they hand over a playlist.
     */
    public int startIndex;
    /**
     * True while a PLAY for a playlist the service did not hold waits for that playlist to load.
     * A screen handing over its own playlist switches it off.
     */
    private boolean autoPlay;
    /**
     * Id of the playlist a pending PLAY waits for; a second PLAY for another playlist overwrites
     * it, so a late load of the first is ignored.
     */
    private String pendingPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. It keeps position, duration and
     * seek calls away from a player that is still preparing or is null.
     */
    private boolean prepared;
    /**
     * Kept in step with the playlist's own playbackState by setState; every change should go
     * through setState so the broadcast and notification follow.
     */
    private PlaybackState state = PlaybackState.Stopped;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here on the main thread, so onPlaylistLoaded's posts run on the same thread as
        // onStartCommand and the MediaPlayer callbacks.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        // From Android O a notification needs a channel, and startForeground in setState would
        // fail without one; low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Uses the same class lock as the static synchronized hooks, so a worker thread never
        // reads a half-set instance.
        synchronized (AudioService.class) {
            instance = this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through to the return without doing anything.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A playlist the service does not hold comes as an id and an intent that loads it;
            // the track is played when onPlaylistLoaded delivers it.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                startIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never deliver the playlist, so the pending play
                    // is dropped rather than left waiting.
                    autoPlay = false;
                }
            } else {
                // With no playlist held, play returns without doing anything.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while Preparing or already Paused is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance return false when there is no track to move to; the current
            // track then goes on unchanged.
            if (playlist != null && playlist.previous()) {
                prepareTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                prepareTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            // A newer instance may already have registered itself, so the field is cleared only
            // when it still points here.
            if (instance == this) {
                instance = null;
            }
        }
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Called on a playlist manager's worker thread once a playlist has been read. A play that
     * waits for this playlist starts on the main thread.
     */
    static synchronized void onPlaylistLoaded(final Playlist loaded) {
        // The lock guards only this read; the Runnable later uses the captured service on the main
        // thread.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Both checks are needed: autoPlay shows a play is pending and has not been
                    // switched off by a screen, and the id match drops a load meant for an earlier
                    // request.
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.prepareTrack(service.startIndex);
                    }
                }
            });
        }
    }

    /**
     * Called on a playlist manager's worker thread with the expanded playlist. A play that waits
     * for this playlist starts with it, as with a loaded one.
     */
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        // Reentering onPlaylistLoaded is fine because Java's class lock is reentrant.
        onPlaylistLoaded(expanded);
    }

    /**
     * PLAY: resumes the current track when it is paused at this index, leaves a track that is
     * already playing or preparing alone, and otherwise starts the track at this index.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // All four must hold to count as the same track. Say index 3 is paused and PLAY asks for 3
        // with the same item: the player resumes. If Playing or Preparing, nothing happens. If
        // Stopped, or if the index or item differs, the track is prepared afresh.
        if (item != null && state != PlaybackState.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            prepareTrack(index);
        }
    }

    private void prepareTrack(int index) {
        // Released first so only one MediaPlayer ever exists; the old one's callbacks stop with
        // it.
        releasePlayer();
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        // When the playlist gives no item, the state goes to Stopped without stopSelf, so the
        // service stays started.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Set before the player is made, so getCurrentIndex already names this track when the
        // broadcasts below go out.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are resolved inside the playlist folder when one is set.
                String path = (playlist.folder == null || playlist.folder.length() == 0
                        ? item.uri : playlist.folder + "/" + item.uri);
                // For folder "birds" and uri "a.mp3" this opens "birds/a.mp3"; with no folder it
                // opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player has been given the descriptor's range, so the asset handle is closed
                // here and not held for the track's life.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts the track later, or onError reports that it
            // failed.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // fail stops the service and broadcasts ERROR; the return skips the TRACK_CHANGED and
            // Preparing broadcasts for a track that never loaded.
            fail();
            return;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTitle()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A track that ends goes on as the playlist's repeat mode says: the same track, the next one
     * in play order, or a stop at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat mode, unlike the MANUAL step of NEXT.
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            prepareTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well and does not go on to advance the playlist.
        return true;
    }

    /** Stops, then tells the screens which track could not be played. */
    private void fail() {
        String title = getTitle();
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_unable_to_play, title)));
    }

    /** Stops playback; the service then lives on only while a screen is bound to it. */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared even when player is already null, so this may be called any number of times.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so a screen that reads only the playlist it holds sees
            // the same state.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
        // Only Playing shows the notification. Preparing leaves it as it was, so it stays up while
        // one track follows another. Paused and Stopped remove it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    /**
     * Tapping the notification reopens the playing screen, whose class name is the playlist id.
     * "fromNotification" keeps the screen from starting a track of its own.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with flags 0, so each build asks for the same PendingIntent for this
            // activity class.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries this category, so a receiver's filter must list CATEGORY_DEFAULT
        // or it will not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist a screen hands over. The track that plays goes on; its index is the one
     * the new playlist holds.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in ms, or -1 while no track is prepared. */
    public int getPosition() {
        // player is non-null whenever prepared is true, since releasePlayer clears both.
        return (prepared ? player.getCurrentPosition() : -1);
    }

    /** Duration in ms, or -1 while no track is prepared. */
    public int getDuration() {
        return (prepared ? player.getDuration() : -1);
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

    /** True when the current track is played from a URL rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasUri();
    }

    public boolean hasTrack() {
        // True only once the player has loaded the track, not merely when a track has been chosen.
        return prepared;
    }

    /** The now-playing text: the track's title, else its address, else "no track". */
    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
    }

    public void seekTo(int position) {
        // A seek before onPrepared is dropped rather than queued. The broadcast carries the
        // requested position.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is stored on the playlist, not the service, so it does nothing without one and
        // is kept with that playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
