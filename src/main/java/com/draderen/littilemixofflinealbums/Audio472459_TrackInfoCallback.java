package com.draderen.littilemixofflinealbums;

final class Audio472459_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio472459 activity;

    Audio472459_TrackInfoCallback(Audio472459 audio472459, AudioItem audioitem) {
        super();
        activity = audio472459;
        item = audioitem;
    }

    /**
     * With null track info, title, artist and album fall back to empty strings. Name and location
     * always come from the item.
     */
    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio472459.access$5300(activity);
        activity.infoName = item.title;
        if(trackinfo != null) {
            activity.infoTitle = trackinfo.title;
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
        } else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoExtra = "";
        activity.infoLocation = item.path;
        Audio472459.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio472459.access$5500(activity);
        // All info fields and showingTrackInfo are set before dialog 2 is shown.
        activity.showDialog(2);
    }
}
