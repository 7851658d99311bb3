/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for per-track cache state, and turns taps and menu picks into
 * service intents or direct calls. The playlist is built straight from resource arrays or, when
 * expandable, loaded or expanded by Audio206219_PlaylistManager. PlaylistManagerReceiver answers
 * that manager's broadcasts by adopting the new list and syncing it to the player.
 * AudioServiceReceiver keeps the seek bar, times, title and buttons in step with player
 * broadcasts. onStart binds and registers receivers and onStop undoes both, so the playlist,
 * audioService and cacheService fields may be null until their step completes.
 */
package com.callador.kicaumania;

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

public class Audio206219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity. isParentReachable passes it this
     * activity and the literal "material" to decide whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Each of the three receivers is created and registered with broadcastManager in onStart, then
     * unregistered and set to null in onStop. A non-null value therefore means the receiver is
     * currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy. Because the bind
     * finishes asynchronously after onStart, nearly every method checks it for null before use.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getNameId. It is then passed to
     * AppInfo.getName to build the fallback share text when no track text can be built.
     */
    int shareAppIndex = -1;
    /**
     * Last text handed to setTrackTitle, saved as StatusText. It is compared against the no_track
     * string to decide whether the service title or a now-playing update may replace the label.
     */
    private String statusText;
    /**
     * These fields hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and the row
     * index while a permission prompt or the write-settings screen is open. -1 in either field
     * means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queueing a second one behind it.
     */
    private Toast toast = null;
    private AudioCacheService cacheService;
    /**
     * Tint for controls that are switched on; inactiveColor tints those that are off.
     * applyToolbarColor overwrites both with theme-derived values before the icon updaters read
     * them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only when the connection arrives. bindPending turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is on its way, and
     * onStop unbinds whenever a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * First holds the return value of bindService for the cache service, then true again on
     * connection. onStop unbinds the cache connection only while it is set.
     */
    private boolean cacheBound;
    /**
     * Feature switches checked twice: when building the item context menu, and again when an item
     * from that menu is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Obtained in onCreate. onStart and onStop register and unregister receivers through it, so it
     * must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick so the label
     * alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Inflated each time onCreateDialog builds dialog 2. updateTrackInfoViews fills it, and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Lookup currently running for the track-info dialog. It is kept so that cancelling the
     * progress dialog, or onDestroy, can cancel it.
     */
    CancelableTask trackInfoTask;
    /**
     * Scroll offset of the info dialog. It is saved across recreation and applied by
     * updateTrackInfoViews once the description has been laid out.
     */
    int trackInfoScrollY;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Created with the thread that constructs the activity, the main thread, so runnables posted
     * to it may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for an expandable
     * playlist, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Text for the rows of the track-info dialog. updateTrackInfoViews hides any row whose string
     * is null or empty, and all of these strings survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. A non-null value makes dialog 3 start a lookup, and the
     * item is parcelled so a rotation resumes the request.
     */
    AudioItem trackInfoItem;
    /**
     * Rotation of the default display when onCreate ran; stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Created when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Tracks shown by this screen. The whole list is replaced when the manager broadcasts a loaded
     * or expanded list. The adapter, the player sync and CacheSyncTask all read this field.
     */
    private Playlist playlist;

    /**
     * Looked up in onCreate without a null check. The many later recyclerView.getAdapter calls
     * therefore assume the layout has R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again by updatePlayerUi and cleared in onStop. progressRunnable stops rescheduling
     * itself once this is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Toggles the current-time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh menu item whose action view shows a spinner. It is null when the menu removed the
     * item or has not been built yet.
     */
    private MenuItem refreshItem;
    /**
     * Keeps a spinner request made before the menu exists, so onCreateOptionsMenu can show it
     * later. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Track index requested by the launching intent, or -1. It is consumed by refreshPlaylistView
     * or by the player connection, whichever first runs with both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from the notification. It asks, once, to play track
     * 0 when the service is not busy with this list.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources must be expanded through the playlist manager. It decides
     * between loading through the manager and building the list directly in onCreate.
     */
    private boolean playlistExpandable;
    private AudioCacheApi cacheServiceHolder;

    /**
     * Runs when the base class decides to load ads late. It fills the same content ad slot that
     * onCreate already loads into.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when AudioService binds. It draws the controls and resumes the pause blink, then
        // reconciles playlists: an empty service takes ours, a service already holding the same
        // list gives us its instance, and any other list is left alone. After that, a pending
        // auto-play request is served.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance is read from the reference carried by the binder. The checks
            // below allow audioService to be null after this line.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are drawn before the playlists are reconciled below, so this first draw
            // reflects the service's list as it was found.
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist playlist = audioService.getPlaylist();

                // A service with no list, or an empty one, adopts ours without starting playback.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio206219.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio206219.this.playlist.isSameAs(playlist)) {
                    Audio206219.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A track requested by the launching intent wins over the generic auto-play. Both
                // flags are cleared so a later reconnect does not start playback again. As in
                // refreshList, playback starts only on a stopped service or one paused on another
                // playlist.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !Audio206219.this.playlist.isSameAs(playlist);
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
            // Icons follow the saved preferences rather than the service, so they match what the
            // menu shows even when the service holds another list.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The service is pointed at its cache file before loadAndMerge runs with this screen's
            // own file name.
            cacheService.changeCacheFile("audio_cache.dat");

            cacheService.loadAndMerge("Audio206219_cache.dat");

            // With the cache service bound, the sync task brings its per-track states in line
            // with the files on disk and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio206219.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * SHUFFLE only tints the button with the active colour and keeps its current drawable. Every
     * other mode resets the shuffle drawable and tints it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, while ALL_TRACKS and OFF use the plain repeat
     * drawable. Only the last setColorFilter call on a view takes effect, so ALL_TRACKS ends
     * tinted with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets row index as ringtone (type 1), notification (2) or alarm (3) sound, after making sure
     * external storage may be written. The type doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to the same sound kind.
     */
    private void setAsSoundWithPermission(int type, int index) {
        // Stored first so the rationale dialog listeners and onRequestPermissionsResult can find
        // the request later.
        pendingSoundType = type;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the user denied before, a rationale dialog comes first. OK requests the
            // permission; Cancel, back or an outside tap drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio206219.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returns with the pending fields still set, because the permission result arrives
            // later in onRequestPermissionsResult.
            return;
        } else {
            // With the permission already held the sound is set at once. A type outside 1 to 3
            // sets nothing and just clears the pending request below.
            switch (type) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, updates the icon
     * and stores the mode under PLAYLIST_MODE. A null or empty message shows no toast, which is
     * how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Switching to SHUFFLE reorders the list at once; switching to SEQUENTIAL only changes
            // the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        // The service's list is shuffled on its own only when it does not match ours according to
        // Playlist.matches, or when there is no list of ours.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.matches(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit returns after the write, and the stored name is what getSavedShuffleMode
                // and onPrepareOptionsMenu read next.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, our list through
     * its field, and the mode's name is stored under REPEAT_MODE with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter on the first call, and
     * restores the saved scroll position. It serves a pending auto-play request only when both a
     * playlist and a service exist; otherwise the flags stay set for the player connection.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as row-click and context-menu listener;
        // later calls only swap in the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206219));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position lives in the activity-private preferences from getPreferences,
        // separate from the file returned by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // The requested track is started only while the service is stopped, or paused on
                // a different list. It never interrupts playback of this same list.
                boolean alreadyPlaying = (playlist.isSameAs(audioService.getPlaylist()));

                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !alreadyPlaying)) {

                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !alreadyPlaying)) {

                    playTrackAt(0);
                }
            } else {
                // No request is pending, so there is nothing to clear.
                return;
            }
            // Reached after either branch, so a served autoPlayTrack request also drops the
            // generic auto-play of track 0.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. Unlike getPreferences, which
     * is private to this activity class, any code opening this name shares it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.callador.kicaumania.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode and falls back to OFF when none was saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException when the stored name is not a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(text);
        }

        // valueOf never returns null, so this chain runs only when getPrefs gave no preferences.
        // It then tries our list, then the service, then OFF.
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

    /**
     * Same as getSavedRepeatMode for shuffle: a stored name under PLAYLIST_MODE, SEQUENTIAL when
     * none was saved, and an exception for a name that is not a constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Starts playback of the row at position. It marks the row current in our list, hands the list
     * to the service and sends the service its play action with the index as TRACK_INDEX. Nothing
     * is sent when the adapter has no item there or audioService is null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set even when the method returns early below, so the list keeps the
            // selection.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service gets our list first, so the TRACK_INDEX extra refers to the right list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", position);

        // startService keeps the service running after this activity unbinds, so playback
        // continues past onStop.
        startService(intent);

        // Dropping the cached view makes setTrackTitle look it up again, and lets updatePlayerUi
        // take the service's title for the new track.
        trackTitleView = null;

        // audioService can still be set after a disconnect, so a missing binding is requested
        // again with the same intent.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * Stores the first fully visible row, the playback state and the current index in this
     * activity's private preferences. Only listIndex is read back in this class, by
     * refreshPlaylistView.
     */
    private void savePlaylistState() {
        int firstVisible;

        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as row 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the user to allow writing system settings before a sound can be set. OK opens the
     * system screen with request code 50, and onActivityResult resumes the pending request from
     * there.
     */
    private void requestWriteSettingsWithPermission(int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri selects this app's entry on the system settings screen.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.callador.kicaumania"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * True when the bound service holds a list that isSameAs ours. Many UI updates use it to
     * ignore playback that belongs to another playlist.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepareMerge();

                // Compared against the playlist field, which is also what every caller passes, so
                // this asks whether the service already holds an equal list.
                if (!current.isEqualTo(playlist)) {
                    // A service list that is not the same list as the new one stays in place; the
                    // method returns before setPlaylist.
                    if (!current.isSameAs(list)) {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    // When the stored index no longer points at the item being played, that item
                    // is searched in the new list, first as an item and then by uri. Example: the
                    // playing track moved from index 3 to 5 in a reload, so indexOf returns 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new list, leaves the list's
                    // current index unchanged.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }

                // The new list inherits the player's state, so rows show playing or paused
                // correctly.
                list.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * Derives the active colour and a dimmer inactive one, then tints the player controls. Play,
     * pause, previous, next and the title and time texts get the active colour; shuffle and repeat
     * start out inactive until their icon updaters run.
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's text colour. Without a toolbar theme, activeColor keeps
        // its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Without a toolbar theme the inactive colour stays equal to the active one.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no runtime check for
     * this, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
     * telephony. The ringtone menu entry and ringtone setting depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner. With no menu item yet,
     * refreshInProgress stays true so onCreateOptionsMenu can show it later; with the item present
     * the flag is cleared at once.
     */
    private void showRefreshProgress() {
        refreshInProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
    }

    private void hideRefreshProgress() {
        refreshInProgress = false;
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
    }


    /**
     * Rebuilds the player strip from the service. With no service, or one playing another list,
     * the strip shows idle with a disabled bar, 0:00 times and the no_track title. Otherwise the
     * bar gets duration and position, and a one-second position poll starts while playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // No seek bar means the controls were not inflated, and nothing else is updated.
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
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
        } else if (!this.isPlayingPlaylist()) {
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
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the label only when the label view was dropped, or
                // the label is unset or no_track. An error or now-playing text set by a broadcast
                // therefore survives.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                String currentTime = "";

                int progress = audioService.getPosition();

                // getPosition and getDuration return -1 when unknown, and either case is shown as
                // 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);

                    currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);

                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                    setCurrentTimeText(currentTime);
                }

                String duration = "";

                int total = audioService.getDuration();

                if (total != -1) {
                    duration = TimeFormatter.format(total);
                    setTotalTimeText(duration);
                } else {
                    duration = "0:00";
                    setTotalTimeText(duration);
                }

                if (audioService.isPlaying()) {
                    // progressRunnable reposts itself every second for as long as the service
                    // keeps playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. User drags seek the service only while it
            // plays our list, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current list through the manager's static holder and asks the manager service
     * to write it to Audio206219_playlist.json. The holder is set before startService, so it is in
     * place when the intent is handled.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.callador.kicaumania.Audio206219.PlaylistManager.action.SAVE", null, this, Audio206219_PlaylistManager.class);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206219_playlist.json");

        Audio206219_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206219_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio206219_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list, passing maxAge in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.callador.kicaumania.Audio206219.PlaylistManager.action.LOAD", null, this, Audio206219_PlaylistManager.class);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206219_playlist.json");
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's holder with a list built from folder, type, saved modes and this class
     * name as id. It then asks the manager to expand the four track resource arrays and save the
     * result. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast later hides the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callador.kicaumania.Audio206219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206219_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.folder = "Audio206219/playlist_682254_672437_206219";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // Uses the same id as the directly built list in onCreate.
        builder.id = getClass().getName();

        Audio206219_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206219_track_files);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206219_track_titles);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206219_track_descriptions);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206219_track_types);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206219_playlist.json");
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound || bindPending) {
            // Already bound/binding
        } else {
            bindPending = true;
            // PLAYER_TYPE 0 is the same value the play button and download-and-play requests send.
            Intent intent = new Intent("com.callador.kicaumania.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // bindService returns false when the service cannot be bound; cacheBound then stays
            // false and onStop skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers within this process on the main thread, so the receivers
        // may update views directly.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callador.kicaumania.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callador.kicaumania.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio206219_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested is undone even if onServiceConnected never ran.
        if (bindPending) {
            unbindService(playerConnection);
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

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the seek bar makes a pending progressRunnable stop instead of updating a hidden
        // view.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is up. Otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices with telephony.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            // Play hands our list to the service and resumes at our current index, or 0 without a
            // list. Nothing is sent while audioService is null.
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);

            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // When the service plays another list, previous and next only move our list's cursor
            // and redraw the rows, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle;
            shuffle = getSavedShuffleMode();

            String message = "";

            // Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
                shuffle = Playlist.ShuffleMode.SHUFFLE;
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(shuffle, message);

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getSavedRepeatMode();

            // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }

            }
        }


        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(secondaryColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();

                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));

                    } else {
                        // A position of -1 goes to setProgress unchanged, and ProgressBar clamps
                        // it to 0.
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the shared text. Example: title "Song", artist "A" and album "B" give "Song (A, B)",
     * followed by a space and the uri when the item has one, all wrapped in the listening_to
     * string. An item with neither title nor uri gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String trackText = "";

        if (item != null) {

            String title = item.title;

            // Without a title, only the uri is used. Without either, the text stays empty.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    title = text + ")";
                }

                if (item.hasUri()) {
                    trackText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackText = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
    }

    /**
     * Turns a finished lookup into the info dialog. It clears the running task, then on the
     * handler closes the progress dialog, fills the fields and shows dialog 2. Artist, album and
     * year are emptied here, so this path shows only title, stream status and description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        stopTrackInfoLoading();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // ShoutcastInfo.empty() compared by reference marks a lookup that returned
                    // nothing.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Example with online set, 10 current and 8 unique listeners, 25 peak, 100
                        // max and bitrate 128. These give five lines (status, listeners, peak,
                        // max, bitrate) joined by the platform line separator.
                        shoutcast = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Clears the running lookup and its pending item, so cancelling the progress dialog afterwards
     * does not try to cancel a finished task.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean selectionHandled = false;

        switch (item.getItemId()) {

            case R.id.refresh:
                // Refresh saves the scroll position first, then expands the resource list again
                // through the manager.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                selectionHandled = true;
                break;

            case R.id.shuffle_mode_on:
                // Shuffle picks leave selectionHandled false, so the superclass is asked as well.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat picks are ignored without a playlist and then reach the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                }
                break;

            case R.id.stop:
                selectionHandled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                selectionHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
            {
                // The share text comes from the service when it holds a track: the listening_to
                // string with its title, plus the item uri. Otherwise it comes from our current
                // item via buildNowPlayingText. When both give nothing, the app name is shared
                // instead.
                selectionHandled = true;

                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();

                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getName(this, shareAppIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
        }

        if (!selectionHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The text is stored in statusText even when no title view exists, so later checks see the
     * last requested title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blink and forces the time label visible, since the blinker may have left it
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause instead of play only when playing and the service is on our list. Each branch
     * sets the two buttons to opposite visibility.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar and the current-time label after a stop, looking the bar up again if
     * onStop had cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before the first onStart, which registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio206219_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout, which
            // the lookups below rely on.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is required here; the later getAdapter calls have no null guard.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareAppIndex == -1) {
            shareAppIndex = AppInfo.getNameId(this);
        }
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            // A dialog that was showing, or a lookup that was running, sets trackInfoPending,
            // which makes the playlist load below ask for max age 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // -1 means no track was requested by the launching intent.
            // Read on a fresh launch only, so a recreation does not play the track again.
            autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is armed only for a fresh launch not coming from the notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, this screen starts no request of its
        // own and waits for its broadcast.
        if (!Audio206219_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206219_track_types, R.array.Audio206219_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 is used while the info dialog is being restored; otherwise 86400000
                // ms, which is 24 hours.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending
                        ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built straight from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio206219/playlist_682254_672437_206219";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio206219_track_files,
                        R.array.Audio206219_track_titles, R.array.Audio206219_track_descriptions,
                        R.array.Audio206219_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio206219_track_types, R.array.Audio206219_track_files);

                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way restarts the spinner for this new instance.
            if (Audio206219_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tints the controls with the toolbar theme's text colour until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {

            case 1: {
                if (ringtoneEnabled) {
                    // Without the write-settings permission, the request goes through the settings
                    // screen first and resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsWithPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsWithPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsWithPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    AudioItem audioItem = null;

                    if (playlist != null) {

                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {

                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getName(this, shareAppIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                }
                break;
            }
            // Stores the item and opens progress dialog 3, whose preparation in onPrepareDialog
            // starts the lookup for trackInfoItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {

                        audioItem.source.isLive();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause (16), and stop (17) below, act only when the row is the service's current
            // track in our list.
            case 16:
            {
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(itemId);

                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(itemId);

                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Restarting a row seeks the service to 0 when it is current. In any case the row's
            // cached progress is set to 0 when the cache service is bound. Rows are redrawn only
            // if something was reset.
            case 18:
            {
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(itemId);
                    boolean progressReset = false;

                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        progressReset = true;

                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Deletes the cached audio directly when the cache service is bound, otherwise through
            // a DELETE intent to that service.
            case 19:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteAudio(audioItem.uri);
                        } else {

                            Intent intent = new Intent("com.callador.kicaumania.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callador.kicaumania.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Download-and-play: gives the cache service a PendingIntent that starts AudioService
            // with a PLAY action for this row. The play intent carries track index, playlist id,
            // manager prefix, title and a second PendingIntent for the manager's load of the saved
            // list. Live streams and non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {

                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras and share a request code are
                        // matched as the same one.
                        int requestCode = IdGenerator.next();

                        {
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.callador.kicaumania.audio.action.PLAY", null, this,
                                    AudioService.class);

                            playIntent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_MANAGER_PREFIX", Audio206219_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.callador.kicaumania.extra.TITLE", title);
                            }

                            Intent loadPendingIntent = Audio206219_PlaylistManager.createLoadIntent(this,
                                    "Audio206219_playlist.json");

                            playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadPendingIntent,
                                            0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent,
                                    0);

                            if (pendingIntent != null) {

                                if (cacheService != null) {
                                    cacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.callador.kicaumania.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", true);
                                    intent.putExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Plain download without auto-play; live streams and non-downloadable items are
            // skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {

                            Intent intent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callador.kicaumania.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; this case has no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        if (id == 3) {
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;

                if (item.source.isLive()) {
                    String uri = item.uri;

                    // Stream info is fetched only when the uri differs from lastFailedUrl.
                    // Otherwise the dialog shows without stream details.
                    if (differsFromLastFailedUrl(uri)) {
                        trackInfoItem = item;

                        MetadataFetchTask.TrackDialogListener callback = new Audio206219TrackInfoFetchListener(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{uri});

                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // The fetched tags fill the artist, album and year rows of the info dialog.
                    TrackInfoCallback callback = new Audio206219TrackInfoReadyCallback(this, item);

                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(callback);

                        trackInfoTask = task;

                        try {

                            String uri = item.uri;
                            // Asset uris are relative to the playlist folder. Example: folder F
                            // and uri t.mp3 open F/t.mp3, while an empty folder opens t.mp3
                            // itself.
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor aFd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{aFd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Posted, so the removal runs after onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        } else if (id == 2) {
            updateTrackInfoViews();
        }
    }

    /**
     * Fills the info dialog from the trackInfo strings. Artist, album, year, stream and
     * description each have a heading, divider and text view, shown together for a non-empty
     * string and hidden together otherwise. A missing title shows track_has_no_title.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {

                String title = trackInfoTitle;

                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }

                titleTextView.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The saved offset is applied by posting to the scroll view, after the
                    // description has been laid out. It is restored only when a description row
                    // exists.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True while the info dialog is up. Its OK button and cancel clear it, and it is saved as
     * ShowingTrackInfo.
     */
    boolean showingTrackInfo;

    /**
     * Uri whose stream lookup is skipped, saved under the LastBad7Html key. Marked volatile, so a
     * write on any thread is seen by the next read.
     */
    volatile String lastFailedUrl;


    /**
     * A null uri never counts as differing, so it gets no stream lookup either.
     */
    private boolean differsFromLastFailedUrl(String uri) {
        return (uri != null && !uri.equals(lastFailedUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {

                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }
            case 3: {

                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancel only acts on a running lookup; after stopTrackInfoLoading the
                        // spinner simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio206219.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks the request, then asks SetRingtoneService to install the track. Storage must be
     * mounted, the index valid and the item not a live stream, and a ringtone also needs
     * telephony. Each failure shows a toast and sends nothing.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            if (item.source.isLive()) {
                String text = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony()
                    && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_ITEM", item);

            intent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

            intent.putExtra("com.callador.kicaumania.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String text = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies player broadcasts to the controls. All of them are ignored while the service
         * plays some other list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            String text = "";

            if ("com.callador.kicaumania.broadcast.STATE_CHANGED".equals(action)) {

                text = intent.getStringExtra("com.callador.kicaumania.extra.STATE");
                intent.getIntExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws on a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);

                // Playing redraws the whole strip; Paused starts the blink; Stopped zeroes
                // progress; Preparing shows the new title at 0:00. Rows are redrawn after every
                // state change.
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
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
                    default:
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callador.kicaumania.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {

                    int current = intent.getIntExtra("com.callador.kicaumania.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                }

            } else if ("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.callador.kicaumania.extra.NOW_PLAYING_TEXT");

                int resId = 0;

                if (text != null && text.length() != 0) {
                    // While stopped, a now-playing update blanks the label unless it shows
                    // no_track. Empty or missing text shows no_track.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    resId = R.string.no_track;
                }

                if (resId != 0) {
                    text = getString(resId);
                }

                setTrackTitle(text);
            } else if ("com.callador.kicaumania.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.callador.kicaumania.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to manager results. A loaded or expanded list replaces ours, takes the saved
         * modes and is synced and shown. A missing file triggers an expansion, and an expanding
         * error only hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playerTrackExists = true;

                // Decided before the list is replaced. It is false with no service, or when the
                // service holds a list different from the one shown until now; a service with no
                // list counts as true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playerTrackExists = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist pl = Audio206219_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list is written back through the manager. The expanded branch
                    // skips this, because its EXPAND intent already asked to save.
                    savePlaylistToFile();

                    // The service gets the new instance only if it had no list or was already on
                    // our previous one.
                    if (playerTrackExists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playerTrackExists = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playerTrackExists = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist pl = Audio206219_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playerTrackExists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.callador.kicaumania.Audio206219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS");

                if (text != null) {

                    // STATUS must name a PlaylistStatus constant. Loading and saving errors leave
                    // the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.callador.kicaumania.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callador.kicaumania.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache service's per-track states in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The task reads the activity's fields from its
         * background thread.
         */
        Audio206219 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updateUI = false;

            Playlist list = activity.playlist;

            if (list != null && activity.cacheService != null) {

                // cacheAvailable is the result of NetworkUtils.isWifi(). When it is false, every
                // cached flag met below is cleared and DOWNLOADED entries drop to NONE.
                boolean cacheAvailable = NetworkUtils.isWifi();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // With the service on another list, rows are compared against
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentAudioItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentTrack = item.matches(currentAudioItem);

                            AudioCacheService service = activity.cacheService;

                            // For a downloaded uri, a cached flag is cleared when its file is
                            // gone. A DOWNLOADED entry gets the flag when its file exists and
                            // otherwise drops to NONE. Example: DOWNLOADED, file present and
                            // cacheAvailable true becomes cached.
                            if (service.isDownloaded(uri)) {
                                CacheItem cacheItem = service.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.hasCachedFile(cacheItem.path))) {
                                        service.setItemFlag(uri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.path)) {
                                        service.setItemFlag(uri, true);
                                    } else {
                                        service.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when allowed. PLAYING or
                                // STREAMING entries that are not the service's current track
                                // become STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        service.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentTrack)) {
                                    service.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it
                            // unchanged through continue.
                            if (isSamePlaylist && isCurrentTrack) {
                                CacheItem.CacheState status;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, status);
                                updateUI = true;
                            }
                        }
                    }

                } else {

                    // Without the player only the cached-file checks run. continue skips rows
                    // whose state already agrees, so updateUI is set only when something changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            AudioCacheService service = activity.cacheService;

                            if (service.isDownloaded(uri)) {
                                CacheItem cacheItem = service.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.path)) {
                                        continue;
                                    }
                                    service.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.path)) {
                                        service.setItemFlag(uri, true);
                                    } else {
                                        service.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updateUI = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updateUI);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;

            // A task cancelled in onStop does not redraw. Otherwise the adapter is refreshed only
            // when some state changed.
            if (isCancelled()) {
                return;
            }

            if (update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Resolves the stored path through the cache service and checks that the file exists. Returns
     * false for a null or empty path or while cacheService is null.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }
}
