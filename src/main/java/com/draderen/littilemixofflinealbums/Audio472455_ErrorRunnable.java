package com.draderen.littilemixofflinealbums;

import android.widget.Toast;

final class Audio472455_ErrorRunnable implements Runnable {
    final Audio472455 this$0;

    Audio472455_ErrorRunnable(Audio472455 asystem) {

        super();
        this$0 = asystem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
