/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import android.widget.Toast;

final class Audio621107$19 implements Runnable {
    final Audio621107 activity;
	Audio621107$19(Audio621107 activity) {
        this.activity = activity;
    }
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
