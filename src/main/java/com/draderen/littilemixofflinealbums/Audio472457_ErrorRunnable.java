/*
 * Handles a failed cache request for Audio472457 once AlbumScreen's handler runs it, swapping the
 * loading dialog for a message instead of track info.
 */
package com.draderen.littilemixofflinealbums;

import android.widget.Toast;

final class Audio472457_ErrorRunnable
  implements Runnable
{
  final Audio472457 audio;

  Audio472457_ErrorRunnable(Audio472457 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3, then shows a long toast.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
