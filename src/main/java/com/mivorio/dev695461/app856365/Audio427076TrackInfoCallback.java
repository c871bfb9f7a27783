/*
 * Fills Audio427076's info fields from a TrackInfo result for one item and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev695461.app856365;

final class Audio427076TrackInfoCallback implements TrackInfoCallback {
    final Audio427076 audio;
    
    final AudioItem item;
    
    Audio427076TrackInfoCallback(Audio427076 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio427076.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // On a null result, artist, album and year become empty strings; infoComment is emptied
        // either way.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio427076.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        // access$5500 is deferred until after showingTrackInfo is set, right before showDialog(2).
        Audio427076.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
