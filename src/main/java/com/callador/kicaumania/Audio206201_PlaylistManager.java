/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the loaded one plus four string-array
 * resources, and SAVE writes the loaded playlist to a file. A successful load or expansion becomes
 * the static loadedPlaylist, which callers read through getLoadedPlaylist after a local broadcast
 * carrying the playlist id. Failures go out as an ERROR or PLAYLIST_NOT_LOADED broadcast. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static helpers
 * can report progress without a service instance. A CANCEL intent is acted on in onStartCommand on
 * the main thread, where it flags the current loader and expander.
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
 * Asynchronously loads and/or merges {@link Playlist}s.
 */
public class Audio206201_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors; replaced on each successful load or
	 * expansion, and set directly by setLoadedPlaylist.
	 */
	static private Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio206201_PlaylistManager() {
		super("Audio206201_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, which makes loadPlaylist skip the staleness
	 * check, so the file is read whatever its age.
	 */
	static Intent createLoadIntent(Context context, final String playlistFilename) {
		Intent result = new Intent("com.callador.kicaumania.Audio206201.PlaylistManager.action.LOAD",
				null, context, Audio206201_PlaylistManager.class);
		result.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", playlistFilename);
		result.putExtra("com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running; it reflects the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Opens the file, rejects it if stale, then reads it, and returns null on every failure. The
	 * time is taken before open, so the age includes the time spent opening. Example: with maxAge
	 * 86,400,000 and a file changed two hours earlier, the age is 7,200,000, which is under the
	 * limit, so the file is read; with maxAge 0 the age test is skipped.
	 */
	private Playlist loadPlaylist(String playlistFilename, final long maxAgeInMillis) {
		this.loader = new Playlist.PlaylistFile();
		if (this.loader == null) {
			return null;
		}
		try {
			final long now = System.currentTimeMillis();
			this.loader.open(this, playlistFilename);
			// A cancelled or failed open returns null without changing the status. The caller's
			// cancellation check then decides what is broadcast, and a plain failure ends in
			// PLAYLIST_NOT_LOADED with status LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				return null;  // Error or cancelled
			}
			final long ageInMillis = now - this.loader.lastModified;

			if ((maxAgeInMillis > 0)
					&& ((ageInMillis < 0) || (ageInMillis > maxAgeInMillis))) {
				// A negative age means the clock is off, so it counts as stale too
				setStatus(PlaylistStatus.STALE);
				return null;  // Reference set is stale
			}
			final Playlist result = this.loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent stores it in the
			// static field and broadcasts.
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	public static String getActionPrefix() {
		return "com.callador.kicaumania.Audio206201.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Gets an instance of the support library local broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not flagged cancelled, so a write already under way ends normally; a
		// pending or running load and any active expansion are stopped.
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) {
			return;
		}
		final String action = workIntent.getAction();

		if ("com.callador.kicaumania.Audio206201.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME");
			// A missing extra gives 86,400,000 ms, one day; intents from createLoadIntent carry 0
			// and so are never stale.
			long maxAgeInMillis = workIntent.getLongExtra(
					"com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// A null or empty name fails at once with ERROR_LOADING; the ERROR broadcast then has
			// no filename extra when the name is null.
			if ((filename == null) || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			} else {
				// Load the playlist
				final Playlist playlist = this.loadPlaylist(filename, maxAgeInMillis);

				// Cancellation is checked after the load, so a playlist read just before CANCEL
				// arrived is dropped and not published.
				if (this.cancelled
						|| ((this.loader != null) && this.loader.isCancelled())
						|| ((this.expander != null) && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Publishes the playlist and broadcasts its id
						if (playlist != null) {
							// The playlist is stored in the static field before the broadcast is
							// sent, so receivers can fetch it with getLoadedPlaylist as soon as
							// they get the id.
							Intent localIntent = new Intent();
							localIntent.setAction("com.callador.kicaumania.Audio206201.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// It's "static", so we don't need to "broadcast" it
							loadedPlaylist = playlist;
							localIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction("com.callador.kicaumania.Audio206201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when open failed without an exception.
						localIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS", this.status.name());
						localIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
		} else if ("com.callador.kicaumania.Audio206201.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);

			// Expansion always starts from the static playlist, so a LOAD must have succeeded
			// first, or setLoadedPlaylist must have been called.
			final Playlist playlist = loadedPlaylist;

			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			// The id is kept for error broadcasts, since expansion may fail before any expanded
			// playlist exists.
			String expansionPlaylistId = playlist.id;
			Playlist expansion = null;
			// Each extra is a string-array resource id; a missing extra stays 0, which
			// getStringArray cannot resolve.
			final int files = workIntent.getIntExtra("com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titles = workIntent.getIntExtra("com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptions = workIntent.getIntExtra("com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int types = workIntent.getIntExtra("com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = workIntent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME");
			// Saving needs the flag set and a filename other than the empty string; a null
			// filename passes this test but is then rejected by savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)
					&& workIntent.getBooleanExtra("com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (this.expander != null) {
						final String[] filenames = resources.getStringArray(files);
						final String[] titlesArray = resources.getStringArray(titles);
						final String[] descriptionsArray = resources.getStringArray(descriptions);
						final String[] trackTypesArray = resources.getStringArray(types);

						// Copies the loaded playlist's metadata onto the expander; expand builds
						// the tracks from the four arrays.
						this.expander.description = playlist.description;
						this.expander.author = playlist.author;
						this.expander.category = playlist.category;
						this.expander.artwork = playlist.artwork;
						this.expander.folder = playlist.folder;

						expansion = this.expander.expand(filenames, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			// A CANCEL during expand is seen through the expander's own flag, and the built result
			// is then not published.
			if ((this.expander != null) && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, expansionPlaylistId);
			} else if (expansion != null) {
				// Order on success: status, AudioService notice, static field replaced, broadcast,
				// then the optional save of the expanded playlist.
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expansion);
				if (expansion != null) {
					Intent localIntent = new Intent();
					localIntent.setAction("com.callador.kicaumania.Audio206201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// It's "static", so we don't need to "broadcast" it
					loadedPlaylist = expansion;
					localIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.PLAYLIST_ID", expansion.id);
					this.broadcastManager.sendBroadcast(localIntent);
				}
				if (saveAfterExpanding) {
					this.savePlaylist(expansion, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, expansionPlaylistId);
			}
		} else if ("com.callador.kicaumania.Audio206201.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever playlist is in the static field, which after an EXPAND is the
			// expanded one.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(loadedPlaylist,
					workIntent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME"));
		} else if ("com.callador.kicaumania.Audio206201.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
			return;
		} else {
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService queues intents for the worker thread, so CANCEL is acted on here, on
			// the main thread, where it can reach a load or expansion already in progress;
			// onHandleIntent ignores the queued copy.
			if ("com.callador.kicaumania.Audio206201.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.callador.kicaumania.Audio206201.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains("STATUS")) {
			final String statusString = sharedPref.getString("STATUS", result.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets CANCEL and onDestroy see the writer; onDestroy leaves it alone
			// while the status is SAVING.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction("com.callador.kicaumania.Audio206201.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(localIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = this.getSharedPreferences(
				"com.callador.kicaumania.Audio206201.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so callers set the failure status before calling this; the
	 * filename and the id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		Intent localIntent = new Intent();
		localIntent.setAction("com.callador.kicaumania.Audio206201.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			localIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.callador.kicaumania.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(localIntent);
	}
}
