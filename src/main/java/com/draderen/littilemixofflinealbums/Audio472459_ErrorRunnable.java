package com.draderen.littilemixofflinealbums;

import android.widget.Toast;

final class Audio472459_ErrorRunnable implements Runnable {
    final Audio472459 activity;

    Audio472459_ErrorRunnable(Audio472459 audio472459) {
        super();
        activity = audio472459;
    }

    @Override
    public void run() {
        // Closes dialog 3 before reporting the failure.
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
