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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, while CANCEL
 * takes effect at once from onStartCommand. Each status change is written to shared preferences,
 * so other components can query it through readStatus.
 */
public class Audio206224_PlaylistManager extends IntentService
{
	// ******************************************************************** //
	// Prefixes
	// ******************************************************************** //

	private static final String PREFIX = getPrefix();
	/**
	 * PREFIX must stay declared above the action and broadcast constants. Because it comes from a
	 * method call it is not a compile-time constant, so constants declared before it would be
	 * built from null. The extra names below do not use this prefix, so receivers must use the
	 * constants themselves.
	 */
	public static String getPrefix()
		{ return "com.callador.kicaumania.Audio206224.PlaylistManager."; }

	// Name of the shared preferences holding our status.
	private static final String PREFS_NAME = "com.callador.kicaumania.Audio206224.PlaylistManager";



	// ******************************************************************** //
	// Intent Actions
	// ******************************************************************** //

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";



	// ******************************************************************** //
	// Intent Extras
	// ******************************************************************** //

	private static final String EXTRA_FILENAME = "com.callador.kicaumania.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.callador.kicaumania.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.callador.kicaumania.PlaylistManager.extra.PLAYLIST_ID";



	// ******************************************************************** //
	// Broadcasts
	// ******************************************************************** //

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";



	// ******************************************************************** //
	// Defaults
	// ******************************************************************** //

	private static final long MILLISECS_IN_A_DAY = 24L * 60 * 60 * 1000;



	// ******************************************************************** //
	// Variables
	// ******************************************************************** //

	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, so they are volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status;



	// ******************************************************************** //
	// Constructor
	// ******************************************************************** //

