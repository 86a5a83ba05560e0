package com.draderen.littilemixofflinealbums;

import android.app.Application;

/**
 * Hands ConnectivityHelper the application context once, so that it can be asked without one.
 */
public class AlbumsApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ConnectivityHelper.setContext(this);
	}
}
