package com.callador.kicaumania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results as local broadcasts.
 */
public class Audio206213_PlaylistManager extends IntentService {

    /**
     * Extras use a different prefix from actions, so callers must use these constants rather than
     * building extra keys from getActionPrefix().
     */
    private static final String ACTION_PREFIX = "com.callador.kicaumania.Audio206213.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.callador.kicaumania.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * All broadcasts share ACTION_PREFIX, so a receiver can match them by the value of
     * getActionPrefix().
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
                                                            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
                                                                + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
                                                              + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
                                                           + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
                                                          + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
                                                             + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Status is persisted here so the static getters can read it from any ContextWrapper, even
     * when no service instance exists.
     */
    private static final String PREFS_NAME = "com.callador.kicaumania.Audio206213.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance within the process. Only a successful load or
     * expansion replaces it, as does setLoadedPlaylist().
     */
    private static Playlist loadedPlaylist;
    /**
     * The worker thread writes these fields, while onStartCommand and onDestroy read or change
     * them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, it stays true for the rest of this instance's life, and every later load or
     * expansion on it reports cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio206213_PlaylistManager() {
        super("Audio206213_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist with the
     * given filename.
     * 
     * @param context
     *            The Context in which to act.
     * @param filename
     *            the filename of the playlist to load
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio206213_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Accept a playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file if it is not older than maxAge.
     * If the playlist is too old or cannot be loaded, this function returns
     * null.
     * 
     * @param filename
     *            the filename of the playlist to load
     * @param maxAge
     *            maximum age of the playlist file in milliseconds, 0 or less
     *            for any age
     * @return the loaded playlist or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before open() so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                // If open() is cancelled or fails without throwing, status stays LOADING and null
                // is returned.
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: maxAge 86400000 and a file modified two hours ago gives age
                    // 7200000, so it is read. A future timestamp (negative age) counts as stale
                    // unless maxAge is 0 or less.
                    long age = now - loader.lastModified;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        newPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the loaded broadcast goes out
                        // in onHandleIntent.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * @param context
     *            the ContextWrapper
     * @return the status of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Preferences belong to the app, so any ContextWrapper sees what setStatus() wrote.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is no longer a constant, so
            // persisted constants must not be renamed.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return the prefixed action name of the service broadcasts
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the loaded playlist.
     * 
     * @param playlist
     *            the playlist to set
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio206213_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to the playlist file with the given filename.
     * 
     * @param playlist
     *            the playlist to save
     * @param filename
     *            the filename of the playlist file to save
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // An empty filename counts as missing. A null filename is simply left out of the error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any earlier load's loader, which can then no longer be cancelled.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            // Unable to create loader object. Forget saving ...
            return;
        }

        try {
            loader.write(this, filename);
            // SAVED is set only when write() returns without throwing.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast a playlist saved intent

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            e.printStackTrace();

            // Broadcast a saving error intent

            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status and persists it.
     * 
     * @param status
     *            the status to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // This runs on the worker thread, so the blocking commit() does not stall the UI. Static
        // readers see the new value as soon as it returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // Execute the edit immediately
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent.
     * 
     * @param filename
     *            the filename of the file not loaded/saved
     * @param playlistId
     *            the playlist id of the expanded playlist not loaded
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status current at call time, so callers set the error status before
        // calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the loadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @param context
     *            the ContextWrapper
     * @return true if the service is expanding the loaded playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     *            the ContextWrapper
     * @return true if the service is loading or expanding the loaded playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     *            the ContextWrapper
     * @return true if the service is saving or expanding the loaded playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast assumes onCreate has already run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any running tasks
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, save and expand actions.
     * 
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on a single worker thread, so load, save and
        // expand never overlap within an instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted before validation, so isLoadingOrExpanding() is true for the whole
                // attempt.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 86400000 ms (24 hours).
                // createLoadIntent() always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // A cancel can arrive through onStartCommand on the main thread while
                // loadPlaylist() runs, so this is checked after it returns.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist == null) {
                    // Broadcast an intent saying we were not able to load the playlist
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why the load failed: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
                    // open() stopped early.
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent1);
                }
                else {
                    if (newPlaylist != null) {
                        // Broadcast a playlist loaded intent
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expansion stored. A null playlist gives
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot so a concurrent setLoadedPlaylist() cannot change the source
                // mid-expansion.
                Playlist expandingPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String expandingId = expandingPlaylist.id;

                // All four ids must name string-array resources. getStringArray() throws
                // Resources.NotFoundException for a missing id, including the default 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving, but a null one does not, and savePlaylist()
                // then reports ERROR_SAVING.
                boolean saveAfterExpansion = !"".equals(filename)
                                             && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                       false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.id);
                    return;
                }
                else if (expandingPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(expandingPlaylist.id,
                                                                 expandingPlaylist.title);
                        if (expander != null) {
                            // Read the track arrays and copy the descriptive
                            // fields of the playlist
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = expandingPlaylist.title;
                            expander.artwork = expandingPlaylist.artwork;
                            expander.description = expandingPlaylist.description;
                            expander.category = expandingPlaylist.category;
                            expander.folder = expandingPlaylist.folder;

                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                                               trackTypes).build();
                        }
                    }
                }

                // Checked before the null result, so a cancelled expansion is reported as
                // cancelled rather than as an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingId);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandingId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Broadcast a playlist expanded intent
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }

                    // Status then moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
                    if (saveAfterExpansion) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while the worker may still be busy, so a
                // cancel must act here rather than wait its turn in the queue.
                cancelled = true;

                // Cancel any running tasks
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // When the service stops, IntentService quits its worker looper, so intents queued
                // behind the running one are not handled.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
