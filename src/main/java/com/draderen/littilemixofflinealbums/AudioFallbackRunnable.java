/*
 * Runnable that fills Audio472461's track fields from the AudioItem alone, resets its helper
 * threads, refreshes widgets and shows dialog 2.
 */
package com.draderen.littilemixofflinealbums;

final class AudioFallbackRunnable implements Runnable {

    final AudioItem item;
    final Audio472461 audio;

    AudioFallbackRunnable(final Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetShowDialogThread();
        audio.resetLoaderThread();
        // Only the path and artist come from the item; name, description, image and album are
        // blanked so values from an earlier track do not remain.
        audio.mTrackEnclosureUrl = item.path;
        audio.mTrackName = "";
        audio.mTrackDescription = "";
        audio.mTrackImageUrl = "";
        audio.mAlbumName = "";
        audio.mArtistName = item.artistName;
        audio.doUpdateWidgetsFromSource();
        audio.needUpdateOnResume = true;
        audio.showDialog(2);
    }

}
