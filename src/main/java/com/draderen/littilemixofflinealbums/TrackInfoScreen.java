package com.draderen.littilemixofflinealbums;

/**
 * The track fields and steps that the screens of albums 471013 and 472452 share, under the names
 * their callbacks call.
 */
abstract class TrackInfoScreen extends AlbumScreen {

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackDescription;
	String trackPath;
	boolean trackInfoReady;
	String lastErrorMessage;

	void recentTrackAudioItemLoadCallback(AudioItem item, ExpandedResult result) {
		readTrackInfo(item, result);
	}

	void stopTrackInfoLoading() {
		endTrackInfoThread();
	}

	void resetPlaybackPosition() {
		playbackPosition = 0;
	}

	void updateAlbumInfo() {
		showAlbumInfo();
	}

	@Override
	String[] trackFields() {
		return trackInfoReady ? new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackDescription, trackPath} : new String[0];
	}
}
