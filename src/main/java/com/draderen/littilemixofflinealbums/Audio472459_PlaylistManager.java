/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status kept in SharedPreferences. A LOAD
 * reads a file through Playlist.PlaylistFile and caches the result in the static lastPlaylist. An
 * EXPAND builds a new list from that cached playlist plus four string-array resources, and may
 * then save it. A SAVE writes whatever lastPlaylist holds, so EXPAND and SAVE depend on an earlier
 * LOAD, EXPAND or setCurrentPlaylist call. CANCEL is caught on the main thread in onStartCommand,
 * so it can flag the work in progress instead of waiting in the queue behind it.
 */
package com.draderen.littilemixofflinealbums;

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
 * An {@link IntentService} subclass for handling playlist operations
 * (load, expand, save).
 */
public class Audio472459_PlaylistManager extends IntentService {

	///// CONSTANTS
	private static final String ACTION_PREFIX = "com.example.littilemixofflinealbums.Audio472459.PlaylistManager.";
	/**
	 * Action strings for the intents this service accepts; onHandleIntent dispatches on them and
	 * onStartCommand checks for CANCEL.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

// @formatter:off
	private static final String BROADCAST_PLAYLIST_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED       = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use a prefix that differs from ACTION_PREFIX, and receivers must use these exact keys
	 * to read the filename, playlist id and status from the broadcasts.
	 */
	private static final String EXTRA_PREFIX = "com.example.littilemixofflinealbums.PlaylistManager.";
	private static final String EXTRA_FILENAME                    = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Read by LOAD. When the extra is absent onHandleIntent uses one day (86400000 ms), and a
	 * value of 0 turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "extra.PLAYLIST_ID";	
	private static final String EXTRA_STATUS                      = EXTRA_PREFIX + "extra.STATUS";	
// @formatter:on

	private static final String PREFS_NAME = "com.example.littilemixofflinealbums.Audio472459.PlaylistManager";
	/**
	 * Single key holding the PlaylistStatus name; setStatus writes it and getStatus reads it from
	 * any component.
	 */
	private static final String STATUS_PREFS_KEY = "STATUS";

	///// MEMBERS
	/// Public
	// None

	/// Private
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Both workers are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so it survives from one service instance to the next, since an IntentService stops
	 * once its queue drains; EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist; // last loaded or expanded list

	/**
	 * Mirrors the persisted status, so broadcasts can attach its name without reading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by CANCEL and never cleared, so every LOAD or EXPAND still queued on this instance
	 * afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	//// INTENT CREATION HELPERS

	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		// A max age of 0 skips the staleness check in loadPlaylist, so files loaded through this
		// helper are used whatever their timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	//// LIFECYCLE METHODS

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the writer created by savePlaylist, so it is left unmarked
		// here and only a load gets cancelled.
		if (status!= PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while
		// onHandleIntent is still busy with earlier work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel what we're working on, but make sure we flag further actions as 'cancelled'
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filePath != null && !"".equals(filePath)) {
					// Cancellation, whether from the flag or from either worker, takes precedence
					// over a loaded playlist and gives CANCELLED_LOADING plus an error broadcast.
					Playlist playlist = loadPlaylist(filePath, maxAge);
					// Fail if we got (forcibly) CANCELLED
					if (cancelled
							|| ((loader != null && (loader.isCancelled())) || (expander != null && (expander
									.isCancelled())))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist; // cache for later
														// reference
							loaded.putExtra(EXTRA_FILENAME, filePath);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(loaded);
						}
					} else {
						// A null playlist here means loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING, and that status name goes with the broadcast so receivers
						// can tell the cases apart.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filePath);
						localBroadcastManager.sendBroadcast(notLoaded);
					}
				} else {
					// A null or empty path fails without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the cached playlist, so without a prior load or
				// setCurrentPlaylist it ends with ERROR_EXPANDING.
				final Playlist playlist = lastPlaylist;
				if (playlist != null) {
					final String srcListId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath = intent.getStringExtra(EXTRA_FILENAME);
					Playlist expandedList = null;
					// Only an empty path turns saving off here; savePlaylist separately rejects a
					// null path.
					boolean saveIt = !"".equals(filePath)
							? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							: false;
					// A pending CANCEL stops expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts with the source list's id and source and copies
							// its title, description, image and author before expand receives the
							// four parallel string arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
							if (expander != null) {
								final String[] mediaUrls = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expandedList = expander.expand(mediaUrls, titles, descriptions,
										trackTypes).getPlaylist();
							}
						}
					}
					// A cancel during expand wins over any result, and the error carries the
					// source list's id.
					if (expander != null && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcListId);
					} else if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new list before the broadcast, and
						// lastPlaylist is replaced so that a later SAVE writes the expanded list.
						AudioService.onPlaylistExpanded(expandedList);
						if (expandedList != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedList; // cache for later
															// reference
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
							localBroadcastManager.sendBroadcast(expanded);
						}
						// Saving runs inline on the worker thread, so its SAVED or error broadcast
						// always follows EXPANDED.
						if (saveIt) {
							savePlaylist(expandedList, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcListId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With nothing cached, savePlaylist reports ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// HANDLED IN onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filePath, long maxAge) {
		Playlist list = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// now is taken before the read, so age is measured from when the read started.
				// Example: with maxAge 86400000, a timestamp 90000000 ms old gives STALE, and so
				// does a timestamp in the future, which makes age negative.
				long now = System.currentTimeMillis();
				loader.read(this, filePath);
				// Fail if we got (forcibly) cancelled
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					if (maxAge > 0L && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh list reaches AudioService; stale, missing or failed reads
						// return null.
						AudioService.onPlaylistLoaded(list);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before its superclass IOException, so a missing file gets NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	private void savePlaylist(Playlist playlist, String filePath) {
		boolean success = false;
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			try {
				setStatus(PlaylistStatus.SAVING);
				// Replacing loader with the writer is what lets onDestroy skip it while the status
				// is SAVING.
				loader = new Playlist.PlaylistFile(playlist);
				if (loader != null) {
					loader.write(this, filePath);
					success = true;
					setStatus(PlaylistStatus.SAVED);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Bad arguments and IO failures both end here with ERROR_SAVING and an error broadcast
		// carrying the path.
		if (success) {
			Intent saved = new Intent();
			saved.setAction(BROADCAST_PLAYLIST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_FILENAME, filePath);
			localBroadcastManager.sendBroadcast(saved);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}

	///// MANAGE STATUS

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY, newStatus.name());
				// commit writes synchronously, so a getStatus call made after the following
				// broadcast sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing is stored yet; valueOf would throw IllegalArgumentException
		// if the stored text were not a PlaylistStatus name.
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so the answer can come from an instance that has
	 * already been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String sourceId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name always goes with the error, so receivers can tell cancel, load,
		// expand and save failures apart.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (sourceId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, sourceId);
		}
		localBroadcastManager.sendBroadcast(error);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Shares the static cache with other components, and setCurrentPlaylist lets them seed the
	 * list that EXPAND and SAVE will use.
	 */
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist list) {
		lastPlaylist = list;
	}
}
