/*
 * Answers whether the active network is connected, using an application context that setContext
 * must store first; until it does, isAvailable returns false.
 */
package com.draderen.littilemixofflinealbums;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the system reports a connected network.
 */
final class ConnectivityHelper {

	private static Context context;

	static void setContext(Context appContext) {
		// Stores the application context rather than the one passed in, so the static field holds
		// no activity.
		context = appContext.getApplicationContext();
	}

	static boolean isAvailable() {
		if (context == null) return false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
