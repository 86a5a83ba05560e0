/*
 * Connects album 472461's screen to its playlist manager. Each hook the AlbumScreen base asks for
 * is answered in one of two ways: a call into Audio472461_PlaylistManager, or a new callback
 * object that holds this activity and the tapped item. The activity also keeps the track fields
 * that trackFields hands out, and it refreshes its album info on resume if needUpdateOnResume was
 * set.
 */
package com.draderen.littilemixofflinealbums;

import android.content.Intent;

/**
 * The screen of album 472461: its tracks through Audio472461_PlaylistManager, a tapped track's info
 * through AudioItemListener, AudioTrackInfoCallback, AudioFallbackRunnable and AudioErrorRunnable.
 */
public class Audio472461 extends AlbumScreen {

	String mTrackEnclosureUrl;
	String mTrackName;
	String mTrackDescription;
	String mTrackImageUrl;
	String mAlbumName;
	String mArtistName;
	/**
	 * onResume clears this flag before refreshing, so each time it is set yields one refresh, on
	 * the next resume.
	 */
	boolean needUpdateOnResume;
	String mLastMissingFile;

	void continueWithItem(AudioItem item, ExpandedResult result) {
		readTrackInfo(item, result);
	}

	// The track-info thread is both: it loads the info, and its result shows dialog 2.
	void resetShowDialogThread() {
		endTrackInfoThread();
	}

	void resetLoaderThread() {
		endTrackInfoThread();
	}

	void doUpdateWidgetsFromSource() {
		showAlbumInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needUpdateOnResume) {
			needUpdateOnResume = false;
			doUpdateWidgetsFromSource();
		}
	}

	@Override
	String[] trackFields() {
		// The order is fixed: name, artist, album, description, image url, enclosure url. Any
		// field not yet assigned is null here.
		return new String[] {mTrackName, mArtistName, mAlbumName, mTrackDescription, mTrackImageUrl, mTrackEnclosureUrl};
	}

	@Override
	ItemCallbacks.Listener itemListener(AudioItem item) {
		return new AudioItemListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new AudioTrackInfoCallback(this, item);
	}

	@Override
	Runnable fallback(AudioItem item) {
		return new AudioFallbackRunnable(this, item);
	}

	@Override
	Runnable errorCallback() {
		return new AudioErrorRunnable(this);
	}

	/**
	 * The remaining hooks all go through static members of Audio472461_PlaylistManager, so this
	 * screen's playlist, its load and save state and its action prefix come from that one class.
	 */
	@Override
	Class<Audio472461_PlaylistManager> manager() {
		return Audio472461_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audio472461_PlaylistManager.getActionPrefix();
	}

	@Override
	String extraPrefix() {
		return "com.example.littilemixofflinealbums.PlaylistManager.extra.";
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472461_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472461_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isSavingOrExpanding() {
		return Audio472461_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio472461_PlaylistManager.getPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setPlaylist(playlist);
	}
}
