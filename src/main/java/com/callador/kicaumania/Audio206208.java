/*
 * Runs an audio playlist screen: it shows the tracks in a list with transport controls, binds to a
 * playback service and a cache service, and keeps the screen, both services and the saved playlist
 * in step. On create, the playlist is either built straight from resource arrays or requested from
 * the playlist manager service. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, and the player's state comes back to AudioServiceReceiver. onStart
 * binds the services and registers the receivers, and onStop undoes each of these, so the two
 * methods must stay paired. Most UI updates are gated on isPlayingCurrentPlaylist, so another
 * screen's playlist in the shared service never drives this screen. Shuffle and repeat choices
 * live in shared preferences and are read back on every access rather than cached.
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

public class Audio206208 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * These match the framework's DialogInterface.BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE (-2),
     * which is how the shared click listener in showConfirmDialog tells the OK and Cancel buttons
     * apart.
     */
    private static final int OK_BUTTON = -1;
    private static final int CANCEL_BUTTON = -2;
    /**
     * Each CONTEXT value is used as a context-menu group id, while the menu item id carries the
     * track position. The three sound types 1 to 3 also serve as request codes for the storage
     * permission, so onRequestPermissionsResult switches on the same values.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE = 19;
    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism. They belong to a
     * separate id space from the CONTEXT group ids, so the numeric overlap with
     * CONTEXT_NOTIFICATION_SOUND does not matter.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Launch-intent extras read only in onCreate: a track index to start playing, and a flag that
     * suppresses the generic auto-play.
     */
    private static final String EXTRA_PLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String EXTRA_SHOW = "fromNotification";
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
     * A key changed on only one side silently loses that value after recreation.
     */
    private static final String SAVED_ACTION_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String SAVED_DIALOG_TRACK_INFO_VISIBLE = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_TRACK_ITEM_FOR_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Name of the shared-preferences file opened by getPrefs. The two mode keys below store enum
     * names, which getShuffleMode and getRepeatMode parse with valueOf, so renaming an enum
     * constant makes old stored values throw.
     */
    private static final String SHARED_PREF_AUDIO_ACTIVITY = "com.callador.kicaumania.AudioActivity";
    private static final String SHARED_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity-private preferences from getPreferences, a different file from
     * getPrefs. savePlaybackPosition writes all three, and refreshList reads listIndex back to
     * restore the scroll position.
     */
    private static final String LIST_SCROLL_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    private static boolean enabled = true;

    /**
     * Shared by every instance of the screen and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppInfo.getNameId. It names the app in the fallback
     * share text when a track yields no text of its own.
     */
    int shareTemplateId = -1;

    /**
     * A ringtone request is remembered here across the permission dialog, the system permission
     * prompt and the write-settings screen. -1 in either field means nothing is pending; every
     * path that ends a request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starting tints, which applyTheme replaces with colours derived from the toolbar theme or
     * from the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int accentTint = -536870913;
    private int toolbarColor;
    private AudioCacheApi boundPlayer;
    private AudioCacheService cacheService;
    /**
     * True while the cache service is bound. It is set from bindService's return in onStart and
     * again on connection, and onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * The reconcile task started on each cache-service connection. onStop cancels it.
     */
    private CacheSyncTask syncTask;
    /**
     * The text last given to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether a title may be overwritten,
     * and it is saved across recreation.
     */
    private String statusText;

    /**
     * bindRequested is set before bindService is called, so neither onStart nor playTrackAt binds
     * twice. serviceBound turns true only once the connection arrives. onStop unbinds whenever a
     * bind was requested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService service;
    /**
     * These views are looked up lazily and cached. onStop clears seekBar and titleView so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These flags control both which items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a choice.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blinker tick, so the time label alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        public void run()
        {
            if (currentTimeView != null)
            {
                // stopBlinking sets the label back to VISIBLE, so stopping never leaves it hidden
                // whatever phase the blink was in.
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    private LocalBroadcastManager broadcastManager;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The content view of the track-info dialog, inflated in onCreateDialog. updateTrackInfoViews
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text. It is saved across recreation and re-applied by
     * updateTrackInfoViews after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. They are kept in fields and saved in instance state,
     * so the dialog can be refilled after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), and
     * onPrepareDialog starts the fetch from it; it is also saved as a parcelable.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    CancelableTask infoTask;

    /**
     * The stream address whose metadata query last failed; differsFromLastFailedUrl compares
     * against it. volatile makes a write from another thread visible here without locking.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the playlist comes from the manager (load or expand) instead of being built inline.
     * It decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play requests from the launch. Each is consumed once, by whichever of
     * onServiceConnected or refreshList first runs with both a playlist and a service present.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built or the item was removed.
     * refreshAnimating records an animation that must start once the item exists.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept. Only a manager-driven playlist can be refreshed.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * Each receiver is non-null only while registered. onStart registers only the null ones, and
     * onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Runs when the player service binds: it refreshes the screen from the service, then makes the
     * service and this screen share a playlist, and finally applies any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder must be a ServiceBinder, and the service object is reached through its
            // serviceReference.
            service = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are compared, so the seek bar and title
            // reflect whatever the service is already doing.
            refreshPlayerUi();

            // Resume blinking if playback of this playlist is paused.
            if (service != null &&
                    isPlayingCurrentPlaylist() &&
                        service.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Nothing below can run until the playlist exists. If it arrives later, refreshList
            // performs the auto-play step instead.
            if (playlist != null && service != null)
            {
                Playlist servicePlaylist = service.getPlaylist();
                // An empty or missing service playlist is replaced by ours without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // When the service already holds an equivalent playlist, its instance is
                    // adopted here and in the adapter. Both sides then read the same current index
                    // and state.
                    playlist = servicePlaylist;
                    service.startIndex = 0;
                    service.setAutoPlay(false);

                    // Keep the adapter in step with the service's playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over the generic auto-play of the
                // first track. Both flags are cleared so playback starts only once per launch. As
                // in refreshList, it starts only on a stopped service or one paused on another
                // playlist.
                boolean mayPlay = service.isStopped() || (service.isPaused() && !playlist.isSameAs(service.getPlaylist()));
                if (autoPlayTrack >= 0 )
                {
                    if (mayPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayPlay)
                    {
                        // Start with first track in list
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators show the persisted modes, not the modes of whichever playlist the
            // service holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. The service field keeps its last reference until onDestroy, so
        // null checks on service do not detect a disconnect.
        public final void onServiceDisconnected(ComponentName componentname)
        {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service binds, it is pointed at its cache files and a fresh CacheSyncTask
     * reconciles the cache states of this playlist's items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio206208_cache.dat");
            // A new task is made on each connection because an AsyncTask instance can be executed
            // only once. Its activity field must be set before execute, since doInBackground reads
            // it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio206208.this;
            syncTask.execute();
        }

        // Dropping the binding also clears boundPlayer, while cacheService keeps its reference.
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            boundPlayer = null;
        }
    };

    /**
     * Updates the seek bar once a second while the service plays. It stops rescheduling itself as
     * soon as isPlaying is false; refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run()
        {
            if (service != null)
            {
                if (seekBar != null)
                {
                    int newPosition = service.getPosition();
                    // -1 means the service has no position. The label then shows 0:00, and SeekBar
                    // keeps its progress within its range, so the bar shows the start.
                    if (newPosition != -1)
                    {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                    else
                    {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }

                    // postDelayed on the seek bar runs the next tick on the UI thread.
                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Listens for the ringtone service's success and error actions while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.callador.kicaumania.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the player service's broadcasts to the controls, seek bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only update the UI if this is our active player.
            if (!Audio206208.this.isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.callador.kicaumania.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.callador.kicaumania.extra.STATE");
                intent.getIntExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant. valueOf
                // throws on an unknown or missing name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // While a track loads, the pause button is shown and the position is reset, so
                    // the old track's time does not linger.
                    case Preparing:
                        if (service != null)
                        {
                            Audio206208.this.setTrackTitle(service.getTitle());
                        }
                        Audio206208.this.updatePlayPauseButtons(true);
                        Audio206208.this.stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        Audio206208.this.setCurrentTimeText("0:00");
                        break;

                    // A stopped player clears the title unless it already shows the no_track text,
                    // which is kept.
                    case Stopped:
                        Audio206208.this.resetProgress();
                        Audio206208.this.updatePlayPauseButtons(false);
                        Audio206208.this.stopBlinking();
                        // Example: statusText "Song" leads to an empty title, while statusText
                        // equal to no_track or null leaves the title as it is.
                        if (Audio206208.this.statusText != null &&
                                !Audio206208.this.statusText.equals(getString(R.string.no_track)))
                        {
                            Audio206208.this.setTrackTitle("");
                        }
                        break;

                    // On playing, refreshPlayerUi also restarts the once-a-second progress
                    // updater.
                    case Playing:
                        Audio206208.this.refreshPlayerUi();
                        Audio206208.this.updatePlayPauseButtons(true);
                        Audio206208.this.stopBlinking();
                        break;

                    // A paused track keeps its time label blinking until another state arrives.
                    case Paused:
                        Audio206208.this.updatePlayPauseButtons(false);
                        Audio206208.this.startBlinking();
                        break;

                    default:
                        break;
                }

                // Update playlist icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callador.kicaumania.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position arrives in the same units as the seek bar's max, which
                    // refreshPlayerUi sets from service.getDuration.
                    int position = intent.getIntExtra("com.callador.kicaumania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio206208.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTrack = intent.getStringExtra("com.callador.kicaumania.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. A real title that arrives while the
                // service is stopped and a title other than no_track is shown becomes an empty
                // string instead, so a stale title is not shown after a stop.
                if (newTrack == null || newTrack.length() == 0)
                {
                    newTrack = getString(R.string.no_track);
                }
                else if (service != null &&
                        service.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Audio206208.this.statusText != null &&
                        !Audio206208.this.statusText.equals(getString(R.string.no_track)))
                {
                    newTrack = "";
                }
                Audio206208.this.setTrackTitle(newTrack);
            }
            else if ("com.callador.kicaumania.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.callador.kicaumania.broadcast.ERROR".equals(action))
            {
                // Without a message extra the title stays as it was.
                String message = intent.getStringExtra("com.callador.kicaumania.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    Audio206208.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's results for load, expand and error. Both success paths adopt
     * the manager's playlist and re-apply the persisted modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.callador.kicaumania.Audio206208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or is still on our old playlist, so the new one should be handed over.
                boolean needNewPlaylist = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
                // The persisted modes win over whatever modes the loaded file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through a static slot, not in the intent.
                Playlist loadedPlaylist = Audio206208_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are carried into the new list before
                    // the adapter sees it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the persisted modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (needNewPlaylist)
                    {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    // Blinking is resumed below for the same reason as in onServiceConnected: a
                    // paused track of this playlist must still show that it is paused.
                    Audio206208.this.refreshPlayerUi();

                    // Resume blinking if playback of this playlist is paused.
                    if (service != null &&
                            isPlayingCurrentPlaylist() &&
                            service.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.callador.kicaumania.Audio206208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no usable saved file exists, the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.callador.kicaumania.Audio206208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as PLAYLIST_LOADED except for the save, since the expand intent
                // already asks the manager to save after expanding. The refresh animation stops
                // even when no playlist came back.
                boolean needNewPlaylist = service != null &&
                        (service.getPlaylist() == null ||
                                service.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio206208_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needNewPlaylist)
                    {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.callador.kicaumania.Audio206208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.callador.kicaumania.Audio206208.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Of the error statuses, only ERROR_EXPANDING changes the screen, by ending the
                // refresh animation that expandPlaylist started.
                final String statusName = intent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws if the status extra is not an exact PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text from the title, extra details and URI. For example, title "A", album
     * "B", artist "C" and year "D" give "A (B, C, D)". Title "A" with only year "D" gives "A (D)".
     * If the item has a URI, it follows after a space. With no title, the URI alone is used, and
     * with neither an empty string, which is returned as it is; other text is wrapped in the
     * listening-to string.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.hasUri())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // Only non-empty text goes through the listening-to format string, so callers can test for
        // length zero to detect that the item had nothing to share.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Writing a sound needs the external-storage permission. Without it, this asks the user and
     * relies on onRequestPermissionsResult to finish. With it, it hands the track to
     * startSetRingtone right away.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
    {
        // Stored first, so the dialog callbacks and the permission result handler can still see
        // which sound and track were asked for.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                        "android.permission.WRITE_EXTERNAL_STORAGE")
                            == android.content.pm.PackageManager.PERMISSION_GRANTED;

        if (!hasPermission)
        {
            // When the user declined before, an explanation is shown first, and the system prompt
            // follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Show an explanation to the user; the permission is requested
                // again once the user confirms.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int result)
                            {
                                switch (result) {
                                    case CANCEL_BUTTON:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case OK_BUTTON:
                                        // The request code is the CONTEXT sound type, so
                                        // onRequestPermissionsResult can pick the RingtoneManager
                                        // type from it.
                                        ActivityCompat.requestPermissions(Audio206208.this,
                                                new String[] {
                                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    },
                    ringtoneType);
            return;
        }

        // We have permission, do the thing!
        switch (ringtoneType)
        {
            // CONTEXT values map to RingtoneManager types here. Any other value does nothing but
            // still clears the pending request.
            case CONTEXT_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_ALARM_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Cleared only on the direct path. The permission paths above return early and leave the
        // values for the result handler.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxFileAgeInMilliseconds
     * limits how old the file may be; onCreate passes 0 when track info is showing or being
     * restored.
     */
    private void loadPlaylist(long maxFileAgeInMilliseconds)
    {
        Intent intent = new Intent("com.callador.kicaumania.Audio206208.PlaylistManager.action.LOAD",
                                    null, this, Audio206208_PlaylistManager.class);

        // The same file name is used by savePlaylist, expandPlaylist and the download-and-play
        // load intent, so the four must agree.
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME",
                "Audio206208_playlist.json");
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and optional stream info, then opens the info
     * dialog. It may be called from a worker thread, so the work is posted to the handler, which
     * runs on the thread that created this activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clearing the task first means a later cancel of the progress dialog does not try to
        // cancel a fetch that has already finished.
        stopTrackInfoLoading();

        if (handler != null)
        {
            handler.post(new Runnable() {
                public void run() {

                    Audio206208.this.removeDialog(DIALOG_PROGRESS);

                    // With no stream info, only the title shows and the stream section is left
                    // empty, which updateTrackInfoViews hides.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSep = System.getProperty("line.separator");
                        // Example: title "T" with description "D" gives "T", two line separators,
                        // then "D". An empty description leaves just "T".
                        trackInfoTitle = (info.getDescription().length() > 0) ?
                                        item.title + lineSep + lineSep + info.getDescription() :
                                        item.title;

                        // A non-zero online value picks the online wording; zero keeps offline.
                        int statusId = R.string.metadata_status_offline;
                        if (info.online != 0)
                        {
                            statusId = R.string.metadata_status_online;
                        }
                        trackInfoShoutcast =
                                getString(statusId) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }

                    // The item's album, artist and year are not shown in this dialog. Blank fields
                    // make updateTrackInfoViews hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh info dialog opens at the top, not at a scroll offset kept from an
                    // earlier one.
                    resetTrackInfoViews();
                    showingTrackInfo = true;

                    // showDialog also calls onPrepareDialog, which fills the views through
                    // updateTrackInfoViews.
                    Audio206208.this.showDialog(DIALOG_TRACK_INFO);
                    Audio206208.this.differsFromLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Clears the running fetch and the pending item, so cancelling the progress dialog afterwards
     * does not try to cancel a finished task.
     */
    void stopTrackInfoLoading()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void resetTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Shows the shuffle mode on its button. SEQUENTIAL uses the dimmer accentTint, while SHUFFLE
     * keeps the current image and uses primaryColor to read as switched on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int tint;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentTint;
                    break;

                case SHUFFLE:
                    tint = primaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's, updates the button, persists
     * the choice, and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders our list at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (service != null)
        {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service's list matches ours, it is not shuffled a second time here.
                if ((playlist == null) || !servicePlaylist.matches(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so a getShuffleMode call right after reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Shows the repeat mode on its image. OFF uses accentTint; ONE_TRACK, with the repeat-one
     * icon, and ALL_TRACKS end tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int tint;
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentTint;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary)
                    );
                    tint = primaryColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and our playlist, updates the image, persists the
     * choice, and shows an optional toast. Menu choices pass a null text, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (service != null)
        {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which receives -1 for OK and -2 for Cancel. Dismissing the
     * dialog by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The argument means "show pause". It is forced false when another playlist is playing, so
     * this screen then shows the play button.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        // Example: the service is playing another screen's playlist, so visible true becomes false
        // and play is shown instead of pause.
        visible = visible && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null address counts as not different, so nothing is fetched for it.
     */
    private boolean differsFromLastFailedUrl(String uri)
    {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * Explains why the app needs to change system settings and, on OK, opens that settings screen.
     * onActivityResult resumes the request kept in the pending fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int result)
                {
                    switch (result) {
                        case CANCEL_BUTTON:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case OK_BUTTON:
                            // The package URI makes the settings screen open on this app's own
                            // switch.
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                Uri.parse("package:" + "com.callador.kicaumania"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. Both callers
     * assign the field playlist first, so playlist and newPlaylist are the same object here.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (service != null && newPlaylist != null)
        {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareMerge();
                // When the service's list equals ours, no index needs carrying over, and only the
                // playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service holding an unrelated playlist is left alone: the method returns
                    // without handing ours over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's current index is 3 and item 3 is the playing
                    // item, so index 3 is used in the new list. If the index is -1 or points
                    // elsewhere, the playing item is looked up in the new list, first as an item
                    // and then by its address.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem()))
                    {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A missing or out-of-range index leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playing or paused state before the service
                // receives it.
                newPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Works out the control colours and tints the controls. -1 means to take the primary colour
     * from the toolbar theme's text colour; any other value is used as given. accentTint is the
     * theme's secondary text colour based on that primary, or the primary itself when no toolbar
     * theme is set.
     */
    private void applyTheme(int toolbarPrimaryColor)
    {
        int toolbarThemeId;

        if (toolbarPrimaryColor == -1)
        {
            toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            primaryColor = toolbarPrimaryColor;
        }

        // The fallback, kept when no toolbar theme is set.
        accentTint = primaryColor;

        toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            accentTint = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the accent tint; their indicator methods retint them by
        // mode later.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Sends one track to SetRingtoneService for the given RingtoneManager type after checks for
     * mounted storage, a playlist, a valid item, a non-live source and, for phone ringtones,
     * telephony. Each failed check shows a toast and stops.
     */
    private void startSetRingtone(int trackIndex, int type)
    {
        // Ensure that we have a sdcard to write to
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted)
        {
            if (playlist != null)
            {
                // An out-of-range position gives null, and the toast below reports that the
                // selected item could not be found.
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
                if (selectedItem == null)
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    // A live stream cannot be used as a sound.
                    if (selectedItem.source.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Some devices do not have telephony.
                    // Such devices should not try to set a phone ringtone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start Service
                    Intent srIntent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist's folder and the sound type together are what the
                    // service receives.
                    srIntent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_ITEM", selectedItem);

                    srIntent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    srIntent.putExtra("com.callador.kicaumania.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(srIntent);
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time view lazily and skips silently when the layout lacks it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one list position through the service. The playlist's current index moves
     * even when nothing can be played, for example when the service is not bound yet or the
     * adapter is missing.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            // Set before the service receives the playlist, so the service sees this position as
            // current.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item is read from the adapter, which holds the same playlist.
        final AudioItem audioItem = (adapter != null) ?
                (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null && service != null)
        {
            // Auto-play is turned off because the intent below names the track explicitly.
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);
            Intent startPlayingIntent = new Intent(service.getPlayAction(), null,
                    this, service.getClass());

            startPlayingIntent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", position);
            startService(startPlayingIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // When not bound yet, the connection callback refreshes the screen; otherwise it is
            // refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startPlayingIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Looks up the current-time view lazily and skips silently when the layout lacks it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Callers pass only the three
     * types handled below.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so later checks against no_track still
     * see the intended title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it to the JSON file, and starts the refresh animation. The result comes back as a
     * PLAYLIST_EXPANDED or error broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.callador.kicaumania.Audio206208.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio206208_PlaylistManager.class);

        // The builder sets up an empty playlist with this screen's folder, current modes and id.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio206208/playlist_682254_672437_206208";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same id onCreate gives a resource-built
        // playlist.
        builder.id = getClass().getName();
        // The manager's static slot is filled before the intent goes out.
        Audio206208_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio206208_track_files);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio206208_track_titles);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio206208_track_descriptions);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio206208_track_types);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME",
                "Audio206208_playlist.json");
        // Saving after expansion is why the EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position, and applies a
     * pending auto-play once the service is also present.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter;
        // The adapter is made once; later calls only swap its playlist, which keeps its scroll
        // state.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist,
                    R.layout.audio_list_row_audio206208));
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Retrieve the list position from preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The top row saved by savePlaybackPosition, or 0 on first use.
            int position = prefs.getInt(LIST_SCROLL_PREF, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        // If there is a pending track to play, start playing.
        if (playlist != null && service != null)
        {
            // An explicit track from the launch wins over the generic first-track auto-play.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
                // Playback starts only when the service is stopped or paused on another playlist.
                // A session paused on this same playlist is not restarted.
                if (service.isStopped() || (service.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending, the method returns here and leaves autoPlayPending false.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !samePlaylist))
                {
                    // Start with first track in list
                    playTrackAt(0);
                }
            }
            // Reached only after an auto-play check, so each launch auto-plays at most once.
            autoPlayPending = false;
        }
    }

    /**
     * The shared preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(SHARED_PREF_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
    }

    /**
     * Returns the persisted repeat mode, defaulting to OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            // valueOf returns a constant or throws, so the fallbacks below apply only when
            // getPrefs yields null. A stored name that matches no constant throws here.
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(SHARED_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (service != null)
            {
                repeatMode = service.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the persisted shuffle mode, defaulting to SEQUENTIAL, in the same way as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(SHARED_PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (service != null)
            {
                shuffleMode = service.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list's top row and the playlist's state and current index to activity-private
     * preferences. It does nothing before the layout manager exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // Example: during a scroll where no row is fully visible, NO_POSITION comes back and
            // is stored as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)
            {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_SCROLL_PREF, topIndex);

                    // State and index are stored only when a playlist exists; the scroll row is
                    // stored regardless.
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing. Otherwise it is true when the
     * service's playlist is the same as ours by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean val = false;

        if (service != null && playlist != null)
        {
            val = playlist.isSameAs(service.getPlaylist());
        }

        return val;
    }

    /**
     * Before Android M no runtime grant exists for writing system settings, so the check passes.
     */
    private boolean canWriteSettings()
    {
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    /**
     * Ringtone options need a phone radio. A missing TelephonyManager is treated as having
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony.
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item when it exists. Otherwise it sets refreshAnimating, so
     * onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void startRefreshAnimation()
    {
        boolean refreshRestart;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshRestart = false;
        }
        else
        {
            refreshRestart = true;
        }
        // refreshAnimating is true only when the animation could not start yet.
        refreshAnimating = refreshRestart;
    }

    /**
     * Resets the seek bar to zero and the time label to 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh item when present and clears the pending flag either way.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service plays this playlist, it sets
     * range, position, title and time, starts the updater and installs a seek listener. Otherwise
     * it disables the bar and shows the no_track state.
     */
    private void refreshPlayerUi()
    {
        // Looked up on every call because onStop clears the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The seek bar is live only for this screen's own playlist.
            if (service != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (service.hasTrack())
                {
                    int position;
                    int duration = service.getDuration();
                    String time;
                    // The max is the track duration in the same units as getPosition, which the
                    // seek listener passes straight to seekTo.
                    seekBar.setMax(duration);
                    // An existing real title is kept, for example an error message set by a
                    // broadcast. It is replaced only when no title is shown or the title shows
                    // no_track.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(service.getTitle());
                    }

                    position = service.getPosition();
                    // -1 means no position is known, so the bar and label show the start.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    duration = service.getDuration();
                    time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);

                    // The updater reschedules itself every second until playback stops.
                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Programmatic progress changes are ignored; only user drags seek.
                        if (fromUser && service != null)
                        {
                            String time;
                            // The label follows the drag even when the service is playing another
                            // playlist, but a seek is sent only for our own.
                            if (isPlayingCurrentPlaylist())
                            {
                                service.seekTo(progress);
                            }
                            time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Shows pause while playing and play otherwise.
                updatePlayPauseButtons(service.isPlaying());
            }
            else
            {
                // The list rows are redrawn too, so their play-state icons drop any state from the
                // other playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to the JSON file, passing it
     * through the manager's static slot.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.callador.kicaumania.Audio206208.PlaylistManager.action.SAVE",
                null, this, Audio206208_PlaylistManager.class);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME",
                "Audio206208_playlist.json");
        // Set before startService, the same order expandPlaylist uses.
        Audio206208_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the paused-time blink.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops the blink and makes sure the time label ends up visible.
     */
    private void stopBlinking()
    {
        // Before the label has been looked up, the blinker is left running.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tapping a row plays that position. Negative positions, such as RecyclerView's NO_POSITION,
     * are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action, and the item id
     * carries the row position that onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        Playlist trackListToUse = playlist;
        if (trackListToUse != null)
        {
            if (trackListToUse.isValidIndex(position))
            {
                AudioItem selectedItem = trackListToUse.getItem(position);
                if (selectedItem != null)
                {
                    menu.setHeaderTitle(selectedItem.title);
                    // Track info is offered only when the row resolves to an item.
                    menu.add(Audio206208.CONTEXT_TRACK_INFO,
                        position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone option also needs telephony, while notification and alarm sounds do
                // not.
                if (ringtoneMenuEnabled && hasTelephony())
                {
                    menu.add(Audio206208.CONTEXT_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled)
                {
                    menu.add(Audio206208.CONTEXT_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled)
                {
                    menu.add(Audio206208.CONTEXT_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    menu.add(Audio206208.CONTEXT_SHARE, position, 0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio206208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    /**
     * Checks with the shared checker whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return Audio206208.parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Resumes a ringtone request after the write-settings screen. If the grant is now present, the
     * request runs again through the storage permission step; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // A request code arriving without a pending request does nothing here.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play sends the playlist's current index to the service, or 0 without a playlist. Before
        // the service binds, the tap does nothing.
        if (id == R.id.play)
        {
            if (service != null)
            {
                // The service always gets our playlist first, so pressing play switches it from
                // another screen's list.
                service.setPlaylist(playlist);
                service.startIndex = 0;
                Intent startPlayingIntent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                startPlayingIntent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startPlayingIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                startService(startPlayingIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (service != null)
            {
                startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (service != null)
            {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Prev and next drive the service only while it plays our playlist. Otherwise they
            // only move our current index and redraw the rows, without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(service.getPrevAction(), null, this, service.getClass()));
            }
            else if (playlist != null)
            {
                // Moves the local current index back without touching the service.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(service.getNextAction(), null, this, service.getClass()));
            }
            else if (playlist != null)
            {
                // A manual advance honours the playlist's own shuffle and repeat rules.
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (getRepeatMode())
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

                default:
                    break;
            }
        }
    }

    /**
     * Carries out a context-menu choice, using the group id for the action and the item id for the
     * row. Cases that break, including disabled ones, end at the common tail, which returns true,
     * so the menu treats the choice as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Items without an id did not come from onCreateItemContextMenu and go to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info works in two steps: pendingItem is set here, and showDialog(DIALOG_PROGRESS)
        // makes onPrepareDialog start the fetch.
        if (groupId == CONTEXT_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    selectedItem.source.isLive();
                    pendingItem = selectedItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        boolean logEvent = false;
        switch (groupId)
        {
            case CONTEXT_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    // On Android M and later, writing system settings needs its own grant. After
                    // that, the storage permission step in setRingtoneWithPermission still
                    // follows.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(CONTEXT_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_RINGTONE, itemId);
                    }
                    return true;
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(CONTEXT_NOTIFICATION_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION_SOUND, itemId);
                    }
                    return true;
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(CONTEXT_ALARM_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_ALARM_SOUND, itemId);
                    }
                    return true;
                }
                break;

            case CONTEXT_SHARE:
                if (shareMenuEnabled)
                {
                    // Stays null on every error path, so no share sheet opens and the case falls
                    // to the tail.
                    Intent msgIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String msg = getListeningText(selectedItem);
                            // A track with neither a title nor an address is shared as
                            // listening-to the app's name.
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to,
                                        AppInfo.getName(this, shareTemplateId));
                            }
                            msgIntent = new Intent(Intent.ACTION_SEND);
                            msgIntent.setType("text/plain");
                            msgIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (msgIntent != null)
                    {
                        startActivity(msgIntent);
                        return true;
                    }
                }
                break;

            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                    {
                        // Each PendingIntent gets a fresh request code. With the same code and an
                        // equal intent, the system would treat them as the same PendingIntent and
                        // reuse the older one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.callador.kicaumania.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio206208_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.callador.kicaumania.extra.TITLE", title);
                        }
                        // The load intent is included so the playlist file can be reloaded through
                        // the manager when playback starts later.
                        Intent loadIntent = Audio206208_PlaylistManager.buildLoadIntent(this,
                                "Audio206208_playlist.json");
                        playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 means a matching existing PendingIntent is returned as it is,
                        // not updated. Fresh request codes avoid such matches.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // The bound cache service is called directly. Without it, the same
                            // download is requested through a service intent that carries the
                            // auto-play PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(selectedItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callador.kicaumania.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                            break;
                        }
                        // Reached only when no PendingIntent could be made.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case CONTEXT_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                    {
                        // A bound cache service takes the call directly; otherwise the same
                        // request goes out as a DOWNLOAD intent with auto-play off.
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.callador.kicaumania.extra.FROM_URI",
                                selectedItem.uri);
                        downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            // Group 15 is handled exactly like CONTEXT_PLAY.
            case CONTEXT_PLAY:
            case 15:
                playTrackAt(itemId);
                logEvent = true;
                break;

            case CONTEXT_PAUSE:
                // Pause and stop apply only to the row that is current in the playlist the service
                // is playing. For any other row the choice does nothing.
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    return true;
                }
                break;

            case CONTEXT_STOP:
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    return true;
                }
                break;

            case CONTEXT_RESET:
                // Reset rewinds the current row of the playing list and zeroes its saved progress.
                // For any other row it only zeroes the saved progress, which needs the cache
                // service.
                if (service != null && playlist != null)
                {
                    boolean reset = false;
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        // Example: a row that is not current, with the cache bound, gets its
                        // progress set to 0 and the list is redrawn.
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case CONTEXT_DELETE:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the item's address.
                        if (cacheService != null)
                        {
                            cacheService.deleteAudio(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.callador.kicaumania.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.callador.kicaumania.extra.FROM_URI",
                                selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            // Groups this screen does not know go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Only play and download-and-play reach this step with logEvent set.
        if (logEvent)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons and list, restores the saved
     * state, reads the launch extras, then builds or requests the playlist and applies the theme.
     * Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver in onStart registers with this local manager, so broadcasts stay inside
        // the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio206208_activity_title);

        // The control bar is inflated from a stub. When inflation yields nothing, the stub is
        // hidden.
        ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; the calls below assume it is there.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource id is looked up once per instance.
        if (shareTemplateId == -1)
        {
            shareTemplateId = AppInfo.getNameId(this);
        }

        boolean hasInfo = false;
        // Restores the track-info dialog state, the refresh flags and the title after a
        // recreation.
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                savedInstanceState.getBoolean(Audio206208.SAVED_DIALOG_TRACK_INFO_VISIBLE);
            lastFailedUrl = savedInstanceState.getString(Audio206208.SAVED_LAST_BAD_HTML);
            pendingItem =
                (AudioItem) savedInstanceState.getParcelable(Audio206208.SAVED_TRACK_ITEM_FOR_TRACK_INFO);
            // A restored pending item means an info fetch was under way. Below, this makes the
            // playlist load accept a saved file of any age.
            if (pendingItem != null)
            {
                hasInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(Audio206208.SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Audio206208.SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Audio206208.SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Audio206208.SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                Audio206208.SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                Audio206208.SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(Audio206208.SAVED_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(Audio206208.SAVED_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // refreshAnimating and needRefresh are needed before onCreateOptionsMenu runs.
            refreshAnimating = savedInstanceState.getBoolean(Audio206208.SAVED_PROGRESS_PENDING);
            needRefresh = savedInstanceState.getBoolean(Audio206208.SAVED_ACTION_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(Audio206208.SAVED_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Read on a fresh launch only, so a recreation does not play the track again.
            autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra(Audio206208.EXTRA_PLAY_TRACK_INDEX, -1) : -1);
            // The notification flag suppresses the generic first-track auto-play.
            fromNotification = intent.getBooleanExtra(Audio206208.EXTRA_SHOW, false);
        }

        // Generic auto-play happens only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, this screen decides how to get its playlist. When it is busy,
        // the pending result arrives later through the receiver.
        if (!Audio206208_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio206208_track_types,
                        R.array.Audio206208_track_files);
            // An expandable playlist is loaded from the saved JSON file if that file is young
            // enough, and the refresh menu is kept.
            if (playlistExpandable)
            {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 gives 86,400,000 ms. Example: with track info open or
                // restored the limit is 0, so the saved file is read whatever its age, and a
                // refresh is not forced in the middle of the dialog.
                long maxFileAge = showingTrackInfo || hasInfo ? 0L : 24 * 60 * 60 * 1000L; // 1 day
                loadPlaylist(maxFileAge);
            }
            else
            {
                // A playlist that cannot be expanded is built here from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio206208/playlist_682254_672437_206208";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                    R.array.Audio206208_track_files,
                    R.array.Audio206208_track_titles,
                    R.array.Audio206208_track_descriptions,
                        R.array.Audio206208_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The same id that expandPlaylist uses, so both builds describe the same playlist.
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On a restore, playlistExpandable and needRefresh come from the bundle, so they are
            // worked out again only on a fresh launch.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio206208_track_types,
                        R.array.Audio206208_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running keeps its spinner across recreation.
            if (Audio206208_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation so that we can detect when it changes
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme take its colours from the toolbar theme. onToolbarSwatchReady later
        // calls it with the swatch colour.
        applyTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * updateTrackInfoViews and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO :
                LayoutInflater inflater = LayoutInflater.from(this);
                // A null parent is allowed because the dialog becomes the view's parent.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag, so the dialog is not reopened
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

            case DIALOG_PROGRESS :
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling does nothing when no fetch is running. Otherwise it stops the
                        // fetch and removes the dialog, so onPrepareDialog runs again for the next
                        // request.
                        if (Audio206208.this.infoTask != null)
                        {
                            Audio206208.this.infoTask.cancel(true);
                            Audio206208.this.infoTask = null;
                            Audio206208.this.pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Builds the options menu: share as a toolbar action when enabled, and the refresh item only
     * for manager-driven playlists, with a deferred animation started if one was pending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either pinned to the toolbar with its icon or removed from the menu entirely.
        if (shareActionEnabled)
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

        // refreshItem is captured here, which is what startRefreshAnimation and
        // stopRefreshAnimation act on.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before the menu existed, for example by expandPlaylist
            // in onCreate.
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished through a three-argument overload of the base class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the content layout once the delayed load is signalled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the references to the item and the service.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The last reference to the service is released here; onServiceDisconnected only clears
        // the flag.
        service = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that set consume return true; the rest, including the
     * shuffle items, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consume = false;
        // Stays null, so mode changes from the menu show no toast.
        String message = null;

        switch (item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                savePlaybackPosition();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consume = true;
            }
            break;

            // The repeat items act only once a playlist exists; otherwise they go to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    consume = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    consume = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    consume = true;
                }
                break;

            case R.id.share:
                String msg = "";

                // When the service has a track, the share text is built from its title and
                // address. Otherwise it comes from our playlist's current item.
                if (service != null && service.hasTrack())
                {
                    String title = service.getTitle();
                    if (title != null && title.length() > 0)
                    {
                        // A title equal to no_track is not shared as a song name.
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            msg = getString(R.string.listening_to, title);
                        }
                    }

                    // Example: title "T" with an address gives the listening-to text for "T", then
                    // a space, then the address. An empty title gives the address alone.
                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.hasUri())
                        {
                            if (msg.length() > 0)
                            {
                                msg += " ";
                            }
                            msg += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // getListeningText also folds in album, artist and year when present.
                    msg = getListeningText(playlist.getCurrentItem());
                }
                // With nothing else to share, the app's name is used.
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to,
                            AppInfo.getName(this,
                                shareTemplateId));
                }

                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(msgIntent);

                consume = true;

                break;

            // These set the mode but leave consume false, so the base class also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                break;

            // Sends stop to the service when bound. The item is consumed either way.
            case R.id.stop:
                if (service != null)
                {
                    startService(new Intent(service.getStopAction(), null,
                            this, service.getClass()));
                }
                consume = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the base class for navigation and shared items.
        if (consume == false)
        {
            return super.onOptionsItemSelected(item);
        }
        return consume;
    }

    /**
     * Saves the list position on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // The base class runs first, then position and playlist state are written.
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields, hiding each empty section.
     */
    void updateTrackInfoViews()
    {
        TextView tv;

        // Views are filled only while the info dialog is meant to be showing and its view exists.
        if (showingTrackInfo && trackInfoView != null)
        {
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                // Example: an empty title shows the "no title" string instead of a blank line.
                tv.setText(
                    (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
            View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, divider and text together, or hides all three when
            // the text is empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (trackInfoHeading != null)
                {
                    trackInfoHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoLine != null)
                {
                    trackInfoLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (trackInfoHeading != null)
                {
                    trackInfoHeading.setVisibility(View.GONE);
                }
                if (trackInfoLine != null)
                {
                    trackInfoLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (trackInfoHeading != null)
                {
                    trackInfoHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoLine != null)
                {
                    trackInfoLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (trackInfoHeading != null)
                {
                    trackInfoHeading.setVisibility(View.GONE);
                }
                if (trackInfoLine != null)
                {
                    trackInfoLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (trackInfoHeading != null)
                {
                    trackInfoHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoLine != null)
                {
                    trackInfoLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (trackInfoHeading != null)
                {
                    trackInfoHeading.setVisibility(View.GONE);
                }
                if (trackInfoLine != null)
                {
                    trackInfoLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (trackInfoHeading != null)
                {
                    trackInfoHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoLine != null)
                {
                    trackInfoLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (trackInfoHeading != null)
                {
                    trackInfoHeading.setVisibility(View.GONE);
                }
                if (trackInfoLine != null)
                {
                    trackInfoLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }

            trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (trackInfoHeading != null)
                {
                    trackInfoHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoLine != null)
                {
                    trackInfoLine.setVisibility(View.VISIBLE);
                }
                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position of the info text.
                    final ScrollView scroll =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                    {
                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // how tall its content is.
                        scroll.post(new Runnable()
                        {
                            public void run()
                            {
                                scroll.scrollTo(0, Audio206208.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (trackInfoHeading != null)
                {
                    trackInfoHeading.setVisibility(View.GONE);
                }
                if (trackInfoLine != null)
                {
                    trackInfoLine.setVisibility(View.GONE);
                }
                if (tv != null)
                {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. The info dialog is refilled from the fields, and
     * the progress dialog starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            default:
                break;

            // The dialog is refilled from the saved fields, so it also works after recreation.
            case DIALOG_TRACK_INFO :
                updateTrackInfoViews();
                break;

            case DIALOG_PROGRESS :
                // The pending item is copied to a local, so the posted runnables below keep the
                // item even after the field is cleared.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    // A live stream is queried for stream metadata; a stream that failed before is
                    // shown with empty info instead of being queried again.
                    if (audioItem.source.isLive())
                    {
                        // Only query a live stream again if it has not failed before.
                        if (differsFromLastFailedUrl(audioItem.uri))
                        {
                            pendingItem = audioItem;

                            // The fetch task is stored in infoTask, so cancelling the dialog can
                            // stop it.
                            MetadataFetchTask task = new MetadataFetchTask(new TrackInfoHtmlCallback(this, audioItem));
                            infoTask = task;
                            task.execute(new String[] {
                                audioItem.uri
                            });
                            return;
                        }
                        // The stored failure is why the dialog opens without any stream details.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }

                    // Non-live items are read either from a packaged asset or over HTTP, and both
                    // report to the same callback.
                    pendingItem = audioItem;

                    final TrackInfoCallback listener = new TrackInfoCallbackHandler(this, audioItem);

                    // Assets are opened from the playlist's folder when it is set.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            String assetFileName = audioItem.uri;
                            // Example: folder "F" and uri "a.mp3" give "F/a.mp3"; an empty folder
                            // leaves "a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                assetFileName = folder + "/" + assetFileName;
                            }

                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is stored compressed or missing.
                            task.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetFileName)
                            });
                            return;
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            // The task and item are dropped and the dialog is shown with no
                            // details, so the user is not left waiting.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Every remaining item is queried by its address over HTTP.
                    final HttpInfoTask task = new HttpInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[] {
                        audioItem.uri
                    });
                    return;
                }

                // Remove the dialog since there is no item to get info
                // and wait for user to try again if they wish.
                if (handler != null)
                {
                    // The removal is posted instead of run inline, since this runs while the
                    // dialog is being prepared.
                    handler.post(new Runnable()
                    {
                        public final void run()
                        {
                            Audio206208.this.removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the check on the appropriate shuffle menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the on entry.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the check on the appropriate repeat menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // OFF and any other value fall to the default and check the off entry.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request. The request code is the CONTEXT sound type passed in
     * setRingtoneWithPermission, and the track comes from pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_RINGTONE:
                // An empty results array, which happens when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes handed to the base
        // class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the screen comes back from stopped, a manager-driven playlist is refreshed depending
     * on the manager's last status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-driven playlists are refreshed; ads are refreshed in the same case.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio206208_PlaylistManager.getStatus(this);
            // A playlist that was expanded is expanded again and not reloaded.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // A saved playlist is reloaded when its file is older than one day, 86,400,000 ms.
            if (status == PlaylistStatus.SAVED)
            {
                // Reload the playlist if the saved file is older than one day
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the title, the refresh flags and the last failed stream,
     * so onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item goes in only while a fetch is under way, so on restore its presence
        // means info is being fetched.
        if (pendingItem != null)
        {
            outState.putParcelable(Audio206208.SAVED_TRACK_ITEM_FOR_TRACK_INFO, pendingItem);
        }
        outState.putString(Audio206208.SAVED_LAST_BAD_HTML, lastFailedUrl);
        outState.putBoolean(Audio206208.SAVED_DIALOG_TRACK_INFO_VISIBLE, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(Audio206208.SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(Audio206208.SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(Audio206208.SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(Audio206208.SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(Audio206208.SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(Audio206208.SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(Audio206208.SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(Audio206208.SAVED_PROGRESS_PENDING, refreshAnimating);
        outState.putBoolean(Audio206208.SAVED_ACTION_NEEDS_REFRESH, needRefresh);
        outState.putBoolean(Audio206208.SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        // The title is saved so onCreate can show it before the service reconnects.
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds the two services once per start, registers the three receivers, and shows the controls
     * from whatever service state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The stored player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a bind made earlier by playTrackAt from being repeated.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.callador.kicaumania.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // cacheBound records whether the bind request was accepted, which decides the unbind
            // in onStop.
            cacheBound = bindService(new Intent("com.callador.kicaumania.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is made and registered only when absent, so calling onStart twice does not
        // register twice.
        if (stateReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter("com.callador.kicaumania.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.callador.kicaumania.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.callador.kicaumania.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.callador.kicaumania.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new Audio206208.AudioServiceReceiver();
            if (stateReceiver != null)
            {
                broadcastManager.registerReceiver(stateReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callador.kicaumania.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio206208.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callador.kicaumania.Audio206208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callador.kicaumania.Audio206208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callador.kicaumania.Audio206208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callador.kicaumania.Audio206208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callador.kicaumania.Audio206208.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio206208.PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so the controls first show the no_track state.
        // onServiceConnected refreshes them again.
        refreshPlayerUi();
    }

    /**
     * Saves a manager-driven playlist, stops the sync task, unbinds both services, unregisters
     * every receiver and drops the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is not saved while the manager is already saving or expanding.
        if (playlistExpandable && !Audio206208_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling interrupts the task and stops its loop at the next isCancelled check.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding whenever a bind was requested undoes the bind from onStart or playTrackAt,
        // even before the connection arrived.
        if (bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbound only when the bind was accepted.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Every receiver is unregistered and reset to null, so onStart registers it again.
        if (stateReceiver != null)
        {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next refresh.
        this.titleView = null;
        this.seekBar = null;

        // The menu item may go away before the next start, so the spinner is stopped.
        this.stopRefreshAnimation();
    }

    /**
     * Applies the toolbar's colour swatch: the background colours the control bar, and the
     * foreground recolours the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means there is no colour to apply, and the bar keeps its layout
        // background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Passing -1 here makes applyTheme fall back to the toolbar theme's colours.
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the screen layout to the base class.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache state of every playlist item with the files on disk and with what the
     * service is playing, on a background thread. It returns whether anything changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist, service
         * and cache fields from the worker thread.
         */
        Audio206208 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

            // The playlist is read once for the first null check; the loops below read the
            // activity field again.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null)
            {
                // When not on Wi-Fi, allowPlayback is false, so every fileExists check below comes
                // out false, and cached items are marked as not cached.
                boolean allowPlayback = NetworkUtils.isWifi();
                // Queued items are started only when downloading is currently allowed.
                boolean allowDownload = NetworkUtils.isDownloadAllowed();

                String uri;
                CacheItem cacheItem;
                if (activity.service != null)
                {
                    // Live statuses are written only for the current item of this playlist, and
                    // only while the service is playing it.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
                    // When the service plays another list, the empty item is used as the
                    // comparison value.
                    AudioItem currentServiceItem = isPlayingCurrentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        uri = item.uri;
                        // Whether this row is the service's current item, by AudioItem.matches.
                        boolean isCurrent = item.matches(currentServiceItem);

                        // Only items the cache reports as downloaded have a file state to check.
                        if (activity.cacheService.isDownloaded(uri))
                        {
                            boolean fileExists;
                            cacheItem = activity.cacheService.getCacheItem(uri);
                            // A cached flag is kept only while the file still exists; otherwise
                            // the flag is cleared.
                            if (cacheItem.cached)
                            {
                                fileExists = allowPlayback &&
                                        activity.cacheService != null &&
                                        cacheItem.path != null &&
                                        cacheItem.path.length() > 0 &&
                                        new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();

                                if (!fileExists)
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED item without the flag gets it when its file exists,
                                // or is reset to NONE when the file is gone. Either way something
                                // changed.
                                fileExists = allowPlayback &&
                                        activity.cacheService != null &&
                                        cacheItem.path != null &&
                                        cacheItem.path.length() > 0 &&
                                        new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();

                                if (fileExists)
                                {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are started when downloading is allowed. A PLAYING or
                            // STREAMING status left on any row other than the service's current
                            // one becomes STOPPED.
                            if (allowDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLive())
                                {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrentPlaylist || !isCurrent))
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Every row except the service's current row of this playlist ends its
                        // pass here.
                        if (!isPlayingCurrentPlaylist || !isCurrent)
                        {
                            continue;
                        }

                        // The current row is marked STREAMING or PLAYING by the service's mode, or
                        // PAUSED when paused. A stopped service writes nothing.
                        if (activity.service.isPlaying())
                        {
                            if (activity.service.isStreaming())
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        }
                        else if (activity.service.isPaused())
                        {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run, since no row can be
                    // current.
                    int count = activity.playlist.size();
                    AudioItem item;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        uri = item.uri;
                        if (!activity.cacheService.isDownloaded(uri))
                        {
                            continue;
                        }

                        boolean fileExists;
                        cacheItem = activity.cacheService.getCacheItem(uri);

                        // Example: a cached row whose file exists skips to the next row with
                        // nothing changed; a missing file clears the flag and counts as a change.
                        if (cacheItem.cached)
                        {
                            fileExists = allowPlayback &&
                                    activity.cacheService != null &&
                                    cacheItem.path != null &&
                                    cacheItem.path.length() > 0 &&
                                    new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();

                            if (fileExists)
                            {
                                continue;
                            }
                            activity.cacheService.setItemFlag(uri, false);
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A DOWNLOADED row is flagged or reset the same way as in the service
                            // branch above.
                            fileExists = allowPlayback &&
                                    activity.cacheService != null &&
                                    cacheItem.path != null &&
                                    cacheItem.path.length() > 0 &&
                                    new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();

                            if (fileExists)
                            {
                                activity.cacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        else
                        {
                            // Rows neither cached nor DOWNLOADED cannot change here.
                            continue;
                        }

                        // Reached only after a flag or status was written for this row.
                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.cacheService;
            }

            // The result is boxed because this AsyncTask is raw-typed and returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean changed = ((Boolean) result).booleanValue();
            // Rows are redrawn only when some cache state changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
