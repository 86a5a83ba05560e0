package com.draderen.littilemixofflinealbums;

/**
 * Forwards the expansion result for this item to the activity.
 */
final class Audio472459_ItemListener implements ItemCallbacks.Listener {
    final AudioItem item;
    final Audio472459 activity;

    Audio472459_ItemListener(Audio472459 audio472459, AudioItem audioitem) {
        super();
        activity = audio472459;
        item = audioitem;
    }

    @Override
    public void onResult(ExpandedResult expandedresult) {
        Audio472459.access$3300(activity, item, expandedresult);
    }

    @Override
    public void onError(String s, int i) {
        // Only codes -3 and -1 store the message; other codes leave errorMessage unchanged.
        if(i == -3 || i == -1)
            activity.errorMessage = s;
    }
}
