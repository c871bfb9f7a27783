/*
 * Runnable that closes dialog 3, resets the track fields to the item's title and location with
 * empty artist, album, year and comment, then shows dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class Audio427067ResetTask implements Runnable {
  final Audio427067 audio;
  final AudioItem   item;

  Audio427067ResetTask(Audio427067 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    Audio427067.access$5300(audio);
    Audio427067.access$5500(audio);
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackComment = "";
    audio.trackLocation = item.location;
    Audio427067.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
