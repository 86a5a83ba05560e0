package com.draderen.littilemixofflinealbums;

/**
 * A track of a playlist: where it is fetched from, and what the album screens show of it.
 */
public class AudioItem {

	public String title;
	public String path;
	public String artistName;
	public String description;
	public String type;

	public AudioItem(String path, String title, String description, String type, String artistName) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artistName = artistName;
	}
}
