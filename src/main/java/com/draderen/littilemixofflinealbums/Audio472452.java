/*
 * Binds album 472452 to its manager and callback classes; each hook either makes a new per-item
 * object or reads and writes Audio472452_PlaylistManager's static state.
 */
package com.draderen.littilemixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472452: its tracks through Audio472452_PlaylistManager, a tapped track's info
 * through Audio472452_ItemListener, _TrackInfoCallback, _FallbackRunnable and _ErrorRunnable.
 */
public class Audio472452 extends TrackInfoScreen {

	@Override
	ItemCallbacks.Listener itemListener(AudioItem item) {
		return new Audio472452_ItemListener(this, item);
	}

	/**
	 * AlbumScreen calls this inside the runnable it posts, so the callback is made on the main
	 * thread, not on the worker.
	 */
	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audio472452_TrackInfoCallback(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audio472452_FallbackRunnable(this, item);
	}

	/**
	 * AlbumScreen wraps this in a handler post, so endTrackInfoThread drops it while it is still
	 * queued.
	 */
	@Override
	Runnable errorCallback() {
		return new Audio472452_ErrorRunnable(this);
	}

	@Override
	Class<Audio472452_PlaylistManager> manager() {
		return Audio472452_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audio472452_PlaylistManager.getActionPrefix();
	}

	@Override
	String extraPrefix() {
		return "com.sampledev.littilemixofflinealbums.PlaylistManager.extra.";
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isSavingOrExpanding() {
		return Audio472452_PlaylistManager.isSavingOrExpanding(this);
	}

	/**
	 * AlbumScreen's listTracks reads this playlist's tracks after a LOADED or EXPANDED broadcast,
	 * and a tapped position indexes that same list.
	 */
	@Override
	Playlist currentPlaylist() {
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
