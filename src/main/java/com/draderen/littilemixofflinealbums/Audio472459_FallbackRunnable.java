package com.draderen.littilemixofflinealbums;

final class Audio472459_FallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio472459 activity;

    Audio472459_FallbackRunnable(Audio472459 audio472459, AudioItem audioitem) {
        super();
        activity = audio472459;
        item = audioitem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio472459.access$5300(activity);
        activity.infoName = item.title;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoExtra = "";
        activity.infoLocation = item.path;
        Audio472459.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio472459.access$5500(activity);
        activity.showDialog(2);
    }
}
