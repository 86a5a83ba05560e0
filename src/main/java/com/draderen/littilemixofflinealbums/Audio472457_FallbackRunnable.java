/*
 * Fills the track editor from the AudioItem alone, taking its title and path and blanking artist,
 * album, genre and comment. It then removes one dialog, shows another, stops track-info loading
 * and enters edit mode.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472457_FallbackRunnable
  implements Runnable
{
  final Audio472457 audio;
  final AudioItem audioItem;

  Audio472457_FallbackRunnable(Audio472457 audio, AudioItem item)
  {
    this.audio = audio;
    audioItem = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio472457.stopTrackInfoLoading(audio);
    audio.trackTitle = audioItem.title;

    audio.trackArtist = "";

    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackPath = audioItem.path;
    Audio472457.resetPlaybackPosition(audio);
    audio.editingTrack = true;
    Audio472457.updateAlbumInfo(audio);
    audio.showDialog(2);
  }
}
