/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The current status lives in a volatile field and is
 * also mirrored to private SharedPreferences, so the static helpers can query it from any Context.
 * LOAD reads a file, may reject it as stale, and publishes the result as the static
 * currentPlaylist. EXPAND builds a new playlist from currentPlaylist and four string-array
 * resources and can chain a save. SAVE writes currentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the running loader and expander and stops the
 * service.
 */
package com.draderen.littilemixofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
	
	public static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.draderen.littilemixofflinealbums.Audio471013.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.draderen.littilemixofflinealbums.PlaylistManager.";
	/**
	 * This preferences file holds one key, "STATUS", with the name of a PlaylistStatus constant.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.draderen.littilemixofflinealbums.Audio471013.PlaylistManager";
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	public static final String PLAYLIST_MANAGER_ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_ACTION_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * This is a maximum age in milliseconds; zero or a negative value turns off the stale check in
	 * loadPlaylist.
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	

	private android.support.v4.content.LocalBroadcastManager localBroadcast;
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand and onDestroy, on the main thread, cancel the
	 * objects the worker thread is using.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any single service instance and other classes can reach it
	 * through the getter and setter; it holds the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * This reads the persisted status rather than the field, so it works without a reference to a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		// Zero disables the age check, so a file of any age loads; without this extra,
		// onHandleIntent would fall back to a one-day limit.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
			// a constant.
			result = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * commit() writes synchronously, so once this returns, getStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences p = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the latest status so receivers can tell which step failed.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);			
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);		
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;		
		// The loader is stored in a field before reading so a cancel arriving on the main thread
		// can mark it mid-read.
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.read(this, fileName);
				// A cancelled open returns null and leaves the status at LOADING; a failed one is
				// ERROR_LOADING.
				if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!this.loader.isCancelled()) {
					// Example: with now at 10,000, a timestamp of 4,000 and a limit of 5,000, the
					// age is 6,000, so the result is STALE and null. A timestamp in the future
					// gives a negative age and is also treated as stale.
					long plsFileAge = now - this.loader.timestamp;
					if (maxAgeMilliseconds > 0 && (plsFileAge < 0 || plsFileAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name, or no playlist, fails at once with ERROR_SAVING and an error
		// broadcast; nothing is written.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
			return;			
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader means a cancel during a save targets this writer rather than an
		// earlier reader.
		this.loader = new Playlist.PlaylistFile(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
			localBroadcast.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader's state is left alone; otherwise a pending or
		// running loader is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}			
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
        	if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
        		String fileName;
        		long maxAgeMilliseconds;
        		// The status is set before the file name is validated, so isLoadingOrExpanding
        		// reports true from the moment the intent is taken.
        		setStatus(PlaylistStatus.LOADING);
        		fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
        		// The default of 86,400,000 ms is 24 hours; it applies only when the extra is
        		// absent.
        		maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		if (fileName == null || "".equals(fileName)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileName, null);
        			return;
        		}

        		Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

        		// A cancel can land at any point, so this check runs after loadPlaylist returns
        		// and discards even a finished load as CANCELLED_LOADING.
        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(fileName, null);
        			return;
        		}
        		
        		if (playlist != null) {
        			if (playlist != null) {
	        			Intent intent2 = new Intent();
	        			intent2.setAction(PLAYLIST_MANAGER_ACTION_PLAYLIST_LOADED);
	        			intent2.addCategory(Intent.CATEGORY_DEFAULT);
	        			// currentPlaylist is replaced before the broadcast, so a receiver calling
	        			// getCurrentPlaylist sees the new playlist.
	        			currentPlaylist = playlist;
	        			intent2.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
	        			intent2.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
	        			localBroadcast.sendBroadcast(intent2);
        			}
        		}
        		else {
        			// This is reached for STALE, NOT_FOUND and ERROR_LOADING, since cancellation
        			// was handled above.
        			Intent intent2 = new Intent();
        			intent2.setAction(PLAYLIST_MANAGER_ACTION_PLAYLIST_NOT_LOADED);
        			intent2.addCategory(Intent.CATEGORY_DEFAULT);
        			// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        			intent2.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        			intent2.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        			localBroadcast.sendBroadcast(intent2);
        		}
        	}
        	else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
        		Playlist playlist;
        		String playlistId;
        		int filesRes, titlesRes, descriptionsRes, trackTypesRes;
        		String fileName;
        		boolean saveAfterExpanding;
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expansion works on the in-memory playlist, so a load or setCurrentPlaylist must
        		// have happened first, or this ends in ERROR_EXPANDING.
        		playlist = currentPlaylist;
        		if (playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            		return;
        		}
        		playlistId = playlist.id;
        		// The ids default to 0, and Resources.getStringArray throws NotFoundException for
        		// an id it cannot find, so callers must supply all four.
        		filesRes = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
        		titlesRes = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
        		descriptionsRes = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
        		trackTypesRes = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
        		fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
        		// A null file name still passes this test; in that case savePlaylist later reports
        		// ERROR_SAVING.
        		saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));

        		Playlist expandedPlaylist = null;

        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlist.id);
        			return;
        		}
        		else if (playlist != null) {
        			Resources res = this.getResources();
        			if (res != null) {
        				// The expander is stored in a field so onStartCommand or onDestroy can
        				// cancel it while expand runs.
        				this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        				if (this.expander != null) {
        					String[] files = res.getStringArray(filesRes);
        					String[] titles = res.getStringArray(titlesRes);
        					String[] descriptions = res.getStringArray(descriptionsRes);
        					String[] trackTypes = res.getStringArray(trackTypesRes);
        					// These settings are copied so the expanded playlist keeps the
        					// original's order, repeat, shuffle and start position.
        					this.expander.trackOrder = playlist.trackOrder;
        					this.expander.repeatMode = playlist.repeatMode;
        					this.expander.shuffleMode = playlist.shuffleMode;
        					this.expander.startPosition = playlist.startPosition;
        					expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
        				}
        			}
        		}
        		// A cancel during expand is reported as CANCELLED_EXPANDING, even if expand
        		// produced a result.
        		if (this.expander != null && this.expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
        		}
        		if (expandedPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			// AudioService receives the expanded playlist; currentPlaylist switches to it
        			// only afterwards.
        			AudioService.onPlaylistExpanded(expandedPlaylist);
        			if (expandedPlaylist != null) {
	        			Intent intentLoad = new Intent();
	        			intentLoad.setAction(PLAYLIST_MANAGER_ACTION_PLAYLIST_EXPANDED);
	        			intentLoad.addCategory(Intent.CATEGORY_DEFAULT);
	        			currentPlaylist = expandedPlaylist;
	        			intentLoad.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        			localBroadcast.sendBroadcast(intentLoad);
        			}
        			// The chained save sets SAVING, then SAVED or ERROR_SAVING, and sends its own
        			// broadcast after the EXPANDED one.
        			if (saveAfterExpanding) {
        				savePlaylist(expandedPlaylist, fileName);
        			}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
        	}
        	else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
        		Playlist playlist;
        		String fileName;
        		// This saves whatever currentPlaylist holds at this moment, which may be the
        		// result of an earlier expand.
        		setStatus(PlaylistStatus.SAVING);
        		playlist = currentPlaylist;
        		fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
        		savePlaylist(playlist, fileName);
        	}
        	else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
        		// service gets cancelled in onStartCommand()
        	}
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel runs here on the main thread because the worker may be busy with another
			// intent and would not reach a queued CANCEL in time.
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}				
				// stopSelf ends the service, which leads to onDestroy and its own cancel checks.
				stopSelf();
			}			
		}
		// The intent is still passed to IntentService's queue; if onHandleIntent receives CANCEL,
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
