package com.draderen.littilemixofflinealbums;

/**
 * What a cached track tells of itself; a field the track does not carry stays empty.
 */
final class TrackInfo {

	String title = "";
	String artist = "";
	String album = "";
	String genre = "";
	String description = "";
	String imageUrl = "";
}
