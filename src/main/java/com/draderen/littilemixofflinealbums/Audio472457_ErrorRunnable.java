package com.draderen.littilemixofflinealbums;

import android.widget.Toast;

final class Audio472457_ErrorRunnable
  implements Runnable
{
  final Audio472457 this$0;

  Audio472457_ErrorRunnable(Audio472457 audio)
  {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3, then shows a long toast (1 is Toast.LENGTH_LONG).
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
