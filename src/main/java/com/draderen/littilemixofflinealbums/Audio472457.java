/*
 * Holds the tapped track's fields directly and lets its callbacks drive the screen through small
 * static helpers. trackFields builds its array from the live fields on every call, gated by
 * editingTrack, so the album info and dialog 2 show whatever the fields hold when they are drawn.
 */
package com.draderen.littilemixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472457: its tracks through Audio472457_PlaylistManager, a tapped track's info
 * through Audio472457_ItemListener, _TrackInfoCallback, _FallbackRunnable and _ErrorRunnable.
 */
public class Audio472457 extends AlbumScreen {

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	/**
	 * Stays false until a track's info has been set; while false, trackFields is empty and the
	 * album info reads as an empty string.
	 */
	boolean editingTrack;
	String trackInfoError;

	static void onItemResult(Audio472457 audio, AudioItem item, ExpandedResult result) {
		audio.readTrackInfo(item, result);
	}

	/**
	 * Interrupts the worker thread, so its result is not posted, and removes any pending posts
	 * from the handler.
	 */
	static void stopTrackInfoLoading(Audio472457 audio) {
		audio.endTrackInfoThread();
	}

	static void resetPlaybackPosition(Audio472457 audio) {
		audio.playbackPosition = 0;
	}

	static void updateAlbumInfo(Audio472457 audio) {
		audio.showAlbumInfo();
	}

	@Override
	String[] trackFields() {
		// With title "Intro", blank artist, album and comment, genre "Pop" and path "/a", the text
		// reads Intro, Pop and /a on three lines.
		return editingTrack ? new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath} : new String[0];
	}

	@Override
	ItemCallbacks.Listener itemListener(AudioItem item) {
		return new Audio472457_ItemListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audio472457_TrackInfoCallback(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audio472457_FallbackRunnable(this, item);
	}

	@Override
	Runnable errorCallback() {
		return new Audio472457_ErrorRunnable(this);
	}

	@Override
	Class<Audio472457_PlaylistManager> manager() {
		return Audio472457_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audio472457_PlaylistManager.getActionPrefix();
	}

	@Override
	String extraPrefix() {
		return "com.draderen.littilemixofflinealbums.PlaylistManager.extra.";
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472457_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isSavingOrExpanding() {
		return Audio472457_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
