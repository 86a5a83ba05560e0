/*
 * Passes item results to Audio472457.onItemResult together with the bound AudioItem. An error
 * message is recorded in trackInfoError only for codes -3 and -1; any other code is ignored.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472457_ItemListener
  implements ItemCallbacks.Listener
{
  final Audio472457 audio;
  final AudioItem audioItem;

  Audio472457_ItemListener(Audio472457 audio, AudioItem item)
  {
    this.audio = audio;
    audioItem = item;
  }
  
  @Override
  public final void onResult(ExpandedResult expandedResult)
  {
    Audio472457.onItemResult(audio, audioItem, expandedResult);
  }
  
  @Override
  public final void onError(String errorMessage, int errorCode)
  {
    if ((errorCode != -3) && (errorCode != -1)) {
      return;
    }
    audio.trackInfoError = errorMessage;
  }
}
