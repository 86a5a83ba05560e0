package com.draderen.littilemixofflinealbums;

/**
 * Keeps the playlist the playlist managers hand it; no playback exists in this app.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
