/*
 * Loads a serialized playlist from a file, expands the current playlist from string-array
 * resources, and saves it, reporting each outcome through local broadcasts. Requests arrive as
 * LOAD, EXPAND, SAVE or CANCEL intents whose actions share the prefix from getActionPrefix, and
 * onHandleIntent handles them one at a time on the worker thread. The in-memory playlist sits in a
 * static field shared by every call. Progress is kept as a PlaylistStatus both in a volatile field
 * and in private shared preferences, so static helpers can query it from other components. CANCEL
 * takes effect in onStartCommand on the main thread, by flagging the running file handler or
 * expander.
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

/**
 * This service is responsible for managing (i.e. expanding, loading, saving)
 * the playlist.
 */
public class Audio206228_PlaylistManager extends IntentService {

	/**
	 * Replaced by a successful LOAD or EXPAND, or by setCurrentPlaylist; EXPAND uses it as its
	 * source and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrored into shared preferences by setStatus; broadcastError and the not-loaded broadcast
	 * send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request; once true, later LOAD and EXPAND requests in this service
	 * instance end with a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager; // Broadcast Manager

	public Audio206228_PlaylistManager() {
		super("Audio206228_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the given file
	 * regardless of the file's age.
	 * 
	 * @param fileName
	 *            name of the playlist file
	 */
	static Intent createLoadIntent(Context context,	String fileName) {
		// A max age of 0 turns off the age check in loadPlaylist; without this extra
		// onHandleIntent would use its one-day default.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio206228_PlaylistManager.class);
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * To load a saved playlist the file containing the playlist
	 * is parsed.
	 * 
	 * @param fileName
	 *            name of the playlist file
	 * @param maxAge
	 *            maximum age of the file. If the file is older than this it is
	 *            ignored (i.e. not loaded) and <code>null</code> is returned. If this
	 *            value is 0 or negative age is ignored.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		// Try to open the file
		fileHandler = new Playlist.PlaylistFile();
		if (fileHandler != null) {
			long currentTime;
			try {
				// The time is taken before opening, so the file's age is measured from the moment
				// loading started.
				currentTime = System.currentTimeMillis();
				fileHandler.open(this, fileName);
				// A cancelled or failed open returns null without setting a status, so LOADING
				// stays in place for onHandleIntent to report.
				if (fileHandler.isCancelled() || fileHandler.isFailed()) {
					return playlist;
				}
				else {
					long ageInMilliSecs = currentTime - fileHandler.lastModified;
					// Example: maxAge 86,400,000 (one day) and a file modified 25 hours ago gives
					// an age of 90,000,000, so the file is STALE and null is returned. A negative
					// age, meaning a modification time in the future, is also treated as stale;
					// maxAge 0 skips both tests.
					if (maxAge > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation, so it can receive a playlist that is then reported as
					// cancelled.
					playlist = fileHandler.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Pass the newly loaded playlist on to the Media Service
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// onHandleIntent turns the null result into a PLAYLIST_NOT_LOADED broadcast that
				// carries this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context,
	 * even when the service is not running. valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences("com.callador.kicaumania.Audio206228.PlaylistManager",
												Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the prefix of the actions handled by this service.
	 */
	public static String getActionPrefix() {
		// Every action string is this prefix plus a suffix such as "action.LOAD".
		return "com.callador.kicaumania.Audio206228.PlaylistManager."; 
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * To save a playlist it is serialized and saved to a file
	 * as an object.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param fileName
	 *            name of output file
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name skips straight to the error path at the end.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistFile(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.write(this, fileName); // the actual saving
					setStatus(PlaylistStatus.SAVED);
					// Send broadcast to tell anyone who cares the playlist was
					// saved.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here keeps a successful save from falling into the ERROR_SAVING
					// path below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
					// fall through to end
				}
			}
		}
		// If we get here there was a save error of some kind.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences =
				getSharedPreferences("com.callador.kicaumania.Audio206228.PlaylistManager",
										Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries whatever status is current, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Send broadcast reporting the error and the current status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Try to stop loading from the file as soon as possible
		// unless we are saving
		if (status != PlaylistStatus.SAVING && fileHandler != null
				&& (fileHandler.isPending() || fileHandler.isRunning())) {
			fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// Stop a running expansion
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is written before validation, so even the empty-name error path starts
				// from a known status.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME");
				// Default is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000L * 60L * 60L * 24L));
				if (fileName == null|| "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else {
					Playlist newPlaylist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after loading, so a cancelled load keeps
					// currentPlaylist unchanged even if loadPlaylist returned a playlist.
					if (cancelled == true || (fileHandler != null && fileHandler.isCancelled() == true)
							|| (expander != null && expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							// Send broadcast that new playlist was loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a load that succeeded and was
							// not cancelled.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.PLAYLIST_ID",	newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the open failed or was cancelled.
						broadcastIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Takes a local copy of the shared static, so a setCurrentPlaylist call during
				// expansion does not change the source.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String originalPlaylistId = originalPlaylist.id;
					int filesResId = intent.getIntExtra("com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING set and a non-empty name. A null name
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean save =	(!("".equals(fileName)) &&
									intent.getBooleanExtra("com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so CANCEL or onDestroy can stop it. It starts
							// with the original id and title, and the remaining metadata is copied
							// below.
							expander =
									new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.category = originalPlaylist.category;
								expander.artwork = originalPlaylist.artwork;
								expander.folder = originalPlaylist.folder;
								// The four resource arrays are passed together to expand, and
								// build produces the new playlist.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over any result, so a cancelled expansion is never
					// published, even if a playlist was built.
					if (expander != null && expander.isCancelled() == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Tell the Media Service that the playlist was expanded
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Send broadcast that new playlist was expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// savePlaylist moves the persisted status on from EXPANDED to SAVING and
						// then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Expansion produced nothing; the error carries the original playlist's
						// id.
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					// There is no current playlist to expand, so neither a file name nor an id can
					// be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					return;
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again, and a null current playlist or a missing name
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME"));
				return;
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// reach a load or expansion that is still running on the worker thread.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}

}
