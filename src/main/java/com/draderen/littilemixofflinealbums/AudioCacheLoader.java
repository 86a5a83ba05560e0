/*
 * An IntentService that loads a cache map, for each intent, from the app's private file named in
 * FILENAME. It registers the map with AudioCacheService under that name and then sends one local
 * broadcast with the outcome. The file is read in the format AudioCacheMap.writeTo produces: each
 * record is led by true, and the list ends with false.
 */
package com.draderen.littilemixofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a map and registers it with AudioCacheService.putCache.
 * Each reply carries the file name and the merge flag it was given.
 */
public class AudioCacheLoader extends IntentService
{
	static final	String	BROADCAST_LOADED			= "com.draderen.littilemixofflinealbums.AudioCacheLoader.broadcast.LOADED";
	static final	String	BROADCAST_FILE_NOT_FOUND	= "com.draderen.littilemixofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final	String	BROADCAST_CANCELLED			= "com.draderen.littilemixofflinealbums.AudioCacheLoader.broadcast.CANCELLED";
	static final	String	BROADCAST_ERROR				= "com.draderen.littilemixofflinealbums.AudioCacheLoader.broadcast.ERROR";
	static final	String	EXTRA_FILENAME				= "com.draderen.littilemixofflinealbums.extra.FILENAME";
	static final	String	EXTRA_MERGE_AND_DELETE		= "com.draderen.littilemixofflinealbums.extra.MERGE_AND_DELETE";

	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean stopped;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		// Starts as ERROR so that a caught IOException or IllegalArgumentException still produces
		// an ERROR reply. For example, a stored status name that is not a Status value makes
		// valueOf throw IllegalArgumentException.
		String action = BROADCAST_ERROR;
		try
		{
			File file = getFileStreamPath(fileName);
			if (!file.exists())
				action = BROADCAST_FILE_NOT_FOUND;
			else
			{
				AudioCacheMap map = load(file);
				// Checked only after the whole read, so a stop during the read still lets the read
				// finish, but the map is then dropped unregistered.
				if (stopped)
					action = BROADCAST_CANCELLED;
				else
				{
					AudioCacheService.putCache(fileName, map);
					action = BROADCAST_LOADED;
				}
			}
		}
		catch (IOException | IllegalArgumentException e) {}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, fileName);
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	static AudioCacheMap load(File file) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			map.readFrom(in);
		}
		return map;
	}
}
