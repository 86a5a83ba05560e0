package com.draderen.littilemixofflinealbums;

/**
 * Hears the track info read from a cached track, on the main thread.
 */
interface TrackInfoCallback {

	void onTrackInfo(TrackInfo trackInfo);
}
