/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Each step records a PlaylistStatus both in memory and in SharedPreferences.
 * That lets other components poll progress through the static readStatus helpers even when no
 * service instance exists. Outcomes go out as local broadcasts. The loaded or expanded playlist is
 * kept in a static field shared across the process, so ACTION_EXPAND and ACTION_SAVE need an
 * earlier successful ACTION_LOAD or a setCurrentPlaylist call. ACTION_CANCEL acts in
 * onStartCommand on the main thread, so it can stop a job the worker is already running.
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

public class Audio472457_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.draderen.littilemixofflinealbums.Audio472457.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Extras use their own prefix, which differs from ACTION_PREFIX, so senders must use these
	 * constants rather than building keys by hand.
	 */
	public static final String EXTRA_PREFIX = "com.draderen.littilemixofflinealbums.PlaylistManager.extra.";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.draderen.littilemixofflinealbums.Audio472457.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * 86,400,000 ms. This is the maximum age used when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS extra.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so the playlist outlives the service instance, which an IntentService destroys once
	 * its queue empties. Other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it. It holds a reader during a load and a writer during a save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and checked by the LOAD and EXPAND handlers.
	 */
	private volatile boolean cancelled; // Cancel request flag
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status. broadcastError reads it for EXTRA_STATUS, and
	 * onDestroy reads it to decide whether the loader may be marked cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns null when the file is missing or unreadable, when the playlist is older than
	 * maxAgeMillis, or when the read was cancelled or failed. A cancelled read leaves the status
	 * as the caller set it; a failed one is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try
			{
				// The time is taken before the read, so time spent reading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled()) {
					long age = now - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before now,
					// age exceeds the limit and the result is STALE with a null return. A
					// timestamp in the future gives a negative age and is also STALE, unless
					// maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Reads the persisted value, so it works from any context while the service is stopped. A
	 * missing key gives UNKNOWN. A stored string that names no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Like isSavingOrExpanding and isExpanding, this reflects only the last status committed to
	 * preferences by setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. A successful write returns early, so the error path runs only on rejection or
	 * IOException. The status is SAVING during the write, which stops onDestroy from marking this
	 * writer cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Uses commit rather than apply, so the new value is on disk before a caller of readStatus
	 * checks it. The blocking write happens on whichever thread calls this, usually the worker.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * EXTRA_STATUS carries the current in-memory status, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so none may be sent before onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// While saving, loader is a writer, and a write in progress is left unflagged. Any running
		// expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means one day. createLoadIntent sends 0 to disable the age
				// check.
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename,
						maxAgeMillis);
					// Any of the three cancel signals overrides the status loadPlaylist set and
					// reports CANCELLED_LOADING through the error broadcast instead.
					if (!cancelled &&
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
					{
						if (loadedPlaylist != null) {
							// Playlist has been loaded successfully
							
							if (loadedPlaylist != null) {
								Intent bi = new Intent();
								bi.setAction(BROADCAST_PLAYLIST_LOADED);
								bi.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only by a successful, uncancelled
								// load. A failed load leaves the previous playlist in place.
								currentPlaylist = loadedPlaylist;
								bi.putExtra(EXTRA_FILENAME, filename);
								bi.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
								broadcastManager.sendBroadcast(bi);
							}
						} else {
							// Unable to load the playlist
							
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why the load failed: STALE, NOT_FOUND or
							// ERROR_LOADING.
							bi.putExtra(EXTRA_STATUS, status.name());
							if (filename != null) {
								bi.putExtra(EXTRA_FILENAME, filename);
							}
							broadcastManager.sendBroadcast(bi);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist;
				// Expansion builds on the playlist from an earlier load, so without one it fails
				// at once with ERROR_EXPANDING.
				if (currentPlaylist == null) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = currentPlaylist.id;
					// Missing ids default to 0, which is not a valid resource id. getStringArray
					// would then throw Resources.NotFoundException, so senders must supply all
					// four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					// A cancel that arrived before this intent was handled stops here, before any
					// expander is created or resource read.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] titles = resources
									.getStringArray(titlesResId);
								String[] descriptions = resources
									.getStringArray(descriptionsResId);
								String[] files = resources
									.getStringArray(filesResId);
								String[] trackTypeStrs = resources
									.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's source,
								// properties, tracks and extra tracks, then expand adds the
								// entries from the resource arrays.
								expander.source = currentPlaylist.source;
								expander.properties = currentPlaylist.properties;
								expander.tracks = currentPlaylist.tracks;
								expander.extraTracks = currentPlaylist.extraTracks;
								expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypeStrs).getPlaylist();
							} else {
								expandedPlaylist = null;
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancel that lands while
					// expand runs discards whatever it returned.
					if (expander != null && expander.isCancelled()) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast a message to interested parties
						if (expandedPlaylist != null) {
							Intent pi = new Intent();
							pi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							pi.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one only after
							// AudioService has received it, and before receivers of the broadcast
							// query it.
							currentPlaylist = expandedPlaylist;
							pi.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(pi);
						}
						
						// Saving runs after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. It also reports ERROR_SAVING if no playlist has
				// been loaded yet.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
}
