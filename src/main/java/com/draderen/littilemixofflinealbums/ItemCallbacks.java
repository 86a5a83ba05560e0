package com.draderen.littilemixofflinealbums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Brings one track into the offline cache through the bound AudioCacheService and hears the
 * service's broadcasts for it: the cached file goes to the listener's onResult; an error, a refused
 * download (-1) or a cached path with no file on disk (-3) goes to its onError, and then the
 * failure runnable runs.
 */
final class ItemCallbacks extends BroadcastReceiver {

	interface Listener {
		void onResult(ExpandedResult result);

		void onError(String error, int code);
	}

	// AudioCacheService keeps these private: the same values.
	static final String EXTRA_FILE = "com.draderen.littilemixofflinealbums.extra.FILE";
	static final String EXTRA_FROM_URI = "com.draderen.littilemixofflinealbums.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.draderen.littilemixofflinealbums.extra.TO_PATH";

	private final LocalBroadcastManager broadcastManager;
	private final String uri;
	private final Listener listener;
	private final Runnable failed;

	ItemCallbacks(Context context, String uri, Listener listener, Runnable failed) {
		this.broadcastManager = LocalBroadcastManager.getInstance(context);
		this.uri = uri;
		this.listener = listener;
		this.failed = failed;
	}

	/**
	 * Asks the service for the track. With no service bound, or a download the service refuses,
	 * the request fails at once.
	 */
	void request(CacheApi service) {
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(AudioCacheService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(this, filter);
		if (service == null || !service.download(uri)) {
			fail(uri, -1);
		}
	}

	void cancel() {
		broadcastManager.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
			fail(intent.getStringExtra(EXTRA_FILE), -1);
		}
		else if (uri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
			String path = intent.getStringExtra(EXTRA_TO_PATH);
			if (new File(path).exists()) {
				cancel();
				listener.onResult(new ExpandedResult(new File(path)));
			}
			else {
				fail(path, -3);
			}
		}
	}

	private void fail(String message, int code) {
		cancel();
		listener.onError(message, code);
		failed.run();
	}
}
