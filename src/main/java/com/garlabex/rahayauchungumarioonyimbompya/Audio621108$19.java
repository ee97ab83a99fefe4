package com.garlabex.rahayauchungumarioonyimbompya;

import android.widget.Toast;

final class Audio621108$19 implements Runnable {
    final Audio621108 audio;

    Audio621108$19(Audio621108 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
};
