/*
 * Closes dialog 3 on Audio427076 and shows dialog 2 for the item with only its title and
 * description.
 */
package com.mivorio.dev695461.app856365;

final class Audio427076ShowRunnable implements Runnable {
    final Audio427076 audio;
    
    final AudioItem item;
    
    Audio427076ShowRunnable(Audio427076 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override public final void run() {
        this.audio.removeDialog(3);
        Audio427076.access$5300(this.audio);
        Audio427076.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        // Artist, album, year and comment are emptied so that no earlier item's values show.
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // access$5100 runs only after all the info fields are set.
        Audio427076.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
