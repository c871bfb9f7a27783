/*
 * Listens for one AudioItem's stream info on Audio427076: the info goes to access$3300 together
 * with the item, and error messages are kept for two codes.
 */
package com.mivorio.dev695461.app856365;

final class Audio427076LoadCallback implements PlaylistCallbacks.ItemListener {
    final Audio427076 audio;
    
    final AudioItem item;
    
    Audio427076LoadCallback(Audio427076 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override public final void onShoutcastInfo(ShoutcastInfo _shoutcastInfo) {
        Audio427076.access$3300(this.audio, this.item, _shoutcastInfo);
    }
    
    @Override public final void onError(String _message, int _errorCodeHttp) {
        // Codes -3 and -1 fall through to store the message; any other code is ignored.
        switch (_errorCodeHttp) {
            case -3:
            case -1:
            this.audio.streamErrorMessage = _message;
        }
    }
}
