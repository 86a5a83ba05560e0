package com.draderen.littilemixofflinealbums;

final class Audio472455_FallbackRunnable implements Runnable {
    final Audio472455 this$0;
    final AudioItem item;

    Audio472455_FallbackRunnable(Audio472455 asystem, AudioItem audioitem) {

        super();
        this$0 = asystem;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio472455.resetTrackState(this$0);
        this$0.trackTitle = item.title;
        // Metadata is blanked, the same as onTrackInfo with null info.
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.composer = "";
        this$0.trackPath = item.path;

        Audio472455.applyTrackInfo(this$0);
        this$0.infoLoaded = true;
        Audio472455.updateViews(this$0);
        this$0.showDialog(2);
    }
}
