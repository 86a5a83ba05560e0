/*
 * Removes dialog 3, stops track-info loading, fills the activity's info fields from the item and
 * result, resets playback position, updates album info, then shows dialog 2.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472459_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio472459 activity;

    Audio472459_TrackInfoCallback(Audio472459 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio472459.stopTrackInfoLoading(activity);
        activity.infoName = item.title;
        if(trackInfo != null) {
            activity.infoTitle = trackInfo.title;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else {
            // A null result blanks title, artist and album so values from a previously shown track
            // do not remain.
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoExtra = "";
        activity.infoLocation = item.path;
        Audio472459.resetPlaybackPosition(activity);
        activity.showingTrackInfo = true;
        Audio472459.updateAlbumInfo(activity);
        activity.showDialog(2);
    }
}
