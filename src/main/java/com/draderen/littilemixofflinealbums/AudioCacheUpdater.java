/*
 * Handles each SET_DOWNLOADED intent by marking KEY, in the cache map named by
 * AUDIO_CACHE_FILENAME, as downloaded at PATH, then writing that map back to its file. Other
 * actions return without any reply. The map is taken from AudioCacheService's registry if one is
 * registered, else loaded from the file, else started empty. The service runs in the foreground
 * with the saver's notification and sends one broadcast with the outcome.
 */
package com.draderen.littilemixofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download tagged with a cache file other than the current one in that file: KEY is
 * downloaded at PATH. SAVED carries every extra it was given, so autoplay reaches the service.
 */
public class AudioCacheUpdater extends IntentService
{
	static final	String	ACTION_SET_DOWNLOADED	= "com.draderen.littilemixofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final	String	BROADCAST_SAVED			= "com.draderen.littilemixofflinealbums.AudioCacheUpdater.broadcast.SAVED";
	static final	String	BROADCAST_CANCELLED		= "com.draderen.littilemixofflinealbums.AudioCacheUpdater.broadcast.CANCELLED";
	static final	String	BROADCAST_ERROR			= "com.draderen.littilemixofflinealbums.AudioCacheUpdater.broadcast.ERROR";
	static final	String	EXTRA_AUDIO_CACHE_FILENAME	= "com.draderen.littilemixofflinealbums.extra.AUDIO_CACHE_FILENAME";
	static final	String	EXTRA_KEY				= "com.draderen.littilemixofflinealbums.extra.KEY";
	static final	String	EXTRA_PATH				= "com.draderen.littilemixofflinealbums.extra.PATH";

	private static final int NOTIFICATION_ID = 3;

	private volatile boolean stopped;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String action = BROADCAST_ERROR;
		try
		{
			// The map registered under the name, else the one its file holds
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			File file = getFileStreamPath(fileName);
			if (map == null)
				map = file.exists() ? AudioCacheLoader.load(file) : new AudioCacheMap(null);
			// setPath creates the entry if it is missing, and may delete the key's old file once
			// no entry points at it. The finished flag and then DOWNLOADED are set after it.
			// setStatus tells the map's status listener only when the status actually changes.
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setFinished(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);

			// The map is written to a temp file that is then renamed over the cache file, so a
			// stop or a failed rename leaves the old file as it was. A failed rename gives an
			// ERROR reply.
			File temp = AudioCacheSaver.writeTemp(this, fileName, map);
			if (stopped)
			{
				temp.delete();
				action = BROADCAST_CANCELLED;
			}
			else if (temp.renameTo(file))
				action = BROADCAST_SAVED;
		}
		catch (IOException | IllegalArgumentException e) {}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// All three replies carry the request's extras, not only SAVED.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
