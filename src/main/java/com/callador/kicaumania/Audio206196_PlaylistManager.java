/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Each step also writes a status name to SharedPreferences, so
 * the static readStatus and is* checks work without a reference to the service. A load reads a
 * file through Playlist.PlaylistFile and can reject it as stale. An expand builds a new playlist
 * from the static currentPlaylist plus four string-array resources, and can go on to a save.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the worker objects
 * so the running request stops and reports cancellation.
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

public class Audio206196_PlaylistManager extends IntentService {
	
	/**
	 * Private, so other classes build load intents through createLoadIntent.
	 */
	private static final java.lang.String ACTION_LOAD = "com.callador.kicaumania.Audio206196.PlaylistManager.action.LOAD";
	static final java.lang.String ACTION_SAVE = "com.callador.kicaumania.Audio206196.PlaylistManager.action.SAVE";
	static final java.lang.String ACTION_EXPAND = "com.callador.kicaumania.Audio206196.PlaylistManager.action.EXPAND";
	static final java.lang.String ACTION_CANCEL = "com.callador.kicaumania.Audio206196.PlaylistManager.action.CANCEL";
	
	/**
	 * Private, so only createLoadIntent sets it, always to 0. A load intent without this extra
	 * falls back to the one-day default read in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.callador.kicaumania.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.callador.kicaumania.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.callador.kicaumania.PlaylistManager.extra.PLAYLIST_ID";
	
	static final java.lang.String BROADCAST_PLAYLIST_LOADED = "com.callador.kicaumania.Audio206196.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final java.lang.String BROADCAST_PLAYLIST_NOT_LOADED = "com.callador.kicaumania.Audio206196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final java.lang.String BROADCAST_PLAYLIST_SAVED = "com.callador.kicaumania.Audio206196.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final java.lang.String BROADCAST_PLAYLIST_EXPANDED = "com.callador.kicaumania.Audio206196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final java.lang.String BROADCAST_ERROR = "com.callador.kicaumania.Audio206196.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFERENCES_FILE = "com.callador.kicaumania.Audio206196.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance and is shared by load, expand and save
	 * requests. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class clears it, so it stays set for later requests handled by the same
	 * instance.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last written status. broadcastError reads it for EXTRA_STATUS, so
	 * writeStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager lbm;
	
	public Audio206196_PlaylistManager() {
		super("Audio206196_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so the file is accepted whatever its
	 * modification time.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio206196_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on a cancelled or failed open, a stale file, a missing file or an I/O error.
	 * Status is written for the last three but not the first, which onHandleIntent then reports.
	 * On success AudioService is told before the playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader == null) {
			return playlist;
		}
		try {
			// Taken before open, so the age is measured from the start of the request.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if(loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			long fileage = now - loader.lastModified;
			// Example: maxAgeMillis 86400000 and a file last changed two days earlier give fileage
			// 172800000, which is STALE. A modification time in the future gives a negative age
			// and is also STALE.
			if(maxAgeMillis > 0L && (fileage < 0L || fileage > maxAgeMillis)) {
				writeStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.read(this);
			writeStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch(FileNotFoundException e) {
			writeStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextwrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if(sp != null && sp.contains(PREFS_STATUS)) {
			state = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return state;
	}
	
	public static String keyPrefix() {
		return PREFERENCES_FILE + '.';
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * carrying whatever filename was passed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		writeStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			writeStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(Audio206196_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			lbm.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees the new value once this
	 * returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Null filename or playlist id is left out of the intent rather than sent as an empty extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio206196_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio206196_PlaylistManager.EXTRA_STATUS,
				status.name());
		if(filename != null)
			intent.putExtra(Audio206196_PlaylistManager.EXTRA_FILENAME,
					filename);
		if(playlistId != null)
			intent.putExtra(Audio206196_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		lbm.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextwrapper) {
		return Audio206196_PlaylistManager.readStatus(contextwrapper)
				== PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, since an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper contextwrapper) {
		PlaylistStatus status =
				Audio206196_PlaylistManager.readStatus(contextwrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextwrapper) {
		PlaylistStatus status =
				Audio206196_PlaylistManager.readStatus(contextwrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through lbm, so it must exist before onHandleIntent runs, which the
		// service lifecycle ensures.
		lbm = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks an active load or expand as cancelled so the worker stops early.
	 */
	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if(status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if(expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if(intent == null) {
			return;
		}
		java.lang.String action = intent.getAction();
		// LOADING is written first, so isLoading is true for the whole file read.
		if(ACTION_LOAD.equals(action)) {
			writeStatus(PlaylistStatus.LOADING);
			final java.lang.String filename = intent.getStringExtra(
					EXTRA_FILENAME);
			final long max_age_millisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if(filename == null || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, max_age_millisecs);
			// Cancellation beats any load result. An expander left from an earlier expand that was
			// cancelled also counts.
			if(cancelled
					|| loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
			// or still LOADING if the open failed without an exception.
			if(playlist == null) {
				Intent brdcast = new Intent();
				brdcast.setAction(Audio206196_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				brdcast.addCategory(Intent.CATEGORY_DEFAULT);
				brdcast.putExtra(EXTRA_STATUS, status.name());
				brdcast.putExtra(EXTRA_FILENAME, filename);
				lbm.sendBroadcast(brdcast);
			}
			else if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(Audio206196_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				lbm.sendBroadcast(broadcast);
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			// Expansion works from the playlist already loaded into currentPlaylist, so a load or
			// setCurrentPlaylist must come first.
			writeStatus(PlaylistStatus.EXPANDING);
			Playlist loadedPlaylist = currentPlaylist;
			if(loadedPlaylist == null) {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = loadedPlaylist.id;
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// A save happens only when the filename is not empty. A missing (null) filename can
			// still ask for a save, which savePlaylist then rejects with ERROR_SAVING.
			if(!("".equals(filename))) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
			}
			if(cancelled) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if(resources != null) {
					// The new expander starts from the loaded playlist's id and title, then copies
					// its description, folder, category and author before the tracks are expanded.
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
							loadedPlaylist.title);
					if(expander != null) {
						java.lang.String[] files =
								resources.getStringArray(files_res_id);
						java.lang.String[] track_titles =
								resources.getStringArray(titles_res_id);
						java.lang.String[] descriptions =
								resources.getStringArray(descriptions_res_id);
						java.lang.String[] track_types =
								resources.getStringArray(track_types_res_id);
						expander.description = loadedPlaylist.description;
						expander.folder = loadedPlaylist.folder;
						expander.category = loadedPlaylist.category;
						expander.author = loadedPlaylist.author;
						playlist = expander.expand(files,
								track_titles,
								descriptions,
								track_types).build();
					}
				}
			}
			// A cancelled expansion is reported with the id of the playlist it started from.
			if(expander != null && expander.isCancelled()) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(playlist != null) {
				writeStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before listeners hear of it and before
				// any save.
				AudioService.onPlaylistExpanded(playlist);
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					lbm.sendBroadcast(broadcast);
				}
				// With a save the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
				if(save) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			// savePlaylist writes SAVING again. A null currentPlaylist or empty filename ends in
			// ERROR_SAVING.
			writeStatus(PlaylistStatus.SAVING);
			java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a request that is
	 * already running on the worker. The cancel intent is still passed to super and queued, where
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
