package com.draderen.littilemixofflinealbums;

final class Audio472455_ItemListener implements ItemCallbacks.Listener {
    final Audio472455 this$0;
    final AudioItem item;

    Audio472455_ItemListener(Audio472455 asystem, AudioItem audioitem) {

        super();
        this$0 = asystem;
        item = audioitem;
    }

    @Override
    public final void onResult(ExpandedResult result) {
        Audio472455.onItemResult(this$0, item, result);
    }

    @Override
    public final void onError(String s, int error) {
        // Only codes -3 and -1 record the message. Other codes are dropped.
        if (error == -3 || error == -1) {
            this$0.errorMessage = s;
        }
    }
}
