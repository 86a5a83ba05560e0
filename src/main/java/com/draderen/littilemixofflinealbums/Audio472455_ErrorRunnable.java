/*
 * Runs when the cache request fails: the loading dialog 3 is closed and a long toast reports that
 * track info is unavailable.
 */
package com.draderen.littilemixofflinealbums;

import android.widget.Toast;

final class Audio472455_ErrorRunnable implements Runnable {
    final Audio472455 audio;

    Audio472455_ErrorRunnable(Audio472455 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
