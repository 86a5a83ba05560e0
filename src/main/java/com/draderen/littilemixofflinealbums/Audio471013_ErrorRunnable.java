/*
 * Dismisses dialog 3 on the given Audio471013 and shows a long toast saying track info could not
 * be fetched.
 */
package com.draderen.littilemixofflinealbums;

import android.widget.Toast;

final class Audio471013_ErrorRunnable implements Runnable {

	final Audio471013 audio;
	
	Audio471013_ErrorRunnable(Audio471013 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