	public Audio206224_PlaylistManager()
		{
		super("Audio206224_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		}



	// ******************************************************************** //
	// Creation and Destruction
	// ******************************************************************** //

	@Override
	public void onCreate()
		{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		}



	/**
	 * The loader is left alone while the status is SAVING, so destroying the service does not mark
	 * a save in progress as cancelled.
	 */
	@Override
	public void onDestroy()
		{
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
		}



	// ******************************************************************** //
	// Intent Builders
	// ******************************************************************** //

	// Build an intent to load a playlist file.
	static Intent buildLoadIntent(Context context, String filename)
		{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio206224_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, because loadPlaylist only applies the limit when
		// it is positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return (intent);
		}



	// ******************************************************************** //
	// Service Intent Handling
	// ******************************************************************** //

	@Override
	protected void onHandleIntent(Intent intent)
		{
		// Check input.
		if (intent == null)
			return;

		// Check the action.
		String action = intent.getAction();

		// Loading a playlist.
		if (ACTION_LOAD.equals(action))
			{
			// Track our status.
			setStatus(PlaylistStatus.LOADING);

			// Extract our parameters.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only to intents that carry no max age; buildLoadIntent
			// always puts 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);

			// Validate the parameters.
			if (filename == null || "".equals(filename))
				{
				// Track our status and inform the receivers.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				}

			// Try to load the playlist.
			else
				{
				// Load the playlist.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The load counts as cancelled if the cancel flag is set, the loader was
				// cancelled, or the last expander was cancelled, even when a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
					// Track our status and inform the receivers.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					}

				// If loaded, broadcast that it has been loaded, else
				// broadcast back that there's no data available.
				else if (playlist != null)
					{
					if (playlist != null)
						{
					    Intent broadcast = new Intent();
					    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    currentPlaylist = playlist;
					    broadcast.putExtra(EXTRA_FILENAME, filename);
					    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
						}
					}
				else
					{
				    Intent broadcast = new Intent();
				    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					}
				}
			}

		// Expanding a playlist.
		else if (ACTION_EXPAND.equals(action))
			{
			// Track our status.
			setStatus(PlaylistStatus.EXPANDING);

			// Without a current playlist there is nothing to expand.
            Playlist playlist = currentPlaylist;
            // Without a current playlist the status becomes ERROR_EXPANDING, and no resource
            // arrays are read.
            if (playlist == null)
            	{
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            	}

			// Extract our parameters.
            String playlistId = playlist.id;
			// All four resource IDs must be supplied. 0 is not a valid resource ID, and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// An empty filename disables saving. A null filename passes this check, and
			// savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Validate the parameters.
			Playlist expandedPlaylist = null;
            // The cancel flag is checked before any resources are read, so a cancelled service
            // does no expansion work.
            if (cancelled)
                {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
                }
            else if (playlist == null)
            	{
            	// For now we cannot expand a null playlist.
            	}
            else
				{
                // Get a resources reference.  If we can't get one we can't
                // read the resource arrays, so the playlist is not expanded.
                Resources resources = getResources();
                if (resources != null)
					{
                    // Create a playlist expander, give it the playlist's
                    // base folder, extension, prefix and expand options,
                    // and expand the tracks from the resource arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null)
						{
						String[] fileResourceNames = resources.getStringArray(filesResId);
						String[] titleResourceNames = resources.getStringArray(titlesResId);
						String[] descriptionResourceNames = resources.getStringArray(descriptionsResId);
						String[] typeResourceNames = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander playlistExpander = expander;
		        		playlistExpander.folder = playlist.folder;
						expandedPlaylist = playlistExpander.expand(fileResourceNames, titleResourceNames, descriptionResourceNames, typeResourceNames).build();
						}
					}
                }

            // If the expander was cancelled we should post an error...
            if (expander != null && expander.isCancelled())
            	{
        	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
            	}

            // ...but if it resulted in a playlist, inform the audio service
            // and broadcast the fact...
            else if (expandedPlaylist != null)
                {
            	setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
			    if (expandedPlaylist != null)
			        {
				    Intent broadcast = new Intent();
				    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    // Later SAVE and EXPAND intents operate on the expanded playlist from here on.
				    currentPlaylist = expandedPlaylist;
				    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
			    	}

                // If requested, save this playlist.
                if (saveAfterExpanding)
                	savePlaylist(expandedPlaylist, filename);
                }

            // ...but if unable to expand the playlist post an error.
            else
            	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
            	}
				
			}

		// Saving a playlist.
		else if (ACTION_SAVE.equals(action))
			{
			// Track our status.
			setStatus(PlaylistStatus.SAVING);

			// Save the current playlist.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

		// Cancelling is handled in onStartCommand().
		else if (ACTION_CANCEL.equals(action))
			{
			}
		}



	// ******************************************************************** //
	// Intent Command Handling
	// ******************************************************************** //

	// Called when service is started.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Cancel the playlist service.
	    if (intent != null)
	    	{
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
				{
				// This runs on the main thread, ahead of the queued work, so a running load or
				// expansion sees the cancellation. The flag is never cleared in this class, so
				// every later LOAD or EXPAND on this instance reports cancellation.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
				}
	    	}

	    // Do what we are told to do.
		return (super.onStartCommand(intent, flags, startId));
		}



	// ******************************************************************** //
	// Loading and Parsing
	// ******************************************************************** //

	// Load a playlist from the given file if it is not older than maxAgeMillis
	// milliseconds (no limit if maxAgeMillis is not positive).
	// Return the Playlist object or null on failure or if it is too old.
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
		{
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
			{
			try
				{
				// The time is taken before opening, so the time spent opening the file does not
				// add to the playlist's age.
				long timeNow = System.currentTimeMillis();
				loader.open(this, filename);
				// A failed or cancelled loader returns null without changing the status, which stays
				// LOADING.
				if (loader.isFailed() || loader.isCancelled())
					return (playlist);
				long ageMillis = timeNow - loader.lastModified;
				// For example, a max age of 86,400,000 ms with a file modified 25 hours ago gives
				// an age of 90,000,000 ms, which is STALE. A modification time in the future,
				// giving a negative age, is also STALE.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
					setStatus(PlaylistStatus.STALE);
					return (null);
					}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the LOADED broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
				}

			catch (FileNotFoundException e)
				{
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of IOException and Java rejects an unreachable catch.
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException exception)
				{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return (playlist);
		}



	// ******************************************************************** //
	// Saving
	// ******************************************************************** //

	// Save the given file as a playlist with the given filename.
	private void savePlaylist(Playlist playlist, String filename)
		{
		// Validate the inputs.
		if (playlist == null || filename == null || "".equals(filename))
			{
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
			}

		// Reset to prepare for saving.
		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced, so onDestroy's saving check refers to this save.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null)
            return;

		// Try to save the playlist.
		try
			{
			// Save this playlist to the given file.
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Inform the world that our playlist has been saved.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
			}

		// Something went wrong while saving.
		catch (IOException exception)
			{
			exception.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			}
		}



	// ******************************************************************** //
	// Status Handling
	// ******************************************************************** //

	// Track our status in our shared preferences.
	private void setStatus(PlaylistStatus newStatus)
		{
		// Make sure we have the new status in our shared preferences.
		status = newStatus;
		// commit() writes synchronously, so readStatus in other components
		// sees the new value once this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(STATUS, newStatus.name());
		editor.commit();
		}



	// Read our current status.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(STATUS))
	  	    status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return (status);
		}

	/**
	 * Being a literal, this is a compile-time constant, so declaring it after its uses is
	 * harmless.
	 */
	private static final String STATUS = "STATUS";



	// ******************************************************************** //
	// Broadcast Error
	// ******************************************************************** //

	// Broadcast an error.
	private void broadcastError(String filename, String playlistId)
		{
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus stored last; every caller sets it just before
		// calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
		}



	// ******************************************************************** //
	// Public API
	// ******************************************************************** //

	// State check.

	// Return whether the current playlist is being expanded.
	static boolean isExpanding(ContextWrapper contextWrapper)
		{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		}



	// Return whether the current playlist is being loaded.
	static boolean isLoading(ContextWrapper contextWrapper)
		{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}



	// Return whether the current playlist is being saved.
	static boolean isSaving(ContextWrapper contextWrapper)
		{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}



	// Getters and setters.

	// Return the current playlist.
	static Playlist getCurrentPlaylist()
		{
		// The field is static, so the playlist outlives each service instance and is shared with
		// every caller.
		return (currentPlaylist); 
		}



	// Set the current playlist.
	static void setCurrentPlaylist(Playlist playlist)
	    {
	    currentPlaylist = playlist; 
	    }
	}
