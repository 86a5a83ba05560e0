/*
 * Forwards an item's result, with its activity and item, to Audio472459.onItemResult; errors store
 * their message only for codes -3 and -1.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472459_ItemListener implements ItemCallbacks.Listener {
    final AudioItem item;
    final Audio472459 activity;

    Audio472459_ItemListener(Audio472459 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(ExpandedResult result) {
        Audio472459.onItemResult(activity, item, result);
    }

    @Override
    public void onError(String error, int code) {
        if(code == -3 || code == -1)
            activity.errorMessage = error;
    }
}
