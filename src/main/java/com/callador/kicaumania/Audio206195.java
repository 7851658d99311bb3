/*
 * Runs an audio playlist screen: it shows a playlist in a RecyclerView, sends playback commands to
 * a bound AudioService through start intents, and updates a seek bar, time labels, play and pause
 * buttons and a blinking clock from the service's broadcasts. onStart binds the playback and cache
 * services and registers three local receivers, and onStop undoes this, so every step that depends
 * on a service must handle audioService or cacheService being null. A playlist is either built
 * straight from resource arrays or, when it is expandable, loaded, expanded and saved by a
 * playlist manager service that replies by broadcast. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the screen's playlist and the service's playlist. The track
 * context menu can set a ringtone through a write-settings and storage-permission chain, share a
 * track, download through the cache service, or open a track-info dialog filled by background
 * metadata tasks.
 */
package com.callador.kicaumania;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Serves as the click listener for the control buttons wired in onCreate and as PlaylistAdapter's
 * item-click and context-menu listener, so list taps arrive in onItemClick and long-presses arrive
 * in onCreateItemContextMenu with the row position. Most of its state sits in instance fields
 * shared by the lifecycle callbacks, the service connections, the broadcast receivers and the
 * background-task callbacks.
 */
public class Audio206195 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean loggingEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the header color reported by onToolbarSwatchReady, which is painted as the background
     * of the music controls bar.
     */
    private int toolbarColor;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing. Code
     * compares it with the no-track string to tell whether a real title is showing, and it is
     * saved and restored with the instance state.
     */
    private String statusText;
    private View infoView;
    /**
     * Vertical scroll offset of the track-info dialog's description. onSaveInstanceState captures
     * it, onPrepareDialog posts it back, and showTrackInfo resets it to 0 for each newly opened
     * track.
     */
    int infoScrollY;
    /**
     * trackTitle through trackDescription hold the text of track-info dialog 2. showTrackInfo
     * fills them, onPrepareDialog copies them into the dialog's views, and the instance-state
     * bundle carries them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose information is being fetched behind progress dialog 3. onContextItemSelected
     * sets it, onPrepareDialog reads it, and success, failure or cancel reset it to null. If a
     * non-null value is saved in the bundle, onCreate treats the info flow as still open.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    CancelableTask infoTask;
    /**
     * URL of the last item whose info lookup came back empty or null. A live stream with this same
     * URL is not fetched again and gets the basic dialog instead. Any successful lookup sets the
     * field back to null.
     */
    volatile String lastFailedUrl;
    private boolean retainingInstance;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * makes the autoplay decision and clears the flag, so track 0 starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Whether the tracks must go through the playlist manager service instead of being built
     * straight from resource arrays. It decides whether onRestart reloads the playlist and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;

    private AudioCacheApi cacheApi;
    private Playlist currentPlaylist;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheRefreshTask cacheTask;

    private MenuItem refreshItem;
    /**
     * refreshNeeded keeps the refresh item in the options menu. refreshInProgress records a
     * request to show the refresh spinner made before the menu existed, and onCreateOptionsMenu
     * replays that request.
     */
    private boolean refreshNeeded;
    private boolean refreshInProgress;

    /**
     * One toast reused by showToast, so quick repeated mode changes replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Placeholder tints until applyThemeColors sets them from the theme. normalColor tints the
     * buttons and labels and marks an enabled shuffle or repeat indicator; activeColor marks a
     * disabled one.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;

    /**
     * serviceBound is true between the connect and disconnect callbacks. bindPending records a
     * bindService call that onStop must balance with unbindService. onStart binds only when
     * neither flag is set, so a repeated onStart never binds twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * On connection it decides whose playlist wins. A service with no playlist, or an empty one,
     * adopts this screen's playlist. A service already holding the same list hands its own
     * instance back, so the rows show its live current index and state. A service busy with a
     * different non-empty list is left untouched.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            // The service instance is read out of the binder's reference, and that read can yield
            // null, which is why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // The receiver starts the blink only when a Paused state-change broadcast arrives, so
            // a service that is already paused on this playlist when binding completes needs the
            // blink started here.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                final Playlist existing = audioService.getPlaylist();

                if (existing == null || existing.size() == 0) {
                    // With startIndex 0 and autoplay off, playback starts only through the
                    // explicit requests below or a user action.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(existing)) {
                    currentPlaylist = existing;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter was built around the screen's old playlist object, so it is
                    // pointed at the service's instance to show the same current track.
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(existing);
                    }
                }

                // An explicit track from the launching intent wins over the generic autoplay of
                // track 0. Both flags are cleared, so autoplay happens at most once per screen
                // creation. As in refreshList, it starts only on a stopped service or one paused
                // on another playlist.
                final boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Both modes are read from shared preferences first, so the icons show what the user
            // last chose even if the service's playlist carries other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName service) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * On connection, the service is switched to the shared cache file and this screen's own cache
     * file is merged into it. Only then does CacheRefreshTask start, so the task checks the merged
     * entries against the disk and the playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio206195_cache.dat");
            cacheTask = new CacheRefreshTask();
            // doInBackground and onPostExecute read every field through owner, so owner must be
            // set before execute.
            cacheTask.owner = Audio206195.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * True while track-info dialog 2 should be visible; the dialog's OK button and its cancel
     * clear it. It is saved with the instance state, and while it is set onCreate loads the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Resolved once in onCreate and used for the fallback share text, which is the listening-to
     * string with the app name.
     */
    int appNameId = -1;

    /**
     * Each flag gates both the context-menu entry it adds and the handler for that entry.
     * shareIconEnabled decides whether the toolbar share item is pinned as an icon or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Carry a request code (1 ringtone, 2 notification, 3 alarm) and the row index across the
     * write-settings screen and the permission dialogs. A value of -1 means nothing is pending,
     * and the grant, refusal and cancel paths all reset both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * Each tick of blinkTimer flips the current-time label between visible and invisible while
     * playback is paused. stopBlinking stops the timer and makes the label visible again.
     */
    private boolean blinkOn = false;
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Lowercases the type word and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Audio Controls
    private AudioService audioService;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when the extra is
     * absent. It takes precedence over autoPlayPending and is consumed in the same two places.
     */
    private int autoPlayTrack = -1;

    /**
     * Polls the service position once a second. It re-posts itself only while the service reports
     * playing, so the chain ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies the replies of the playlist manager service. LOADED and EXPANDED both adopt the
     * manager's playlist with the user's stored modes and hand it to the service. LOADED also
     * saves the playlist and refreshes the playback controls; EXPANDED also stops the refresh
     * spinner. NOT_LOADED falls back to expanding from resources, and ERROR stops the spinner only
     * when the expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.callador.kicaumania.Audio206195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // `serviceTakesPlaylist` must be computed before `currentPlaylist` is replaced,
                // because it compares the service against the old playlist. It is also true when
                // the service has no playlist yet, so a fresh service adopts the loaded list.
                final boolean serviceTakesPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist)));
                // The modes are read before the playlist is replaced, so the user's stored choices
                // override whatever modes the loaded playlist carries.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist playlist = Audio206195_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the adopted playlist, which now carries the current modes, back to
                    // the manager's file.
                    savePlaylist();

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.callador.kicaumania.Audio206195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved playlist is available, a fresh expansion from the resource
                // arrays is started; its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.callador.kicaumania.Audio206195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceTakesPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist)));
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist playlist = Audio206195_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner always stops on
                // an expansion reply.
                hideRefreshItem();
            } else if (!"com.callador.kicaumania.Audio206195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callador.kicaumania.Audio206195.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status string that is not
                    // a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.callador.kicaumania.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callador.kicaumania.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Keeps the service's current track when it takes over a freshly loaded playlist
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing unless both a service and a playlist exist. If the service already holds a
        // playlist that is not equal to the screen's, the new playlist is handed over only when
        // isSameAs reports the same list. A different list returns early, and the service keeps
        // its own.
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // The service playlist's own current index is kept if it still points at the
                    // service's current item. Otherwise the item is looked up in the new playlist,
                    // first by object and then by URI. Example: if index 4 no longer matches and
                    // the item is found at 2 in the new list, 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = playlist.indexOf(serviceItem);

                            if (index == -1) {
                                index = playlist.indexOf(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the list, leaves the new playlist's current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copies the live playback state, which savePlaylistState later stores as
                // playerState.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs its checks in order, and each failure shows a toast and stops: external storage is
     * mounted, a playlist is present, the row is valid, the item is not a live stream, and the
     * device can take calls when a ringtone is requested. Only then does SetRingtoneService
     * receive the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                final AudioItem audioItem = (currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null);

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(Audio206195.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on any device; only a ringtone
                    // needs hasPhoneService.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio206195.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent setIntent = new Intent(Audio206195.this, SetRingtoneService.class);

                    setIntent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setIntent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    setIntent.putExtra("com.callador.kicaumania.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setIntent);
                } else {
                    Toast.makeText(Audio206195.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio206195.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio206195.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws, and the
     * callers in this class pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * A null or empty path, or an unbound cache service, gives false without touching the file
     * system. Otherwise the path is resolved through the cache service before the file is checked.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Reconciles the cache entries of every playlist row on a background thread. An entry flagged
     * as cached whose file is not confirmed loses the flag, and a DOWNLOADED entry either gets the
     * flag or drops back to NONE. With a playback service bound, queued downloads are started and
     * play states are corrected as well. The Boolean result tells onPostExecute whether any entry
     * changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio206195 owner;

        @Override
        protected final Object doInBackground(Object[] array) {
            boolean updated = false;

            if (owner.currentPlaylist != null && owner.cacheService != null) {
                // Each found check below needs isWifi as well as an existing file.
                final boolean isWifi = NetworkUtils.isWifi();
                // Gates whether QUEUED entries start downloading.
                final boolean allowMobile = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    // playing means the service holds this very playlist. The per-track status
                    // updates below apply only then, and only to the service's current item.
                    final boolean playing = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem currentItem = (playing ?
                            owner.audioService.getCurrentItem() : AudioItem.empty());

                    // The loop checks isCancelled on every row, so the cancel issued in onStop
                    // ends the scan early.
                    for (int i = 0, count = owner.currentPlaylist.size(); i < count &&
                            !isCancelled(); i += 1) {
                        final AudioItem item = owner.currentPlaylist.getItem(i);

                        if (item != null) {
                            final String cacheKey = item.uri;
                            final boolean currentTrack = item.matches(currentItem);

                            if (owner.cacheService.isDownloaded(cacheKey)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(cacheKey);

                                // Two repairs: a cached entry whose file is not confirmed loses
                                // its flag, and a DOWNLOADED entry without the flag gets it when
                                // the file is confirmed, or drops back to NONE otherwise.
                                if (cacheItem.cached) {
                                    final boolean found = isWifi && owner.cachedFileExists(cacheItem.path);

                                    if (!found) {
                                        owner.cacheService.setItemFlag(cacheKey, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean found = isWifi && owner.cachedFileExists(cacheItem.path);

                                    if (found) {
                                        owner.cacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED entry starts downloading only when downloads are
                                // allowed and the item is downloadable and not live. A PLAYING or
                                // STREAMING entry that is not the service's current track of this
                                // playlist is marked STOPPED.
                                if (allowMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !currentTrack)) {
                                    owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused. A stopped service
                            // leaves the entry as it is.
                            if (playing && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run: no downloads
                    // start and no play states change.
                    for (int i = 0, count = owner.currentPlaylist.size(); i < count &&
                            !isCancelled(); i += 1) {
                        final AudioItem item = owner.currentPlaylist.getItem(i);

                        if (item != null) {
                            final String cacheKey = item.uri;

                            if (owner.cacheService.isDownloaded(cacheKey)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(cacheKey);

                                if (cacheItem.cached) {
                                    final boolean found = isWifi && owner.cachedFileExists(cacheItem.path);

                                    if (!found) {
                                        owner.cacheService.setItemFlag(cacheKey, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean found = isWifi && owner.cachedFileExists(cacheItem.path);

                                    if (found) {
                                        owner.cacheService.setItemFlag(cacheKey, true);
                                    } else {
                                        owner.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean updated = (Boolean)result;

            // The list is redrawn only when the task was not cancelled and changed at least one
            // entry.
            if (!isCancelled() && updated) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playback service broadcasts to the controls. Each broadcast is ignored unless the
     * service holds this screen's playlist, so playback of another list does not move this seek
     * bar or change this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.callador.kicaumania.broadcast.STATE_CHANGED".equals(action)) {
                final String stateExtra = intent.getStringExtra("com.callador.kicaumania.extra.STATE");
                final int playerType = intent.getIntExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the STATE extra to be a PlaybackState name; a missing extra
                // throws NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing resets the seek bar and the clock to zero, and already shows the
                    // pause button while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    // Stopped looks the seek bar up again, because onStop clears the cached
                    // reference.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // After a stop, a real title is cleared, but the no-track text is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // The rows are redrawn after every state change, so the row markers follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callador.kicaumania.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.callador.kicaumania.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. A non-empty text is blanked when the
                // service is stopped and a real title is already showing, so an old title is not
                // restored after a stop.
                String nowPlaying = intent.getStringExtra("com.callador.kicaumania.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if (!"com.callador.kicaumania.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callador.kicaumania.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title.
                final String errorMessage = intent.getStringExtra("com.callador.kicaumania.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when the caller reports playing
     * and the service holds this playlist. Both buttons are looked up lazily, because onStop does
     * not keep the references valid for a new layout.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean enabled = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility((enabled ? View.GONE : View.VISIBLE));
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((enabled ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Acts only once the current-time view has been found. The label is forced visible because the
     * blink may have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The intent carries only the file name. The playlist itself is passed through the static
     * setLoadedPlaylist, which runs before startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.callador.kicaumania.Audio206195.PlaylistManager.action.SAVE", null, Audio206195.this, Audio206195_PlaylistManager.class);

        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206195_playlist.json");
        Audio206195_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Rebuilds the controls from the service. When the service holds this playlist, the seek bar
     * range, title, both time labels, the one-second poll, the seek listener and the buttons
     * follow the service. Otherwise everything is reset to disabled, 0:00 and the no-track text,
     * and the rows are redrawn. The seek bar is looked up on every call because onStop clears the
     * reference.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is shown only when no real title is on screen, so a
                    // now-playing text or error set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    String positionText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    positionText = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTimeText(positionText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // onProgressChanged also fires for the setProgress calls made by the poll
                        // and the broadcasts, so only user drags cause a seek. The seek is applied
                        // only when the service plays this playlist, while the label follows the
                        // thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when either side is missing. Otherwise it asks, by isSameAs, whether the service's
     * playlist is the same list as this screen's; most of the playback UI depends on this test.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * setCurrentTimeText, setTotalTimeText and setTrackTitle look up their view on first use and
     * cache it. onStop and playTrackAt clear some of these caches, so the next call finds the view
     * again.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Play hands the screen's playlist to the service and starts at the playlist's current index,
     * or 0 when there is no playlist. Pause and stop act on whatever the service is playing. Prev
     * and next send commands to the service only when it holds this playlist; otherwise they just
     * move this list's cursor and redraw it, without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            // Audio Controls
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio206195.this, audioService.getClass());
                    intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio206195.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio206195.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio206195.this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio206195.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio206195.this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.TrackAdvance.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio206195.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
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

    /**
     * Request code 50 marks the return from the write-settings screen opened by
     * requestWriteSettings. If the permission is now granted and a choice is pending, the flow
     * continues to the storage-permission step; otherwise the pending choice is dropped. Every
     * result is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Collapsing the refresh item's action view ends the spinner.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    /**
     * When the menu is already built the spinner shows at once. Otherwise refreshInProgress makes
     * onCreateOptionsMenu show it once the item exists.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // the menu item does not exist yet, so show progress once it is created
            refreshInProgress = true;
        }
    }

    /**
     * A missing TelephonyManager counts as able to take calls, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A color of -1 asks for the toolbar theme's text color; if that theme attribute is also
     * absent, normalColor keeps its previous value. activeColor becomes the theme's secondary text
     * color, or normalColor when there is no theme. The buttons and the time and title text take
     * normalColor, and the shuffle and repeat indicators take activeColor until updateShuffleIcon
     * and updateRepeatIcon tint them again.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            normalColor = color;
        } else {
            final int themeId = ThemeUtils.getThemeResId(Audio206195.this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio206195.this, themeId));
                normalColor = color;
            }
        }

        activeColor = normalColor;

        final int themeId = ThemeUtils.getThemeResId(Audio206195.this, R.attr.toolbar_theme);

        if (themeId != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio206195.this, themeId), normalColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        final TextView textView2 = (TextView)findViewById(R.id.time_current);

        if (textView2 != null) {
            textView2.setTextColor(normalColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView textView3 = (TextView)findViewById(R.id.time_total);

        if (textView3 != null) {
            textView3.setTextColor(normalColor);
        }
    }

    /**
     * Below API 23 no runtime grant is needed to write system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Dismissing
     * the dialog with back or by touching outside it calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the choice, then takes one of three paths. If the storage permission is missing, it
     * either shows a rationale dialog whose OK button requests the permission, or requests it at
     * once; the answer comes to onRequestPermissionsResult under the same code, 1 to 3. If the
     * permission is already held, it acts at once and clears the pending pair. For example, code 1
     * and row 5 become setAsSound(5, TYPE_RINGTONE).
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio206195.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Stores the choice, then asks the user before opening the system write-settings screen for
     * this package. The return comes to onActivityResult with code 50, which resumes the flow.
     * Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettings(final int ringtoneRequestCode, final int position) {
        pendingRequestCode = ringtoneRequestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callador.kicaumania"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private preferences that savePlaylistState uses for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.callador.kicaumania.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OFF shows the plain icon in activeColor. ONE_TRACK shows the repeat-one icon, and ALL_TRACKS
     * shows the plain icon; both end up in normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int filter;

            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filter = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filter = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    filter = normalColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and changes only its tint to normalColor. SEQUENTIAL sets
     * the shuffle drawable in activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int filter;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filter = activeColor;
                    break;
                case SHUFFLE:
                    filter = normalColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, the playlist, the icon and the preferences. commit writes
     * synchronously, so getRepeatMode, which reads the preferences first, returns the new mode at
     * once. A null or empty message, as the menu items pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the screen's playlist. The service's playlist takes the mode
     * too, but it is shuffled separately only when it does not match the screen's list, so a list
     * shared with the service is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !servicePlaylist.matches(currentPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Whenever a preferences object exists, the preferences decide, with OFF when the key was
     * never written. The playlist and then the service are consulted only when no preferences
     * object is returned. A stored string that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode result = (prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);

        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Uses the same order as getRepeatMode: the preferences with SEQUENTIAL as the default, then
     * the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode result = (prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);

        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A header color of -1 leaves the controls bar as it is. The content color is always passed
     * on, so -1 there makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int contentColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206195_activity_title);
    }

    /**
     * Runs in a fixed order: inflate the controls, wire the buttons and the list, restore the
     * instance state, read the autoplay extras, then obtain a playlist. If the playlist manager is
     * idle, an expandable list is requested from it and a plain list is built straight from the
     * resource arrays. If the manager is busy, the flags are recomputed on a fresh launch and the
     * spinner is shown during an expansion; the result then arrives through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio206195_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls); // Must inflate before we use Views for setting attributes

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks throughout this class, so the layout must
        // provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        boolean trackInfoShowing = false;

        if (savedInstanceState != null) {
            String text;
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // An info fetch that was running at save time counts as an open info dialog, so the
            // playlist load below uses a maximum age of 0.
            if (pendingItem != null) {
                trackInfoShowing = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again at once, before the service is bound and asked for
            // one.
            text = statusText = savedInstanceState.getString("StatusText");

            if (text != null) {
                setTrackTitle(text);
            }

            // Restores the refresh-item flags saved by onSaveInstanceState; the playlist branch
            // below may compute them again.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // Read on a fresh launch only, so a recreation does not play the track again.
            autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Neither a recreation nor a launch from the notification autoplays track 0.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        if (!Audio206195_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206195_track_types, R.array.Audio206195_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: with no info dialog open, the maximum age is 60 × 60 × 24 × 1000 =
                // 86,400,000 ms, one day; with one open or pending, the age passed is 0.
                final long maxAge = (trackInfoShowing || showingTrackInfo ? 0L : 60L * 60L * 24L * 1000L);
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same folder is used by expandPlaylist, and onPrepareDialog joins it with an
                // asset track's URI to open the file.
                playlistExpander.folder = "Audio206195/" + "playlist_682254_672437_206195";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio206195_track_files,
                        R.array.Audio206195_track_titles, R.array.Audio206195_track_descriptions,
                        R.array.Audio206195_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a recreation keeps the restored flags, and only a fresh
            // launch computes them again.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio206195_track_types, R.array.Audio206195_track_files);
            }

            if (Audio206195_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        applyThemeColors(-1);
    }

    /**
     * Requests the saved playlist file with a maximum age. PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.callador.kicaumania.Audio206195.PlaylistManager.action.LOAD", null, Audio206195.this, Audio206195_PlaylistManager.class);

        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206195_playlist.json");
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Dialog 2 shows track info. Its inflated view is kept in infoView so that onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll. Dialog 3 is an indeterminate progress
     * dialog: cancelling it cancels the running task and removes the dialog, so the next
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(infoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * The share item is pinned as an icon when enabled and removed otherwise. The refresh item is
     * kept only for expandable playlists, and a spinner requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        // Track and playlist stuff
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Refresh saves the scroll position and then expands the playlist again. The shuffle items are
     * also passed to super, while the repeat items reach super only when there is no playlist. The
     * share text comes from the service's current track when it has one, from the playlist's
     * current item otherwise, and falls back to the listening-to text with the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            }

            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }

                break;
            }

            case R.id.share: {
                String title;
                String content = "";

                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getTitle();

                    // Example: a service track titled "Song" with URI u gives the listening-to
                    // text for "Song", then a space, then u. The no-track placeholder is never
                    // quoted as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUri()) {
                        if (content.length() > 0) {
                            content += " ";
                        }

                        content += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    content = describeItem(currentPlaylist.getCurrentItem());
                }

                if (content.length() == 0) {
                    content = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    /**
     * Worked example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)".
     * When the item has details, " " and the URL follow. An item without a title falls back to its
     * URL. A non-empty result is wrapped in the listening-to text; an item with neither gives an
     * empty string.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            final String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String details = "";
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    details = itemTitle + " (";

                    if (haveAlbum) {
                        details += album;

                        if (haveArtist) {
                            details += ", " + artist;
                        }

                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveArtist) {
                        details += artist;

                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }

                    details += ")";
                } else {
                    details = itemTitle;
                }

                if (item.hasUri()) {
                    if (details.length() > 0) {
                        details += " ";
                    }

                    details += item.uri;
                }

                result = details;
            } else {
                // An item without a title is described by its URI alone; an empty URI leaves the
                // result empty.
                final String url = item.uri;

                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // getString formats the listening-to resource with the description. An empty result is
        // returned unformatted, so callers can detect it and use the app name instead.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Saves the list scroll position and the playlist state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it copies the info fields into the dialog. For dialog 3 it starts the fetch,
     * whose callbacks later open dialog 2 or show a failure toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                boolean enabled;
                TextView textView = (TextView) infoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View headingView = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each hide their heading, divider
                // line and text together when the value is empty, so no empty section shows.
                enabled = (trackArtist != null && trackArtist.length() > 0);

                if (enabled) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                enabled = (trackAlbum != null && trackAlbum.length() > 0);

                if (enabled) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                enabled = (trackYear != null && trackYear.length() > 0);

                if (enabled) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                enabled = (trackShoutcast != null && trackShoutcast.length() > 0);

                if (enabled) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                enabled = (trackDescription != null && trackDescription.length() > 0);

                if (enabled) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so that the scroll is applied after the dialog has laid out
                            // the description text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live item uses MetadataFetchTask, unless its URL is the last one that failed, in
            // which case the basic dialog opens at once. Other items use AssetInfoTask for bundled
            // assets and HttpInfoTask otherwise. On failure, each path clears the task and the
            // pending item, and posts the dialog removal and a toast to the handler; the task
            // callbacks also record the failed URL.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.source.isLive()) {
                    if (differsFromLastFailedUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.TrackDialogListener callback = new MetadataFetchTask.TrackDialogListener() {
                            @Override
                            public final void onShoutcastInfo(final ShoutcastInfo info) {

                                // Compared by reference with ShoutcastInfo.empty(); any other
                                // non-null value is treated as real station data by showTrackInfo.
                                if (info != null && info != ShoutcastInfo.empty()) {
                                    lastFailedUrl = null;
                                    showTrackInfo(item, info);
                                } else {
                                    infoTask = null;
                                    pendingItem = null;
                                    lastFailedUrl = item.uri;

                                    // Dialog changes and toasts go through the handler created
                                    // with the activity, so they run on the main thread whatever
                                    // thread delivers the callback.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                showToast(getString(R.string.unable_to_get_track_info));
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public final void onFailure(String url, int code) {
                                // The fetcher follows a failure with onShoutcastInfo(null), which handles it.
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            // Only whether trackInfo is null matters here. Any non-null result
                            // opens the dialog with the item's own title and description and no
                            // station data.
                            if (trackInfo != null) {
                                lastFailedUrl = null;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            } else {
                                infoTask = null;
                                pendingItem = null;
                                lastFailedUrl = item.uri;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.unable_to_get_track_info));
                                        }
                                    });
                                }
                            }
                        }
                    };

                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            final String assetPath = item.uri;
                            final String playlistFolder = currentPlaylist.folder;
                            // Example: folder "Audio206195/x" and asset "a.mp3" open
                            // "Audio206195/x/a.mp3". A null or empty folder opens the asset path
                            // unchanged.
                            final String fullPath = (playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + assetPath : assetPath);

                            // openFd throws IOException for a missing asset or for one stored
                            // compressed, which leads to the failure path below.
                            task.execute(getAssets().openFd(fullPath));
                        } catch (final IOException ioException) {
                            ioException.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_get_track_info));
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, only the failure toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            showToast(getString(R.string.unable_to_get_track_info));
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches each stored mode. Any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                final Playlist.ShuffleMode playlistMode = getShuffleMode();
                int id = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission and, when the permission is granted, act on
     * the row saved in pendingPosition; a refusal does nothing. The pending pair is cleared for
     * every code, including the codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed when the user returns. A manager status of
        // EXPANDED starts a new expansion, SAVED starts a reload with a one-day maximum age, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio206195_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long _24HoursInMilliseconds = (60L * 60L * 24L * 1000L);
                loadPlaylist(_24HoursInMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from the
     * live view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id encodes the row; onContextItemSelected reads both back. The info entry needs a
     * non-null item, and the ringtone entry needs a device that can take calls.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            final AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id is the row index, so -1 goes to super. Group 6 stores the item and shows
     * progress dialog 3, whose preparation starts the lookup. Groups 1 to 3 first need
     * write-settings access, then the storage permission. Downloads, deletes, cancels and progress
     * resets go to the cache service, directly when it is bound and otherwise by a start intent
     * where one exists. Pause, stop and seeking to zero apply only to the row the service is
     * playing from this list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            final int groupId = item.getGroupId();

            if (groupId == 6) { // track info
                if (currentPlaylist != null) {
                    final AudioItem pressedItem = currentPlaylist.getItem(trackIndex);

                    if (pressedItem != null) {
                        pendingItem = pressedItem;
                        showDialog(3);
                    }
                }
            } else {
                Intent intent = null;
                boolean trackEvent = false;

                switch (groupId) {
                    case 1: // ringtone
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, trackIndex);
                            } else {
                                requestWriteSettings(1, trackIndex);
                            }
                        }

                        break;

                    case 2: // notification sound
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, trackIndex);
                            } else {
                                requestWriteSettings(2, trackIndex);
                            }
                        }

                        break;

                    case 3: // alarm sound
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, trackIndex);
                            } else {
                                requestWriteSettings(3, trackIndex);
                            }
                        }

                        break;

                    case 4: // share
                        if (shareMenuEnabled) {
                            if (currentPlaylist != null) {
                                final AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                                if (audioItem != null) {
                                    String content = describeItem(audioItem);

                                    if (content.length() == 0) {
                                        content = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, content);
                                } else {
                                    Toast.makeText(Audio206195.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Audio206195.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }

                        break;

                    // Builds a PLAY intent for this row carrying the playlist id, the manager
                    // prefix, the title and a pending intent that reloads the playlist file. It
                    // then wraps that intent in a pending intent handed to the cache service with
                    // the download request. Each pending intent gets a fresh IdGenerator request
                    // code, because pending intents that differ only in their extras would
                    // otherwise be matched as the same one.
                    case 11: // download, then play
                        if (currentPlaylist != null) {
                            final AudioItem pressedItem = currentPlaylist.getItem(trackIndex);

                            if (pressedItem != null && pressedItem.isDownloadable() && !pressedItem.source.isLive()) {
                                final int requestId = IdGenerator.next();
                                final Playlist currentList = currentPlaylist;
                                final String itemTitle = pressedItem.title;
                                final Intent playIntent = new Intent("com.callador.kicaumania.audio.action.PLAY", null, Audio206195.this, AudioService.class);

                                playIntent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);

                                if (currentList != null) {
                                    playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_ID", currentList.id);
                                }

                                playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_MANAGER_PREFIX", Audio206195_PlaylistManager.getPrefix());

                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.callador.kicaumania.extra.TITLE", itemTitle);
                                }

                                Intent playlistIntent = Audio206195_PlaylistManager.createLoadIntent(Audio206195.this, "Audio206195_playlist.json");
                                playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio206195.this, IdGenerator.next(), playlistIntent, 0));

                                final PendingIntent pressedIntent = PendingIntent.getService(Audio206195.this, requestId, playIntent, 0);

                                if (pressedIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadAudio(pressedItem.uri, false, true, pressedIntent);
                                    } else {
                                        final Intent cacheIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD", null, Audio206195.this.getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", pressedItem.uri);
                                        cacheIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT", pressedIntent);
                                        startService(cacheIntent);
                                    }

                                    trackEvent = true;
                                } else {
                                    Toast.makeText(Audio206195.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    // Returning here skips the event calls below.
                                    return true;
                                }
                            }
                        }

                        break;

                    case 12: // download
                        if (currentPlaylist != null) {
                            final AudioItem pressedItem = currentPlaylist.getItem(trackIndex);

                            if (pressedItem != null && pressedItem.isDownloadable() && !pressedItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(pressedItem.uri);
                                } else {
                                    final Intent serviceIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD", null, Audio206195.this.getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", pressedItem.uri);
                                    serviceIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }

                        break;

                    // Cancelling a download needs a bound cache service; there is no start-intent
                    // path for it.
                    case 13:
                        if (currentPlaylist != null && cacheService != null) {
                            final AudioItem pressedItem = currentPlaylist.getItem(trackIndex);

                            if (pressedItem != null) {
                                cacheService.cancelDownload(pressedItem.uri);
                            }
                        }

                        break;

                    case 14:
                    case 15: // play
                        playTrackAt(trackIndex);
                        trackEvent = true;
                        break;

                    case 16: // pause
                        if (audioService != null && currentPlaylist != null) {
                            // Only the row that is the current track of the service's own playlist
                            // can be paused; any other row is ignored.
                            boolean enabled = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex);

                            if (enabled) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, Audio206195.this, audioService.getClass());
                                startService(intent);
                            }
                        }

                        break;

                    case 17: // stop
                        if (audioService != null && currentPlaylist != null) {
                            boolean enabled = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex);

                            if (enabled) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, Audio206195.this, audioService.getClass());
                                startService(intent);
                            }
                        }

                        break;

                    // For the playing row, the service seeks to 0 and the stored progress is
                    // reset. Any other row only has its stored progress reset, which needs a bound
                    // cache service.
                    case 18: // reset progress
                        if (audioService != null && currentPlaylist != null) {
                            boolean enabled = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex);
                            boolean notify = false;

                            if (enabled) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setItemProgress(currentPlaylist.getUri(trackIndex), 0);
                                }

                                notify = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getUri(trackIndex), 0);
                                notify = true;
                            }

                            if (notify) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;

                    case 19: // delete download
                        if (currentPlaylist != null) {
                            final AudioItem pressedItem = currentPlaylist.getItem(trackIndex);

                            if (pressedItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteAudio(pressedItem.uri);
                                } else {
                                    final Intent deleteIntent = new Intent("com.callador.kicaumania.AudioCache.action.DELETE", null, Audio206195.this.getApplicationContext(), AudioCacheService.class);

                                    deleteIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", pressedItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }

                        break;

                    default:
                        result = super.onContextItemSelected(item);
                        break;
                }

                if (trackEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Moves the playlist cursor, then needs both an adapter item at the position and a service.
     * The service gets this playlist and a PLAY intent with the index, and the title-view cache is
     * dropped so the next title update finds the view again. An unbound service is bound with the
     * same intent, and onServiceConnected refreshes the controls; a bound service has them
     * refreshed now.
     */
    private void playTrackAt(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem currentItem = (adapter != null ? adapter.getItem(position) : null);

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio206195.this, audioService.getClass());

            intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state and current index, in the activity's private preferences.
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only gives it the new playlist object.
     * After scrolling back to the saved row, it makes the same autoplay decision as
     * onServiceConnected when the service is already bound. Example: a fresh launch with
     * AutoPlayTrack 3 and a stopped service plays row 3; a service paused on this same list plays
     * nothing; both autoplay flags are cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio206195));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack < 0) {
                if (autoPlayPending) {
                    final boolean isSame = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            } else {
                final boolean isSame = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
        }
    }

    /**
     * The expander is given only the folder, type, modes and id, and is handed to the manager
     * through setLoadedPlaylist. The intent carries the resource array ids and the file name and
     * asks for the expanded list to be saved. The spinner runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.callador.kicaumania.Audio206195.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206195_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.folder = "Audio206195/" + "playlist_682254_672437_206195";
        playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio206195_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206195_track_files);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206195_track_titles);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206195_track_descriptions);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206195_track_types);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206195_playlist.json");
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Can be reached from task callbacks, so the state changes and showDialog(2) are posted to the
     * handler. With station data, the title gets two line separators and the station description,
     * and the shoutcast text lists status, listeners, peak, maximum and bitrate, one per line.
     * Example: title "Radio" with description "Jazz" gives "Radio", a blank line, then "Jazz".
     * Artist, album and year are always cleared.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingItem = null;
        infoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        String name = info.getDescription();
                        trackTitle = (name.length() > 0 ? audioItem.title + lineSeparator + lineSeparator + name : audioItem.title);
                        trackShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; while lastFailedUrl is null,
     * any non-null URL qualifies.
     */
    private boolean differsFromLastFailedUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Binds the playback service with a START intent and binds the cache service, once per pending
     * bind. It then registers the three local receivers, each guarded so it is registered only
     * once. cacheBound holds the result of bindService, so onStop unbinds the cache only when
     * binding succeeded. The final updatePlaybackUi refreshes the controls from whatever service
     * reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent intent = new Intent("com.callador.kicaumania.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.callador.kicaumania.broadcast.STATE_CHANGED");

            filter.addAction("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callador.kicaumania.broadcast.POSITION_CHANGED");
            filter.addAction("com.callador.kicaumania.broadcast.TRACK_CHANGED");
            filter.addAction("com.callador.kicaumania.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.callador.kicaumania.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.callador.kicaumania.Audio206195.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.callador.kicaumania.Audio206195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callador.kicaumania.Audio206195.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callador.kicaumania.Audio206195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callador.kicaumania.Audio206195.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache scan, unbinds both services, unregisters every receiver and drops the
     * cached views, undoing onStart so the next start binds and registers afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio206195_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that the next setTrackTitle and updatePlaybackUi calls look the views up
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {

    }

}
