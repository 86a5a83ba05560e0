package com.draderen.littilemixofflinealbums;

final class Audio472457_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio472457 this$0;
  final AudioItem audioItem;

  Audio472457_TrackInfoCallback(Audio472457 audio, AudioItem item)
  {
    this$0 = audio;
    audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3, then opens dialog 2 with this item's fields filled in.
    this.this$0.removeDialog(3);
    Audio472457.access$5300(this.this$0);
    this.this$0.trackTitle = this.audioItem.title;
    
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackGenre = trackInfo.genre;
    }
    else
    {
      // Null info blanks artist, album and genre rather than keeping a previous track's values.
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.audioItem.path;
    Audio472457.access$5100(this.this$0);
    this.this$0.editingTrack = true;
    Audio472457.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
