package com.draderen.littilemixofflinealbums;

final class Audio471013_FallbackRunnable implements Runnable {

	final Audio471013 audio;
	final AudioItem item;
	
	Audio471013_FallbackRunnable(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Fallback without track info. It clears the same fields, and updateAlbumInfo runs after they
	 * are set.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTrackInfoLoading();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackDescription = "";
		audio.trackPath = item.path;
		audio.resetPlaybackPosition();
		audio.trackInfoReady = true;
		audio.updateAlbumInfo();
		audio.showDialog(2);
	}
}
