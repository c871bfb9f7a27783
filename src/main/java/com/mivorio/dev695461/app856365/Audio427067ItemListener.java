/*
 * Passes Shoutcast info results for one item to its Audio427067 screen, and records the filename
 * when a status reports failure.
 */
package com.mivorio.dev695461.app856365;

final class Audio427067ItemListener implements ShoutcastInfoTask.ItemListener {
  final Audio427067 audio;
  final AudioItem item;

  Audio427067ItemListener(Audio427067 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onInfo(ShoutcastInfo info) {
    Audio427067.access$3300(audio, item, info);
  }

  @Override
  public final void onStatus(String filename, int code) {
    // Only codes -3 and -1 set failedFilename; any other code leaves it unchanged.
    if (code == -3 || code == -1) {
      audio.failedFilename = filename;
    }
  }
}
