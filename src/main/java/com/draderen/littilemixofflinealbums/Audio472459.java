/*
 * Holds its track fields directly, and trackFields lists them live, but only while
 * showingTrackInfo is true. Its static helpers wrap AlbumScreen calls: onItemResult starts the tag
 * read, stopTrackInfoLoading ends it, resetPlaybackPosition zeroes the shared position and
 * updateAlbumInfo redraws.
 */
package com.draderen.littilemixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472459: its tracks through Audio472459_PlaylistManager, a tapped track's info
 * through Audio472459_ItemListener, _TrackInfoCallback, _FallbackRunnable and _ErrorRunnable.
 */
public class Audio472459 extends AlbumScreen {

	String infoName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoExtra;
	String infoLocation;
	/**
	 * While false, both the album info view and a newly built dialog 2 come out empty.
	 */
	boolean showingTrackInfo;
	String errorMessage;

	static void onItemResult(Audio472459 audio, AudioItem item, ExpandedResult result) {
		audio.readTrackInfo(item, result);
	}

	static void stopTrackInfoLoading(Audio472459 audio) {
		// This also drops every pending main-thread post, including a queued fallback or error
		// runnable.
		audio.endTrackInfoThread();
	}

	static void resetPlaybackPosition(Audio472459 audio) {
		audio.playbackPosition = 0;
	}

	static void updateAlbumInfo(Audio472459 audio) {
		audio.showAlbumInfo();
	}

	@Override
	String[] trackFields() {
		// Entries show in this order, skipping null or empty ones; e.g. infoName "A", infoTitle
		// "", infoArtist "B" start the text as A, then B on the next line.
		return showingTrackInfo ? new String[] {infoName, infoTitle, infoArtist, infoAlbum, infoExtra, infoLocation} : new String[0];
	}

	@Override
	ItemCallbacks.Listener itemListener(AudioItem item) {
		return new Audio472459_ItemListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audio472459_TrackInfoCallback(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audio472459_FallbackRunnable(this, item);
	}

	@Override
	Runnable errorCallback() {
		return new Audio472459_ErrorRunnable(this);
	}

	@Override
	Class<Audio472459_PlaylistManager> manager() {
		return Audio472459_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audio472459_PlaylistManager.getActionPrefix();
	}

	/**
	 * AlbumScreen prefixes the EXPAND intent's extra keys with this.
	 */
	@Override
	String extraPrefix() {
		return "com.example.littilemixofflinealbums.PlaylistManager.extra.";
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472459_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472459_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isSavingOrExpanding() {
		return Audio472459_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
