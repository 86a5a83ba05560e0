/*
 * Runs a started and bound Android service that keeps an AudioCacheMap of audio uris to local
 * files for the active cache file and hands the long work to other services: FileDownloader
 * fetches audio, AudioCacheSaver and AudioCacheLoader write and read cache files, and
 * AudioCacheUpdater records a download in a cache file that is not active. Four inner receivers
 * take those services' local broadcasts, update the map, the pending uri set and the active
 * download count, and pass results on as this service's own BROADCAST_* intents. A download raises
 * activeCount and puts the service in the foreground, and each path that ends it lowers the count;
 * at zero decrementActive saves unsaved changes and leaves the foreground. The savingFile and
 * loadingFile names each allow only one saver or loader request per file name at a time, and the
 * static caches map keeps every map by file name so it can be switched back to or merged later.
 */
package com.draderen.littilemixofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi
{
	/**
	 * Handles FileDownloader broadcasts. Each branch acts only when the uri is non-empty and
	 * either the download was started for the active cache file or the active map already tracks
	 * the uri, so broadcasts for downloads started under another cache file are mostly ignored
	 * here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// True when the downloader was started while the same cache file was active;
			// startDownload and cancelDownload put currentFile into this extra. It is false when a
			// file switch happened after the request, or when the extra is missing.
			boolean isCurrentMap = (cacheFileName != null && cacheFileName.equals(currentFile));

			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentMap || cache.isTracked(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The uri is marked pending here as well, so a download reported for the
						// active file is counted off by decrementActive once it finishes, cancels
						// or fails, even when startDownload did not mark it.
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						markPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
				    if (isCurrentMap || cache.isTracked(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						// Finished is set before the status, so the status listener's
						// STATUS_CHANGE broadcast already sees the item as finished.
						cache.setFinished(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// When autoplay was asked for, the PendingIntent passed through the
						// downloader is fired now that the file is on disk; a cancelled
						// PendingIntent is ignored.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent i = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							try
							{
								if (i != null) i.send();
							}
							catch (PendingIntent.CanceledException e) {}
						}

						// The count is only given back for a download that was counted: one for
						// the active file, or one still in pendingFiles. isPending must be read
						// before clearPending removes the uri, or the decrement would be skipped
						// and the service would stay in the foreground.
						boolean shouldDecrement = isCurrentMap || isPending(fromUri); // check before clearing
						clearPending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (shouldDecrement) decrementActive();
					}

					// A download requested under another cache file still has to reach that file,
					// so AudioCacheUpdater is asked to record the path there. startUpdater returns
					// at once when the cache file name, uri or path is empty.
					if (!isCurrentMap)
					{
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						startUpdater(cacheFileName, fromUri, toPath, intent);
					}

				}
				return;
			}

			if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentMap || cache.isTracked(fromUri))
					{
						// Both sizes default to 0 when missing and are narrowed to int for the
						// progress bar. For example, 250000 of 1000000 bytes shows the bar a
						// quarter full, and the notification text is the file name of the target
						// path.
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String title = (toPath != null) ? fileNameOf(toPath) : "";
						Notification n = getNotificationBuilder().setContentText(title).setProgress((int) totalBytes, (int) progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
				return;
			}

            // Read once for the two remaining branches, which both need the source uri.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
			{
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentMap || cache.isTracked(fromUri))
					{
                    	cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						// As in the downloaded branch, the count is given back only for a download
						// that was counted, and the pending mark is removed first so a later
						// broadcast for the same uri does not decrement again.
						if (isCurrentMap || isPending(fromUri))
						{
							clearPending(fromUri);
							decrementActive();
						}
					}
				}
				return;
			}

			if (DOWNLOADER_BROADCAST_ERROR.equals(action))
			{
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentMap || cache.isTracked(fromUri))
					{
                    	cache.setStatus(fromUri, CacheItem.Status.ERROR);

						// A non-empty downloader message goes out under EXTRA_FILE, while
						// broadcastErrorMessage uses EXTRA_ERROR_MESSAGE for the text, so
						// listeners read the two error forms from different extras.
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0)
						{
							// The message is passed on as the file extra
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_FILE, message);
							broadcastManager.sendBroadcast(errorIntent);
						}
                    	else
                        	broadcastGenericError();
						if (isCurrentMap || isPending(fromUri))
						{
							clearPending(fromUri);
							decrementActive();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Only a broadcast for the file named in savingFile is acted
	 * on, so results from an older save are ignored. Each outcome clears savingFile so the next
	 * startSaver for that name is not skipped, then starts any file waiting in queuedFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (SAVER_BROADCAST_SAVED.equals(action))
			{
				String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				if (saveFile != null && saveFile.equals(savingFile))
				{
					// Only a successful save moves lastSaveTime, which makes hasUnsavedChanges
					// false until the status listener records a newer change; cancelled and failed
					// saves leave the changes counted as unsaved.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(saveFile);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
				return;
			}

			if (SAVER_BROADCAST_CANCELLED.equals(action))
			{
				String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				if (saveFile != null && saveFile.equals(savingFile))
				{
					broadcastCancelled(saveFile);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
				return;
			}

			if (SAVER_BROADCAST_ERROR.equals(action))
			{
				String saveFile = intent.getStringExtra(EXTRA_FILENAME);
				if (saveFile != null && saveFile.equals(savingFile))
				{
					broadcastGenericError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A load made for mergeCache is folded into the active map;
	 * otherwise a load matters only if its file is still the active one or the one named in
	 * loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (LOADER_BROADCAST_LOADED.equals(action))
			{
				String loadFile = intent.getStringExtra(EXTRA_FILENAME);
				if (loadFile != null && loadFile.length() > 0)
				{
					boolean merging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (merging)
					{
						// mergeAndDelete returns false when the file is the active one or no map
						// is registered under its name; then nothing is broadcast and loadingFile
						// is left as it is.
						boolean ok = mergeAndDelete(loadFile);
						if (ok)
						{
                            lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadFile);
						}
                    }
					else if (loadFile.equals(currentFile))
                    {
						// switchCache with merge set folds the entries of the current active map
						// into the map now registered under the file name, when the two are
						// different objects, and makes that map active. This keeps statuses
						// recorded while the load ran.
						switchCache(loadFile, true);
						if (loadFile.equals(queuedFile)) queuedFile = "";
						lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadFile);
                        loadingFile = "";
                    }
					else if (loadFile.equals(loadingFile))
					{
						// Another file's map stays registered for a later switch.
						broadcastLoaded(loadFile);
						loadingFile = "";
					}
				}
				return;
			}

			// Cancellation only matters for the file named in loadingFile; clearing the name lets
			// a later startLoader request the same file again.
			if (LOADER_BROADCAST_CANCELLED.equals(action))
			{
				String loadFile = intent.getStringExtra(EXTRA_FILENAME);
				if (loadFile != null && loadFile.equals(loadingFile))
				{
					broadcastCancelled(loadFile);
					loadingFile = "";
				}
				return;
			}

			if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
			{
				String loadFile = intent.getStringExtra(EXTRA_FILENAME);
				boolean merging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		        // A merge source that cannot be found is remembered in preferences, so mergeCache
		        // skips that file from then on.
		        if (merging)
			        markNotFound(AudioCacheService.this, loadFile);
		        else if (loadFile != null && loadFile.equals(loadingFile))
                {
			        broadcastGenericError();
			        loadingFile = "";
                }
				return;
			}

			// Load errors during a merge are dropped without any broadcast; only a failed load of
			// the file in loadingFile is reported as a generic error.
			if (LOADER_BROADCAST_ERROR.equals(action))
			{
				String loadFile = intent.getStringExtra(EXTRA_FILENAME);
				boolean merging = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (!merging && loadFile != null && loadFile.equals(loadingFile))
				{
					broadcastGenericError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results, which follow a download that finished for a cache file
	 * other than the active one. The key is the source uri and EXTRA_PATH the downloaded file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (UPDATER_BROADCAST_SAVED.equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					String toPath = intent.getStringExtra(EXTRA_PATH);
					// The updater broadcast is read for the same autoplay extras that startUpdater
					// copied from the downloader broadcast, so playback can start once the path is
					// stored.
					if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
					{
						PendingIntent i = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						try
						{
							if (i != null) i.send();
						}
						catch (PendingIntent.CanceledException e) {}
					}
					// The downloaded broadcast is sent either way; only a uri still marked pending
					// also gives back its active count.
					if (isPending(key))
					{
						clearPending(key);
						broadcastDownloaded(key, toPath);
						decrementActive();
					}
					else
					{
						broadcastDownloaded(key, toPath);
					}
				}
				return;
			}

			if (UPDATER_BROADCAST_CANCELLED.equals(action))
			{
				// Do not broadcast cancellations up from the cache
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					// A cancelled or failed update only settles the active count for a pending
					// uri, so the service can leave the foreground.
					if (isPending(key))
					{
						clearPending(key);
						decrementActive();
					}
				}
				return;
			}

			if (UPDATER_BROADCAST_ERROR.equals(action))
			{
				// Do not broadcast errors up from the cache
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						clearPending(key);
						decrementActive();
					}
				}
			}
		}
	}

	// Receivers

	private	FileDownloaderReceiver	downloaderReceiver;
	/**
	 * Each receiver is created and registered in onCreate and unregistered and nulled in
	 * onDestroy, so the null checks there register each one only once.
	 */
	private	AudioCacheSaverReceiver	saverReceiver;
	private	AudioCacheLoaderReceiver loaderReceiver;
	private	AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Broadcasts this service sends through the local broadcast manager, all with the default
	 * category.
	 */
	static final	String	BROADCAST_SAVED		            = "com.draderen.littilemixofflinealbums.AudioCache.broadcast.SAVED";
	static final	String	BROADCAST_LOADED		        = "com.draderen.littilemixofflinealbums.AudioCache.broadcast.LOADED";
	static final	String	BROADCAST_STATUS_CHANGE			= "com.draderen.littilemixofflinealbums.AudioCache.broadcast.STATUS_CHANGE";
	static final	String	BROADCAST_DOWNLOADING			= "com.draderen.littilemixofflinealbums.AudioCache.broadcast.DOWNLOADING";
	static final	String	BROADCAST_DOWNLOADED			= "com.draderen.littilemixofflinealbums.AudioCache.broadcast.DOWNLOADED";
	static final	String	BROADCAST_CANCELLED             = "com.draderen.littilemixofflinealbums.AudioCache.broadcast.CANCELLED";
	static final	String	BROADCAST_DELETED				= "com.draderen.littilemixofflinealbums.AudioCache.broadcast.DELETED";
	static final	String	BROADCAST_ALREADY_IN_CACHE		= "com.draderen.littilemixofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final	String	BROADCAST_ERROR                 = "com.draderen.littilemixofflinealbums.AudioCache.broadcast.ERROR";
	
	/**
	 * Extra keys shared with the helper services; a value written by this service is read back
	 * under the same key from their broadcasts.
	 */
	static final	String	EXTRA_FILENAME                  = "com.draderen.littilemixofflinealbums.extra.FILENAME";
	static final	String	EXTRA_MERGE_AND_DELETE          = "com.draderen.littilemixofflinealbums.extra.MERGE_AND_DELETE";
	static final	String	EXTRA_ONLY_IF_CHANGED           = "com.draderen.littilemixofflinealbums.extra.ONLY_IF_CHANGED";
	static final	String	EXTRA_STATUS					= "com.draderen.littilemixofflinealbums.extra.STATUS";
	private static final	String	EXTRA_FILE				= "com.draderen.littilemixofflinealbums.extra.FILE";
	private static final	String	EXTRA_FROM_URI			= "com.draderen.littilemixofflinealbums.extra.FROM_URI";
	private static final	String	EXTRA_TO_PATH			= "com.draderen.littilemixofflinealbums.extra.TO_PATH";
	private static final	String	EXTRA_AUTOPLAY          = "com.draderen.littilemixofflinealbums.extra.AUTOPLAY";
	private static final	String	EXTRA_AUTOPLAY_INTENT   = "com.draderen.littilemixofflinealbums.extra.AUTOPLAY_INTENT";
	private static final	String	EXTRA_ERROR_MESSAGE		= "com.draderen.littilemixofflinealbums.extra.ERROR_MESSAGE";
	private static final	String	EXTRA_AUDIO_CACHE_FILENAME		= "com.draderen.littilemixofflinealbums.extra.AUDIO_CACHE_FILENAME";
	private static final	String	EXTRA_KEY				= "com.draderen.littilemixofflinealbums.extra.KEY";
	private static final	String	EXTRA_PATH				= "com.draderen.littilemixofflinealbums.extra.PATH";
	private static final	String	EXTRA_PROGRESS_BYTES	= "com.draderen.littilemixofflinealbums.extra.PROGRESS_BYTES";
	private static final	String	EXTRA_TOTAL_BYTES		= "com.draderen.littilemixofflinealbums.extra.TOTAL_BYTES";
	private static final	String	EXTRA_ACCEPT_HEADER		= "com.draderen.littilemixofflinealbums.extra.ACCEPT_HEADER";
	private static final	String	EXTRA_TIMESTAMP			= "com.draderen.littilemixofflinealbums.extra.TIMESTAMP";
	private static final	String	EXTRA_OVERWRITE			= "com.draderen.littilemixofflinealbums.extra.OVERWRITE";
	private static final	String	EXTRA_UNACCEPTABLE_MIME_TYPES	= "com.draderen.littilemixofflinealbums.extra.UNACCEPTABLE_MIME_TYPES";
	
	/**
	 * Commands accepted by onStartCommand.
	 */
	static final	String	ACTION_START			= "com.draderen.littilemixofflinealbums.AudioCache.action.START";
	static final	String	ACTION_SAVE_CACHE		= "com.draderen.littilemixofflinealbums.AudioCache.action.SAVE_CACHE";
	static final	String	ACTION_LOAD_CACHE		= "com.draderen.littilemixofflinealbums.AudioCache.action.LOAD_CACHE";
	static final	String	ACTION_SET_ITEM			= "com.draderen.littilemixofflinealbums.AudioCache.action.SET_ITEM";
	static final	String	ACTION_DOWNLOAD			= "com.draderen.littilemixofflinealbums.AudioCache.action.DOWNLOAD";
	static final	String	ACTION_DELETE			= "com.draderen.littilemixofflinealbums.AudioCache.action.DELETE";

	/**
	 * Actions and broadcasts of the helper services; the receivers' filters in onCreate list the
	 * broadcast actions.
	 */
	private static final	String	DOWNLOADER_ACTION_CANCEL			= "com.draderen.littilemixofflinealbums.FileDownloader.action.CANCEL";
	private static final	String	DOWNLOADER_BROADCAST_DOWNLOADED		= "com.draderen.littilemixofflinealbums.FileDownloader.broadcast.DOWNLOADED";
	private static final	String	DOWNLOADER_BROADCAST_DOWNLOADING	= "com.draderen.littilemixofflinealbums.FileDownloader.broadcast.DOWNLOADING";
	private static final	String	DOWNLOADER_BROADCAST_PROGRESS		= "com.draderen.littilemixofflinealbums.FileDownloader.broadcast.PROGRESS";
	private static final	String	DOWNLOADER_BROADCAST_CANCELLED		= "com.draderen.littilemixofflinealbums.FileDownloader.broadcast.CANCELLED";
	private static final	String	DOWNLOADER_BROADCAST_ERROR			= "com.draderen.littilemixofflinealbums.FileDownloader.broadcast.ERROR";

	private static final	String	SAVER_BROADCAST_SAVED				= "com.draderen.littilemixofflinealbums.AudioCacheSaver.broadcast.SAVED";
	private static final	String	SAVER_BROADCAST_CANCELLED			= "com.draderen.littilemixofflinealbums.AudioCacheSaver.broadcast.CANCELLED";
	private static final	String	SAVER_BROADCAST_ERROR				= "com.draderen.littilemixofflinealbums.AudioCacheSaver.broadcast.ERROR";

	private static final	String	LOADER_BROADCAST_LOADED				= "com.draderen.littilemixofflinealbums.AudioCacheLoader.broadcast.LOADED";
	private static final	String	LOADER_BROADCAST_FILE_NOT_FOUND		= "com.draderen.littilemixofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final	String	LOADER_BROADCAST_CANCELLED			= "com.draderen.littilemixofflinealbums.AudioCacheLoader.broadcast.CANCELLED";
	private static final	String	LOADER_BROADCAST_ERROR				= "com.draderen.littilemixofflinealbums.AudioCacheLoader.broadcast.ERROR";

	private static final	String	UPDATER_ACTION_SET_DOWNLOADED		= "com.draderen.littilemixofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final	String	UPDATER_BROADCAST_SAVED				= "com.draderen.littilemixofflinealbums.AudioCacheUpdater.broadcast.SAVED";
	private static final	String	UPDATER_BROADCAST_CANCELLED			= "com.draderen.littilemixofflinealbums.AudioCacheUpdater.broadcast.CANCELLED";
	private static final	String	UPDATER_BROADCAST_ERROR				= "com.draderen.littilemixofflinealbums.AudioCacheUpdater.broadcast.ERROR";

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns a binder that wraps this service, so bound clients call the CacheApi methods
		// directly on it.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind instead of onBind when clients bind
		// again after all have unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O a notification must name a channel. The "audio_cache" channel is created
		// with low importance and no badge, lights, vibration or lock-screen content, and
		// getNotificationBuilder uses the same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already built a map, so a new one is only made when the field is
		// null or holds the shared defaultCache object.
		if (cache == null || cache == AudioCacheMap.defaultCache) cache = new AudioCacheMap(mapListener);
		cache.statusListener = cacheStatusListener;

		// Register for downloader broadcasts
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			// The new receiver is never null at this point, so registration always happens once
			// the filter is built.
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Register for cache saver broadcasts
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// savingFile starts empty so startSaver's comparison never matches a null name.
				savingFile = "";
			}
		}

		// Register for cache loader broadcasts
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
    			broadcastManager.registerReceiver(loaderReceiver, filter);
				// loadingFile starts empty for the same reason in startLoader.
				loadingFile = "";
			}
		}

		// Register for cache updater broadcasts
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			filter.addAction(UPDATER_BROADCAST_CANCELLED);
			filter.addAction(UPDATER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Unregister downloader broadcasts
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Unregister cache saver broadcasts
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile before saveIfChanged below means startSaver will not skip the
			// final save because an earlier save of the same file is still in progress.
			savingFile = "";
		}

		// Unregister cache loader broadcasts
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		// Unregister cache updater broadcasts
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after the receivers are gone, so the saver's answer to this save is no longer
		// received here. The map stays reachable through the static caches, where startSaver
		// registers it.
		saveIfChanged(); // Save unsaved changes
		if (cache != null)
		{
			cache.statusListener = null;
			cache.removalListener = null;
		}
		// Listeners are detached before the map is dropped, so a map kept in the static caches
		// does not call back into this destroyed instance.
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		// A start command only creates the service if needed; the receivers are already registered
		// in onCreate.
		if (action.equals(ACTION_START))
		{
			// Nothing to do beyond starting the service
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty file name falls back to the active cache file. If both are empty,
			// saveCache does nothing because startSaver rejects empty names.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With EXTRA_ONLY_IF_CHANGED set, the save only runs when a status change is newer
			// than the last successful save.
			if (!onlyIfChanged || hasUnsavedChanges())
				saveCache(fileName);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			startLoader(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// Not handled
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(uri);
		}
		// START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
		// new start commands arrive.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Asks AudioCacheLoader to load another cache file for merging into the active map. The result
	 * arrives in the loader receiver's merging branch, which calls mergeAndDelete.
	 */
	public void mergeCache(String cacheFile)
	{
		if (cacheFile.length() > 0)
		{
			boolean notFound = false;
			if (cacheFile.length() > 0)
			{
				SharedPreferences sp = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
				if (sp != null)
					notFound = sp.getBoolean("notfound_" + cacheFile, false);
			}
			if (!notFound && !cacheFile.equals(currentFile))
			{
				Intent loadCache = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loadCache.putExtra(EXTRA_FILENAME, cacheFile);
				loadCache.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(loadCache);
			}
		}
	}

	public boolean download(String uri)
    {
        // Same as startDownload with no overwrite and no autoplay.
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns false when there is no map, the uri is empty or the map does not contain it.
     * Otherwise it returns true right away, even though deletion of an existing file only finishes
     * later on the task's callback.
     */
    public boolean deleteCache(final String uri)
    {
        // a background task deletes the downloaded cache file
        // and sends a broadcast with uri when done
        if (cache == null || uri == null || uri.length() <= 0) return false;

        if (cache.contains(uri))
        {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0)
            {
                File f = new File(path);
                if (f.exists())
                {
                    // The callback resets the item to READY and unfinished only after the file is
                    // really gone; a failed delete keeps the item as it was and sends an error
                    // with the path.
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleteFinished(boolean success)
                        {
                            if (success)
                            {
                                cache.setFinished(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else
                            {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    new FileDeleteTask(callback).execute(path);
                    return true;
                }
                // No file was on disk, so the item is reset at once and no deleted broadcast is
                // sent.
                cache.setFinished(uri, false);
                cache.setStatus(uri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }
	public void cancelDownload(String uri)
    {
		if (cache == null || uri == null || uri.length() <= 0) return;
		CacheItem.Status status = cache.getStatus(uri);
		// Only a queued or running download is cancelled. The downloader answers with
		// DOWNLOADER_BROADCAST_CANCELLED, which resets the status and gives back the active count.
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
		{
			Intent cancelDownload = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
			cancelDownload.putExtra(EXTRA_FROM_URI, uri);
			cancelDownload.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			cancelDownload.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
			startService(cancelDownload);
		}
	}
	//-------------------------------------------------------------------------------------------------------------

	void broadcastSaved(String fileName)
	{
		// We've saved this cache
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String fileName)
	{
		// We've loaded this cache
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Forwards to the active map; the map's status listener then records the change time and
	 * broadcasts the new status.
	 */
	public void setStatus(String uri, CacheItem.Status status)
	{
		if (cache != null)
			cache.setStatus(uri, status);
	}

	/**
	 * Makes cacheFile the active cache file. An empty name or the file that is already active
	 * changes nothing.
	 */
	public void selectFile(final String cacheFile)
	{
		if (cacheFile.length() > 0)
		{
			boolean merge = true;
			if (cache != null)
			{
				if (cacheFile.equals(currentFile))
					return;
				if (currentFile != null && currentFile.length() > 0)
				{
					// The outgoing map is kept under its name and saved, and merge is turned off
					// so its entries do not leak into the next file's map. With no active file
					// yet, merge stays on and entries gathered before any file was selected move
					// into the selected map.
					putCache(currentFile, cache);
					saveCache(currentFile);
					merge = false;
				}
			}
			switchCache(cacheFile, merge);
		}
	}

	private void saveCache(String fileName)
	{
		// Saves the active map under the given name, whatever file is active.
		startSaver(fileName, cache);
	}

	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFile, cache);
		}
	}

	private void startSaver(String fileName, AudioCacheMap map)
	{
		// A request for the file already being saved is skipped, so a burst of saves of one file
		// starts one saver until its broadcast clears savingFile. The map is registered in caches
		// under the name before the saver starts.
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFile))
		{
			Intent saveCache = new Intent(this, AudioCacheSaver.class);
			putCache(fileName, map);
			saveCache.putExtra(EXTRA_FILENAME, fileName);
			savingFile = fileName;
			// The saver is started as a foreground service, so it can run when the app is in the
			// background on Android O and later.
			ContextCompat.startForegroundService(this, saveCache);
		}
	}

	/**
	 * Asks AudioCacheUpdater to record a finished download in a cache file that is not active. All
	 * extras of the downloader broadcast, such as the autoplay ones, are copied first, and the
	 * file name, key and path added after them take precedence.
	 */
	private void startUpdater(String cacheFile, String key, String path, Intent downloaded)
	{
		if (cacheFile == null || cacheFile.isEmpty()) return;
		if (key == null || key.isEmpty()) return;
		if (path == null || path.isEmpty()) return;

		Intent saveCache = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
		if (downloaded != null)
			saveCache.putExtras(downloaded.getExtras());
		saveCache.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
		saveCache.putExtra(EXTRA_KEY, key);
		saveCache.putExtra(EXTRA_PATH, path);
		ContextCompat.startForegroundService(this, saveCache);
	}

	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			// The preference file is named after this class and holds one "notfound_" flag per
			// cache file name; apply writes it in the background.
			SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The static map is created on first use and outlives any single service instance. Passing a
	 * null map removes the entry; empty names are ignored because ConcurrentHashMap also rejects
	 * null keys.
	 */
	public static void putCache(String fileName, AudioCacheMap map)
	{
		if (fileName == null || fileName.length() <= 0) return;

		if (caches == null) caches = new ConcurrentHashMap<>();

		if (map != null)
			caches.put(fileName, map);
		else
			caches.remove(fileName);
	}

	/**
	 * Returns null for an empty name, before any map was registered, or when no map is stored
	 * under the name.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if (fileName == null || fileName.length() <= 0) return null;
		if (caches == null) return null;
		return caches.get(fileName);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// One builder is built on first use and reused, so each later setContentText or
		// setProgress changes the shared builder before build.
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * The set is dropped when its last uri is removed, so isPending falls back to its null check.
	 */
	private void clearPending(String uri)
	{
		if (pendingFiles != null)
		{
			pendingFiles.remove(uri);
			if (pendingFiles.isEmpty())
				pendingFiles = null;
		}
	}

	// Returns the last component of a path, accepting both separators
	static String fileNameOf(String path)
	{
		// For example "/music/a/song.mp3" gives "song.mp3" and "C:\\x\\y.mp3" gives "y.mp3". When
		// the path contains a forward slash, backslashes after it are kept, so "a/b\\c" gives
		// "b\\c". A path with no separator comes back unchanged.
		if (path == null) return "";
		int index = path.lastIndexOf('/');
		if (index < 0)
			index = path.lastIndexOf('\\');
		if (index >= 0)
			path = path.substring(index + 1);
		return path;
	}

	void startLoader(String cacheFile)
	{
		if (cacheFile != null && cacheFile.length() > 0)
		{
			// A second request for the file already in loadingFile starts nothing; loadingFile is
			// cleared again when the loader reports loaded, cancelled or an error.
			if (!cacheFile.equals(loadingFile))
			{
				Intent loadCache = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loadCache.putExtra(EXTRA_FILENAME, cacheFile);
				loadingFile = cacheFile;
				startService(loadCache);
				if (cacheFile.equals(queuedFile))
					queuedFile = "";
			}
		}
	}

	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A uri already downloading returns true without counting again, so each pending uri holds
		// at most one unit of activeCount.
		if (isPending(fromUri))
            return true;

		// Default response is an immediate notification
		Notification n = getNotificationBuilder().setContentText("").build();
		// Every call past the pending check counts one active download and enters the foreground
		// before any other check. The exits below that start no download give the count back.
		activeCount++;
		// For example, with no downloads running, activeCount goes from 0 to 1 and the service
		// shows the progress notification. If the method then returns without starting a download,
		// decrementActive brings the count back to 0 and leaves the foreground.
		startForeground(R.id.audio_download_notification, n);

		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// Unless overwrite is set, a cached entry whose file still exists is reported with
			// BROADCAST_ALREADY_IN_CACHE and no download is started.
			if (!overwrite && cache.contains(fromUri))
			{
				String toPath = cache.getPath(fromUri);
				if (new File(toPath).exists())
				{
					cache.setStatus(fromUri, CacheItem.Status.READY);
					Intent alreadyDownloaded = new Intent();
					alreadyDownloaded.setAction(BROADCAST_ALREADY_IN_CACHE);
					alreadyDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyDownloaded.putExtra(EXTRA_FROM_URI, fromUri);
					alreadyDownloaded.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(alreadyDownloaded);
					decrementActive();
					return true;
				}
			}

			// Without a connection, or with no map or uri, the method falls through to the
			// decrement at the end and returns false.
			if (ConnectivityHelper.isAvailable())
			{
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);

				File dir = new File(cache.getDirectory());
				dir.mkdirs();

				// The map picks a temporary path and stores it for the uri, and the downloader is
				// sent the stored path.
				String sTempPath = cache.createTempPath(fromUri);
				cache.setPath(fromUri, sTempPath);

				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra(EXTRA_FROM_URI, fromUri);
				download.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
				download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				download.putExtra(EXTRA_AUTOPLAY, autoplay);
				// Records which cache file was active, so the downloader receiver can tell later
				// whether the result belongs to the active map or must go through the updater.
				download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				download.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null)
					download.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				// The request always sends false here; the overwrite argument only decides whether
				// the cached file check above is skipped.
				download.putExtra(EXTRA_OVERWRITE, false);

				// Reject HTML responses in place of the audio file
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

				startService(download);

				// The uri is marked only after the downloader is started, and keeps its unit of
				// activeCount until the downloaded, cancelled or error broadcast clears it.
				markPending(fromUri);
				return true;
			}
		}

		decrementActive();
		return false;
	}

	/**
	 * Gives back one unit of activeCount. When the count reaches zero or below, it is clamped to
	 * 0, pending changes are saved and the foreground notification is removed.
	 */
	private void decrementActive()
	{
		activeCount--;
		if (activeCount <= 0)
		{
			activeCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * These accessors read the active map and return false, an empty string or the default item
	 * when there is none.
	 */
	public boolean isTracked(String uri)
	{
		return (cache != null) ? cache.isTracked(uri) : false;
	}

	public boolean isCached(String uri)
	{
		return (cache != null) ? cache.contains(uri) : false;
	}

	public String getPath(String uri)
	{
		return (cache != null) ? cache.getPath(uri) : "";
	}

	public void setProgress(String uri, int progress)
	{
		if (cache != null)
			cache.setProgress(uri, progress);
	}

	public void setFinished(String uri, boolean finished)
	{
		if (cache != null)
			cache.setFinished(uri, finished);
	}

	public CacheItem getItem(String uri)
	{
		return (cache != null) ? cache.getItem(uri) : CacheItem.getDefaultItem();
	}

	/**
	 * Compares millisecond times: a status change at 1000 after a save at 900 gives true, and a
	 * save completed at 1100 makes it false again.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Makes the map loaded from cacheFile the active one after folding the old active entries into
	 * it, and registers it under currentFile, so the active file keeps its name while its contents
	 * come from both maps.
	 */
	private boolean mergeAndDelete(String cacheFile)
	{
		if (cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(currentFile))
		{
			AudioCacheMap map = getCache(cacheFile);
			if (map != null)
			{
				if (map != null)
				{
                    map.removalListener = mapListener;
                    map.statusListener = cacheStatusListener;
					if (map != cache && cache != null)
						map.mergeFrom(cache);

					cache = map;
					putCache(currentFile, cache);
				}
				// The merged file lives in the app's private files directory and is deleted in the
				// background. It is marked not found and removed from caches so mergeCache never
				// loads it again.
				File f = getFileStreamPath(cacheFile);
				final String path = f.getAbsolutePath();
				if (f.exists())
				{
					FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onDeleteFinished(boolean success)
						{
							// Nothing to do once the merged file is deleted
						}
					};
					new FileDeleteTask(callback).execute(path);
				}

				markNotFound(this, cacheFile);
				if (caches != null)
					caches.remove(cacheFile);
				// Returns true only when a map was registered under the file name; the file delete
				// may still be running.
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes cacheFile active. With no map registered under the name, an empty map is made active
	 * at once and AudioCacheLoader is started; its loaded broadcast calls this method again with
	 * merge set, which folds the statuses recorded meanwhile into the loaded map.
	 */
	private void switchCache(String cacheFile, boolean merge)
	{
		AudioCacheMap map = getCache(cacheFile);
		if (map == null)
		{
			cache = new AudioCacheMap(mapListener);
            cache.statusListener = cacheStatusListener;
			putCache(cacheFile, cache);
			startLoader(cacheFile);
		}
		else
		{
            // Listeners are reattached on every switch, because onDestroy detaches them from the
            // map it drops while the map stays in caches.
            map.removalListener = mapListener;
            map.statusListener = cacheStatusListener;
			if (merge && cache != null && map != cache)
				map.mergeFrom(cache);

			cache = map;
		}

		// Set in both branches, so downloads started from now on carry this name.
		currentFile = cacheFile;
	}

	boolean isPending(String uri)
    {
        // A null uri or an empty set counts as not pending.
        return pendingFiles != null && uri != null && pendingFiles.contains(uri);
    }

    private void markPending(String uri)
    {
        if (pendingFiles == null)
            pendingFiles = new ArraySet<>();
		// An ArraySet keeps one entry per uri, so marking a uri twice still needs only one
		// clearPending.
		pendingFiles.add(uri);
	}

	// Uris with a download in progress
	private Set<String> pendingFiles;

	void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The uri goes under EXTRA_FILE and the text under EXTRA_ERROR_MESSAGE.
	 */
	void broadcastErrorMessage(String fileName, String message)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty EXTRA_FILE marks an error with no file or message attached.
     */
    void broadcastGenericError()
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The uri goes under EXTRA_FROM_URI and the removed file under EXTRA_TO_PATH.
     */
    void broadcastDeleted(String fileName, String path)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fileName);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

	// data
	private NotificationManager	notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of counted downloads; the service stays in the foreground while it is above zero.
	 */
	private int activeCount;
	/**
	 * hasUnsavedChanges compares these times; status changes and loads move lastChangeTime, and
	 * only a successful save moves lastSaveTime.
	 */
	private long lastChangeTime, lastSaveTime;
	private String currentFile = ""; // name of the currently active cache file, or empty if none
    private String savingFile; // name of the cache file currently being saved, or empty if none
    private String loadingFile; // name of the cache file currently being loaded, or empty if none
    private String queuedFile = ""; // name of the next cache file it is pending to be loaded

	/**
	 * Attached to each map that becomes active. Every status change marks the cache as changed,
	 * broadcasts the uri and status name, and is then passed on to statusListener when one is set.
	 */
	private	CacheApi.StatusListener cacheStatusListener = new CacheApi.StatusListener()
	{
		public void onStatusChanged(String uri, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
			intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			broadcastManager.sendBroadcast(intent);

			// Notify anyone waiting
            if (statusListener != null)
        	    statusListener.onStatusChanged(uri, status);
		}
	};

    private CacheApi.StatusListener statusListener;
    /**
     * Receives the result of removing an entry's file in a map and reports it with the same
     * deleted or error broadcasts that deleteCache sends.
     */
    private AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener()
    {
        @Override
        public void onRemoved(final String uri, final String path, final boolean success)
        {
            if (success)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in source order, so mapListener is already set when this first map is
     * built.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    LocalBroadcastManager broadcastManager;

	/**
	 * Static, so every instance of the service in the process shares it; it is filled by putCache
	 * and read by getCache, switchCache and mergeAndDelete.
	 */
	private static Map<String, AudioCacheMap> caches; // collection of cache name to cache map
}
