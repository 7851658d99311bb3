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
 * This class manages loading, expanding, and saving of playlists.
 */
public class Audio206208_PlaylistManager extends IntentService
{
	// Prefix shared by the actions and broadcasts of this class.
	private static final String PREFIX = "com.callador.kicaumania.Audio206208.PlaylistManager.";

	// These intents contain commands to the playlist manager.
	private static final String ACTION_PREFIX = PREFIX+"action.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";	
    private static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";	
    
    // These intents are broadcasts for the GUI components to notify them.
	private static final String ACTION_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";	
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";	
	private static final String ACTION_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";	
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";	
	private static final String ACTION_ERROR = PREFIX+"broadcast.ERROR";	
	
	protected static final String EXTRA_PREFIX = "com.callador.kicaumania.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";

	/**
	 * The max age of a playlist file to be used straight away in milliseconds (only applies when
	 * loading). Default: 86,400,000 milliseconds.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	/**
	 * A unique identifier of a playlist in a broadcast.
	 */
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	/**
	 * A string indicating the current status of the playlist. This can be any of the statuses
	 * defined and parsable as representations of enum {@link PlaylistStatus}.
	 */
	protected static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	// Resource ids of the string arrays used to expand a playlist.
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	// Name of the shared preferences holding the status ("STATUS").
	private static final String PLAYLIST_MANAGER = "com.callador.kicaumania.Audio206208.PlaylistManager";
	// The playlist loaded and/or expanded.
	private static Playlist playlist = null;
	
	// This is the manager of Android's LocalBroadcast.
	private LocalBroadcastManager broadcaster;

	/**
	 * Set on the worker thread and read by onStartCommand and onDestroy on the main thread, so the
	 * field is volatile for the cancel path.
	 */
	private volatile Playlist.PlaylistFile loader;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The last status passed to setStatus. broadcastError and the NOT_LOADED broadcast send this
	 * field, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request and never cleared, so every later request that this instance handles
	 * also sees it.
	 */
	private volatile boolean cancelled;

	public Audio206208_PlaylistManager()
	{
		super(Audio206208_PlaylistManager.class.getSimpleName());
	}

