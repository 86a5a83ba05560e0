/*
 * Callback that copies the received track info into Audio472461's track fields, or blanks them
 * when the info is null, then refreshes widgets and shows dialog 2.
 */
package com.draderen.littilemixofflinealbums;

final class AudioTrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio472461 audio;

    AudioTrackInfoCallback(final Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetShowDialogThread();
        // The item's path and artist are set in both cases, and the album is always cleared.
        audio.mTrackEnclosureUrl = item.path;
        if (trackInfo != null) {
            audio.mTrackName = trackInfo.title;
            audio.mTrackDescription = trackInfo.description;
            audio.mTrackImageUrl = trackInfo.imageUrl;
        } else {
            audio.mTrackName = "";
            audio.mTrackDescription = "";
            audio.mTrackImageUrl = "";
        }
        audio.mAlbumName = "";
        audio.mArtistName = item.artistName;
        audio.doUpdateWidgetsFromSource();
        audio.needUpdateOnResume = true;
        // Unlike AudioFallbackRunnable, the loader thread is reset after the fields are filled,
        // just before dialog 2 is shown.
        audio.resetLoaderThread();
        audio.showDialog(2);
    }

}
