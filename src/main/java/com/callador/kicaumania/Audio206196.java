/*
 * Runs a playlist player screen. The playlist is shown in a RecyclerView, playback goes through a
 * bound AudioService, and downloads go through a bound AudioCacheService, while a control bar
 * mirrors playback with a seek bar, play/pause, previous/next, shuffle and repeat. onCreate either
 * builds the playlist from resource arrays at once or, when Playlist.isExpandable says so, asks
 * Audio206196_PlaylistManager to load or expand it, and the result comes back through
 * PlaylistManagerReceiver broadcasts. onStart binds both services and registers three local
 * receivers, onStop undoes all of that and saves an expandable playlist, and shuffle and repeat
 * modes persist in shared preferences and are pushed to both the local playlist and the service's.
 * Per-track context menu entries open a track info dialog, share text, set a ringtone after
 * settings and storage permission checks, or drive cache downloads.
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
import android.graphics.Color;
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

import com.callador.kicaumania.Playlist.RepeatMode;
import com.callador.kicaumania.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio206196 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Managed dialog ids. Showing PROGRESS_DIALOG_ID is what starts a track info fetch in
     * onPrepareDialog, and a successful fetch replaces it with TRACK_INFO_DLG_ID.
     */
    private static final int TRACK_INFO_DLG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * These three codes serve as runtime permission request codes and as the selector in
     * requestStoragePermissionAndSet and onRequestPermissionsResult: 1 maps to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    private static final int RINGTONE_SAVE_PERMISSIONS_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SAVE_PERMISSIONS_REQUEST_CODE = 2;
    private static final int ALARM_SAVE_PERMISSIONS_REQUEST_CODE = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group while the menu item id
     * carries the track position. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6; the
     * handler also has cases for the other groups.
     */
    private static final int CONTEXTGROUP_RINGTONE = 1;
    private static final int CONTEXTGROUP_NOTIFICATION = 2;
    private static final int CONTEXTGROUP_ALARM = 3;
    private static final int CONTEXTGROUP_SHARE = 4;
    private static final int CONTEXTGROUP_TRACK_INFO = 6;
    private static final int CONTEXTGROUP_QUEUE_PLAY_NOW = 11;
    private static final int CONTEXTGROUP_DOWNLOAD = 12;
    private static final int CONTEXTGROUP_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXTGROUP_PLAY = 14;
    private static final int CONTEXTGROUP_PLAY_STREAM = 15;
    private static final int CONTEXTGROUP_PAUSE = 16;
    private static final int CONTEXTGROUP_STOP = 17;
    private static final int CONTEXTGROUP_RESTART = 18;
    private static final int CONTEXTGROUP_UNCACHE = 19;
    /**
     * Passed as MAX_AGE_MILLISECS when loading the saved playlist; 86400000 ms is 24 hours.
     */
    private static final long PLAYLIST_CACHE_MILLISECS = 86400000L;
    /**
     * One file name shared by the load, save and expand requests, so all three work on the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio206196_playlist.json";
    private static final String SAVE_ACTION = "com.callador.kicaumania.Audio206196.PlaylistManager.action.SAVE";
    /**
     * Preference file for REPEAT_MODE and PLAYLIST_MODE, opened by name in getPrefs.
     * savePlaylistState writes its scroll and playback values to getPreferences instead, a
     * different file.
     */
    private static final String AUDIO_PREFS_NAME = "com.callador.kicaumania.AudioActivity";
    private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
    /**
     * Actions sent by the playlist manager; onStart registers all five for
     * PlaylistManagerReceiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.callador.kicaumania.Audio206196.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callador.kicaumania.Audio206196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.callador.kicaumania.Audio206196.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.callador.kicaumania.Audio206196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.callador.kicaumania.Audio206196.PlaylistManager.broadcast.ERROR";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable delegates
     * to it.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();
    /**
     * Resource id for the app name used in share text. -1 means unresolved; onCreate fills it from
     * AppInfo.getNameId only while it is still -1.
     */
    int audioSourceId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistCacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    /**
     * A pending ringtone request: which of the three request codes and which track position. Both
     * are -1 when nothing is pending, and each step that ends the request (grant handled, denial,
     * cancel) resets both together.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private AudioService audioService;
    private int toolbarColor;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for the control bar. applyToolbarColors derives both; the shuffle and repeat
     * indicators use accentColor for their off state and defaultColor for their on states.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound once the connection
     * delivers the service. onStart checks both so it does not bind twice while a bind is pending,
     * and onStop unbinds only when a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * On connection: refresh the controls, restart the blinker for a paused track of this
     * playlist, then reconcile playlists. If the service holds the same playlist, our copy is
     * replaced by the service's instance so index and state come from the player; if it holds
     * none, it receives ours. Pending auto-play is handled last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service arrives through the binder's serviceReference; audioService is checked
            // for null in the steps below before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // A paused track from this playlist makes the elapsed-time label blink, the same as a
            // Paused broadcast does in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // Adopting the service's instance means list, cursor and playback state are
                    // shared from here on; the adapter is pointed at the same object so rows show
                    // the player's current track.
                    if (playlist.isSameAs(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // The service has an empty or missing playlist, so it gets ours, with
                    // auto-play off so binding alone starts nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launching intent takes priority over plain
                // auto-play. Both are consumed here so a later reconnect does not start playback
                // again. As in refreshList, playback starts only on a stopped service or one paused
                // on another playlist.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays and autoPlayTrack goes back to -1; if the service is playing, nothing
                // starts but both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Both indicators are read via getShuffleMode and getRepeatMode, which prefer the
            // stored preference over the service's values.
            Audio206196.this.updateShuffleIndicator(getShuffleMode());
            Audio206196.this.updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean audioCacheBound;
    private AudioCacheApi pendingDialogHandle;
    private AudioCacheService audioCacheService;
    /**
     * When the cache service connects it switches to the shared cache file, merges this screen's
     * own cache file into it, and only then starts the background sync, so the sync sees merged
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio206196_cache.dat");
            // A new sync task per connection, cancelled in onStop. activity must be set before
            // execute because doInBackground dereferences it.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio206196.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service clears the bound flag so the next onStart binds again.
            audioCacheBound = false;
            pendingDialogHandle = null;
        }
    };
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True only on a fresh launch that did not come from the notification; it asks for track 0 to
     * start once both the playlist and the service are available, and is cleared the first time
     * that is attempted.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Each run toggles the elapsed-time label; blinkVisible says which state the next run applies.
     * It is started when playback pauses, and stopBlink stops it and forces the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second, rescheduling itself only while isPlaying() is true, so the
     * loop ends on its own after a pause or stop. A position of -1 means none is available, and
     * the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int displayRotation = -1;
    /**
     * -1 means no explicit track. It is set from the AutoPlayTrack extra on a fresh launch and
     * used up by whichever of onServiceConnected or refreshAdapter first sees both the playlist
     * and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * playlistExpandable chooses between the manager service and an inline build. needRefresh
     * keeps the refresh menu entry. progressRunning records a progress request made before the
     * menu existed, so onCreateOptionsMenu can replay it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    private boolean progressRunning;
    /**
     * Mirrors the text in titleView; kept even while the view is missing so it survives in the
     * bundle and can be compared by the broadcast handlers.
     */
    private String statusText;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields and saved in the bundle so they outlive
     * recreation; updateTrackInfoViews shows a section only when its field is non-empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * trackInfoTask is the fetch in flight, cancelled by the progress dialog's cancel and by
     * onDestroy. pendingItem is the track whose info is being fetched, and it also survives
     * recreation as a parcelable.
     */
    CancelableTask trackInfoTask;
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose metadata fetch failed; it is written inside a fetch
     * callback, hence volatile.
     */
    volatile String lastFailedUrl;
    boolean showingTrackInfo;

    /**
     * Builds the analytics event name, "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return andromoHelper.check(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio206196_activity_title);
        // The control bar comes from a stub. With NO_ID the inflated view keeps the id its own
        // layout root declares instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up lazily, here and in updatePlayPauseButtons, and then reused; any
        // button missing from the layout is skipped.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recyclerView is required: later code calls getAdapter on it without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag widens the field: it is also true when an info fetch was in flight
        // (pendingItem restored), and either one makes the playlist load below use a max age of 0.
        boolean showingTrackInfo = false;
        if (audioSourceId == -1) {
            audioSourceId = AppInfo.getNameId(this);
        }
        // Reads back what onSaveInstanceState wrote; the key strings must stay identical in both
        // places.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is pushed to the title view before the service reports
            // anything.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // Read on a fresh launch only, so a recreation does not play the track again.
            autoPlayTrack = (savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1);
            // A notification tap resumes an existing session, so it suppresses the plain auto-play
            // set on the next line.
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is still loading for an earlier instance, no new request is sent; its
        // broadcast reaches the receiver that onStart registers.
        if (!Audio206196_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio206196_track_types,
                    R.array.Audio206196_track_files);
            // An expandable playlist is fetched by the manager: PLAYLIST_LOADED delivers it, and
            // PLAYLIST_NOT_LOADED triggers an expansion. Example: a plain launch passes 86400000
            // as the max age, while a recreation with track info showing passes 0.
            if (playlistExpandable) {
                needRefresh = true;
                // Allow a day-old saved playlist unless track info is being restored
                loadPlaylist(!(this.showingTrackInfo || showingTrackInfo) ? PLAYLIST_CACHE_MILLISECS : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four parallel
                // resource arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio206196/playlist_682254_672437_206196";
                expander = expander.withResources(this,
                        R.array.Audio206196_track_files,
                        R.array.Audio206196_track_titles,
                        R.array.Audio206196_track_descriptions,
                        R.array.Audio206196_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The id is the activity class name, the same value startPlaylistExpand uses, so
                // both build paths give playlists with one id.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While loading, only a fresh launch recomputes the expandable flags; a recreation
            // keeps the restored ones.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio206196_track_types,
                        R.array.Audio206196_track_files);
            }
            // An expansion already under way gets its progress indicator back.
            if (Audio206196_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad manager.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = window.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // WHITE tells applyToolbarColors to take colours from the toolbar theme; a real swatch may
        // arrive later through onToolbarSwatchReady.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A playlist
     * carrying only folder, modes and id is handed over through the static setCurrentPlaylist
     * before the service starts, the arrays go by resource id, and SAVE_AFTER_EXPANDING asks for
     * the result to be written to PLAYLIST_FILENAME. Completion returns as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void startPlaylistExpand() {
        Intent service = new Intent("com.callador.kicaumania.Audio206196.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio206196_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio206196/playlist_682254_672437_206196";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio206196_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206196_track_files);
        service.putExtra("com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206196_track_titles);
        service.putExtra("com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206196_track_descriptions);
        service.putExtra("com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206196_track_types);
        service.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(service);
        // Shows the spinner, or marks it pending when the options menu does not exist yet.
        updateRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row plus the playback state name and current index in the
     * activity's private preferences; refreshAdapter reads listIndex back to restore scrolling.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity goes
                // further.
                editor.commit();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back. The scroll offset is captured from the live dialog
     * only while it is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A WHITE background means no usable swatch, so the control bar background is left alone, but
     * icon tints are still recomputed from fg, where WHITE again selects theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != Color.WHITE) {
            toolbarColor = bg;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fg);
    }

    /**
     * Back from the system write-settings screen. If the permission is now granted and a request
     * is pending, continue to the storage step with the same code and track; otherwise drop the
     * pending request. The outcome comes from canWriteSettings, not from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Routes control bar clicks by view id; each playback command is sent to the service as an
     * intent through startService.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play gives the service this playlist and asks for the current index, or 0 with
                // no playlist. Sending it with startService makes the service a started service,
                // so playback can outlive the binding.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                    startService(service);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they just move the local cursor and redraw the list, so the next play starts
                // from the new position.
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(service);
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
                if (isPlayingThisPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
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
                // Anything other than SEQUENTIAL counts as on, so a click turns it off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry's item id is the track position, which onContextItemSelected reads back. The
     * track info entry appears only when the item exists, and the ringtone entry also needs
     * isPhoneCapable.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXTGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(CONTEXTGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXTGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXTGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXTGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the position; -1 goes straight to the superclass. Cases that end in
     * break still return true below, consuming the click.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case CONTEXTGROUP_SHARE: {
                    if (shareEnabled) {
                        // The share text comes from describeItem; if that is empty it falls back
                        // to "listening to" plus the app name.
                        String body = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                body = describeItem(selectedItem);
                                if (body.length() == 0) {
                                    body = AppInfo.getName(Audio206196.this, audioSourceId);
                                    body = getString(R.string.listening_to, body);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case CONTEXTGROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            // onPrepareDialog for PROGRESS_DIALOG_ID fetches whatever pendingItem
                            // holds, so it must be set before showDialog.
                            pendingItem = selectedItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    // Returns true even with no playlist or item, consuming the click without a
                    // dialog.
                    return true;
                }
                // Ringtone, notification and alarm share one flow: write-settings permission (API
                // 23+) first, then storage permission, then startSetRingtone. The code and
                // position go into fields because the flow crosses activity and permission
                // results.
                case CONTEXTGROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(RINGTONE_SAVE_PERMISSIONS_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_SAVE_PERMISSIONS_REQUEST_CODE, index);
                        }
                        return true;
                    }
                    break;
                case CONTEXTGROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(NOTIFICATION_SAVE_PERMISSIONS_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SAVE_PERMISSIONS_REQUEST_CODE, index);
                        }
                        return true;
                    }
                    break;
                case CONTEXTGROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(ALARM_SAVE_PERMISSIONS_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_SAVE_PERMISSIONS_REQUEST_CODE, index);
                        }
                        return true;
                    }
                    break;
                // Live streams and non-downloadable items fall to break, which still returns true
                // below.
                case CONTEXTGROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (selectedItem.source.isLive()) {
                                break;
                            }
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request goes as an intent that starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                                return true;
                            } else {
                                Intent cacheServiceIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", selectedItem.uri);
                                cacheServiceIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                                return true;
                            }
                        }
                    }
                    break;
                // Download, then play: a PLAY intent for AudioService carrying track index,
                // playlist id, manager key prefix, an optional title and a pending intent that
                // reloads the saved playlist is wrapped in a PendingIntent and given to the cache
                // service as the action to run after downloading.
                case CONTEXTGROUP_QUEUE_PLAY_NOW:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (selectedItem.source.isLive()) {
                                break;
                            }
                            // Each PendingIntent gets its own request code from IdGenerator; with
                            // flags 0, an existing PendingIntent with an equal request code and
                            // intent would be reused.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = selectedItem.title;
                            Intent intent = new Intent("com.callador.kicaumania.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", index);
                            intent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.callador.kicaumania.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.callador.kicaumania.extra.PLAYLIST_MANAGER_PREFIX", Audio206196_PlaylistManager.keyPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.callador.kicaumania.extra.TITLE", title);
                            }
                            Intent managerIntent = Audio206196_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.callador.kicaumania.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", selectedItem.uri);
                                    cacheServiceIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                // Cancels an ongoing download; unlike download and uncache, it has no intent
                // fallback when the cache service is not bound.
                case CONTEXTGROUP_REMOVE_FROM_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                case CONTEXTGROUP_PLAY:
                case CONTEXTGROUP_PLAY_STREAM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXTGROUP_UNCACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(selectedItem.uri);
                                return true;
                            } else {
                                Intent cacheServiceIntent = new Intent("com.callador.kicaumania.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", selectedItem.uri);
                                startService(cacheServiceIntent);
                                return true;
                            }
                        }
                    }
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; otherwise they fall to break and the click is still
                // consumed.
                case CONTEXTGROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            playing = playlist.isCurrentIndex(index);
                        }
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(service);
                            return true;
                        }
                    }
                    break;
                // Restart rewinds the playing track with seekTo(0) when the row is this playlist's
                // current track; for any other row it only resets the stored progress in the cache
                // service. Either way the adapter redraws.
                case CONTEXTGROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            needsRefresh = true;
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                    break;
                case CONTEXTGROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            playing = playlist.isCurrentIndex(index);
                        }
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(service);
                            return true;
                        }
                    }
                    break;
                // Unknown groups go to the superclass instead of being consumed.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The refresh entry is kept only for expandable playlists, and its reference is stored so
     * updateRefreshProgress can expand its action view. A progress request made before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled false means the superclass also sees the item. The shuffle entries always pass on
     * after applying the mode, while the repeat entries pass on only when there is no playlist.
     * The result is true unless neither this method nor the superclass handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's current track: its title, unless it is the "no track"
            // placeholder, followed by its URI. Without a track it falls back to the local current
            // item through describeItem, and then to "listening to" plus the app name.
            case R.id.share: {
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = describeItem(playlist.getCurrentItem());
                }
                if (body.length() == 0) {
                    body = AppInfo.getName(Audio206196.this, audioSourceId);
                    body = getString(R.string.listening_to, body);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                handled = true;
                startActivity(intent);
                break;
            }
            // Scroll and playback state are saved first, then a full expansion starts.
            case R.id.refresh:
                savePlaylistState();
                handled = true;
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked; any
     * shuffle mode other than SEQUENTIAL checks "on", and repeat defaults to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int id;
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = shuffleSubMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = repeatSubMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Managed dialogs: each is created once per id and reused until removeDialog, while
     * onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case TRACK_INFO_DLG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so updateTrackInfoViews and onSaveInstanceState can reach
                // its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so
                                // onSaveInstanceState records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancel drops the running fetch and its item, and removeDialog discards this
                // instance so the next request builds a fresh one. With no task started, cancel
                // does nothing here.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                result = pd;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * For the progress dialog this is where fetching starts: live streams fetch stream metadata,
     * assets read tags through an asset file descriptor, and other items are fetched over HTTP.
     * Each path ends on the handler by removing the progress dialog and then showing the info
     * dialog or a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DLG_ID) {
            updateTrackInfoViews();
        } else if (id == PROGRESS_DIALOG_ID) {
            if (pendingItem != null) {
                final AudioItem selectedItem = pendingItem;
                // Live items take the stream-metadata route; the else branch reads tags.
                if (selectedItem.source.isLive()) {
                    // lastFailedUrl holds the URI of the last stream whose metadata fetch failed.
                    // Asking again for that same stream shows the basic info at once, without
                    // another fetch.
                    if (!differsFromLastFailedUrl(selectedItem.uri)) {
                        postTrackInfo(selectedItem, ShoutcastInfo.empty());
                        return;
                    }
                    // The item stays in pendingItem until a result or a cancel clears it.
                    this.pendingItem = selectedItem;
                    final MetadataFetchTask.TrackDialogListener observer = new MetadataFetchTask.TrackDialogListener() {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo info) {
                            postTrackInfo(selectedItem, info);
                        }

                        @Override
                        public void onFailure(String url, int code) {
                            // The failed URI is remembered so the next request for the same stream
                            // skips the fetch; basic info is still shown now.
                            lastFailedUrl = selectedItem.uri;
                            postTrackInfo(selectedItem, ShoutcastInfo.empty());
                        }
                    };
                    // The task is stored before execute so the progress dialog's cancel can reach
                    // it.
                    MetadataFetchTask task = new MetadataFetchTask(observer);
                    trackInfoTask = task;
                    task.execute(new String[] { selectedItem.uri });
                } else {
                    this.pendingItem = selectedItem;
                    final TrackInfoCallback observer = new TrackInfoCallback() {
                        // Also reached from onTrackInfo when no tags could be read.
                        public void onFailed() {
                            trackInfoTask = null;
                            pendingItem = null;
                            // Dialog and toast changes are posted to the handler created with the
                            // activity.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio206196.this,
                                                getString(R.string.error_info_not_available, selectedItem.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A null result counts as failure, and the toast names the track.
                            if (info == null) {
                                onFailed();
                                return;
                            }
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        // The playlist title is used when the tags have no title;
                                        // the stream status is blanked so that section stays
                                        // hidden.
                                        trackInfoTitle = info.title != null && info.title.length() > 0
                                                ? info.title : selectedItem.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = selectedItem.description;
                                        // New content starts scrolled to the top.
                                        resetTrackInfoViews();
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DLG_ID);
                                    }
                                });
                            }
                        }
                    };
                    // The asset path is folder/uri, or just the uri when the playlist has no
                    // folder. Example: folder "Audio206196/playlist_682254_672437_206196" with uri
                    // "a.mp3" gives "Audio206196/playlist_682254_672437_206196/a.mp3".
                    if (selectedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(observer);
                        trackInfoTask = task;
                        try {
                            String filenameToUse = selectedItem.uri;
                            String path = playlist.folder;
                            if (path == null || "".equals(path)) {
                                path = filenameToUse;
                            } else {
                                path = path + "/" + filenameToUse;
                            }
                            // openFd throws IOException when the asset cannot be opened, handled
                            // below.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // Opening failed: clear the fetch state, then dismiss and report on
                            // the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio206196.this,
                                                getString(R.string.error_couldnt_fetch_track_info, selectedItem.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(observer);
                        trackInfoTask = task;
                        task.execute(new String[] { selectedItem.uri });
                    }
                }
            } else if (handler != null) {
                // No item to fetch: dismiss at once and explain with a toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG_ID);
                        Toast.makeText(Audio206196.this,
                                R.string.error_couldnt_fetch_track_info_none_selected, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields. Artist, album, year, stream status and
     * description each have a heading, a line and a text view, all shown when the field is
     * non-empty and set to GONE otherwise; the title always shows, with a placeholder when empty.
     * Nothing happens unless the dialog is meant to be showing and its view exists.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll offset is restored only in this branch, so with no description
                    // the saved offset is not applied.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so scrolling runs after the new text has been laid out.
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows stream info for a live item. The pending fetch is cleared at once; then on the handler
     * the progress dialog is replaced by the info dialog. Artist, album and year are blanked, and
     * the description comes from the playlist item.
     */
    void postTrackInfo(final AudioItem selectedItem, final ShoutcastInfo info) {
        stopTrackInfoLoading();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    String streamStatus;
                    // No metadata means null or the shared empty instance, compared by identity;
                    // then only the title shows.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = selectedItem.title;
                        streamStatus = "";
                    } else {
                        // With metadata, the stream description follows the title after a blank
                        // line, and the status lists online state, current and unique listeners,
                        // peak, max and bitrate, one per line.
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getDescription().length() > 0
                                ? selectedItem.title + separator + separator + info.getDescription() : selectedItem.title;
                        streamStatus = getString(
                                info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = streamStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    resetTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DLG_ID);
                    differsFromLastFailedUrl(selectedItem.uri);
                }
            });
        }
    }

    /**
     * Clears the fetch references without cancelling the task itself.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Only the scroll offset is reset; the views are refilled by updateTrackInfoViews when the
     * dialog is prepared.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null URI other than the last failed one. A null URI returns false, so
     * onPrepareDialog shows basic info without fetching.
     */
    private boolean differsFromLastFailedUrl(String uri) {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * One listener serves OK and Cancel; callers tell them apart by the which argument,
     * BUTTON_POSITIVE or anything else.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Syncs the control bar with the service. With no service, or with the service on another
     * playlist, everything resets to idle with the "no track" label. Otherwise the seek bar gets
     * the duration as its max, position and times are filled in, and the one-second updater starts
     * if playing. The seek listener is attached again on each call.
     */
    private void updatePlayerControls() {
        // Get references to player controls.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // seekBar is looked up on each call because onStop sets it to null.
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing meaningful shows: no cached view, no
                    // text, or the "no track" label. playTrack nulls titleView to force this.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getTitle());
                    }
                    String text;
                    int pos = audioService.getPosition();
                    // -1 means no position is known yet; the bar and label show 0 and 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTime(text);

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        text = TimeFormatter.format(dur);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the thumb for any user drag once the service
                        // exists.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause shows only while playing this playlist, otherwise play shows, so when both buttons
     * exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = false;
        if (playing && isPlayingThisPlaylist()) {
            showPauseButton = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on is tinted defaultColor; off, and any other mode, resets the icon and tints it
     * accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode m) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (m) {
                case SHUFFLE:
                    b.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it under
     * REPEAT_MODE so getRepeatMode returns it later. A null or empty message, as the options menu
     * passes, suppresses the toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // The key literal matches REPEAT_MODE_PREF_NAME, which getRepeatMode reads.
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
     * OFF uses the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in defaultColor.
     */
    private void updateRepeatIndicator(RepeatMode m) {
        ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            switch (m) {
                case OFF:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    b.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    b.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Expands the refresh entry's action view as the progress indicator. With no menu entry yet,
     * progressRunning stays true so onCreateOptionsMenu calls this again; once the view is
     * expanded it is false.
     */
    private void updateRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Collapses the indicator if the entry exists and clears any pending request either way.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Stops blinking and forces the label visible, so it is not left hidden halfway through a
     * blink; skipped while the label has not been looked up.
     */
    private void stopBlink() {
        if (blinker != null) {
            TextView currentTime = currentTimeView;
            if (currentTime != null) {
                blinker.stop();
                currentTime.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A single Toast is reused, so quick mode changes replace its text instead of queueing new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is stored even when the view is missing.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * WHITE selects the toolbar theme's text colour, keeping the previous defaultColor when there
     * is no theme; any other colour is used directly. accentColor is the theme's secondary text
     * colour derived from defaultColor, or defaultColor itself without a theme. Every control is
     * then tinted.
     */
    private void applyToolbarColors(int color) {
        if (color == Color.WHITE) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            defaultColor = color;
        }
        accentColor = defaultColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), defaultColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(defaultColor);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * True only when the service holds a playlist that isSameAs ours. Most control updates, and
     * every action in AudioServiceReceiver, depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The stored preference wins, and OFF is the default when nothing is stored.
     * RepeatMode.valueOf throws for a stored name that is no constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String r = prefs.getString(REPEAT_MODE_PREF_NAME, RepeatMode.OFF.name());
            result = RepeatMode.valueOf(r);
        }
        // The playlist and service fallbacks are reached only when getPrefs returns null.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: preference first, SEQUENTIAL when unset, the other fallbacks
     * only without preferences.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(PLAYLIST_MODE_PREF_NAME, ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Sets the mode on our playlist and on the service's. Turning shuffle on reshuffles ours, and
     * the service's one only when it does not match ours or we have none. The mode is then shown
     * and stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!activePlaylist.matches(playlist)) {
                        activePlaylist.shuffle();
                    }
                } else {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF_NAME, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME no older than maxAge ms; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callador.kicaumania.Audio206196.PlaylistManager.action.LOAD",
                null, this, Audio206196_PlaylistManager.class);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent service = new Intent(SAVE_ACTION, null, this,
                Audio206196_PlaylistManager.class);
        service.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the file name, so the playlist itself goes through the static
        // setCurrentPlaylist before the service starts.
        Audio206196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Gives a freshly loaded or expanded playlist to the service while keeping what is playing.
     * Both callers assign playlist first, so the equality test compares the service's list with
     * the new one. A service list for a different playlist is left alone. Otherwise the current
     * index carries over, and the new list takes the service's playback state. A service with no
     * list just receives the new one.
     */
    private void mergePlaylistInService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepareMerge();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    // The old index is -1 or no longer points at the playing item, so that item is
                    // looked up in the new list, first as an item and then by URI. Example: the
                    // item playing at index 4 of the old list that sits at 6 in the new one makes
                    // 6 current.
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex 0 accompanies every setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cached path.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds both services and registers the three local receivers, each guarded by its field so
     * repeated starts do not duplicate them. The final updatePlayerControls runs before the
     * asynchronous bind completes, so it may still show the idle state until onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioServiceIntent = new Intent("com.callador.kicaumania.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // audioCacheBound takes bindService's return value, so a failed bind is attempted again on
        // the next start.
        if (!audioCacheBound) {
            audioCacheBound = bindService(new Intent("com.callador.kicaumania.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callador.kicaumania.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callador.kicaumania.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callador.kicaumania.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callador.kicaumania.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callador.kicaumania.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds, unregisters, and drops view references that are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio206196_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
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
        // updatePlayerControls and setStatusText look these views up again when they are next
        // needed.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A missing TelephonyManager counts as capable; only a device reporting PHONE_TYPE_NONE
     * returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, explains it, and on OK opens the system write-settings screen
     * for this package; the result comes back in onActivityResult with REQ_WRITE_SETTINGS. Cancel
     * or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callador.kicaumania"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Second step, WRITE_EXTERNAL_STORAGE. If already granted, the sound is set at once and the
     * pending fields are cleared. Otherwise it is requested, after a rationale dialog when the
     * system asks for one, and the answer arrives in onRequestPermissionsResult with the same
     * code.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio206196.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; any other code sets nothing but
            // still clears the pending fields.
            switch (requestCode) {
                case RINGTONE_SAVE_PERMISSIONS_REQUEST_CODE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SAVE_PERMISSIONS_REQUEST_CODE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SAVE_PERMISSIONS_REQUEST_CODE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * An empty grantResults, which a cancelled request produces, counts as denial. The pending
     * fields are cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_SAVE_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SAVE_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SAVE_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Back from stopped with an expandable playlist, the manager's last status decides: after an
     * expansion it expands again, after a save it reloads within the one-day age. Any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio206196_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_CACHE_MILLISECS);
            }
        }
    }

    /**
     * Last step. It checks in order that external storage is mounted, a playlist exists, the
     * position is valid, the item is not a live stream, and, for ringtones, that the device is
     * phone-capable. Each failed check shows its own toast.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    boolean isLive = selectedItem.source.isLive();
                    if (isLive) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // outcome broadcasts reach SetRingtoneReceiver.
                        Intent service = new Intent(Audio206196.this, SetRingtoneService.class);
                        service.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        service.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.callador.kicaumania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the row
     * savePlaylistState stored. When the service is bound it then performs a pending auto-play: an
     * explicit track wins over track 0, and playback starts only if the service is stopped or
     * paused on another playlist. With no service yet, both flags stay for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item click listener and context menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio206196);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position
        SharedPreferences prefs = Audio206196.this.getPreferences(Context.MODE_PRIVATE);
        // Restores the row saved as listIndex, or the top when none is stored.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Example: autoPlayTrack 2 with a stopped service plays track 2; with the service paused
        // on this same playlist nothing starts, but the request is still used up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!same) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!same) {
                        playTrack(0);
                    }
                }
            } else {
                return;
            }
            // Reached from both auto-play branches, so an explicit track also cancels the plain
            // auto-play; with neither pending the method returned above.
            autoPlayPending = false;
        }
    }

    /**
     * Cancels any info fetch and drops the item and service references before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Moves our cursor to the position. If the adapter has that item and the service exists, the
     * playlist goes to the service and PLAY is sent with the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", position);
            startService(service);
            // With titleView null, the check in updatePlayerControls treats the title as not yet
            // shown, so the new track's title replaces the old one.
            titleView = null;
            // Not bound: binding with the play intent ends in onServiceConnected, which refreshes
            // the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service already bound, so update the UI manually
                updatePlayerControls();
            }
        }
    }

    /**
     * Builds the share text. With title T, album A and year Y it gives "T (A, Y)", followed by the
     * URI when it is shareable. An item with no title gives only its URI. A non-empty result is
     * wrapped in the "listening to" string; an item with neither gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String body = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    body = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined with ", " in album, artist, year order. Example: title
                // T, artist R, year Y and no album give "T (R, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                body = title;
            }
        }
        if (body.length() > 0) {
            body = getString(R.string.listening_to, body);
        }
        return body;
    }

    /**
     * Label for user messages; any type other than the three RingtoneManager constants throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Brings the cache service's per-item records in line with files and playback in one
     * background pass, stopping early when cancelled. A cached flag is cleared when wifiPref is
     * false or the file is gone, and a DOWNLOADED item gets the flag back if its file is present
     * or is reset to NONE otherwise. With the player bound, queued items start downloading when
     * allowed, PLAYING or STREAMING on any other track becomes STOPPED, and the playing track gets
     * the player's state.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by cacheConnection before execute; doInBackground dereferences it without a null
         * check.
         */
        Audio206196 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network flags are read once per run and apply to every item.
                final boolean wifiPref = NetworkUtils.isWifi();
                final boolean downloadPref = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem playingItem;
                    if (samePlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, the comparison item is
                        // AudioItem.empty(), and the playing-track update below also requires
                        // samePlaylist.
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            boolean thisTrack = item.matches(playingItem);
                            // Only items the cache service reports as downloaded go through these
                            // checks.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(wifiPref && activity.cacheFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiPref && activity.cacheFileExists(cacheItem.path)) {
                                        // Cached file is present
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Cached file is missing
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState currentState = cacheItem.state;
                                // Queued downloads resume only when downloading is allowed, and
                                // live streams are never downloaded.
                                if (downloadPref && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING) {
                                    // Any playing or streaming mark on a row that is not the
                                    // current track of this playlist becomes STOPPED.
                                    if (!samePlaylist || !thisTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing row gets STREAMING, PLAYING or PAUSED from the service;
                            // a player that is neither playing nor paused leaves the row unchanged
                            // through continue.
                            if (samePlaylist && thisTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player bound: only the file-presence checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(wifiPref && activity.cacheFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiPref && activity.cacheFileExists(cacheItem.path)) {
                                        // Cached file is present
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Cached file is missing
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the adapter alone; otherwise the list redraws only when
            // something changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the control bar. STATE_CHANGED switches on the PlaybackState
     * name: Preparing shows pause and resets the time, Playing resyncs all controls, Paused starts
     * blinking, and Stopped resets and clears the title; the list redraws after any state.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR puts
     * the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            // Ignore broadcasts about other playlists.
            boolean thisPlaylist = isPlayingThisPlaylist();
            // Broadcasts about other playlists are dropped here, including errors.
            if (!thisPlaylist) {
                return;
            }
            if ("com.callador.kicaumania.broadcast.STATE_CHANGED".equals(action)) {
                String state = broadcastIntent.getStringExtra("com.callador.kicaumania.extra.STATE");
                broadcastIntent.getIntExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        // The pause button appears as soon as preparing starts, before any audio
                        // is heard.
                        updatePlayPauseButtons(true);
                        if (audioService != null) {
                            setStatusText(audioService.getTitle());
                        }
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop the title is cleared, unless it already shows the "no
                        // track" label, which is kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callador.kicaumania.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while seekBar is null, before updatePlayerControls has looked it up or
                // after onStop.
                if (seekBar != null) {
                    int position = broadcastIntent.getIntExtra("com.callador.kicaumania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = broadcastIntent.getStringExtra("com.callador.kicaumania.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". With the player stopped, a real title is blanked
                // unless the label already reads "no track", in which case the new text shows.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setStatusText(title);
            } else if ("com.callador.kicaumania.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callador.kicaumania.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                String errorMessage = broadcastIntent.getStringExtra("com.callador.kicaumania.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service results; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ignore this
            } else if ("com.callador.kicaumania.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED both adopt the manager's playlist, reapply the
     * stored modes, merge it into the service, and refresh the list and indicators. LOADED also
     * saves it back and resyncs the controls, while EXPANDED stops the refresh spinner. NOT_LOADED
     * falls back to an expansion, and of the errors only ERROR_EXPANDING acts, stopping the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent broadcastIntent) {
            Playlist activePlaylist;
            String action = broadcastIntent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before the swap: true when the service exists and holds either no
                // playlist or one that isSameAs our old one; only then does the service receive
                // the new list again after merging.
                boolean restorePlayback = audioService != null;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (!audioService.getPlaylist().isSameAs(playlist)) {
                            restorePlayback = false;
                        }
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static holder, not the intent.
                activePlaylist = Audio206196_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistInService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (restorePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean restorePlayback = audioService != null;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (!audioService.getPlaylist().isSameAs(playlist)) {
                            restorePlayback = false;
                        }
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                activePlaylist = Audio206196_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistInService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restorePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

            } else if (BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws for an unknown
                // name.
                String status = broadcastIntent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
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
}
