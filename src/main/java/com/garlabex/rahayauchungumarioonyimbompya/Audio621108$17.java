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
        // The dialog with ID 3 is removed before the info dialog with ID 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this kind of item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.fillTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
};
