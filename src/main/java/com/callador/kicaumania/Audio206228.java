/*
 * Shows one fixed audio playlist as a scrolling list with transport controls: play, pause,
 * previous, next, a seek bar, shuffle and repeat. Playback runs in AudioService and downloads run
 * in AudioCacheService. onStart binds to both and onStop unbinds them, and local broadcast
 * receivers turn the service's state, position and text changes into view updates. The playlist is
 * either built straight from resource arrays or obtained from the playlist manager service, which
 * loads a saved JSON file or expands the arrays. Whichever way it arrives, it is shared with the
 * playback service through setPlaylist. Shuffle and repeat choices persist in app preferences. Row
 * context menus set a track as a ringtone, notification or alarm sound after permission checks,
 * share it, or open a track info dialog filled by background tasks.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.callador.kicaumania.AudioService.PlaybackState;
import com.callador.kicaumania.CacheItem.CacheState;
import com.callador.kicaumania.Playlist.PlaylistExpander;
import com.callador.kicaumania.Playlist.ShuffleMode;
import com.callador.kicaumania.Playlist.PlaylistType;
import com.callador.kicaumania.Playlist.TrackAdvance;
import com.callador.kicaumania.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on its own control buttons, and for row clicks and row context-menu creation
 * from PlaylistAdapter.
 */
