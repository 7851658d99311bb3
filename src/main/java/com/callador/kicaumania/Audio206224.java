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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps go to playTrack and the menu entries it builds come back
 * through onContextItemSelected.
 */
public class Audio206224 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it with the
     * "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The parent class names come from the activity_000_classes string array resource rather than
     * from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * A swatch of -1 means none was produced, so the controls bar keeps its background; the
     * contrast color is applied either way, and applyToolbarColors treats a -1 contrast as a
     * request to take the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contrastColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;

            // Update the color of the playback controls view
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColors(contrastColor);
    }
    /**
     * Last swatch color received; it is written and read only in onToolbarSwatchReady, where it
     * becomes the controls bar background.
     */
    private int toolbarSwatch;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206224_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Obtained in onCreate; every receiver registration in onStart and unregistration in onStop
     * goes through it, so only broadcasts sent inside this app process reach the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Text last put in the track title view. It is saved across recreation, and updatePlayerUi and
     * the service receiver compare it with the no_track string to decide whether a title may be
     * overwritten or cleared.
     */
    private String statusText;

    /**
     * Set when playbackConnection connects and set to null in onDestroy. Because binding completes
     * asynchronously, most methods check it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi cacheListener;

    /**
     * -1 means not looked up yet; onCreate fills it once through AppInfo.getNameId, and both share
     * paths use it to build the fallback text from the app name.
     */
    int appNameId = -1;
    /**
     * These two remember which action and which track a pending permission request belongs to,
     * because the answer arrives later in onRequestPermissionsResult or onActivityResult. A value
     * of -1 in either means nothing is pending, and every path that ends or abandons a request
     * resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every message, so quick successive mode changes
     * replace the text of one toast.
     */
    private Toast toast = null;

    /**
     * Tints for the controls. Both start with the same value and applyToolbarColors recomputes
     * them from the toolbar theme or a swatch contrast color; the shuffle and repeat indicators
     * use activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; together they keep onStart from binding twice and tell onStop
     * whether to unbind. cacheBound holds the result of the cache bindService call.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Switches for the context menu entries and the share menu item; all start as true and
     * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu read them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each time the Blinker runs this, the current-time label is shown or hidden according to
     * blinkVisible, which then flips. It is started when the service is paused on this playlist
     * and stopped through stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink applies; it starts false, so the first run hides the label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the looper of the thread that built it; the track
     * info paths use it to remove and show dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. Both onServiceConnected and
     * refreshList reset it to -1 once they have looked at it, so it can start playback at most
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Saves the track info dialog contents, the lookup in progress, the failed station uri and the
     * menu flags, so onCreate can rebuild the same screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup runs; on restore a non-null item makes onCreate set
        // showTrackInfoOnResume.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the dialog only while it shows and its scroll view
        // exists; otherwise no key is written and onCreate restores 0.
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
        // Saved under the StartProgressWhenActionReady key: true means progress was requested
        // before the refresh menu item existed.
        outState.putBoolean("StartProgressWhenActionReady", showingProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Lets onCreate put the last title back into the controls bar before any service broadcast
        // arrives.
        outState.putString("StatusText", statusText);
    }

    /**
     * Contents of the track info dialog. They are kept as fields so updateTrackInfoViews can fill
     * the dialog each time it is prepared, and so they survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; resetTrackInfoViews zeroes it whenever new
     * contents are set.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before
     * showDialog(DIALOG_PROGRESS), onPrepareDialog reads it to start the lookup, and each
     * finishing path sets it back to null.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task, kept so that cancelling the progress dialog and onDestroy can
     * cancel it.
     */
    CancelableTask getTrackInfoTask;
    /**
     * Uri of the live item whose metadata request failed last; a live item with this uri gets
     * empty station data without a new request. The volatile modifier makes a write from the
     * task's failure callback visible to later reads on other threads.
     */
    volatile String lastFailedUrl;
    /**
     * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
     * then expands the item once it is created.
     */
    private boolean showingProgress;
    /**
     * Whether the options menu keeps its refresh item; it is set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for the track arrays. It decides whether the playlist goes
     * through the manager service and whether onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification; the first moment both a
     * service and a playlist exist, track 0 may be played and the flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Saved state is read in onCreate, so this override only defers to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean fromNotification = false;

        setToolbarTitle(R.string.Audio206224_activity_title);

        // The controls bar is a ViewStub inflated here. With the inflated id set to NO_ID, the
        // inflated root keeps the id it has in R.layout.music_controls, and the stub itself leaves
        // the hierarchy once inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Repeat indicator
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that item changes never change its own size, which
        // suits the many notifyDataSetChanged calls below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        // True when the restored state had the info dialog open or a lookup in progress; the
        // playlist load below then passes a max age of 0 instead of the usual one.
        boolean showTrackInfoOnResume = false;
        if (savedInstanceState != null) {
            // showingTrackInfo is restored with the local flag, so a recreated DIALOG_TRACK_INFO
            // is filled by updateTrackInfoViews.
            showTrackInfoOnResume = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showTrackInfoOnResume = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back in the controls bar before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showingProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on a fresh launch only, so a recreation does not play the track again.
            autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Default autoplay of track 0 applies only to a fresh start that did not come from the
        // notification; a recreation or a notification tap leaves the service as it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager service is not already loading, the path is chosen now: an expandable
        // playlist is requested asynchronously and arrives in PlaylistManagerReceiver, otherwise
        // it is built right here from the resource arrays.
        if (!Audio206224_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio206224_track_types,
                    R.array.Audio206224_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a normal start the maximum age passed is 86400000 ms, that is 24 hours; when
                // the info dialog was open or being fetched, 0 is passed.
                loadPlaylist(!showingTrackInfo && !showTrackInfoOnResume ? 86400000L : 0L);
            }
            else {
                // The playlist is built from the files, titles, descriptions and types arrays with
                // the saved shuffle and repeat modes, AUTOMATIC type and the activity's class name
                // as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio206224/playlist_682254_672437_206224";
                expander = expander.withResources(this,
                        R.array.Audio206224_track_files,
                        R.array.Audio206224_track_titles,
                        R.array.Audio206224_track_descriptions,
                        R.array.Audio206224_track_types
                );
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                // Attaches or updates the adapter, and starts autoplay there if the service
                // happened to connect first.
                refreshList();
            }
        }
        else {
            // A load is already running. On a fresh start the refresh action is decided from the
            // arrays; after recreation the restored flags stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio206224_track_types,
                        R.array.Audio206224_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress again if the manager is in the middle of an expansion; before the
            // menu exists this only sets showingProgress.
            if (Audio206224_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the contrast color from the toolbar theme until
        // onToolbarSwatchReady delivers one.
        applyToolbarColors(-1);
    }
    /**
     * Asks the manager service to load Audio206224_playlist.json with the given maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes the receiver build the list from resources with expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callador.kicaumania.Audio206224.PlaylistManager.action.LOAD",
                null,
                this,
                Audio206224_PlaylistManager.class);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206224_playlist.json");
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * The activity's playlist. It is null until built or loaded, which most callers check, and it
     * can be replaced by the manager's instance or by the service's instance when the two describe
     * the same list.
     */
    private Playlist playlist;

    /**
     * Handles the manager service's broadcasts. It exists only between onStart and onStop, so a
     * result sent while the activity is stopped is missed, and onRestart re-reads the manager's
     * saved status instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            PlaylistStatus playlistStatus;
            boolean isCurrentPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist newPlaylist;

            if ("com.callador.kicaumania.Audio206224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before playlist is replaced. It is true only when the service is bound and
                // either holds no playlist or holds one that isSameAs the current local list; with
                // no service it is false.
                isCurrentPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)));
                // The modes come from preferences, so the user's saved choices override whatever
                // modes the loaded list carries.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio206224_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging with the service's list comes first, so the current index and
                    // playback state carried over from the service are in place before the adapter
                    // shows the list.
                    applyLoadedPlaylist();

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is handed back to the manager and a SAVE request is
                    // started.
                    savePlaylist();

                    // When the service was on this list it receives the new instance, whether or
                    // not applyLoadedPlaylist already handed it over.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // After the rebuild, a service paused on this list makes the time label blink
                    // again.
                    if (audioService != null && Audio206224.this.isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.callador.kicaumania.Audio206224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays
                // through an EXPAND request, which answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.callador.kicaumania.Audio206224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the loaded branch, except that no savePlaylist follows
                // here; expandPlaylist already asks the manager to save after expanding.
                isCurrentPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio206224_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist();

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress ends even when the manager returned no list.
                hideRefreshProgress();
            }
            else if ("com.callador.kicaumania.Audio206224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.callador.kicaumania.Audio206224.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus constant name for valueOf. Of the
                // statuses, only ERROR_EXPANDING changes the UI, by ending the refresh progress.
                status = intent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS");
                if (status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Do nothing
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }

        /**
         * Merges the loaded playlist with the one the service holds and hands it to the service.
         */
        private void applyLoadedPlaylist() {
            AudioService service = audioService;
            Playlist newPlaylist = playlist;

            // Nothing happens until both a service and a local list exist.
            if (service != null && newPlaylist != null) {
                Playlist oldPlaylist = service.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.prepareMerge();
                    // Equal lists skip the index work and only copy the playback state. A list
                    // that is not even isSameAs the service's ends the method, so the service
                    // keeps its own list.
                    if (!oldPlaylist.isEqualTo(newPlaylist)) {
                        if (!oldPlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        // Start from the old list's current index. If it has none, or the item
                        // there is not the one the service is playing, the service's current item
                        // is looked up in the new list, first as an item and then by its uri; for
                        // example a service playing an item at index 2 of the old list that sits
                        // at index 4 of the new one gives 4.
                        int loadedTrackIndex = oldPlaylist.getCurrentIndex();
                        if (loadedTrackIndex == -1 ||
                                !AudioItem.areSame(oldPlaylist.getItem(loadedTrackIndex),
                                        service.getCurrentItem()))
                        {
                            AudioItem item = service.getCurrentItem();
                            if (item != null) {
                                loadedTrackIndex = newPlaylist.indexOf(item);
                                if (loadedTrackIndex == -1) {
                                    loadedTrackIndex = newPlaylist.indexOf(item.uri);
                                }
                            }
                            else {
                                loadedTrackIndex = -1;
                            }
                        }
                        // Only an index isValidIndex accepts is applied; otherwise the new list
                        // keeps its own current index.
                        if (newPlaylist.isValidIndex(loadedTrackIndex)) {
                            newPlaylist.setCurrentIndex(loadedTrackIndex);
                        }
                    }
                    // The new list takes over the service's playback state.
                    newPlaylist.playbackState = service.getPlaybackState();
                }
                // Reached when the service had no list, an equal list or a same list; the service
                // gets the new instance and startIndex goes back to 0.
                service.setPlaylist(newPlaylist);
                service.startIndex = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.callador.kicaumania.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Runs once the AudioService binding completes. This is where the service, the local playlist
     * and any pending autoplay meet, since audioService is null until then.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below also cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first, so a service already paused on this list restarts the
            // blinking label.
            updatePlayerUi();

            if (audioService != null && Audio206224.this.isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: a service with no or an empty list takes the local one without
            // autoplay; a service with the same list keeps its own instance, which the activity
            // and adapter switch to so the service's index and state show; a service with a
            // different list is left playing it.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit AutoPlayTrack from the launching intent takes precedence over the
                // default autoplay of track 0. Both are consumed here, so playback starts at most
                // once per launch. As in refreshList, it starts only on a stopped service or one
                // paused on another playlist.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared even when mayPlay was false, so refreshList does not
                    // try again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators follow the saved modes whether or not a playlist exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays true, so onStart does not bind
            // again and onStop still calls unbindService.
            serviceBound = false;
        }
    };
    /**
     * Once the cache service is bound, it is given the audio_cache.dat file, the activity's own
     * cache file is merged in, and a CacheSyncTask reconciles the rows' cache state in the
     * background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio206224_cache.dat");
            // A new task is made for each connection; onStop cancels and drops it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio206224.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so onStop does not unbind a connection that is already gone.
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * SEQUENTIAL and any unmatched value reset the shuffle icon and tint it with inactiveColor;
     * SHUFFLE only retints with activeColor and keeps the icon already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unmatched values show the plain repeat icon dimmed, ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS shows the plain icon in activeColor. The icon is what tells
     * ONE_TRACK and ALL_TRACKS apart, since both end with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO; updateTrackInfoViews and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * True from showDialog(DIALOG_TRACK_INFO) until OK or cancel; it gates updateTrackInfoViews
     * and is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Decides whether a live station's metadata may be requested. If lastFailedUrl holds station
     * A's uri, A gives false and station B gives true, so A is not asked again until another
     * station fails.
     */
    private boolean differsFromLastFailedUrl(String uri) {
        // True only when the path is non-null and differs from lastFailedUrl.
        return uri != null && !uri.equals(lastFailedUrl);
    }
    
    /**
     * Dialog work is posted to the handler rather than done in place. A null or empty
     * ShoutcastInfo shows just the item's title and description; otherwise the station description
     * is appended to the title and a five-line station block fills the shoutcast field.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup is marked finished before posting, so cancelling the still-visible progress
        // dialog finds no task to cancel.
        stopTrackInfoLoading();

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    // removeDialog drops the managed progress dialog, so the next lookup builds it
                    // again through onCreateDialog and onPrepareDialog.
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";
                    // Compares identity with the object ShoutcastInfo.empty() returns, the one
                    // onPrepareDialog passes for a failed station; any other object takes the else
                    // branch.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        resetTrackInfoViews();
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        differsFromLastFailedUrl(item.uri);
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");

                        // For example a title "Radio X" with station description "Jazz" becomes
                        // "Radio X", two line separators, then "Jazz".
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Treated as a flag: any non-zero value shows the online string.
                        String statusRes = info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String currentListenersRes = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListenersRes = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListenersRes = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateRes = getString(R.string.metadata_bitrate, info.bitrate);

                        // Five lines joined by the platform line separator: status, current with
                        // unique listeners, peak, maximum and bitrate.
                        shoutcast = statusRes +
                                lineSeparator +
                                currentListenersRes +
                                lineSeparator +
                                peakListenersRes +
                                lineSeparator +
                                maxListenersRes +
                                lineSeparator +
                                bitrateRes;

                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        resetTrackInfoViews();
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        differsFromLastFailedUrl(item.uri);
                    }

                }
            });
        }
    }

    /**
     * Clears the running lookup and its item, so cancelling the progress dialog afterwards does
     * not try to cancel a finished task.
     */
    void stopTrackInfoLoading() {
        getTrackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * A fresh info dialog opens scrolled to the top.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Forces the list to be redrawn
     */
private void refreshList() {

    if (recyclerView == null) {
        return;
    }

    // The adapter is created on the first call with this activity as context and both row
    // listeners; later calls only swap in the current playlist, which may be null.
    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio206224));
    }
    else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylist(playlist);
        }
    }
    
    // Restores the first visible row saved by savePlaybackState. getPreferences is the activity's
    // own file, separate from getPrefs, which holds the modes.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
        int firstVisibleRow = prefs.getInt(Prefkey_ListIndex, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(firstVisibleRow);
        }
    }
    // Autoplay starts here only when the service connected before the playlist was ready;
    // otherwise onServiceConnected handles it. autoPlayPending is cleared whenever a service and a
    // playlist exist, even if nothing played.
    if (playlist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());

            // Autoplay only starts when the service is stopped, or when it is paused on a
            // different playlist. A service already playing this list is left alone.
            if (audioService.isStopped() ||
                    audioService.isPaused() && !isSamePlaylist) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when nothing started, so the launching request is used only once.
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    audioService.isPaused() && !isSamePlaylist) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }
}
/**
 * Applies the mode to the local list and to the service's list, shuffling each for SHUFFLE, then
 * updates the indicator, saves the mode name under PLAYLIST_MODE and shows the description when
 * one is given.
 */
