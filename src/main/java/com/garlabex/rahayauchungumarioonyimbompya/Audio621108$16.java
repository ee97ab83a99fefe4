/*
 * Receives the result of a metadata lookup for one audio item: Shoutcast info is passed to the
 * activity's track-info display for that item.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

// an inner class to handle metadata retrieval
final class Audio621108$16 implements MetadataTask.Listener {
    final Audio621108 audio;
    final AudioItem item;

    Audio621108$16(Audio621108 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = errorMessage;
    }
}
