/*
 * The operations a bound client of the offline audio cache can call: choosing or merging a cache
 * file, starting, cancelling and deleting downloads by uri, and reading or setting the parts of a
 * uri's entry.
 */
package com.draderen.littilemixofflinealbums;

import android.app.PendingIntent;

/**
 * What the offline audio cache offers its bound clients.
 */
public interface CacheApi
{
	/**
	 * Given the uri and its new status when an entry's status changes.
	 */
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	void selectFile(String cacheFile);
	void mergeCache(String cacheFile);
	boolean download(String uri);
	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String uri);
	boolean deleteCache(String uri);
	boolean isCached(String uri);
	boolean isTracked(String uri);
	String getPath(String uri);
	CacheItem getItem(String uri);
	void setStatus(String uri, CacheItem.Status status);
	void setProgress(String uri, int progress);
	void setFinished(String uri, boolean finished);
}