private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeDescription) {
    if (playlist != null) {
        playlist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
    }
    Playlist serviceList =
            (audioService != null) ? audioService.getPlaylist() : null;
    if (serviceList != null) {
        serviceList.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // Shuffle the service's playlist unless it has the same content as the local one.
            if (playlist == null || !serviceList.matches(playlist)) {
                serviceList.shuffle();
            }
        }
    }
    updateShuffleIndicator(shuffleMode);
    // commit writes to disk before returning, so getShuffleMode sees the new value at once. The
    // menu paths pass a null description and so show no toast.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(Prefkey_PlaylistMode, shuffleMode.name());
            editor.commit();
        }
    }
    if (modeDescription != null && modeDescription.length() > 0) {
        showToast(modeDescription);
    }
}

/**
 * Sets repeat on the service and then on the local list so both agree, updates the indicator and
 * saves the mode name under REPEAT_MODE, toasting the description when there is one.
 */
private void setRepeatModeAndSave(Playlist.RepeatMode repeatMode, String modeDescription) {
    if (audioService != null) {
        audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
        playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(Prefkey_RepeatMode, repeatMode.name());
            editor.commit();
        }
    }

    if (modeDescription != null && modeDescription.length() > 0) {
        showToast(modeDescription);
    }
}

/**
 * Both buttons share one listener, which tells them apart by its which argument; a back press or
 * outside tap goes to the cancel listener instead.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
}
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
        protected void onResume() {
            super.onResume();
        }

    /**
     * Binds the two services and registers the three receivers; each step is guarded, so a later
     * onStart without an onStop in between repeats none of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second bind from being issued while the first is pending;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.callador.kicaumania.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
            // cacheBound takes bindService's result, so a bind that failed is never unbound in
            // onStop.
            cacheBound = bindService(new Intent("com.callador.kicaumania.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, which keeps registrations and unregistrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter;
            audioServiceIntentFilter = new IntentFilter("com.callador.kicaumania.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.callador.kicaumania.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.callador.kicaumania.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.callador.kicaumania.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter;
            setRingtoneIntentFilter = new IntentFilter("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.callador.kicaumania.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.callador.kicaumania.Audio206224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callador.kicaumania.Audio206224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callador.kicaumania.Audio206224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callador.kicaumania.Audio206224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callador.kicaumania.Audio206224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If audioService is still null, updatePlayerUi shows the idle state with the no_track
        // title until the connection arrives.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving it.
        if (playlistExpandable && !Audio206224_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so it will not redraw
        // the rows of a stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding is undone whether it has completed or is still pending.
        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Cleared so the next start looks the views up again through setTrackTitle and
        // updatePlayerUi.
        trackTitleView = null;
        seekBar = null;
        // Progress state is dropped on stop; onRestart reads the manager's status to continue.
        hideRefreshProgress();
    }

    /**
     * Receivers were unregistered while stopped, so the manager's saved status decides the
     * follow-up: EXPANDED runs the expansion again, SAVED reloads with a maximum age of 86400000
     * ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio206224_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself was already
     * undone in onStop.
     */
    @Override
    protected void onDestroy() {
        if (getTrackInfoTask != null) {
            getTrackInfoTask.cancel(true);
            getTrackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is carrying state over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the ad into the same container as onCreate when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Return from the write-settings screen. The result code is not looked at; canWriteSettings is
     * checked directly, and if access was given and a request is pending the storage step follows,
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Request_Permission_Intent) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps each request code to its RingtoneManager type and sets the remembered track when the
     * first result is a grant; other codes go to the superclass. The pending pair is reset in
     * every case, including a denial or an empty result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Request_Permission_Ringtone: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case Request_Permission_Notification: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case Request_Permission_Alarm: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }
    /**
     * statusText is updated even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A contrast of -1 asks for the toolbar theme's text color; if the theme attribute is missing,
     * activeColor keeps its previous value. inactiveColor starts equal to activeColor and becomes
     * the theme's secondary text color when a theme exists.
     */
    private void applyToolbarColors(int contrastColor) {
        if (contrastColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                contrastColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = contrastColor;
            }
        }
        else {
            activeColor = contrastColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
        }

        // Transport buttons and time labels take activeColor, while the shuffle and repeat
        // indicators start with inactiveColor; the indicator update methods retint them by mode
        // later.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        playButton = (ImageView) findViewById(R.id.pause);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    /**
     * Stops the blinking and leaves the time label visible, since a stop can come while a blink
     * has it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Preferences win: the stored name, or OFF when none is stored, goes through valueOf, so the
     * stored string must be a RepeatMode constant name. The playlist, the service and OFF are
     * fallbacks only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(Prefkey_RepeatMode, Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Same order as getRepeatMode: the preference with SEQUENTIAL as its default, and the
     * playlist, the service and SEQUENTIAL only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(Prefkey_PlaylistMode, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * The list reaches the manager through a static setter rather than the intent, which carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callador.kicaumania.Audio206224.PlaylistManager.action.SAVE",
                null,
                this,
                Audio206224_PlaylistManager.class);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206224_playlist.json");
        // Set before startService, so the list is in place by the time the SAVE request is
        // started.
        Audio206224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Saves the first fully visible row, or 0 when the layout manager reports -1 because no row is
     * fully visible, plus the list's playback state and current index, in the activity's own
     * preferences. Nothing is saved when there is no layout manager.
     */
    private void savePlaybackState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int firstVisibleRow = 0;
        if (layoutManager != null) {
            firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == -1) {
                firstVisibleRow = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Prefkey_ListIndex, firstVisibleRow);
                    if (playlist != null) {
                        editor.putString(Prefkey_PlaylistState, playlist.playbackState.name());
                        editor.putInt(Prefkey_CurrentIndex, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Expands the refresh action view when the menu item exists; otherwise sets showingProgress,
     * so onCreateOptionsMenu calls this again once the item is created.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        showingProgress = startWhenReady;
    }
    /**
     * Collapses the action view if present and clears the deferred flag, so a later menu build
     * does not show progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        showingProgress = false;
    }
    /**
     * Second permission step, after write-settings. It remembers the type and track, then sets the
     * sound at once when storage writing is granted, or asks for the permission, with an
     * explanation first when Android says one is due. The type is used as the request code so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void requestStoragePermissionAndSet(final int type, final int track) {
        permissionRequestCode = type;
        permissionTrackIndex = track;
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio206224.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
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
            else {
                ActivityCompat.requestPermissions(Audio206224.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Request codes map onto RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
            // alarm. Any other code sets nothing but still clears the pending pair.
            switch (type) {
                case Request_Permission_Ringtone: {
                    setAudioAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case Request_Permission_Notification: {
                    setAudioAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case Request_Permission_Alarm: {
                    setAudioAs(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
    /**
     * First permission step: after confirmation it opens the system write-settings screen for this
     * package with Request_Permission_Intent, and onActivityResult continues with the storage step
     * using the remembered code and track. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int track) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callador.kicaumania"));
                        startActivityForResult(intent, Request_Permission_Intent);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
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
     * Builds an expander with only the folder, modes, type and class-name id, hands it to the
     * manager through setCurrentPlaylist, and passes the four track array ids and the file name as
     * extras, with SAVE_AFTER_EXPANDING set.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callador.kicaumania.Audio206224.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio206224_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio206224/playlist_682254_672437_206224";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio206224_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio206224_track_files);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio206224_track_titles);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio206224_track_descriptions);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio206224_track_types);
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206224_playlist.json");
        intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress starts once the request is sent and ends in the PLAYLIST_EXPANDED branch or on
        // ERROR_EXPANDING.
        showRefreshProgress();
    }
    /**
     * Managed dialog ids for showDialog and onCreateDialog; the progress dialog shows first and is
     * replaced by the track info dialog when the lookup ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Both are set in onCreate; several methods call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu is not built or has no refresh action; the
     * progress methods expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Null or empty messages are ignored; the single toast is created on first use and gets each
     * new text.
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

    /**
     * Called once per dialog id until removeDialog. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog can refill it at each showing, and both OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog returnDialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                returnDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }

            // Cancelling the progress dialog cancels the lookup and removes the dialog so the next
            // lookup builds a fresh one; when no task is set, as after it finished, nothing
            // happens.
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (getTrackInfoTask != null) {
                            getTrackInfoTask.cancel(true);
                            getTrackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                returnDialog = progressDialog;
                break;
            }

            default:
                returnDialog = super.onCreateDialog(id);
        }

        return returnDialog;
    }

    /**
     * Runs before every showing. The info dialog is refilled; the progress dialog starts the
     * lookup for gettingTrackInfo, a station metadata fetch for live items and a track info read
     * from an asset or over HTTP otherwise. With no item, the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id,dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                updateTrackInfoViews();
                break;
            }

            case DIALOG_PROGRESS: {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.source.isLive()) {
                        // differsFromLastFailedUrl is false for a null path or for the station
                        // that failed last time. In that case the dialog opens at once with empty
                        // station data and no new request is made.
                        if (differsFromLastFailedUrl(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.TrackDialogListener() {
                                // After a failure this comes with null, which shows the item's
                                // own title and description.
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onFailure(String url, int code) {
                                    // Remember the failing station so its metadata is not requested again
                                    lastFailedUrl = item.uri;
                                }
                            });
                            // Stored so cancelling the progress dialog can cancel this fetch.
                            getTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // ShoutcastInfo.empty() makes showTrackInfo show only the item's own
                            // title and description.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        gettingTrackInfo = item;
                        // Both outcomes end in showRetrievedInfo, which clears the lookup fields
                        // and posts the swap from the progress dialog to the info dialog.
                        TrackInfoCallback onTrackInfoRetrievedListener = new TrackInfoCallback() {
                            // A null trackInfo means the tags could not be read.
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                if (trackInfo != null) {
                                    onTrackInfoRetrieved(item.uri, trackInfo.title, trackInfo.artist, trackInfo.album);
                                } else {
                                    onTrackInfoError(null, null);
                                }
                            }

                            public void onTrackInfoRetrieved(String location, String title, String artist, String album) {
                                showRetrievedInfo(title, artist, album);
                            }

                            public void onTrackInfoError(String message, Throwable exception) {
                                showRetrievedInfo(item.title, "", "");
                            }

                            private void showRetrievedInfo(final String title, final String artist, final String album) {
                                getTrackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            // An empty read title falls back to the playlist
                                            // title; artist and album are shown as read, and
                                            // updateTrackInfoViews hides their rows when they are
                                            // empty.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            resetTrackInfoViews();
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset items are opened from the app's assets under the playlist folder
                        // when it is set: uri "a.mp3" with folder "F" opens "F/a.mp3", and with no
                        // folder just "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onTrackInfoRetrievedListener);
                            getTrackInfoTask = task;
                            try {
                                String path = item.uri;
                                String playlistFolder = playlist.folder;
                                String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + path : path;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                getTrackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            resetTrackInfoViews();
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any other non-live item is read by HttpInfoTask from its uri.
                            HttpInfoTask task = new HttpInfoTask(onTrackInfoRetrievedListener);
                            getTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed; posting runs the
                    // removal after the current show call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }

                break;
            }

            default:

                break;
        }

    }

    /**
     * Fills the track info dialog from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field, artist, album, year, shoutcast and description, hides or
                // shows its heading, divider and text together, so the dialog shows only fields
                // with content.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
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
                else {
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
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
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
                else {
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
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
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
                else {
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
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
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
                else {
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
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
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
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll position is restored only when a description is shown, and
                        // the call is posted so it runs after layout has sized the scroll view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Share stays as an always-shown action only when shareMenuEnabled. The refresh item is kept
     * only when needRefreshAction is set, and a deferred progress request is applied now that the
     * item exists.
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showingProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the saved modes each time the menu opens, so they follow
     * changes made with the indicator buttons; OFF and unmatched repeat values check
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleModeMenu = shuffleMenu.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem item = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatModeMenu = repeatMenu.getSubMenu();
            if (repeatModeMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A false handled passes the item on to the superclass. The shuffle items do so even after
     * applying the mode, and the repeat items do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        Intent intent = null;

        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatModeAndSave(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatModeAndSave(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatModeAndSave(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            // With a service track, the text is listening_to with its title, unless that is the
            // no_track text, followed by the item's uri. Otherwise the playlist's current item is
            // formatted, and if that yields nothing the app name is used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(Audio206224.this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            // Saves the list position and playback state before rebuilding the playlist from
            // resources.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Stop is sent to the service as a startService intent carrying the service's own stop
            // action.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Always answers with the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // Returns false only when neither this method nor the superclass handled the item.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    /**
     * Commands go to the service as startService intents carrying its own action strings rather
     * than direct calls.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play first hands the local list to the service, then asks it to play the list's
            // current index, or 0 without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to it; otherwise only the
                // local list's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatModeAndSave(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatModeAndSave(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatModeAndSave(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs hasVoiceRadio to
     * be true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasVoiceRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    /**
     * The action comes from the group id and the row from the item id, as set in
     * onCreateItemContextMenu; an item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Remembers the item and shows the progress dialog, whose onPrepareDialog starts the
        // lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.source.isLive();
                    gettingTrackInfo = trackItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        // Any case that reaches break falls through to return true, so those selections are
        // consumed even when they did nothing.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // With write-settings access the storage step runs now; without it the
                    // write-settings step runs first and onActivityResult chains to the storage
                    // step.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(Request_Permission_Ringtone, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(Request_Permission_Ringtone, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(Request_Permission_Notification, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(Request_Permission_Notification, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(Request_Permission_Alarm, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(Request_Permission_Alarm, itemId);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = formatNowPlaying(trackItem);
                            // formatNowPlaying returns an empty string for an item with no title
                            // and no uri, so the app name is shared instead.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getName(this, appNameId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Download and play: builds a play intent for the row with the playlist id, the
            // manager prefix, the title and a PendingIntent that loads the saved playlist, then
            // passes it with the download request and autoplay set.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        // Separate IdGenerator values give the two PendingIntents different
                        // request codes, since PendingIntents whose intents differ only in extras
                        // would otherwise match each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.callador.kicaumania.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio206224_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.callador.kicaumania.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio206224_PlaylistManager.buildLoadIntent(this, "Audio206224_playlist.json");
                        playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only, for downloadable non-live items: a direct call on the bound service
            // when there is one, otherwise a DOWNLOAD intent with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // On the row the service is playing, it seeks to 0 and resets the cached progress; on
            // any other row only the cached progress is reset, which needs the cache service. The
            // rows are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached audio, directly on the bound service or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.callador.kicaumania.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity's
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(Prefs_Name, Context.MODE_PRIVATE);
    }
    /**
     * False without a service or a playlist; otherwise whether the local list isSameAs the
     * service's. Many UI updates and all receiver branches depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;

        if (audioService != null && playlist != null) {
            isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }

        return isPlayingCurrentPlaylist;
    }
    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Views cached on first lookup; onStop nulls trackTitleView and seekBar, and playTrack nulls
     * trackTitleView, so they are looked up again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Two states: when the service plays this list, the seek bar is enabled and filled from the
     * service's duration and position and the title may be taken from the service; otherwise the
     * controls go back to the idle look with the no_track title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && Audio206224.this.isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used when the view is not cached yet, no status text
                    // exists, or the current text is no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    String currentPosition;
                    // A -1 from getPosition or getDuration is shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentPosition = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentPosition = "0:00";
                    }
                    setCurrentTimeText(currentPosition);
                    seekPosition = audioService.getDuration();
                    String totalTime;
                    if (seekPosition != -1) {
                        totalTime = TimeFormatter.format(seekPosition);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    // While playing, progressUpdater is scheduled 1000 ms later and then reposts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags act, seeking the service
                // only while it plays this list, though the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio206224.this.isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Updates the seek bar and time label from the service and reposts itself every 1000 ms while
     * the service reports playing; when it stops, or onStop has nulled seekBar, the chain ends
     * until updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private void setCurrentTimeText(String currentTimeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeString);
        }
    }
    private void setTotalTimeText(String totalTimeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeString);
        }
    }

    /**
     * Pause shows while playing and play otherwise, but playing counts only when the service is on
     * this list, so another list's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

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
    /**
     * Acts on service broadcasts only while the service plays this list; broadcasts about another
     * list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String title;

            if (isPlayingCurrentPlaylist()) {
                if ("com.callador.kicaumania.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateId = intent.getStringExtra("com.callador.kicaumania.extra.STATE");
                    intent.getIntExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name for valueOf.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateId);

                    switch (playbackState) {
                        // Preparing resets the position and shows pause before playback actually
                        // begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing rebuilds the UI, which also schedules progressUpdater.
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Stopped clears the title to an empty string unless it already shows the
                        // no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so they show the current track's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.callador.kicaumania.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.callador.kicaumania.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.callador.kicaumania.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. A non-empty text arriving while the service is
                    // stopped becomes empty when a title other than no_track is showing.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.callador.kicaumania.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.callador.kicaumania.broadcast.ERROR".equals(action)) {
                    title = intent.getStringExtra("com.callador.kicaumania.extra.ERROR_MESSAGE");
                    if (title != null) {
                        setTrackTitle(title);
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Codes 1 to 3 are both the permission request codes and the selector in
     * requestStoragePermissionAndSet; 50 marks the return from the write-settings screen.
     */
    final private int Request_Permission_Intent = 50;
    final private int Request_Permission_Ringtone = 1;
    final private int Request_Permission_Notification = 2;
    final private int Request_Permission_Alarm = 3;
    /**
     * The two mode keys live in the Prefs_Name file; the list index, playback state and current
     * index keys live in the activity's getPreferences file.
     */
    private static final String Prefs_Name = "com.callador.kicaumania.AudioActivity";
    private static final String Prefkey_ListIndex = "listIndex";
    private static final String Prefkey_PlaylistState = "playerState";
    private static final String Prefkey_CurrentIndex = "currentTrack";
    private static final String Prefkey_PlaylistMode = "PLAYLIST_MODE";
    private static final String Prefkey_RepeatMode = "REPEAT_MODE";
    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a voice radio, each failure with its own toast. Past them, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAudioAs(final int track, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        // Every caller passes one of the three RingtoneManager types, which
                        // getTypeLabel requires.
                        Toast.makeText(Audio206224.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasVoiceRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio206224.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio206224.this, SetRingtoneService.class);
                    intent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.callador.kicaumania.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio206224.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio206224.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio206224.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Before Android M there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    /**
     * False only when TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as having a voice radio.
     */
    private boolean hasVoiceRadio() {
        boolean hasVoiceRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasVoiceRadio = false;
            }
        }

        return hasVoiceRadio;
    }
    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager ones.
     */
    private String getTypeLabel(final int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * False without a bound cache service or for a null or empty name; otherwise checks for the
     * file at the path the cache service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * With a title, the uri follows after a space when the item has one: title "Song", album
     * "Best", year "1999" and uri "x.mp3" give "Song (Best, 1999) x.mp3". Without a title only a
     * non-empty uri is used.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Build an optional comma-delimited set of parentheses containing artist, album,
                // and year if any of those are not empty: Song Title (artist, album, 1999)
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.hasUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Empty text is returned as it is, so the caller can share the app's name instead.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }
    /**
     * Sets the local current index; then, when the adapter has an item at that row and a service
     * exists, hands the list to the service with autoplay off and sends a play command for that
     * index.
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

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached view makes updatePlayerUi take the title from the service.
            trackTitleView = null;
            // If the binding is gone, the play intent is also used to bind again; otherwise the UI
            // is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Runs on a background thread once per cache connection and reconciles each playlist row with
     * the cache service: stale cached flags are cleared, downloaded entries are flagged or reset,
     * queued ones are started when downloads are allowed, and the current track's state follows
     * the service. It returns whether anything changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every read goes through it.
         */
        Audio206224 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            String path;
            boolean isTrackActive;
            CacheItem cacheItem;
            AudioItem audioItem;
            AudioItem serviceItem;
            boolean updated = false;
            CacheItem.CacheState cacheState;
            boolean useWifi;
            boolean dataConnected;

            if (activity.playlist != null && activity.audioCacheService != null) {
                useWifi = NetworkUtils.isWifi();
                dataConnected = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // serviceItem is AudioItem.empty() when the service is on another list, so no
                    // row matches it as the current track.
                    isTrackActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    serviceItem = isTrackActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked on each row, so onStop's cancel ends the loop early.
                    for (int i=0; i<n && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            path = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(serviceItem);
                            if (activity.audioCacheService.isDownloaded(path)) {
                                cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A cached row keeps its flag only when useWifi is true and the
                                // file exists; otherwise the flag is cleared. An unflagged
                                // DOWNLOADED row is flagged under the same test, otherwise set to
                                // NONE. With useWifi false, every cached row loses its flag.
                                if (cacheItem.cached) {
                                    if (!(useWifi && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useWifi && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Read from the item fetched before the changes above.
                                cacheState = cacheItem.state;
                                if (dataConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isTrackActive || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; in any other service state continue skips it and its status
                            // stays as it is.
                            if (isTrackActive && isCurrentTrack) {
                                CacheItem.CacheState activeState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activeState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        activeState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activeState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(path, activeState);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flags and DOWNLOADED statuses are
                    // reconciled; no download is started and no play state is touched.
                    int n = activity.playlist.size();
                    for (int i=0; i<n && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            path = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(path)) {
                                cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (useWifi && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useWifi && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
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

        /**
         * Redraws only when the task ran to the end and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            RecyclerView.Adapter adapter;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * The running sync task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
}
