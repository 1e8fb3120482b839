package com.dorlador;

import android.widget.Toast;

final class Audioplayer_1601828040_d84afc9292$19 implements Runnable {
    final Audioplayer_1601828040_d84afc9292 this$0;
    Audioplayer_1601828040_d84afc9292$19(Audioplayer_1601828040_d84afc9292 paramAudioplayer_1601828040_d84afc9292)
    {
        this$0 = paramAudioplayer_1601828040_d84afc9292;
    }

    /**
     * Only removes dialog 3 and shows a long toast. No info fields or dialog flags change.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
