/*
 * Keeps the tapped track's fields on the screen itself and offers static helpers that its
 * callbacks call in a set order. A callback fills the fields, applyTrackInfo copies them into
 * trackInfo, infoLoaded is raised and updateViews redraws, so trackFields hands AlbumScreen the
 * copy only after a track has loaded. AlbumScreen joins the non-empty entries with newlines for
 * both the album info view and dialog 2.
 */
package com.draderen.littilemixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472455: its tracks through Audio472455_PlaylistManager, a tapped track's info
 * through Audio472455_ItemListener, _TrackInfoCallback, _FallbackRunnable and _ErrorRunnable.
 */
public class Audio472455 extends AlbumScreen {

	/**
	 * Changes to these fields show only after applyTrackInfo copies them again.
	 */
	String trackTitle;
	String artist;
	String album;
	String genre;
	String composer;
	String trackPath;
	boolean infoLoaded;
	String errorMessage;
	/** The track fields as applied to what the screen shows. */
	String[] trackInfo = new String[0];

	static void onItemResult(Audio472455 audio, AudioItem item, ExpandedResult result) {
		audio.readTrackInfo(item, result);
	}

	/** Ends the track-info loading and starts the track from its beginning. */
	static void resetTrackState(Audio472455 audio) {
		// endTrackInfoThread also removes every pending handler post, so a queued error runnable
		// is dropped too.
		audio.endTrackInfoThread();
		audio.playbackPosition = 0;
	}

	static void applyTrackInfo(Audio472455 audio) {
		// The order fixes the display as title, artist, album, genre, composer, path; e.g.
		// {"Song", "", "LP", null, "", "/c/a"} shows as Song, LP and /c/a on three lines.
		audio.trackInfo = new String[] {audio.trackTitle, audio.artist, audio.album, audio.genre, audio.composer, audio.trackPath};
	}

	static void updateViews(Audio472455 audio) {
		audio.showAlbumInfo();
	}

	@Override
	String[] trackFields() {
		return infoLoaded ? trackInfo : new String[0];
	}

	@Override
	ItemCallbacks.Listener itemListener(AudioItem item) {
		return new Audio472455_ItemListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audio472455_TrackInfoCallback(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new Audio472455_FallbackRunnable(this, item);
	}

	@Override
	Runnable errorCallback() {
		return new Audio472455_ErrorRunnable(this);
	}

	@Override
	Class<Audio472455_PlaylistManager> manager() {
		return Audio472455_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return "com.example.littilemixofflinealbums.Audio472455.PlaylistManager.";
	}

	@Override
	String extraPrefix() {
		return "com.example.littilemixofflinealbums.PlaylistManager.extra.";
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isSavingOrExpanding() {
		return Audio472455_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
