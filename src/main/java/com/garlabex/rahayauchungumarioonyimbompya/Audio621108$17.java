/*
 * Fills the activity's track-info fields from fetched track metadata. It then opens the track-info
 * dialog once the progress dialog is gone.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

final class Audio621108$17 implements TrackInfoCallback {
    final Audio621108 audio;
    final AudioItem item;

    Audio621108$17(Audio621108 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // The progress dialog is removed before the info dialog is shown.
        audio.removeDialog(Audio621108.DIALOG_GETTING_TRACK_INFO_ID);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with empty artist, album and year beside
        // the item's own title and description.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on both paths, so only item and metadata values are
        // shown.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.fillTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(Audio621108.DIALOG_TRACK_INFO_ID);
    }
}
