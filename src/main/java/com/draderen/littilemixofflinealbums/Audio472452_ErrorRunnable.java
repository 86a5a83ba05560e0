/*
 * Dismisses dialog 3 on the given Audio472452 and shows a long toast saying track info could not
 * be fetched.
 */
package com.draderen.littilemixofflinealbums;

import android.widget.Toast;

final class Audio472452_ErrorRunnable implements Runnable {

	final Audio472452 audio;
	
	Audio472452_ErrorRunnable(Audio472452 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
