package com.draderen.littilemixofflinealbums;

/**
 * One entry of the cache map: where a uri's file lies, and how far its download is.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public Status status = Status.READY;
	public int progress;
	public boolean finished;

	/**
	 * What an unknown uri reads as: no path, READY, not finished.
	 */
	public static CacheItem getDefaultItem()
	{
		return new CacheItem();
	}
}
