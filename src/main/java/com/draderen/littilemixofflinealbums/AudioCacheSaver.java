package com.draderen.littilemixofflinealbums;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's file of that
 * name.
 */
public class AudioCacheSaver extends IntentService
{
	static final	String	BROADCAST_SAVED		= "com.draderen.littilemixofflinealbums.AudioCacheSaver.broadcast.SAVED";
	static final	String	BROADCAST_CANCELLED	= "com.draderen.littilemixofflinealbums.AudioCacheSaver.broadcast.CANCELLED";
	static final	String	BROADCAST_ERROR		= "com.draderen.littilemixofflinealbums.AudioCacheSaver.broadcast.ERROR";
	static final	String	EXTRA_FILENAME		= "com.draderen.littilemixofflinealbums.extra.FILENAME";

	private static final int NOTIFICATION_ID = 2;

	private volatile boolean stopped;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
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
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String action = BROADCAST_ERROR;
		try
		{
			if (map != null)
			{
				File temp = writeTemp(this, fileName, map);
				if (stopped)
				{
					temp.delete();
					action = BROADCAST_CANCELLED;
				}
				else if (temp.renameTo(getFileStreamPath(fileName)))
					action = BROADCAST_SAVED;
			}
		}
		catch (IOException | IllegalArgumentException e) {}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Writes the map beside the app's file of that name; renaming it over the file is the caller's,
	 * so a failed or stopped save leaves the old file whole.
	 */
	static File writeTemp(Context context, String fileName, AudioCacheMap map) throws IOException
	{
		// A temp file of its own, as the saver and the updater may write the same file at once
		File temp = File.createTempFile(context.getFileStreamPath(fileName).getName(), ".tmp", context.getFilesDir());
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
		{
			map.writeTo(out);
		}
		return temp;
	}

	/**
	 * The notification the saver and the updater show in the foreground, on the cache service's
	 * channel.
	 */
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build();
	}
}
