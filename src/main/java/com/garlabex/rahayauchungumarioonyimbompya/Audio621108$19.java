/*
 * Runnable that removes the track-info progress dialog and shows a long toast saying track info is
 * unavailable.
 */
package com.garlabex.rahayauchungumarioonyimbompya;

import android.widget.Toast;

final class Audio621108$19 implements Runnable {
    final Audio621108 audio;

    Audio621108$19(Audio621108 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio621108.DIALOG_GETTING_TRACK_INFO_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
