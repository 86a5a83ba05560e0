/*
 * Shows a track whose cached file the media framework could not read, with only its title and
 * path.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472455_FallbackRunnable implements Runnable {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455_FallbackRunnable(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio472455.resetTrackState(audio);
        audio.trackTitle = item.title;
        // Metadata is blanked, the same as onTrackInfo with null info.
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.composer = "";
        audio.trackPath = item.path;

        // Must follow the field writes, since it copies them into the array that trackFields
        // returns.
        Audio472455.applyTrackInfo(audio);
        audio.infoLoaded = true;
        Audio472455.updateViews(audio);
        audio.showDialog(2);
    }
}
