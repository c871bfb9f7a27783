/*
 * Fills the Audio427067 track fields from a track-info result for one item, then closes dialog 3
 * and shows dialog 2; title and location always come from the item.
 */
package com.mivorio.dev695461.app856365;

final class Audio427067TrackInfoCallback implements TrackInfoCallback {
  final Audio427067  audio;
  final AudioItem    item;

  Audio427067TrackInfoCallback(Audio427067 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    Audio427067.access$5300(audio);
    audio.trackTitle = item.title;
    // A null trackInfo blanks artist, album and year instead of failing; the comment is blanked in
    // both cases.
    if (trackInfo != null) {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackYear = trackInfo.year;
    } else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackComment = "";
    audio.trackLocation = item.location;
    Audio427067.access$5100(audio);
    // The flag is set before dialog 2 is shown, after the fields are filled.
    audio.showingTrackInfo = true;
    Audio427067.access$5500(audio);
    audio.showDialog(2);
  }
}
