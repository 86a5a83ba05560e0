/*
 * Ties one tapped item of Audio472455 to its cache request: a result goes to onItemResult, which
 * reads the cached file's tags on a worker thread.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472455_ItemListener implements ItemCallbacks.Listener {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455_ItemListener(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ExpandedResult result) {
        Audio472455.onItemResult(audio, item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 record the message. Other codes are dropped.
        if (code == -3 || code == -1) {
            audio.errorMessage = error;
        }
    }
}
