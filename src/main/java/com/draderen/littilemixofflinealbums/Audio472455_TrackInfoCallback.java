/*
 * Fills the track fields of an Audio472455 from the AudioItem and the received TrackInfo, then
 * applies them, marks info as loaded, refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472455_TrackInfoCallback implements TrackInfoCallback {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455_TrackInfoCallback(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio472455.resetTrackState(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.genre = trackInfo.genre;
        } else {
            // A null TrackInfo leaves artist, album and genre as empty strings, not nulls.
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        // Composer is always cleared, whatever the info holds.
        audio.composer = "";
        audio.trackPath = item.path;

        Audio472455.applyTrackInfo(audio);
        audio.infoLoaded = true;
        Audio472455.updateViews(audio);
        audio.showDialog(2);
    }
}
