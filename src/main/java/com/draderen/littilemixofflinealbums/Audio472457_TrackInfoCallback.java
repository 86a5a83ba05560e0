/*
 * Fills the track editor once track info arrives. Title and path come from the AudioItem, and
 * artist, album and genre come from the TrackInfo, or are blanked when it is null. It then swaps
 * dialogs and enters edit mode.
 */
package com.draderen.littilemixofflinealbums;

final class Audio472457_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio472457 audio;
  final AudioItem audioItem;

  Audio472457_TrackInfoCallback(Audio472457 audio, AudioItem item)
  {
    this.audio = audio;
    audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    Audio472457.stopTrackInfoLoading(audio);
    audio.trackTitle = audioItem.title;
    
    if (trackInfo != null)
    {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackGenre = trackInfo.genre;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackGenre = "";
    }
    // Cleared whether or not track info arrived.
    audio.trackComment = "";
    audio.trackPath = audioItem.path;
    Audio472457.resetPlaybackPosition(audio);
    audio.editingTrack = true;
    Audio472457.updateAlbumInfo(audio);
    audio.showDialog(2);
  }
}
