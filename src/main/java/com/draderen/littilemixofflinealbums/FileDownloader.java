/*
 * An IntentService that streams each request's FROM_URI into TO_PATH on its single worker thread.
 * For each request it broadcasts DOWNLOADING, then PROGRESS after each chunk, then exactly one of
 * DOWNLOADED, CANCELLED or ERROR. Cancel intents skip the queue: onStartCommand records their time
 * per uri in cancels, and the copy loop checks that map before every read. Optional extras set an
 * Accept header and list MIME types to refuse.
 */
package com.draderen.littilemixofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one intent at a time. A CANCEL is acted on at once: it cancels the
 * downloads of its uri started before its timestamp.
 */
public class FileDownloader extends IntentService
{
	static final	String	ACTION_CANCEL			= "com.draderen.littilemixofflinealbums.FileDownloader.action.CANCEL";
	static final	String	BROADCAST_DOWNLOADED	= "com.draderen.littilemixofflinealbums.FileDownloader.broadcast.DOWNLOADED";
	static final	String	BROADCAST_DOWNLOADING	= "com.draderen.littilemixofflinealbums.FileDownloader.broadcast.DOWNLOADING";
	static final	String	BROADCAST_PROGRESS		= "com.draderen.littilemixofflinealbums.FileDownloader.broadcast.PROGRESS";
	static final	String	BROADCAST_CANCELLED		= "com.draderen.littilemixofflinealbums.FileDownloader.broadcast.CANCELLED";
	static final	String	BROADCAST_ERROR			= "com.draderen.littilemixofflinealbums.FileDownloader.broadcast.ERROR";

	static final	String	EXTRA_FROM_URI			= "com.draderen.littilemixofflinealbums.extra.FROM_URI";
	static final	String	EXTRA_TO_PATH			= "com.draderen.littilemixofflinealbums.extra.TO_PATH";
	static final	String	EXTRA_ERROR_MESSAGE		= "com.draderen.littilemixofflinealbums.extra.ERROR_MESSAGE";
	static final	String	EXTRA_AUDIO_CACHE_FILENAME	= "com.draderen.littilemixofflinealbums.extra.AUDIO_CACHE_FILENAME";
	static final	String	EXTRA_PROGRESS_BYTES	= "com.draderen.littilemixofflinealbums.extra.PROGRESS_BYTES";
	static final	String	EXTRA_TOTAL_BYTES		= "com.draderen.littilemixofflinealbums.extra.TOTAL_BYTES";
	static final	String	EXTRA_ACCEPT_HEADER		= "com.draderen.littilemixofflinealbums.extra.ACCEPT_HEADER";
	static final	String	EXTRA_TIMESTAMP			= "com.draderen.littilemixofflinealbums.extra.TIMESTAMP";
	static final	String	EXTRA_UNACCEPTABLE_MIME_TYPES	= "com.draderen.littilemixofflinealbums.extra.UNACCEPTABLE_MIME_TYPES";

	// Uri to the time of its latest cancel
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel is recorded here, not behind the running download; the worker then passes
		// over it, so the service still stops with its last intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			// A cancel without TIMESTAMP uses the current time, so it stops every download of the
			// uri already queued or running. No entry is ever removed here, so a recorded cancel
			// also stops later requests whose timestamp is not newer.
			if (uri != null)
				cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents reach the worker as well; they were recorded in onStartCommand and are
		// dropped here.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		// A request without TIMESTAMP counts as 0, so any recorded cancel for its uri stops it.
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		broadcast(BROADCAST_DOWNLOADING, intent);

		String error = null;
		boolean cancelled = false;
		try
		{
			URLConnection connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// A non-HTTP connection has no status code, so it counts as 200, and only the type
			// check can refuse it.
			int code = (connection instanceof HttpURLConnection) ? ((HttpURLConnection) connection).getResponseCode() : 200;
			String type = connection.getContentType();
			// The content type is compared without its parameters and in lower case: "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg". The refused list therefore only matches
			// lower-case bare types.
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (code >= 400)
				error = "HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage() + ": " + fromUri;
			else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
				error = "Unacceptable type " + type + ": " + fromUri;
			else
			{
				// This is -1 when the server gives no length. It is sent unchanged as TOTAL_BYTES,
				// so receivers then see -1.
				long total = connection.getContentLength();
				long progress = 0;
				byte[] buffer = new byte[16384];
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					// The cancel test runs before each read, so cancelled ends up true only when a
					// cancel stopped the loop; at end of stream it stays false.
					for (int n; !(cancelled = isCancelled(fromUri, timestamp)) && (n = in.read(buffer)) >= 0; )
					{
						out.write(buffer, 0, n);
						progress += n;
						// Each progress broadcast copies the request intent, so it carries the
						// original extras plus the bytes so far and the total.
						Intent progressIntent = new Intent(intent);
						progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
						progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
						broadcast(BROADCAST_PROGRESS, progressIntent);
					}
				}
			}
		}
		catch (IOException e)
		{
			// Any IOException, from a bad URL, the connection, a read or a write, becomes the
			// error message.
			error = "Unable to download " + fromUri + ": " + e;
		}

		if (error == null && !cancelled)
		{
			broadcast(BROADCAST_DOWNLOADED, intent);
			return;
		}
		// A failed or cancelled download leaves no partial file
		file.delete();
		// A cancel wins over an error when both are set, as happens when closing the streams
		// throws after the loop stopped for a cancel.
		if (cancelled)
			broadcast(BROADCAST_CANCELLED, intent);
		else
		{
			Intent errorIntent = new Intent(intent);
			errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
			broadcast(BROADCAST_ERROR, errorIntent);
		}
	}

	private boolean isCancelled(String uri, long timestamp)
	{
		Long cancelTime = cancels.get(uri);
		// For example, a download stamped 500 is stopped by a cancel stamped 500 or later, but not
		// by one stamped 499.
		return cancelTime != null && cancelTime >= timestamp;
	}

	// Each broadcast carries the extras the download was started with: the uri, the path, the cache
	// file name and the autoplay extras.
	private void broadcast(String action, Intent extras)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
