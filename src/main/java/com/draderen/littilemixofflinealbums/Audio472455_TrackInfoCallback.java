package com.draderen.littilemixofflinealbums;

final class Audio472455_TrackInfoCallback implements TrackInfoCallback {
    final Audio472455 this$0;
    final AudioItem item;

    Audio472455_TrackInfoCallback(Audio472455 asystem, AudioItem audioitem) {

        super();
        this$0 = asystem;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the state reset and before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio472455.resetTrackState(this$0);
        this$0.trackTitle = item.title;
        // Null track info blanks artist, album and genre, so the previous track's values never
        // remain.
        if (trackinfo != null) {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.composer = "";
        this$0.trackPath = item.path;

        Audio472455.applyTrackInfo(this$0);
        // Set after applyTrackInfo and before updateViews, so the views see the loaded state.
        this$0.infoLoaded = true;
        Audio472455.updateViews(this$0);
        this$0.showDialog(2);
    }
}
