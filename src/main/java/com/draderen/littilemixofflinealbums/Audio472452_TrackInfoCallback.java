/*
 * Applies fetched track info to Audio472452. It dismisses dialog 3, stops the loading and copies
 * the item's title and path, plus the artist, album and genre, which are left blank when trackInfo
 * is null. It then resets the playback position, marks the info ready, refreshes the album info
 * and shows dialog 2.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472452_TrackInfoCallback implements TrackInfoCallback {

	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452_TrackInfoCallback(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTrackInfoLoading();
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackDescription = "";
		audio.trackPath = item.path;
		audio.resetPlaybackPosition();
		audio.trackInfoReady = true;
		audio.updateAlbumInfo();
		audio.showDialog(2);
	}
}
