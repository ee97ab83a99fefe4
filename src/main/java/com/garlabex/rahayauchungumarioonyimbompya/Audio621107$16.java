/*
 * Passes metadata-task results for one item to the activity. Shoutcast info is handed to
 * showTrackInfo; on an error, only codes -3 and -1 store the message as lastErrorHtml, and any
 * other code is ignored.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

final class Audio621107$16 implements MetadataTask.Listener {

    final Audio621107 activity;
	final AudioItem item;

    Audio621107$16(Audio621107 activity, AudioItem item) {
        this.activity = activity;
		this.item = item;
    }

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcast) {
		activity.showTrackInfo(item, shoutcast);
	}
    @Override
	public final void onError(String message, int code) {
			if (code == -3 || code == -1) {
				activity.lastErrorHtml = message;
			}
    }
}