    /**
     * Builds an intent that starts this service to load a playlist.
     * @see IntentService
     */
    static Intent buildLoadIntent(final Context context, final String filename)
	{
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio206208_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the age check.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

    /**
     * Returns null and sets the status to STALE, NOT_FOUND or ERROR_LOADING when no playlist is
     * read. Zero or a negative max age disables the age check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) 
    {
    	PlaylistStatus status;
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistFile();
    	if (loader != null)
        {
            try 
            {
            	// Determine how old the file is.
            	long now = System.currentTimeMillis();
            	loader.open(this, filename);
            	// Returns null here without changing the status, so the caller still sees LOADING.
            	if (loader.isCancelled() || loader.isFailed())
            	{
            		return playlist;
            	}
            	
            	// The time is taken before load(). A negative age means the file is dated in the
            	// future, and it counts as stale as well. Example: max age 86,400,000 and file
            	// modified 90,000,000 ms ago gives STALE.
            	long age = now - loader.lastModified;
            	if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
    			{
            		// Abort loading if it is too out-of-date.
                    status = PlaylistStatus.STALE;
            		setStatus(status);
            		return null;
    			}
            	
            	// Read the file.
            	playlist = loader.read(this); 
            	status = PlaylistStatus.FRESH;
            	setStatus(status);
        		// AudioService gets the playlist before onHandleIntent stores it in the static
        		// field and broadcasts.
        		AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) 
            {
            	// The playlist does not exist.
            	status = PlaylistStatus.NOT_FOUND;
            	setStatus(status);
            }
            catch (IOException e) 
            {
            	e.printStackTrace();
            	status = PlaylistStatus.ERROR_LOADING;
            	setStatus(status);
            }
        }

    	return playlist;
    }
    
	/**
	 * Reads the persisted status, so it works without a running service and returns UNKNOWN if
	 * none was ever written. A stored name that is not a PlaylistStatus makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, 
				                                         Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
									   		PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Gets the prefix shared by the actions and broadcasts of this class.
	 */
	public static String getActionPrefix()
	{
		return PREFIX;
	}
	
	/**
	 * Sets the static playlist.
	 */
	static void setPlaylist(Playlist playlist)
	{
		Audio206208_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * This method saves the playlist to a file.
	 * @param playlistToSave The playlist to save.
	 * @param filename The name of the file to save to.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) 
	{
    	boolean saved = false;
    	PlaylistStatus status;
    	
        // A null playlist, a null filename or an empty filename skips saving and ends in
        // ERROR_SAVING with an error broadcast.
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename)))
        {
        	status = PlaylistStatus.SAVING;
        	setStatus(status);
            // Replacing the loader lets a cancel or onDestroy act on this save.
            loader = new Playlist.PlaylistFile(playlistToSave);
            if (loader == null)
        	{
        		return;
        	}
            
            try
			{
				loader.write(this, filename);
				saved = true;
				status = PlaylistStatus.SAVED;
	        	setStatus(status);
			} 
            catch (IOException e)
			{
				// An IOException leaves saved false, so the status becomes ERROR_SAVING below.
				e.printStackTrace();
			}
        }
        
    	if (saved)
    	{
    		Intent intent = new Intent();
    		intent.setAction(ACTION_PLAYLIST_SAVED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		broadcaster.sendBroadcast(intent);
    	}
    	else
    	{
    		status = PlaylistStatus.ERROR_SAVING;
        	setStatus(status);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * The field serves broadcasts from this instance. The preferences let other components read
     * the status through getStatus. commit() writes synchronously, so the next getStatus sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status; // Save for broadcasts.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// Commit the edits.
				editor.commit();
			}
		}
    }
    
    /**
     * Broadcasts the current status (given in {@link #setStatus(PlaylistStatus)}) as a string.
     * @param filename An optional filename to include as an extra if it is not null.
     * @param id An optional id to include as an extra if it is not null.
     */
	private void broadcastError(String filename, String id)
	{
		// Sends the status field, so the caller must call setStatus first.
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets the static playlist (even if it is not saved and/or expanded).
	 * @return The current playlist, or <code>null</code>.
	 */
	static Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * These checks read the persisted status and need no service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
    
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
    
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get the LocalBroadcastManager instance.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running load or expansion before the service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is not cancelled, so a save in progress runs to
		// its end.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || (loader.isRunning())))
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		
		if ((expander != null) && 
			(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
    
	/**
	 * This method is invoked on the worker thread with a request. This method handles playlist
	 * {@link #ACTION_LOAD}, {@link  #ACTION_EXPAND}, {@link #ACTION_SAVE}, and {@link #ACTION_CANCEL}
	 * invocations.
	 */
    @Override
	protected void onHandleIntent(Intent intent)
	{
    	PlaylistStatus status;
    	
		// IntentService runs these requests one at a time, in arrival order, on its worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				status = PlaylistStatus.LOADING;
				setStatus(status);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent.
				// buildLoadIntent always sends 0, which disables the check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						                                 24L*60L*60L*1000L); // = 24 hours.
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist;
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// The load counts as cancelled if the cancel flag is set, if the loader was
					// cancelled, or if an earlier expander was cancelled. CANCELLED_LOADING
					// then replaces the status that loadPlaylist set.
					if (!cancelled && ((loader == null) || (!loader.isCancelled())) && 
						               ((expander == null) || (!expander.isCancelled())))
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success. A failed load
							// leaves the previous one in place.
							Audio206208_PlaylistManager.playlist = playlist;
							// Remember the filename in case it is later saved.
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, (playlist.id));
							broadcaster.sendBroadcast(broadcast);	
						}
						else
						{
							// Notify main thread about failure.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The field holds the status left by loadPlaylist; the local variable
							// in this method shadows it.
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
					}
				}
				else
				{
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
            	
            	Playlist expandedPlaylist = null;
            	String id = null;
            	
            	// Expansion works on the static playlist, so a load or setPlaylist must come
            	// first.
            	Playlist playlist = getPlaylist();
            	if (playlist == null)
            	{
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
					return;
            	}
            	id = (playlist.id);
            	
				// Retrieve all the resource ids used for expanding.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename passes this test, but
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && 
						intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));
				// Checked only before expanding. A cancel that arrives during expand() is caught
				// by the expander check below.
				if (cancelled)
				{
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, (playlist).id);
					return;
				}
				else if (playlist != null)
				{
	            	final Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, 
	    						                                   playlist.title);
						if (expander != null)
						{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the playlist's settings to the expander.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.folder = playlist.folder;
								playlistExpander.category = playlist.category;
								expandedPlaylist = 
										playlistExpander.expand(files, 
												        titles, 
												        descriptions, 
												        trackTypes)
										        .build();
						}
					}
				}
					
				// Cancellation is tested before success, so the result of a cancelled expander is
				// discarded.
				if ((expander != null) && (expander.isCancelled()))
				{
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, id);
				}
				else if (expandedPlaylist != null)
				{
					status = PlaylistStatus.EXPANDED;
					setStatus(status);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio206208_PlaylistManager.playlist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, (
							expandedPlaylist.id));
					broadcaster.sendBroadcast(broadcast);
					
					if (saveAfterExpanding)
					{
						// Saving follows the EXPANDED broadcast. On success the status ends as
						// SAVED.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				status = PlaylistStatus.SAVING;
				setStatus(status);
            	
				// A null static playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(getPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here: cancelling is handled in onStartCommand on the main thread.
			}
		}
	}

    /**
     * Handles a cancel request at once instead of queueing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // This runs on the main thread as soon as the intent arrives, so it can flag an in-flight
        // request. The cancel intent is still queued through super, and onHandleIntent ignores it.
        if ((intent != null) && 
        	ACTION_CANCEL.equals(intent.getAction()))
        {
        	cancelled = true;
        	if (loader != null)
        	{
            	loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        	}
        	
        	if (expander != null)
        	{
        		expander.cancel();
        	}
        	
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
