/*
 * Shows track info for an item without metadata: artist, album, year and shoutcast are empty, and
 * title and description come from the item. Unlike the metadata callback, prepareTrackInfo runs
 * before the fields are set.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

final class Audio621107$18 implements Runnable {
    final Audio621107 activity;
	final AudioItem item;
    Audio621107$18(Audio621107 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
    }
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fillTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
