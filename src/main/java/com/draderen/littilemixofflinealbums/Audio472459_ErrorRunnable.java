/*
 * Runs as the failure step of a track-info request on Audio472459: it takes dialog 3 off the
 * activity and shows a long toast saying the track info could not be fetched.
 */
package com.draderen.littilemixofflinealbums;

import android.widget.Toast;

final class Audio472459_ErrorRunnable implements Runnable {
    final Audio472459 activity;

    Audio472459_ErrorRunnable(Audio472459 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Closes dialog 3 before reporting the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
