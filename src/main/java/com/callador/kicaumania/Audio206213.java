/*
 * Shows one audio playlist with play, pause, seek, skip, shuffle and repeat controls, and drives
 * playback by sending action intents to a bound AudioService instead of playing audio itself.
 * onStart binds the audio and cache services and registers local broadcast receivers; onStop saves
 * an expandable playlist, then unbinds and unregisters them. The playlist is either built straight
 * from resource arrays or delivered by the playlist manager service, whose broadcasts replace the
 * playlist field and reconcile it with the service's copy. Service broadcasts refresh the seek
 * bar, labels and buttons only while the service plays this playlist. Item context menus set
 * ringtones, share, show track info and manage downloads.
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
 * The activity is the click listener for the player buttons and, through the PlaylistAdapter
 * constructor, the adapter's item click and context menu listener. Row taps therefore arrive in
 * onItemClick, and row menus are built in onCreateItemContextMenu and handled in
 * onContextItemSelected.
 */
public class Audio206213 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes this
     * activity and "material" to it.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name resource id has not been looked up yet. onCreate resolves it once
     * through AppInfo.getNameId, and both share paths pass it to AppInfo.getName when they need
     * fallback text.
     */
    int appNameId = -1;
    /**
     * pendingPermissionRequest holds the context-menu group (1 to 3) and pendingPermissionPosition
     * holds the playlist position of a ringtone request waiting on a permission. -1 means none is
     * pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Replaced on every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Starting tint for controls and labels until applyToolbarTheme replaces it. onCreate calls
     * applyToolbarTheme(-1), so this initial value only survives when the theme has no
     * toolbar_theme; secondaryTint is then copied from it.
     */
    private int defaultTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * Set only once onServiceConnected has run, and cleared on disconnect or in onStop.
     * playTrackAt reads it to decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested (onStart or playTrackAt) until onStop. onStart
     * skips a second bind while it is set, and onStop unbinds the audio connection only when it is
     * set.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and their handling
     * in onContextItemSelected; all start enabled and nothing here changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is pinned to the
     * action bar with its icon.
     */
    private boolean showShareAction = true;
    /**
     * Holds the return value of bindService in onStart, so true means a bind was accepted, not
     * that the connection has arrived yet. onServiceConnected also sets it, and onStop unbinds the
     * cache connection only while it is true.
     */
    private boolean cacheBound;
    private boolean progressVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Background track-info callbacks
     * post through it because dialogs and fields they touch belong to the UI.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    private Playlist playlist;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It asks for
     * the first track to start when no explicit track index was given, and is cleared once acted
     * on.
     */
    private boolean autoPlayPending;
    /**
     * Started after each cache-service connection and cancelled in onStop; it reads this
     * activity's playlist and services from a background thread.
     */
    private Audio206213.CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private Audio206213.AudioServiceReceiver audioServiceReceiver;
    private Audio206213.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Connection to AudioService. On connect it refreshes the controls, then either adopts the
     * service's copy of the same playlist or gives the service this playlist when the service has
     * none, and finally applies any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference to the service; everything below guards on
            // audioService not being null, so a reference that yields null just leaves the
            // controls disabled.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar, labels and buttons
            // show the service's state as soon as the connection exists.
            updateSeekBarState();
            // A service already paused on this playlist resumes the blinking time label, matching
            // what a Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding another non-empty playlist falls through both branches and is
                // left untouched, so playback of a different playlist is not replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // the service already plays this playlist, so take over its state
                        playlist = servicePlaylist;
                        // The pattern used everywhere a playlist is given to or shared with the
                        // service: reset startIndex to 0 and turn autoplay off, so the service
                        // only starts on an explicit play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so this activity's playlist
                    // becomes the service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launching intent wins over the generic
                // first-track autoplay. Both flags are cleared after use, so a later rebind does
                // not start playback again. If playlist is still null here, the flags survive and
                // refreshPlaylistAdapter handles them after the load. As there, playback starts only
                // on a stopped service or one paused on another playlist.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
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
            // Indicators are drawn from the stored preferences, not from the service, so they
            // match the menus built by onPrepareOptionsMenu.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    /**
     * Connection to AudioCacheService. Each connection selects the shared cache file, merges this
     * activity's own cache file into it, and starts a new CacheSyncTask.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file is chosen before the merge so the merge and the sync task that
            // follows work on the same cache data.
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio206213_cache.dat");
            // A new task is created per connection because an AsyncTask instance can only be
            // executed once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio206213.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceCacheConnection = null;
        }
    };
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheApi serviceCacheConnection;
    // toggles the current time label to make it blink while paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed label, then reposts itself every 1000 ms while the
     * service is playing. Once playback stops, the chain ends; updateSeekBarState starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the activity hands over a non-configuration instance for a configuration change and
     * cleared on every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item. It is true only for an expandable playlist
     * and is saved in the instance state as NeedRefreshAction.
     */
    private boolean refreshAvailable;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner later, and the flag survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is read from the live dialog only in
     * onSaveInstanceState and applied after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog 3 is fetching. It must be set before showDialog(3),
     * because onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata, asset or HTTP fetch. The progress dialog's cancel listener and
     * onDestroy cancel it; every completion path clears it.
     */
    CancelableTask trackInfoTask;
    /**
     * True while dialog 2 should be showing track info. It gates updateTrackInfoViews and saving
     * the scroll offset, and is cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL whose last metadata fetch reported failure code -1 or -3. It is written in a
     * runnable posted to uiHandler and is declared volatile.
     */
    volatile String lastFailedUrl;
    /**
     * Last text given to the title label, kept even when the label view is missing. Several
     * branches compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Set from the toolbar swatch and used as the music controls background.
     */
    private int toolbarColor;

    /**
     * Builds the share text for one item. When there is a title, any present album, artist and
     * year follow in parentheses, joined by commas, and the URL is appended after a space when the
     * item has one. For example, title "Tinamou" with only artist "Field set" gives "Tinamou
     * (Field set)". Without a title only the URL is used, and a null item gives empty text. Text
     * that is not empty goes through the listening_to format; empty text is returned as it is, so
     * callers can fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    // Worked example: title "Tinamou", album "Live", no artist, year "1999" builds
                    // "Tinamou (Live, 1999)"; missing parts never leave an empty slot or a stray
                    // comma.
                    text = title + " (";
                    if(hasAlbum) {
                        text += album;
                        if(hasArtist) {
                            text += ", " + artist;
                        }
                        if(hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        text += artist;
                        if(hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                // Example: with uri "track.ogg" the text above becomes "Tinamou (Live, 1999)
                // track.ogg". The length check is always true here because a title is present.
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Records the request type and position first, because the rationale dialog, the system
     * permission result and onActivityResult all read them from these fields. Without storage
     * permission it either shows a rationale dialog or asks the system directly; with permission
     * it sets the sound at once and clears the pending values.
     */
    private void handleRingtonePermission(int ringtoneType, int position)
    {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionPosition = position;
        // WRITE_EXTERNAL_STORAGE is requested through the support library, so the same code path
        // works on platforms with and without runtime permissions.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due;
            // otherwise the request goes straight to the system below.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button keeps the pending values, because the permission
                        // result will need them. Every other way out clears them.
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the group number 1 to 3, so
                            // onRequestPermissionsResult can map it back to ringtone, notification
                            // or alarm.
                            ActivityCompat.requestPermissions(Audio206213.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionPosition = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                String message = this.getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
                return;
            }
            // Same request-code rule as the rationale path: 1 ringtone, 2 notification, 3 alarm.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
        }
        else {
            // With permission already granted, the group maps directly to the RingtoneManager
            // type. Any other value does nothing, but the pending values are still cleared.
            switch(ringtoneType) {
            case 1:
                setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }

    }

    /**
     * Asks the playlist manager service to read the saved playlist file. The answer arrives later
     * as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver rebuild
     * the playlist through loadExpandedPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.callador.kicaumania.Audio206213.PlaylistManager.action.LOAD", null, this, Audio206213_PlaylistManager.class);
        loadIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206213_playlist.json");
        // Callers pass one day (86400000 ms) or 0; the manager uses this age to judge the saved
        // file.
        loadIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Fills the trackInfo fields for dialog 2 from an item and optional stream information.
     * Artist, album and year are cleared here because only a tag read (onTrackInfoReady) fills
     * them.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        String metadataText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The comparison with ShoutcastInfo.empty() uses identity, so only that exact instance is
        // treated as empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            // getDescription() must not return null here.
            this.trackInfoTitle = info.getDescription().length() > 0 ? item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + info.getDescription() : item.title;
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            metadataText = this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + System.getProperty("line.separator") + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + System.getProperty("line.separator") + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + System.getProperty("line.separator") + this.getString(R.string.metadata_max_listeners, info.maxListeners) + System.getProperty("line.separator") + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            metadataText = "";
        }

        this.trackInfoShoutcast = metadataText;
        // The item's own description is always shown, with or without stream information.
        this.trackInfoDescription = item.description;
    }

    /**
     * May be called from a fetch callback on a background thread; all dialog work is posted to
     * uiHandler. The fields are cleared first, so a cancel of the progress dialog between now and
     * the posted run finds no task.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        stopTrackInfoLoading();
        if(this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of just hiding it, so the
                    // next showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                    Audio206213.this.removeDialog(3);
                    Audio206213.this.applyTrackInfo(item, info);
                    Audio206213.this.resetTrackInfoViews();
                    Audio206213.this.showingTrackInfo = true;
                    Audio206213.this.showDialog(2);
                    Audio206213.this.isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Clears the running fetch and its item, so a later cancel of the progress dialog finds no
     * task to cancel.
     */
    void stopTrackInfoLoading() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * A fresh info dialog opens scrolled to the top.
     */
    void resetTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * secondaryTint holds the toolbar's secondary text color (see applyToolbarTheme). Sequential
     * and unknown modes are drawn in that color, and shuffle in the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffle keeps whatever drawable the button already has and only switches to
                    // the primary tint.
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * stored PLAYLIST_MODE preference. The toggle button passes a message to show, while the
     * options menu passes null and shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders the local playlist immediately; choosing SEQUENTIAL only
            // sets the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when there is no local playlist or it does
            // not match the local one; a matching playlist is not shuffled again here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored by enum name, which getShuffleModeSetting reads back with valueOf.
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Draws the repeat indicator for a mode. ONE_TRACK swaps in the repeat-one drawable; OFF and
     * unknown modes use the secondary tint, ONE_TRACK and ALL_TRACKS the default tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int resId = R.drawable.ic_repeat_black_24dp;
            int colorFilter = defaultTint;
            switch (mode) {
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    colorFilter = secondaryTint;
                    break;
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    colorFilter = defaultTint;
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorFilter = defaultTint;
                    break;
                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    colorFilter = secondaryTint;
                    break;
            }
            repeatIcon.setImageDrawable(getResources().getDrawable(resId));
            repeatIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the stored
     * REPEAT_MODE preference, in that order, then shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (successMsg != null && successMsg.length() > 0) {
            showToast(successMsg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; back
     * or outside-touch dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Keeps exactly one of play and pause visible. The buttons are looked up lazily because they
     * live in the inflated music controls.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and its playlist is this one. Example:
        // another playlist playing in the service still shows play here.
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is not empty, and the file at the cache
     * service's path for it exists on disk.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && (new File(audioCacheService.getCachedPath(path))).exists();
    }

    /**
     * False for a null url or for the value saved by the last onFailure callback. onPrepareDialog
     * then skips the metadata fetch.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * For platforms where changing system sounds needs the write-settings grant. The positive
     * button opens the system screen for this package with request code 50; onActivityResult
     * checks the grant again and continues with handleRingtonePermission using the stored values.
     */
    private void handleWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        // Stored before the dialog opens so the result can continue with the same group and row.
        pendingPermissionPosition = position;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent getAccess = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    getAccess.setData(Uri.parse("package:com.callador.kicaumania"));
                    // Request code 50 is matched in onActivityResult.
                    startActivityForResult(getAccess, 50);
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition = -1;
                }
            }
        };
        String message = this.getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the service's place in it. If
     * the service plays a different playlist, it returns without touching the service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepareMerge();
                // Callers assign the new playlist to the playlist field before calling, so this
                // compares the service's copy with the new list; equal lists skip the index
                // search.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service on an unrelated playlist keeps it; the early return also skips
                    // handing over the new list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but item 3 is not what it is playing; the
                    // current item is then looked up in the new list, first as an item, then by
                    // its uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists are equal, so the adapter can
                // draw the playing row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both after reconciliation and when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Before Android 6.0 no separate write-settings grant exists, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * A hintColor of -1 means no hint, and the toolbar theme's text color is used instead. Because
     * -1 is also opaque white, a white hint takes this path too. secondaryTint becomes the theme's
     * secondary text color, with defaultTint as fallback, and is applied to the shuffle and repeat
     * indicators. The other controls and labels get defaultTint. If the theme has no
     * toolbar_theme, defaultTint keeps its previous value.
     */
    private void applyToolbarTheme(int hintColor) {
        if (hintColor == -1) {
            int toolbarListId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarListId != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarListId));
            }
        } else {
            defaultTint = hintColor;
        }

        // secondaryTint starts equal to defaultTint, so a theme without toolbar_theme gives both
        // indicators the same color as the other controls.
        secondaryTint = defaultTint;
        int themeListId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeListId != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeListId), defaultTint);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultTint);
        }
        ImageView skipPrevIcon = (ImageView) findViewById(R.id.prev);
        if (skipPrevIcon != null) {
            skipPrevIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView skipNextIcon = (ImageView) findViewById(R.id.next);
        if (skipNextIcon != null) {
            skipNextIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultTint);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
     * for the ringtone type only, a phone radio. If all pass, SetRingtoneService does the work;
     * each failed check shows its own toast instead.
     */
    private void setRingtoneFromItem(int position, int type) {
        boolean hasExtStore = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExtStore) {
            if (playlist != null) {
                AudioItem sel = null;
                if (playlist.isValidIndex(position)) {
                    sel = playlist.getItem(position);
                }
                if (sel != null) {
                    // Live streams cannot become sounds; the message names the requested type
                    // through getRingtoneTypeName.
                    if (sel.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its RINGTONE_SET or ERROR broadcast is received by
                        // SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_ITEM", sel);
                        serviceIntent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.callador.kicaumania.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The view is looked up lazily because it lives in the inflated music controls.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Starts the track at an index: moves the local cursor, gives the playlist to the service, and
     * sends the service's play action with TRACK_INDEX. Nothing is sent when the adapter has no
     * item there or the service is not connected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The local cursor moves even when nothing can be played, so the list still highlights
            // the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem currentItem = null;
        // The item comes from the adapter, so a row index the adapter cannot resolve stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(trackIndex);
        }
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play action and the target class come from the connected service, so the intent
            // reaches the running service instance's class.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached label forces updateSeekBarState to take the title from the
            // service for the new track.
            trackTitleView = null;
            // When the connection is not up, a new bind is requested; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getTrackTitleKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is recorded even when the label cannot be found, because the instance state and
     * the no_track comparisons rely on it.
     */
    private void setTrackTitleText(String currentText) {
        statusText = currentText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(currentText);
        }
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the playlist manager. A
     * playlist carrying only folder, type, stored modes and id is handed over through
     * setLoadedPlaylist before the EXPAND intent is sent. The expanded list comes back as
     * PLAYLIST_EXPANDED and is saved to the JSON file. The refresh spinner started here stops on
     * PLAYLIST_EXPANDED or on ERROR_EXPANDING.
     */
    private void loadExpandedPlaylist() {
        Intent expandIntent = new Intent("com.callador.kicaumania.Audio206213.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio206213_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This is the same folder given to the resource-built playlist in onCreate.
        expander.folder = "Audio206213/playlist_682254_672437_206213";
        // Type, stored modes and id match the resource-built playlist in onCreate.
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        // The activity's class name serves as the playlist id.
        expander.id = this.getClass().getName();
        // The skeleton playlist is handed over through a static slot before the EXPAND intent
        // leaves, so the manager has it when the intent is processed.
        Audio206213_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206213_track_files);
        expandIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206213_track_titles);
        expandIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206213_track_descriptions);
        expandIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206213_track_types);
        expandIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206213_playlist.json");
        expandIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and then performs
     * any pending autoplay. It is called after onCreate builds the playlist and after each LOADED
     * or EXPANDED broadcast.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter with the row layout; later calls only swap the
            // playlist into it.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206213));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex comes from savePlaybackPosition, in the activity's own preferences rather
            // than the shared store.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstItemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItemIndex);
                }
            }
            // Autoplay waits until both the playlist and the service exist. If the service is not
            // connected yet, the flags stay set for onServiceConnected.
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist;
                if (autoPlayTrack >= 0) {
                    isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Playback starts only when the service is stopped, or when it is paused on a
                    // different playlist. A paused track from this same playlist stays paused.
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }

        }
    }

    /**
     * Named store for shuffle and repeat modes. Scroll index, player state and current track go to
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.callador.kicaumania.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none was stored.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf never returns null; it throws for an unknown name. The fallbacks below
            // therefore run only when no preference store is returned.
            mode = Playlist.RepeatMode.valueOf(modeName);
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

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none was stored; the same valueOf rule as
     * for the repeat mode applies.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Saves the first fully visible row, plus the playlist's playback state and current index when
     * a playlist exists. Runs on every onPause and before a refresh.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list; it is stored as 0 so
            // the restore scrolls to the top.
            int firstVisiblePlaylistItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePlaylistItem == -1) {
                firstVisiblePlaylistItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePlaylistItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses isSameAs rather than identity, so a reloaded copy of the same playlist still counts as
     * the one the service is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True when there is no TelephonyManager or when it reports any phone type other than none.
     * Only a reported PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh spinner by expanding the refresh action view.
     */
    private void showRefreshProgress() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag stays true only while the menu item does not exist yet; onCreateOptionsMenu
            // sees it and calls this method again.
            refreshInProgress = false;
        }
    }

    /**
     * Resets progress to 0 and the elapsed label to 0:00 without touching the total time or the
     * title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner if the menu item exists and always clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings all controls in line with the service, and is called after connecting, on Playing
     * broadcasts, after playlist loads and from onStart. Controls are disabled and reset unless
     * the service plays this playlist.
     */
    private void updateSeekBarState() {
        // Looked up on every call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disabled state: progress and both times at 0:00, the no_track title, play button
            // visible, no blinking, and all rows redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideProgressBlink();
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled at 0, and the labels and title are left as
                // they were.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when the label was never found,
                    // nothing was shown yet, or it shows no_track. Example: an error message set
                    // by an ERROR broadcast stays until the next track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    String currentDisplay = "0:00";
                    int currentPos = audioService.getPosition();
                    // -1 from getPosition means no position yet; the bar then shows 0 and the
                    // label 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentDisplay = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentDisplay);
                    String trackDisplay = "0:00";
                    // A duration of -1 shows 0:00 as the total time, while the bar's maximum still
                    // takes the raw value.
                    int totalPos = audioService.getDuration();
                    if (totalPos != -1) {
                        trackDisplay = TimeFormatter.format(totalPos);
                    }

                    setTotalTimeText(trackDisplay);
                    // Starts the once-a-second updater only while playing; a paused track keeps a
                    // static bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Dragging seeks only when the service plays this playlist; otherwise
                            // just the label follows the thumb.
                            if (isPlayingThisPlaylist()) {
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
                // Pause shows only while the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stores the current playlist through the manager's static slot and asks it to write the JSON
     * file; the resulting PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.callador.kicaumania.Audio206213.PlaylistManager.action.SAVE", null, this, Audio206213_PlaylistManager.class);
        saveIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206213_playlist.json");
        // The playlist is put into the static slot before the SAVE intent leaves, so the manager
        // writes this instance.
        Audio206213_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blinker and leaves the elapsed label visible, whichever phase the blinking was in.
     */
    private void hideProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which no row can have, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getTrackTitleKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Group ids 1, 2, 3, 4 and 6 select the action in
     * onContextItemSelected, and each entry's item id is the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contentItemIndex) {
        // Rows outside the playlist get an empty menu.
        if (playlist != null && playlist.isValidIndex(contentItemIndex)) {
            AudioItem audioItem = playlist.getItem(contentItemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info needs an item; a row without one keeps only the generic header and
                // the other entries.
                menu.add(6, contentItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, the same rule
            // setRingtoneFromItem applies.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, contentItemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, contentItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, contentItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, contentItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio206213_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. The result code is not read;
        // the grant itself is checked again.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues with the storage permission step only when both pending values
                // survived; the write-settings dialog clears them on cancel.
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    handleRingtonePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                // Without the grant, the pending request is dropped.
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play, pause and stop go to the service as intents; prev and
     * next move the local cursor when the service is not on this playlist; shuffle toggles; repeat
     * cycles.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            switch (v.getId()) {
            // Play hands the current playlist to the service and starts at its current index, or 0
            // without a playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getTrackTitleKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // When the service plays another playlist or none, skipping only moves this playlist's
            // cursor and redraws the list, without starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                    break;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    break;
                }
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                    break;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    break;
                }
            // Shuffle flips between SEQUENTIAL and SHUFFLE; any stored mode other than SEQUENTIAL
            // turns it off.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }

        }
    }

    /**
     * The item id carries the row position and the group id the action. Handled groups always
     * return true, even when a check stops the action; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            // Groups 1 to 3 need the write-settings grant first; without it the write-settings
            // dialog runs and the storage permission step follows later from onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, position);
                    } else {
                        handleWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, position);
                    } else {
                        handleWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, position);
                    } else {
                        handleWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Shares text built by buildNowPlayingText. When that text is empty, the listening_to
            // string with the app name is used instead.
            case 4:
                String nowPlayingText = null;
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            nowPlayingText = buildNowPlayingText(selItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            // Remembers the row's item and opens the progress dialog; onPrepareDialog starts the
            // matching fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(position);
                    if (selItem != null) {
                        selItem.source.isLive();
                        pendingTrackInfoItem = selItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the item and plays it afterwards. Items that are null, not downloadable or
            // live are ignored.
            case 11:

                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(position);
                    if (selItem == null || !selItem.isDownloadable() || selItem.source.isLive()) {
                        return true;
                    }
                    Intent playIntent;
                    // A fresh request code makes the PendingIntent distinct from earlier ones;
                    // equal intents with the same code would otherwise share one PendingIntent.
                    int requestCode = IdGenerator.next();

                    playIntent = new Intent("com.callador.kicaumania.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                    Playlist playlistCopy = playlist;
                    if (playlistCopy != null) {
                        playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_ID", playlistCopy.id);
                    }
                    // The play intent carries enough to reload this playlist later: its id, the
                    // manager's action prefix and a PendingIntent wrapping the manager's load
                    // intent.
                    playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_MANAGER_PREFIX", Audio206213_PlaylistManager.getActionPrefix());
                    String selTitle = selItem.title;
                    if (selTitle != null && !selTitle.isEmpty()) {
                        playIntent.putExtra("com.callador.kicaumania.extra.TITLE", selTitle);
                    }

                    Intent loadIntent = Audio206213_PlaylistManager.createLoadIntent(this, "Audio206213_playlist.json");
                    playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
                            loadIntent, 0));
                    // The wrapped play intent is fired after the download finishes.
                    PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playIntentPending == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service
                                , Toast.LENGTH_LONG).show();
                        return true;
                    } else if (audioCacheService != null) {
                        audioCacheService.downloadAudio(selItem.uri, false, true, playIntentPending);
                    } else {
                        Intent downloadIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", selItem.uri);
                        downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT", playIntentPending);
                        this.startService(downloadIntent);
                    }
                    getTrackTitleKey();
                    getActivityTitleForAnalytics();
                }
                return true;
            // Downloads without playing, under the same item checks as group 11.
            case 12:
                Intent intent;
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(position);
                    if (selItem == null || !selItem.isDownloadable() || selItem.source.isLive()) {
                        return true;
                    }
                    // A bound cache service takes the request directly; otherwise a DOWNLOAD
                    // intent with AUTOPLAY false is sent.
                    if (audioCacheService != null) {
                        audioCacheService.download(selItem.uri);
                        return true;
                    }
                    intent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callador.kicaumania.extra.FROM_URI", selItem.uri);
                    intent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selItem = playlist.getItem(position);
                    if (selItem != null) {
                        audioCacheService.cancelDownload(selItem.uri);
                        return true;
                    }

                }
                return true;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrackAt(position);
                getTrackTitleKey();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service plays this playlist and the item is
                // its current track, so playback of another playlist is never touched.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Restarts from the start. For the service's current track this seeks to 0 and resets
            // the stored progress; for any other row only the stored progress in the cache service
            // is reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean restartPlaying = false;
                    // The current-track test uses both playlist identity and the row index, so
                    // another playlist's playback is not moved.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        restartPlaying = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        restartPlaying = true;
                    }

                    if (restartPlaying) {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached audio, directly through the bound cache service or with a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(position);
                    if (selItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(selItem.uri);
                            return true;
                        }

                        intent = new Intent("com.callador.kicaumania.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.callador.kicaumania.extra.FROM_URI", selItem.uri);
                        startService(intent);
                        return true;

                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }
        }
        // A menu item with id -1 carries no row, so it goes straight to super.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores saved state, reads the autoplay extras, then picks the
     * playlist source, and finally applies the toolbar theme. The playlist either comes from the
     * manager asynchronously or is built here from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio206213_activity_title);
        // The controls are inflated from a stub; later lookups by id find the play, pause and
        // other views inside them.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated view with the id from its own layout instead of
            // overriding it.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is wired only if the layout has it; missing controls are skipped.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Other methods call recyclerView.getAdapter() without a null check, so the layout must
        // provide this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name id is resolved only once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }
        boolean hasTrackInfo = false;
        // The keys mirror onSaveInstanceState, so a recreated activity restores the info dialog
        // contents, its scroll offset, the title label and the refresh state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            // A spinner that was running before recreation is started again once the options menu
            // exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch from the notification never sets the generic first-track autoplay.
        boolean fromNotification = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // Read on a fresh launch only, so a recreation does not play the track again.
            autoPlayTrack = (savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher sets the flag, while a rotation or a
        // notification tap leaves it false.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // anything else is built from resources right here. When it is busy, its coming broadcast
        // will deliver the playlist.
        if (!Audio206213_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206213_track_types, R.array.Audio206213_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // a saved playlist younger than one day is reused unless track info is being shown
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously, so the list can fill before
                // any service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio206213/playlist_682254_672437_206213";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio206213_track_files,
                        R.array.Audio206213_track_titles, R.array.Audio206213_track_descriptions,
                        R.array.Audio206213_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeSetting();
                resourceExpander.repeatMode = getRepeatModeSetting();
                resourceExpander.id = this.getClass().getName();
                // The playlist exists now, so refreshPlaylistAdapter can already show it and
                // honour autoplay if the service happens to be connected.
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the saved expandable and refresh flags are kept; only a fresh
            // launch asks the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio206213_track_types, R.array.Audio206213_track_files);
                refreshAvailable = playlistExpandable;
            }
            // An expansion already in progress gets its spinner back.
            if (Audio206213_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the theme path in applyToolbarTheme.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows the gathered track info, 3 is an indeterminate
     * progress dialog while a fetch runs. Their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch(id) {
        // The inflated view is kept in trackInfoView so updateTrackInfoViews and
        // onSaveInstanceState can reach its children.
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing the dialog clear the flag, so a later
                            // recreation does not show it again.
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
        // The progress dialog is cancelable; cancelling it ends the fetch.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A task reference means a fetch is running; cancelling it, clearing the
                    // fields and removing the dialog makes the next request build a fresh dialog.
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and starts a
     * spinner that was requested before the refresh item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The setShowAsAction call is repeated inside the inner block along with the icon.
        if (this.showShareAction) {
            MenuItem shareActionMenuItem = menu.findItem(R.id.share);
            if (shareActionMenuItem != null) {
                shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionMenuItem != null) {
                    shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshAvailable; otherwise the field is cleared so
        // spinner calls do nothing.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up a spinner requested before the menu existed.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the task, the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items. handled stays true for the items dealt with here; otherwise super
     * decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
        // Only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.repeat_mode_off:
            // Repeat items need a playlist; without one they go to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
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
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        // The scroll position is saved first, then the playlist is rebuilt from resources with a
        // spinner.
        case R.id.refresh:
            savePlaybackPosition();
            loadExpandedPlaylist();
            getTrackTitleKey();
            getActivityTitleForAnalytics();
            break;
        // Prefers what the service is playing: its title, unless it is the no_track text, plus the
        // current item's uri. Without a track it uses the local current item, and with nothing at
        // all the app name.
        case R.id.share:
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getTitle();
                // Example: service title "Tinamou" with uri "track.ogg" shares the listening_to
                // text for "Tinamou" followed by " track.ogg".
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, nowPlayingText);
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.hasUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + trackItem.uri;

                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // buildNowPlayingText already wraps non-empty text in listening_to and returns an
                // empty string when there is nothing to say.
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Empty text at this point means neither source gave anything; the app name is shared
            // instead.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // handled stays false for both shuffle items, so after setting the mode the item is
            // also passed to super.
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        // Stops only through a connected service.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        default:
            handled = false;
        }

        // super is asked only when the item was not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll row and playback state are saved even when the
        // activity is not recreated.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Refreshes dialog 2 from the fields, or starts the fetch for dialog 3. Live items fetch
     * stream metadata, assets are read from the APK, and other items over HTTP; each result path
     * removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2:
            updateTrackInfoViews();
            break;
        // With no pending item, dialog 3 is only removed.
        case 3:
            if(pendingTrackInfoItem != null) {
                final AudioItem item = this.pendingTrackInfoItem;
                // Live streams get stream metadata. A URL marked bad by an earlier onFailure skips
                // the fetch and shows empty info instead.
                if(item.source.isLive()) {
                    boolean badUrl = !this.isNewTrackInfoUrl(item.uri);
                    if(badUrl) {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask.TrackDialogListener metadataListener = new MetadataFetchTask.TrackDialogListener() {
                            // Also called with null after every failure, which shows the item's
                            // own title and description.
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo info) {
                                Audio206213.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onFailure(final String url, final int errorId) {
                                // Only codes -1 and -3, a reply that is not a status page, mark
                                // the stream as bad; other failures are not remembered.
                                if(errorId != -1 && errorId != -3) {
                                    return;
                                }
                                if(Audio206213.this.uiHandler != null) {
                                    Audio206213.this.uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio206213.this.removeDialog(3);
                                            Audio206213.this.pendingTrackInfoItem = null;
                                            Audio206213.this.trackInfoTask = null;
                                            // This value is saved in onSaveInstanceState, so
                                            // isNewTrackInfoUrl keeps returning false for it after
                                            // a rotation.
                                            Audio206213.this.lastFailedUrl = item.uri;
                                        }
                                    });
                                }
                            }
                        };
                        // The task is stored before it runs so the progress dialog's cancel can
                        // reach it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result goes to the error path, which shows only the item's
                            // own title and description.
                            if(info != null) {
                                onTrackInfoReady(info.title, info.album, info.artist, info.year);
                            } else {
                                onTrackInfoError();
                            }
                        }

                        public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                            if(Audio206213.this.uiHandler != null) {
                                Audio206213.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio206213.this.removeDialog(3);
                                        Audio206213.this.pendingTrackInfoItem = null;
                                        Audio206213.this.trackInfoTask = null;
                                        // An empty or missing tag title falls back to the item
                                        // title.
                                        Audio206213.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        Audio206213.this.trackInfoAlbum = album;
                                        Audio206213.this.trackInfoArtist = artist;
                                        Audio206213.this.trackInfoYear = year;
                                        Audio206213.this.trackInfoShoutcast = "";
                                        Audio206213.this.trackInfoDescription = item.description;
                                        Audio206213.this.resetTrackInfoViews();
                                        Audio206213.this.showingTrackInfo = true;
                                        Audio206213.this.showDialog(2);
                                    }
                                });
                            }
                        }

                        // The tags could not be read.
                        public void onTrackInfoError() {
                            Audio206213.this.showTrackInfo(item, null);
                        }
                    };
                    // Asset items are opened from the APK's assets; everything else is read from
                    // its uri over HTTP.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The playlist folder is prefixed when set. Example: folder
                            // "Audio206213/playlist_682254_672437_206213" with uri "track.mp3"
                            // opens "Audio206213/playlist_682254_672437_206213/track.mp3".
                            if(folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor assetFd = this.getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still opens with the
                            // item's own data instead of leaving the progress dialog spinning.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio206213.this.removeDialog(3);
                                        Audio206213.this.applyTrackInfo(item, null);
                                        Audio206213.this.resetTrackInfoViews();
                                        Audio206213.this.showingTrackInfo = true;
                                        Audio206213.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Same listener as the asset path, so both fill the dialog the same way.
                        HttpInfoTask httpTask = new HttpInfoTask(trackInfoListener);
                        this.trackInfoTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    }

                    return;
                }
            } else if(this.uiHandler != null) {
                // Posted rather than run inline, so the dialog is removed after the current
                // showDialog call finishes.
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio206213.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Fills dialog 2 from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Each section (artist, album, year, stream metadata, description) is shown only when
        // its text is non-empty.
        if(this.showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
                // An empty or missing title shows the track_has_no_title string.
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is restored only when a description is shown, and only after
                    // layout, so the saved offset refers to full content.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio206213.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any stored mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                int menuId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                MenuItem selectedShuffleMode = shuffleSubMenu.findItem(menuId);
                if (selectedShuffleMode != null) {
                    selectedShuffleMode.setChecked(true);
                }

            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int selectedMenuId;
                // An unknown repeat mode checks the "off" item.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                case ONE_TRACK:
                    selectedMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedMenuId = R.id.repeat_mode_all;
                    break;
                default:
                    selectedMenuId = R.id.repeat_mode_off;
                }

                MenuItem selectedRepeatMode = repeatSubMenu.findItem(selectedMenuId);
                if (selectedRepeatMode != null) {
                    selectedRepeatMode.setChecked(true);
                }

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleRingtonePermission. A grant sets the matching sound for
     * the stored row; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The stored position, not the request, identifies the row, so it must have been set when
        // the request was made.
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, including codes passed to super, so no stale request
        // survives.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * On return to an expandable playlist, it refreshes ads and follows the manager's status: an
     * expanded list is expanded again, and a saved one is reloaded if under one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio206213_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog contents and scroll offset, the failed-stream URL, the refresh flags
     * and the title text, which onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running; its presence later makes
        // onCreate load the playlist with max age 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start, registers the three local receivers once, and then draws
     * the controls. Until the connection arrives the controls show the disabled state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent serviceIntent;
        // The flag pair prevents a second bind while one is requested or established; onStop
        // resets both.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            serviceIntent = new Intent("com.callador.kicaumania.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache connection uses a plain intent; the return value records whether the bind
            // was accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callador.kicaumania.broadcast.STATE_CHANGED");
            filter.addAction("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callador.kicaumania.broadcast.POSITION_CHANGED");
            filter.addAction("com.callador.kicaumania.broadcast.TRACK_CHANGED");
            filter.addAction("com.callador.kicaumania.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio206213.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Results of SetRingtoneService arrive on this receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callador.kicaumania.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Answers of the playlist manager to LOAD, EXPAND and SAVE requests arrive here.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callador.kicaumania.Audio206213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callador.kicaumania.Audio206213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callador.kicaumania.Audio206213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callador.kicaumania.Audio206213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callador.kicaumania.Audio206213.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new Audio206213.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are redrawn with whatever service state exists now.
        updateSeekBarState();
    }

    /**
     * Saves the playlist, stops the cache sync, unbinds both services, unregisters the receivers,
     * drops cached views and collapses the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio206213_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled so the background loop stops between items and onPostExecute does not redraw
        // the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding follows serviceBinding rather than serviceBound, so a bind that was requested
        // but not yet connected is released too.
        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheBound reflects whether bindService accepted the request in onStart.
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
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
        // Dropped views are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshInProgress, so a stopped activity does not restart the spinner later.
        hideRefreshProgress();
    }

    /**
     * Applies the toolbar swatch to the music controls background and the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int hintColor) {
        // -1 means no vibrant color, and the controls keep their background.
        if (vibrantColor != -1) {

            toolbarColor = vibrantColor;
            LinearLayout toolbarElement = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarElement != null) {
                toolbarElement.setBackgroundColor(toolbarColor);
            }

        }
        // A hintColor of -1 takes the theme path in applyToolbarTheme.
        applyToolbarTheme(hintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the activity's layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts on the controls: state changes, position, now-playing text
     * and errors. Broadcasts are ignored while the service plays another playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before the action is read, so even ERROR messages for another
            // playlist are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            int position;
            String text;
            if ("com.callador.kicaumania.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("com.callador.kicaumania.extra.STATE");
                intent.getIntExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
                // The state extra is converted by enum name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(currentState);
                switch (state) {
                // Preparing shows the service's title, the pause button and a reset elapsed time
                // before playback begins.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    hideProgressBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // A full refresh also restarts the once-a-second updater.
                case Playing:
                    updateSeekBarState();
                    updatePlayPauseButtons(true);
                    hideProgressBlink();
                    break;
                // Paused shows play and starts the blinking elapsed label.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
                // Stopped resets the bar and clears the title, unless it already shows no_track.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    hideProgressBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                }
                // Every state change redraws the rows so the playing row is marked.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.callador.kicaumania.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.callador.kicaumania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.callador.kicaumania.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track.
                if (text != null && text.length() != 0) {
                    // While the service is stopped and the label shows anything but no_track,
                    // incoming text is replaced by an empty title.
                    text = audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) ? "" : text;
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.callador.kicaumania.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; updateSeekBarState keeps it until no_track
                // would show.
                text = intent.getStringExtra("com.callador.kicaumania.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * Receives playlist manager answers. LOADED and EXPANDED replace the playlist and reconcile it
     * with the service, NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if ("com.callador.kicaumania.Audio206213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. Example: no service gives
                // false; a service with no playlist gives true; a service playing a different
                // playlist gives false.
                boolean isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // The loaded playlist comes from the manager's static slot, not from the broadcast
                // extras.
                Playlist activePlaylist = Audio206213_PlaylistManager.getLoadedPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The stored modes are applied before the sync, so the service's copy gets
                    // them too.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // The loaded playlist is written back after it has been reconciled.
                    savePlaylist();
                    // When the service was on this playlist or had none, it is given the newly
                    // loaded instance again.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Controls are redrawn last, and a paused service on this playlist restarts
                    // the blinking label.
                    updateSeekBarState();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            } else if ("com.callador.kicaumania.Audio206213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                loadExpandedPlaylist();
            } else if ("com.callador.kicaumania.Audio206213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as LOADED, but without a save here, since the expand request
                // asked the manager to save after expanding.
                boolean isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist activePlaylist = Audio206213_PlaylistManager.getLoadedPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist was delivered.
                hideRefreshProgress();
            } else if (!"com.callador.kicaumania.Audio206213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Only ERROR_EXPANDING needs action; save and load errors leave the current state.
                // A missing STATUS extra is ignored.
                if ("com.callador.kicaumania.Audio206213.PlaylistManager.broadcast.ERROR".equals(action)) {
                    status = intent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // An unknown status name makes valueOf throw.
                        switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                        }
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

    /**
     * Runs once per cache-service connection on a background thread and reconciles the cache
     * service's state for each playlist item with the files on disk and with what the service is
     * playing. It returns true when anything changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; every field this task reads comes through this reference.
         */
        Audio206213 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true for each change made to the cache state, so the list is redrawn only
            // when needed.
            boolean dataChanged = false;
            boolean isSamePlaylist;
            // Nothing is reconciled without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached file is kept only when NetworkUtils.isWifi() is true, and queued items
                // are downloaded only when NetworkUtils.isDownloadAllowed() is true.
                boolean isAutoRefresh = NetworkUtils.isWifi();
                boolean isAutoDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    AudioItem audioItem;
                    // The service's current item is compared only when the service plays this
                    // playlist.
                    isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        // With another playlist playing, isSamePlaylist is false, so the
                        // comparison against the empty item never matters for the current-item
                        // branch below.
                        audioItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean matchesActiveItem = playlistItem.matches(audioItem);
                            // Only items the cache service knows as downloaded are reconciled.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Example: an item in state DOWNLOADED but not flagged cached
                                // becomes cached when isWifi is true and its file exists;
                                // otherwise its state drops to NONE. Either way dataChanged
                                // becomes true.
                                if (!cacheItem.cached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean newCacheState = false;
                                        if (isAutoRefresh && activity.isCachedFile(cacheItem.path)) {
                                            newCacheState = true;
                                        }
                                        if (newCacheState) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                } else {
                                    // A flagged item keeps its flag only when isWifi is true and
                                    // the file exists.
                                    boolean newCacheState = false;
                                    if (isAutoRefresh && activity.isCachedFile(cacheItem.path)) {
                                        newCacheState = true;
                                    }
                                    if (!newCacheState) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.CacheState currentItemCacheState = cacheItem.state;
                                // A queued item starts downloading when downloads are allowed, if
                                // it is downloadable and not live.
                                if (isAutoDownload && currentItemCacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if (currentItemCacheState == CacheItem.CacheState.PLAYING || currentItemCacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    if (!isSamePlaylist || !matchesActiveItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped service leaves it unchanged.
                            if (isSamePlaylist && matchesActiveItem) {
                                // isStreaming picks STREAMING over PLAYING while audio plays.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flags are reconciled; no downloads
                    // start and no play states change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (!cacheItem.cached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean useCached = false;
                                        if (isAutoRefresh && activity.isCachedFile(cacheItem.path)) {
                                            useCached = true;
                                        }
                                        if (useCached) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                } else {
                                    boolean useCached = false;
                                    if (isAutoRefresh && activity.isCachedFile(cacheItem.path)) {
                                        useCached = true;
                                    }
                                    if (!useCached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Returned as Object because the task is a raw AsyncTask.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, after doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // A cancelled task or an unchanged cache does not redraw the list.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
