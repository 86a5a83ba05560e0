/*
 * Carries one tapped item of Audio472452 through its cache request, so
 * recentTrackAudioItemLoadCallback gets the cached result with the track it belongs to.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472452_ItemListener implements ItemCallbacks.Listener {
	
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452_ItemListener(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ExpandedResult result) {
		audio.recentTrackAudioItemLoadCallback(item, result);
	}

	@Override
	public final void onError(String error, int httpResponseCode) {
		// Only codes -3 and -1 store the message; other errors are dropped.
		if (httpResponseCode == -3 || httpResponseCode == -1) {
			audio.lastErrorMessage = error;
		}
	}
}
