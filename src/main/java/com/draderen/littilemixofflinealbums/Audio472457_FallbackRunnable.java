package com.draderen.littilemixofflinealbums;

final class Audio472457_FallbackRunnable
  implements Runnable
{
  final Audio472457 this$0;
  final AudioItem audioItem;

  Audio472457_FallbackRunnable(Audio472457 audio, AudioItem item)
  {
    this$0 = audio;
    audioItem = item;
  }
  
  @Override
  public final void run()
  {
    // Same steps as the track-info callback but with no info, so every tag field is blanked before
    // dialog 2 opens.
    this.this$0.removeDialog(3);
    Audio472457.access$5300(this.this$0);
    this.this$0.trackTitle = this.audioItem.title;

    this.this$0.trackArtist = "";

    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.audioItem.path;
    Audio472457.access$5100(this.this$0);
    this.this$0.editingTrack = true;
    Audio472457.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
