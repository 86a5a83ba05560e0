/*
 * Fills Audio472459's track-info fields from the item alone: the name comes from its title, the
 * location from its path, and the other fields are left empty. It then stops the loading, resets
 * the playback position, marks the info as showing, updates the album info and opens dialog 2.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472459_FallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio472459 activity;

    Audio472459_FallbackRunnable(Audio472459 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio472459.stopTrackInfoLoading(activity);
        activity.infoName = item.title;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoExtra = "";
        activity.infoLocation = item.path;
        Audio472459.resetPlaybackPosition(activity);
        activity.showingTrackInfo = true;
        Audio472459.updateAlbumInfo(activity);
        activity.showDialog(2);
    }
}
