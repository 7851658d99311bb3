/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static status helpers can check progress from any
 * component that has a context. Loading reads a named file and may reject it as stale. Expanding
 * builds a new playlist from the static currentPlaylist template plus string-array resources, and
 * can save the result afterwards. A successful load or expand replaces currentPlaylist before its
 * broadcast goes out, and cancel requests raise flags that the running job checks.
 */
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

public class Audio206219_PlaylistManager extends IntentService {
    
    /**
     * Shared by all instances. It is the template for expand and the source for save, and each
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read or change them while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a cancel request. The load and expand paths check it once their
     * work is done.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    
    public Audio206219_PlaylistManager() {
        super("Audio206219_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so an existing file is read
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio206219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. Used as the max age when a load
     * intent carries no age extra.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * Returns a playlist only on a fresh read and null otherwise. It sets NOT_FOUND, STALE or
     * ERROR_LOADING itself. A file that ends up cancelled or failed without throwing leaves the
     * caller's LOADING status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the open, so time spent opening does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long fileAge = now - playlistFile.lastModified;
                    // Example: with maxAge 86,400,000 and a file modified two days ago, fileAge is
                    // 172,800,000, which exceeds maxAge, so the status becomes STALE and null is
                    // returned. A negative age, meaning a modification time later than now, is
                    // also stale.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts success.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is an expected case, so it is reported as NOT_FOUND without a
                // stack trace.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets whether a playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether a playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status that setStatus last wrote to the same preference file. This works even when
     * no service instance is alive, and returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name is the action prefix without its trailing dot. It must match
        // the name used in setStatus.
        SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(SET_STATUS_KEY)) {
                String storedStatus = settings.getString(SET_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(storedStatus);
            }
        }
        return status;
    }
    
    /**
     * Common prefix for the action names, the broadcast names and the preference file name.
     */
    public static String getActionPrefix() {
        return "com.callador.kicaumania.Audio206219.PlaylistManager.";
    }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.callador.kicaumania.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.callador.kicaumania.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.callador.kicaumania.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Receivers register for these actions. They are sent through LocalBroadcastManager, so they
     * stay within the app's process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String SET_STATUS_KEY = "STATUS";
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast sent from onHandleIntent uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService handles queued intents one at a time, so a cancel intent in the queue would
     * only run after the current job. Catching it here on the main thread flags the running job at
     * once. The super call still queues it, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A write is left to finish while the status is SAVING, so a file being saved is not cut
        // off part way. A pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    // Abort a file operation still in progress, unless a save is under way.
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always supplies
                // 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation can come from the flag, from the file state set in
                    // onStartCommand, or from the expander. Any of these turns the outcome into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled &&
                            ((playlistFile == null) || !playlistFile.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastSuccess(filename, playlist);
                        } else {
                            // Carries the reason as a status name: NOT_FOUND, STALE,
                            // ERROR_LOADING, or LOADING when the file reported failure without
                            // throwing.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding needs an earlier load or expand, or a call to setCurrentPlaylist, to
                // have filled the static template.
                Playlist template = currentPlaylist;
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename = null;
                String playlistId = template.id;
                boolean saveAfterExpanding = false;
                // Each resource id is 0 when its extra is absent.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is enabled only by the flag together with a filename that is not empty. A
                // null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else if (template != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the template's id, title, author, description, folder
                        // and artwork. The tracks come from four parallel string arrays.
                        expander = new Playlist.PlaylistExpander(template.id, template.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = template.author;
                            expander.description = template.description;
                            expander.folder = template.folder;
                            expander.artwork = template.artwork;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expanding, because onStartCommand may cancel the expander while
                // expand runs.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast replaces currentPlaylist,
                        // then the optional save runs. The status therefore goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpandedPlaylist(filename, playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Succeeds only with a playlist that is not null and a filename that is not empty. Any other
     * input, or an IOException from the write, ends in ERROR_SAVING and an error broadcast that
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            ok = true;
            // SAVING is set before the write begins, so onDestroy will not cancel this write.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSavedPlaylist(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field supplies the status for this instance's broadcasts, and the preference serves
     * readStatus. commit returns only after the value has been written to storage.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SET_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist gets
     * the newly loaded playlist.
     */
    private void broadcastSuccess(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * The current status tells receivers which step failed. The filename and playlist id are added
     * only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent erroredIntent = new Intent();
        erroredIntent.setAction(BROADCAST_ERROR);
        erroredIntent.addCategory(Intent.CATEGORY_DEFAULT);
        erroredIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            erroredIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            erroredIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(erroredIntent);
    }

    private void broadcastSavedPlaylist(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * As with a load, currentPlaylist is replaced before the broadcast, which carries only the
     * playlist id.
     */
    private void broadcastExpandedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(expandedIntent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the template for expand, or the playlist for save, without loading a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