public class Audio206228 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * onReceive has no body, so any intent delivered to this receiver changes nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a background thread. It brings each playlist item's record in the cache service in
	 * line with the file on disk and with the player's current item. It returns whether any record
	 * changed, so the list is redrawn only when needed. The activity field must be set before
	 * execute, because every step reads the playlist and both services through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set by cacheServiceConnection just before execute. The task reads the activity's
		 * playlist, audioService and audioCacheService through this reference.
		 */
		Audio206228 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without a playlist or a cache service there is nothing to reconcile, so the result
			// stays false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			} else {
				// When this is false, every fileExists check below is false. Each cached item then
				// loses its flag, and each DOWNLOADED item is reset to NONE, even when its file is
				// present.
				boolean autoCache = NetworkUtils.isWifi();
				// Gates only the start of QUEUED downloads further down. Records are reconciled
				// either way.
				boolean cacheQueued = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service plays another list, currentItem is the empty item. The
					// playing-state updates also require isSamePlaylist, so only this list's
					// current track gets them.
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();
					changed = false;
					// Checking isCancelled on each pass lets onStop end the loop early once it
					// cancels the task.
					for (int index = 0; index < numTracks && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);
							// Only items the cache service reports as downloaded get their flag
							// and status reconciled. The playing-state update at the end of the
							// loop runs for every item.
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record flagged as cached whose file cannot be found, or whose
								// path is empty, has the flag cleared.
								if (cacheItem.cached) {
									boolean fileExists = autoCache && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = autoCache && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
								// The state is read from the cacheItem fetched at the top of this
								// iteration.
								CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed,
								// and never when the item is live or not downloadable. Starting a
								// download does not set changed.
								if (cacheQueued && cacheState == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if (((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem))) {
									activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track mirrors the player: STREAMING while playing a
							// stream, PLAYING while playing otherwise, PAUSED when paused. Any
							// other player state leaves its record unchanged.
							if (isSamePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the file checks run, and no row gets a
					// playing, paused or stopped status.
					int numTracks = activity.playlist.size();
					changed = false;
					for (int index = 0; index < numTracks && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if ((autoCache && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists()) == false) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = autoCache && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed so that onPostExecute can unwrap it from the generic result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless isPlaylistActive holds, that is, unless the service is
	 * playing this activity's playlist. Broadcasts about another list therefore never reach these
	 * views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistActive()) {
				if ("com.callador.kicaumania.broadcast.STATE_CHANGED".equals(action)) {
					// The state extra must name a PlaybackState constant. Enum valueOf throws on a
					// missing or unknown name.
					PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("com.callador.kicaumania.extra.STATE"));
					intent.getIntExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
					switch (state) {
						// Preparing shows the new title and the pause button, ends any blinking,
						// and rewinds the seek bar and the time text to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// onStop drops the seekBar reference, so it is looked up again here
							// before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							// The title is cleared only when something other than the no-track
							// text is shown, so that text survives a stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing runs updateControls, which sets the seek bar range, the times
						// and the once-a-second progress updates.
						case Playing:
							updateControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							// Paused starts the blinker, which makes the current-time text flash
							// until stopBlinking runs.
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					// After any state change the rows are rebound so their status follows the
					// player. recyclerView is set in onCreate and is read without a null check.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.callador.kicaumania.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Positions use the same unit as the seek bar's maximum, which
						// updateControls sets from getDuration. TimeFormatter turns them into the
						// shown time.
						int position = intent.getIntExtra("com.callador.kicaumania.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.callador.kicaumania.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no-track string. When the service is stopped and
					// something other than no-track is already shown, a blank title is shown
					// instead of the new text.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && (statusText == null || statusText.equals(getString(R.string.no_track))) == false) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.callador.kicaumania.broadcast.TRACK_CHANGED".equals(action)) {
					if ("com.callador.kicaumania.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.callador.kicaumania.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. A loaded or expanded playlist replaces
	 * the activity's list and is passed to the playback service. A missing saved list leads to
	 * expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced. It is 1 when a service exists and
				// either has no playlist or holds the same list as the old one, and 0 otherwise.
				// Example: the service plays another activity's list, so the result is 0 and that
				// list is left alone below.
				int handToService = (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) ? 0 : 1;
				// The modes come from preferences before the swap and are applied to the loaded
				// list, so the user's saved choices override whatever the file held.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio206228_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Called after the field is assigned, so inside syncServicePlaylist the field
					// and the argument are the same object.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The reloaded list, now carrying the current modes, is written back through
					// the manager.
					savePlaylist();
					if (handToService != 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					// A service paused on this list gets the blinking time display again after the
					// reload.
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved list, so one is built from the resource arrays through
				// the manager.
				expandPlaylist();
			} else if ("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that the list is not saved and the controls are
				// not refreshed here. The expand request already asked the manager to save after
				// expanding.
				int handToService2 = (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) ? 0 : 1;
				RepeatMode repeatMode2 = getRepeatMode();
				ShuffleMode shuffleMode2 = getShuffleMode();
				Playlist currentPlaylist2 = Audio206228_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist2 != null) {
					playlist = currentPlaylist2;
					playlist.repeatMode = repeatMode2;
					playlist.shuffleMode = shuffleMode2;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (handToService2 != 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is stopped whether or not the manager had a playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant. Only expansion errors change
				// the view, by stopping the spinner that expandPlaylist started.
				String status = intent.getStringExtra("com.callador.kicaumania.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Both ringtone results are matched but lead to no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.callador.kicaumania.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private static boolean enabled = true;
	/**
	 * One checker shared by every instance, used by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Stays -1 until onCreate resolves it with AppInfo.getNameId. Share text falls back to the app
	 * name found with this index.
	 */
	int appNameIndex = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The pending sound request as a menu type: 1 ringtone, 2 notification, 3 alarm, or -1 for
	 * none. Together with permissionTrackIndex it carries the request across the permission dialog
	 * or the settings screen, and each path resets both to -1 when done.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	protected RecyclerView recyclerView;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the playlist is built by the manager service. It decides whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is asked for before the menu exists. onCreateOptionsMenu then
	 * starts the animation once the refresh item is known.
	 */
	private boolean startProgressWhenReady;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean retainingInstance;
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog shows. They are written by showTrackInfo and
	 * the load callbacks, and saved and restored through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The info dialog's scroll offset, captured in onSaveInstanceState and reapplied when the
	 * description is shown.
	 */
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	/**
	 * A uri for which shouldFetchMetadata returns false, so its live metadata is not requested
	 * again. It is kept across recreation.
	 */
	volatile String lastFailedUrl;
	/**
	 * The running info load. Cancelling the progress dialog or destroying the activity cancels it.
	 */
	CancelableTask loadTask;
	private Playlist playlist;
	/**
	 * Default tints, replaced by applyThemeColors. activeColor is used for the main controls and
	 * texts, inactiveColor for the shuffle and repeat indicators when they are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Mirrors the title text. Other steps compare it with the no-track string to decide whether a
	 * new title may replace it.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * serviceBound becomes true once the playback service connects. serviceBinding is true from
	 * the bind request until onStop unbinds, which keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheApi connectionHolder;
	private TextView totalTimeView;
	private int toolbarColor;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private final Handler handler = new Handler();
	/**
	 * Set on a fresh launch not coming from a notification, so the first track starts once the
	 * service and the list are both ready.
	 */
	private boolean playFirstTrack;
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Shows the service position every 1000 ms. It posts itself again only while the service is
	 * playing, so the chain ends by itself on pause or stop. A position of -1 sets -1 as progress
	 * and shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Connects the playback service. On connect it refreshes the controls, shares the playlist
	 * with the service, and starts a requested or first track if the service is free.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service. Its result can be null, which the
			// later checks allow for.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service without a list gets this one, with autoplay off, so nothing starts
				// until a track is chosen.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// A track requested by the launching intent takes priority over playing the first
				// track. Both flags are cleared so that only one track is started per launch. As in
				// refreshList, it starts only on a stopped service or one paused on another playlist.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					if (mayPlay) {
						playTrack(0);
					}
					playFirstTrack = false;
				}
			}
			// Icons are set from preferences even when no playlist or service exists yet.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};
	/**
	 * Connects the cache service, points it at its cache files, and starts one CacheSyncTask per
	 * connection.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			// The file is changed first and the second file merged in after. The sync task starts
			// only once both calls have returned.
			audioCacheService.changeCacheFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio206228_cache.dat");
			// With the cache service bound, the sync task brings each track's cache state in line
			// with its file and with the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio206228.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			connectionHolder = null;
		}
	};
	/**
	 * The track index requested by the launching intent, or -1. onCreate reads it only on a fresh
	 * launch, and it is cleared after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A colorToolbar of -1 means the toolbar theme's text color is used. If that theme attribute
	 * is missing too, activeColor keeps its previous value. inactiveColor is the theme's secondary
	 * text color derived from activeColor, or activeColor itself when there is no theme.
	 */
	private void applyThemeColors(int colorToolbar) {
		if (colorToolbar == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				int primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.activeColor = primaryColor;
				colorToolbar = primaryColor;
			}
		} else {
			this.activeColor = colorToolbar;
		}
		// The fallback for when no toolbar theme is found below, so the indicators then use the
		// same tint as the rest of the controls.
		inactiveColor = this.activeColor;
		int accentThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (accentThemeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, accentThemeResId), this.activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(this.activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.activeColor);
		}
	}

	/**
	 * Example: title "Song", album "A", artist "B" and no year give "Song (A, B)". With a uri, a
	 * space and the uri follow. Year alone gives "Song (" + year + ")" with no comma. Without a
	 * title only the uri is used. Non-empty text is wrapped in the listening_to string, and empty
	 * text is returned as it is, so callers can fall back.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;
				StringBuilder stringBuilder;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							stringBuilder = new StringBuilder();
							title = stringBuilder.append(title).append(", ").append(year).toString();
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							stringBuilder = new StringBuilder();
							title = stringBuilder.append(title).append(", ").append(year).toString();
						}
					} else if (hasYear) {
						stringBuilder = new StringBuilder();
						title = stringBuilder.append(title).append(year).toString();
					}
					title = title + ")";
				}
				// title is non-empty here, so a space always separates it from the uri.
				if (audioItem.hasUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					text = title + audioItem.uri;
				} else {
					text = title;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, new Object[] {text}) : text;
	}

	/**
	 * Before API level 23 writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
	}

	/**
	 * Sets a stub list built from the folder and the current modes as the manager's current
	 * playlist. It then asks the manager to fill it from the four resource arrays and save it. The
	 * result comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.callador.kicaumania.Audio206228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206228_PlaylistManager.class);
		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		playlistExpander.folder = "Audio206228/playlist_682254_672437_206228";
		playlistExpander.type = PlaylistType.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio206228_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206228_track_files);
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206228_track_titles);
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206228_track_descriptions);
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206228_track_types);
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206228_playlist.json");
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio206228_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Private preferences holding REPEAT_MODE and PLAYLIST_MODE, shared by getRepeatMode,
	 * getShuffleMode and their setters.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.callador.kicaumania.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reads the stored name, with OFF as the default. Enum valueOf throws on an unknown stored
	 * name. The playlist, service and OFF fallbacks are reached only when the preferences object
	 * is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode;
		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null) {
			repeatMode = RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same as getRepeatMode: the stored name with SEQUENTIAL as the default. The fallbacks apply
	 * only when there are no preferences.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode playlistMode;
		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null) {
			playlistMode = ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		} else {
			playlistMode = null;
		}
		if (playlistMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			playlistMode = ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Takes a sound type, where alarm is 4, not a menu type, where alarm is 3. Any other value
	 * throws.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True only when a service exists, this activity has a playlist, and the service holds the
	 * same list. UI updates driven by the service and seek requests depend on it.
	 */
	private boolean isPlaylistActive() {
		return (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) ? false : true;
	}

	/**
	 * The current index is set first, so even a row with no item moves the list's position. The
	 * item comes from the adapter, so recyclerView must already exist. Nothing is started when
	 * there is no item or no service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio206228.this, audioService.getClass());
			intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// If the service is not bound yet, it is bound with the same intent.
			// updateControls then runs from onServiceConnected instead.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Creates the adapter with the row layout the first time, and otherwise swaps in the current
	 * playlist. Then it restores the scroll row stored by savePosition and handles any one-shot
	 * autoplay.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206228));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// Autoplay runs only when the service is stopped, or paused on another list. Both
			// one-shot flags are cleared once a service exists, whether or not a track was
			// started. Without a service they stay set for onServiceConnected.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (!playFirstTrack) {
					return;
				} else {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
				}
				playFirstTrack = false;
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON list. A maxAgeMillis of 0 is used by onCreate when
	 * info dialog state is restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.callador.kicaumania.Audio206228.PlaylistManager.action.LOAD", null, this, Audio206228_PlaylistManager.class);
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206228_playlist.json");
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Stores the pending request and asks for confirmation. Accepting opens the system screen for
	 * this package's write-settings grant. onActivityResult then calls setAsSoundWithPermission
	 * again with the stored type and index.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.permissionRequestCode = type;
		this.permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				// Declining or cancelling clears the pending request so that a later result cannot
				// act on it.
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.callador.kicaumania"));
						// the result comes back in onActivityResult with request code 50
						startActivityForResult(intent, 50);
						return;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * The manager's current playlist must be set before the service starts, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.callador.kicaumania.Audio206228.PlaylistManager.action.SAVE", null, this, Audio206228_PlaylistManager.class);
		intent.putExtra("com.callador.kicaumania.PlaylistManager.extra.FILENAME", "Audio206228_playlist.json");
		Audio206228_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition gives -1 when no
	 * row is fully visible, and that becomes row 0. The playlist's state and current index are
	 * stored too. commit writes synchronously.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Needs mounted external storage. An invalid index shows an error, and a live item cannot be
	 * used. A ringtone, type 1, also needs telephony, while notification and alarm sounds do not.
	 * The item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if (audioItem.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				} else if (hasTelephony() || soundType != 1) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.callador.kicaumania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.callador.kicaumania.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * There are three paths. Storage permission is missing and a rationale is due, so a dialog
	 * comes first. Permission is missing, so it is requested directly. Permission is held, so the
	 * sound is set at once and the pending state cleared. A type outside 1 to 3 sets nothing but
	 * still clears it.
	 */
	private void setAsSoundWithPermission(int type, int trackIndex) {
		this.permissionRequestCode = type;
		this.permissionTrackIndex = trackIndex;
		// The menu type is used as the request code, so onRequestPermissionsResult can tell which
		// sound was asked for.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the stored code rather than type, since the dialog answers
								// after this method has returned.
								ActivityCompat.requestPermissions(Audio206228.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
								return;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// menu type 3 (alarm) maps to sound type 4
		switch (type) {
			case 1:
				setAsSound(trackIndex, 1);
				break;
			case 2:
				setAsSound(trackIndex, 2);
				break;
			case 3:
				setAsSound(trackIndex, 4);
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * Looks the view up once and keeps it. A missing view skips the text.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, and stores the enum name
	 * that getRepeatMode reads back. A null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null) {
			SharedPreferences.Editor edit = appPrefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffles the activity's list. The service's list gets the same mode, but is shuffled on its
	 * own only when there is no activity list or the two do not match. The stored name is what
	 * getShuffleMode reads.
	 */
	private void setShuffleMode(ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = playlistMode;
			if (playlistMode == ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.matches(playlist) : true)) {
				currentPlaylist.shuffle();
			}
		}
		updateShuffleIcon(playlistMode);
		SharedPreferences appPrefs = getAppPrefs();
		if (appPrefs != null) {
			SharedPreferences.Editor edit = appPrefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playlistMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Looked up once and kept.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so later no-track comparisons still see
	 * the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button constant.
	 * Dismissing by back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queuing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Drops the load references, then posts to the handler created with the activity. The dialog
	 * work therefore runs on the handler's thread even when a result callback calls this from
	 * elsewhere.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo itemResult) {
		stopTrackInfoLoading();
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcastText;
					// The progress dialog is removed before the result dialog opens.
					removeDialog(3);
					// Without stream stats the title is shown alone. Otherwise the stream
					// description is appended after a blank line, and the stats block lists
					// status, current and unique listeners, peak, maximum and bitrate, one per
					// line.
					if (itemResult == null || itemResult == ShoutcastInfo.empty()) {
						trackInfoTitle = audioItem.title;
						shoutcastText = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (itemResult.getDescription().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + itemResult.getDescription();
						} else {
							trackInfoTitle = audioItem.title;
						}
						shoutcastText = getString(itemResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(itemResult.currentListeners), Integer.valueOf(itemResult.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(itemResult.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(itemResult.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(itemResult.bitrate)});
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are cleared, so updateTrackInfoViews hides those
					// sections for this result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					resetTrackInfoViews();
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchMetadata(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Drops the references without cancelling the task.
	 */
	void stopTrackInfoLoading() {
		this.loadTask = null;
		this.trackInfoItem = null;
	}

	/**
	 * The info dialog opens scrolled to the top.
	 */
	void resetTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * When the menu item does not exist yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		}
		this.startProgressWhenReady = pending;
	}

	/**
	 * Makes the time visible again, so it does not stay hidden if stopped mid-blink. Nothing
	 * happens before the view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * False for a null uri or for the uri recorded in lastFailedUrl.
	 */
	private boolean shouldFetchMetadata(String uri) {
		return uri != null && !uri.equals(lastFailedUrl);
	}

	// Hands the reloaded playlist to the service, keeping the service's current track when both lists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				// When the service's list differs from the new one but is the same list, the
				// service's current track is carried over to the new list. A different list makes
				// the method return without handing anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the service's index when it still points at the service's current
					// item. Otherwise the item is searched in the new list, first as an item and
					// then by uri. Example: the service index is -1 but its current item's uri
					// sits at row 5 of the new list, so row 5 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets the rows show the live playing state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no list, so the new list is handed over in that
			// case too.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Pause is shown only while playing this activity's list, so exactly one of play and pause is
	 * visible once both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF shows the repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon with
	 * the active tint. ALL_TRACKS shows the repeat icon tinted active. A missing view skips the
	 * update.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * SHUFFLE only retints and keeps the current drawable. Every other mode resets the drawable
	 * and uses the inactive tint.
	 */
	private void updateShuffleIcon(ShuffleMode playlistMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
			switch (playlistMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					imageButton.setColorFilter(this.activeColor, mode);
					return;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
			}
			imageButton.setColorFilter(color, mode);
		}
	}

	/**
	 * The seek bar is looked up on each call, since onStop drops it. When this list is not active
	 * everything resets to the no-track state. Otherwise the range comes from the duration, the
	 * times are shown, the progress runnable starts if playing, and a seek listener is installed.
	 */
	private void updateControls() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService == null || !isPlaylistActive()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				this.seekBar.setMax(audioService.getDuration());

				// The service title is used only when no title is shown yet or the no-track text
				// is showing, so an error or broadcast title is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTitle());
				}
				int currentPosition = audioService.getPosition();
				String positionText = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
				// A position of -1 is shown as zero.
				if (currentPosition != -1) {
					this.seekBar.setProgress(currentPosition);
				} else {
					this.seekBar.setProgress(0);
				}
				setCurrentTime(positionText);
				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressRunnable, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only while this list is active, and
					// the time text follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isPlaylistActive()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions carry no row, so they are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the row index.
	 * onContextItemSelected decodes both. Track info is offered only for a real item, and the
	 * ringtone entry only with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// With the grant, a pending request is retried. Without it, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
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

	/**
	 * Play hands the list to the service and starts the current index, or 0 without a list.
	 * Previous and next go to the service while this list is active, and otherwise move the list's
	 * own index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, Audio206228.this, audioService.getClass());
					intent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, Audio206228.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio206228.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getPrevAction(), null, Audio206228.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getNextAction(), null, Audio206228.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						return;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no row, so the base class handles it.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// group 6 is the track info entry
		if (groupId == 6) {
			// Stores the item and opens the progress dialog. onPrepareDialog picks the item up and
			// starts the load.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.source.isLive();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Each sound type passes the write-settings check first, on API level 23 and later,
			// and then the storage permission check.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							// With no usable track text, the share message names the app instead.
							String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, appNameIndex)) : nowPlayingText;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			// Download then play. A PendingIntent for the play action carries the index, the
			// playlist id, the manager prefix, the title, and a nested PendingIntent that reloads
			// the playlist. The cache service fires it after downloading. Each PendingIntent gets
			// a fresh request code from IdGenerator, so the system does not reuse an earlier
			// matching PendingIntent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.callador.kicaumania.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.callador.kicaumania.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_MANAGER_PREFIX", Audio206228_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.callador.kicaumania.extra.TITLE", title);
						}
						Intent loadIntent = Audio206228_PlaylistManager.createLoadIntent(this, "Audio206228_playlist.json");
						playIntent.putExtra("com.callador.kicaumania.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			// Download only. Live and non-downloadable items are skipped, and without a bound
			// cache service the request goes by intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.callador.kicaumania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.callador.kicaumania.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			// Cancelling needs the bound cache service. Without one it does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the service's current track of this same
			// list.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			// Rewinds the current track to 0 and zeroes its stored progress. For any other row
			// only the stored progress is zeroed, and only with the cache service. The list is
			// redrawn only when something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached audio through the bound service, or else through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteAudio(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.callador.kicaumania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.callador.kicaumania.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		// The order matters: the controls are inflated and wired first, then the list view is set
		// up, instance state restored, launch flags read, and finally the playlist source chosen.
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio206228_activity_title);
		// The music controls are inflated into the stub. If inflation gives nothing, the stub is
		// hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own id instead of taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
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
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameIndex == -1) {
			this.appNameIndex = AppInfo.getNameId(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the info dialog contents, the last failed uri, the title and the refresh flags
		// saved by onSaveInstanceState.
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastFailedUrl = bundle.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Read on a fresh launch only, so a recreation does not play the track again.
			this.autoPlayTrack = (bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// The first track auto-starts only on a fresh launch not opened from a notification.
		this.playFirstTrack = bundle == null && !fromNotification;
		// While the manager is busy no new request is made. Its result arrives by broadcast. On a
		// fresh launch expandability is worked out here, and the spinner shows if an expansion is
		// running.
		if (Audio206228_PlaylistManager.isLoadingOrExpanding(this)) {
			if (bundle == null) {
				boolean isExpandable = Playlist.isExpandable(this, R.array.Audio206228_track_types, R.array.Audio206228_track_files);
				this.playlistExpandable = isExpandable;
				this.needRefreshAction = isExpandable;
			}
			if (Audio206228_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio206228_track_types, R.array.Audio206228_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// a restored dialog reloads at once, otherwise a cached playlist up to a day old is used
				requestPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? 86400000 : 0);
			} else {
				// A list that cannot be expanded is built directly from the resource arrays and
				// shown at once, without the manager.
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.folder = "Audio206228/playlist_682254_672437_206228";
				builder = builder.withResources(this, R.array.Audio206228_track_files, R.array.Audio206228_track_titles, R.array.Audio206228_track_descriptions, R.array.Audio206228_track_types);
				builder.type = PlaylistType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				this.playlist = builder.build();
				refreshList();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColors take colors from the toolbar theme, until onToolbarSwatchReady
		// supplies a color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is the
		// loading progress dialog. Cancelling it cancels the load and removes the dialog, so the
		// next request builds and prepares it again.
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is pinned to the toolbar with its icon, or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a deferred animation starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem findItem;
		if (this.shareMenuEnabled) {
			findItem = menu.findItem(R.id.share);
			if (findItem != null) {
				findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (findItem != null) {
					findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					findItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any info load and drops the service reference before the activity goes away.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Shuffle items leave handled false, so they change the mode and still fall through to the
		// base class.
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String nowPlayingText = "";
				// The service's title and uri are preferred. Otherwise the playlist's current item
				// is used, and the app name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTitle();
					if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
						nowPlayingText = getString(R.string.listening_to, new Object[] {trackTitle});
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + currentItem.uri;
					}
				} else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, new Object[] {AppInfo.getName(this, this.appNameIndex)});
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio206228.this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and playlist state each time the activity leaves the foreground.
		savePosition();
		// onRetainCustomNonConfigurationInstance sets this flag, and it is cleared here on each
		// pause.
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the right load for
		// trackInfoItem. With no item, the dialog is removed on the next handler pass.
		if (id != 2) {
			if (id == 3) {
				final AudioItem audioItem = this.trackInfoItem;
				if (audioItem != null) {
					// Live streams are queried over HTTP unless the uri matches lastFailedUrl, in
					// which case the dialog shows only the title.
					if (audioItem.source.isLive()) {
						if (shouldFetchMetadata(audioItem.uri)) {
							this.trackInfoItem = audioItem;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio206228TrackInfoFetchListener(this, audioItem));
							this.loadTask = metadataTask;
							metadataTask.execute(new String[] {audioItem.uri});
							return;
						}
						showTrackInfo(audioItem, ShoutcastInfo.empty());
						return;
					}
					this.trackInfoItem = audioItem;
					// The tags read from the track fill the artist, album and year rows of the dialog.
					TrackInfoCallback trackInfoListener = new Audio206228TrackInfoReadyCallback(this, audioItem);
					// Asset tracks are read from the app's assets under the playlist folder. This
					// needs a non-null playlist. If the file cannot be opened, the dialog falls
					// back to the title alone.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						this.loadTask = assetInfoTask;
						try {
							String path = audioItem.uri;
							String folder = this.playlist.folder;
							if (!(folder == null || "".equals(folder))) {
								path = folder + "/" + path;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							this.loadTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showTrackInfo(audioItem, ShoutcastInfo.empty());
									}
								});
							}
							return;
						}
					}
					// Any track that is not live and not an asset is read over HTTP from its uri.
					HttpInfoTask remoteTrackInfoTask = new HttpInfoTask(trackInfoListener);
					this.loadTask = remoteTrackInfoTask;
					remoteTrackInfoTask.execute(new String[] {audioItem.uri});
					return;
				}
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							trackInfoItem = null;
						}
					});
				}
			}
		} else {
			updateTrackInfoViews();
		}
	}

	/**
	 * Fills the info dialog's views from the trackInfo fields while the dialog is being shown.
	 */
	void updateTrackInfoViews() {
		if (this.showingTrackInfo && this.trackInfoView != null) {
			TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty or missing title shows the no-title text.
				titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
				if (artistHeading != null) {
					// Each section is hidden when its text is empty.
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted, so it runs after the view is laid out. It is restored
					// only when a description is shown.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio206228.this.trackInfoScrollY);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the shuffle and repeat entries that match the stored modes, so the menus reflect
		// preferences rather than the service.
		MenuItem findItem = menu.findItem(R.id.shuffle_mode);
		if (findItem != null) {
			SubMenu subMenu = findItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		findItem = menu.findItem(R.id.repeat_mode);
		if (findItem != null) {
			SubMenu repeatSubMenu = findItem.getSubMenu();
			if (repeatSubMenu != null) {
				int itemId;
				switch (getRepeatMode()) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				findItem = repeatSubMenu.findItem(itemId);
				if (findItem != null) {
					findItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu type passed to requestPermissions, and the track index
		// comes from the stored pending state. Other codes go to the base class.
		switch (requestCode) {
			case 1:
				// Request code 3 (alarm) maps to sound type 4, and the pending state is cleared
				// whatever the answer.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.permissionTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.permissionTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.permissionTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-built lists react. A list last expanded is expanded again, and a list last
		// saved is reloaded if the saved file is at most a day old. Any other status leaves the
		// list as it is.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus readStatus = Audio206228_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (readStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained. onPause clears the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the open dialog itself, so the restored dialog opens
		// where the user left it.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is refreshed from preferences on each start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound once per start, guarded by serviceBinding. cacheBound takes
		// bindService's return value, which is true when the bind request was accepted.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent startIntent = new Intent("com.callador.kicaumania.audio.action.START", null, Audio206228.this, AudioService.class);
			startIntent.putExtra("com.callador.kicaumania.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
			cacheBound = bindService(new Intent("com.callador.kicaumania.AudioCache.action.START", null, Audio206228.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered with the local broadcast manager, so only
		// broadcasts sent inside this app's process arrive. Each is registered only if it is not
		// already present.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callador.kicaumania.broadcast.STATE_CHANGED");
			filter.addAction("com.callador.kicaumania.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callador.kicaumania.broadcast.POSITION_CHANGED");
			filter.addAction("com.callador.kicaumania.broadcast.TRACK_CHANGED");
			filter.addAction("com.callador.kicaumania.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callador.kicaumania.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callador.kicaumania.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callador.kicaumania.Audio206228.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// The service is usually not connected yet, so this first shows the inactive state.
		// onServiceConnected refreshes the controls again.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the list unless the manager is still saving or expanding it.
		if (this.playlistExpandable && !Audio206228_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancels the sync task so its loop stops, and so onPostExecute, which checks isCancelled,
		// does not redraw.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBinding) {
			unbindService(playServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(cacheServiceConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// The cached views are dropped, and the next start looks them up again.
		this.titleView = null;
		this.seekBar = null;
		// The spinner is stopped and any deferred start is forgotten.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
		// A swatch of -1 keeps the controls' current background. The control color is applied
		// either way.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(controlColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that the base class's setup inflates.
		setContentView(R.layout.audio_main);
	}
}
