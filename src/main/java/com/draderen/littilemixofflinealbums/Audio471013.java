/*
 * Binds album 471013 to its own playlist manager and callback classes, each hook returning either
 * a new object for the tapped item or a call through to Audio471013_PlaylistManager's static
 * state.
 */
package com.draderen.littilemixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 471013: its tracks through Audio471013_PlaylistManager, a tapped track's info
 * through Audio471013_ItemListener, _TrackInfoCallback, _FallbackRunnable and _ErrorRunnable.
 */
public class Audio471013 extends TrackInfoScreen {

	/**
	 * A new listener per tap keeps the cache result tied to the item that was tapped.
	 */
	@Override
	ItemCallbacks.Listener itemListener(AudioItem item) {
		return new Audio471013_ItemListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audio471013_TrackInfoCallback(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audio471013_FallbackRunnable(this, item);
	}

	@Override
	Runnable errorCallback() {
		return new Audio471013_ErrorRunnable(this);
	}

	@Override
	Class<Audio471013_PlaylistManager> manager() {
		return Audio471013_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audio471013_PlaylistManager.getActionPrefix();
	}

	/**
	 * AlbumScreen builds the EXPAND intent's extra keys from this prefix, e.g. this prefix plus
	 * FILENAME for the playlist file.
	 */
	@Override
	String extraPrefix() {
		return "com.draderen.littilemixofflinealbums.PlaylistManager.extra.";
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio471013_PlaylistManager.createLoadIntent(this, fileName);
	}

	/**
	 * In AlbumScreen, true here skips the load in onCreate, and together with isSavingOrExpanding
	 * decides whether onDestroy sends CANCEL.
	 */
	@Override
	boolean isLoadingOrExpanding() {
		return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isSavingOrExpanding() {
		return Audio471013_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
