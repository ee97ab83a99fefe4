/*
 * Runnable that replaces the progress dialog with the track-info dialog. Only the item's title and
 * description are shown; the other fields are empty.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

final class Audio621108$18 implements Runnable {
    final Audio621108 audio;
    final AudioItem item;

    Audio621108$18(Audio621108 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio621108.DIALOG_GETTING_TRACK_INFO_ID);
        audio.clearTrackInfo();
        // Here prepareTrackInfo runs before the fields are set, while the metadata callback calls
        // it after filling the views.
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.fillTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio621108.DIALOG_TRACK_INFO_ID);
    }
}
