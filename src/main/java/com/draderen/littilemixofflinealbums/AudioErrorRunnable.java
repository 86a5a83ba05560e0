/*
 * Runnable that removes dialog 3 on the given Audio472461 and shows a long toast saying track info
 * could not be obtained.
 */
package com.draderen.littilemixofflinealbums;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {
    final Audio472461 audio;

    AudioErrorRunnable(final Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
