/*
 * Listener that passes an expanded result for its item to Audio472461.continueWithItem and records
 * the missing file on some errors.
 */
package com.draderen.littilemixofflinealbums;

final class AudioItemListener implements ItemCallbacks.Listener {

    final AudioItem item;
    final Audio472461 audio;

    AudioItemListener(final Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ExpandedResult result) {
        audio.continueWithItem(item, result);
    }

    @Override
    public final void onError(String missingFile, int reason) {
        // Only reasons -3 and -1 store the missing file; any other reason is ignored.
        switch (reason) {
            case -3:
            case -1:
                audio.mLastMissingFile = missingFile;
                break;
        }
    }

}
