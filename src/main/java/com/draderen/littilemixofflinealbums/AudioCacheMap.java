package com.draderen.littilemixofflinealbums;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One entry per uri: the path of its file, its status, progress and finished flag. A file that no
 * entry points at any more is deleted, and the removal listener told whether it could be.
 */
public class AudioCacheMap
{
	public interface RemovalListener
	{
		void onRemoved(String uri, String path, boolean success);
	}

	/**
	 * A shared map that belongs to no service.
	 */
	public static final AudioCacheMap defaultCache = new AudioCacheMap(null);

	public RemovalListener removalListener;
	public CacheApi.StatusListener statusListener;

	// Read by the saver on its worker while the service changes the map
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(RemovalListener removalListener)
	{
		this.removalListener = removalListener;
	}

	/**
	 * The app's directory on external storage, which needs no context.
	 */
	public static String getDirectory()
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio");
		return dir.getAbsolutePath();
	}

	public boolean contains(String uri)
	{
		return uri != null && items.containsKey(uri);
	}

	/**
	 * True while the uri's download is queued or running.
	 */
	public boolean isTracked(String uri)
	{
		CacheItem.Status status = getStatus(uri);
		return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
	}

	public CacheItem getItem(String uri)
	{
		CacheItem item = (uri != null) ? items.get(uri) : null;
		return (item != null) ? item : CacheItem.getDefaultItem();
	}

	public String getPath(String uri)
	{
		return getItem(uri).path;
	}

	public CacheItem.Status getStatus(String uri)
	{
		return getItem(uri).status;
	}

	public void setStatus(String uri, CacheItem.Status status)
	{
		CacheItem item = itemFor(uri);
		if (item != null && item.status != status)
		{
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(uri, status);
		}
	}

	public void setProgress(String uri, int progress)
	{
		CacheItem item = itemFor(uri);
		if (item != null)
			item.progress = progress;
	}

	public void setFinished(String uri, boolean finished)
	{
		CacheItem item = itemFor(uri);
		if (item != null)
			item.finished = finished;
	}

	public void setPath(String uri, String path)
	{
		CacheItem item = itemFor(uri);
		if (item != null)
		{
			String old = item.path;
			item.path = path;
			deleteIfUnused(uri, old);
		}
	}

	/**
	 * A path in getDirectory() named after the uri's file, that neither exists nor is used by an
	 * entry.
	 */
	public String createTempPath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = "audio";
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists() || isUsed(file.getAbsolutePath()); i++)
			file = new File(getDirectory(), base + "-" + i + extension);
		return file.getAbsolutePath();
	}

	/**
	 * Takes in the other map's entries, replacing its own for the same uri.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, String> replaced = new HashMap<>();
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			CacheItem old = items.put(entry.getKey(), entry.getValue());
			if (old != null)
				replaced.put(entry.getKey(), old.path);
		}
		for (Map.Entry<String, String> entry : replaced.entrySet())
			deleteIfUnused(entry.getKey(), entry.getValue());
	}

	void writeTo(DataOutputStream out) throws IOException
	{
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeBoolean(true);
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.finished);
		}
		out.writeBoolean(false);
	}

	void readFrom(DataInputStream in) throws IOException
	{
		while (in.readBoolean())
		{
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			item.path = in.readUTF();
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.finished = in.readBoolean();
			items.put(uri, item);
		}
	}

	private CacheItem itemFor(String uri)
	{
		if (uri == null) return null;
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private boolean isUsed(String path)
	{
		for (CacheItem item : items.values())
			if (path.equals(item.path)) return true;
		return false;
	}

	private void deleteIfUnused(final String uri, final String path)
	{
		if (path == null || path.length() == 0 || isUsed(path) || !new File(path).exists()) return;
		new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onDeleteFinished(boolean success)
			{
				if (removalListener != null)
					removalListener.onRemoved(uri, path, success);
			}
		}).execute(path);
	}
}
