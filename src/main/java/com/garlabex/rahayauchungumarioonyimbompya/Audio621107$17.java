/*
 * Fills the activity's track-info fields from a metadata result, then shows dialog 2 after
 * removing dialog 3. Title and description come from the item; artist, album and year come from
 * the metadata, or are empty when it is null. Shoutcast is always cleared. The views are filled
 * before showingTrackInfo is set and prepareTrackInfo runs.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

final class Audio621107$17 implements TrackInfoCallback {

    final Audio621107 activity;
	final AudioItem item;

    Audio621107$17(Audio621107 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackMetadata trackMetadata) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
			if (trackMetadata != null) {
				activity.trackInfoArtist = trackMetadata.artist;
				activity.trackInfoAlbum = trackMetadata.album;
				activity.trackInfoYear = trackMetadata.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
    }
}
