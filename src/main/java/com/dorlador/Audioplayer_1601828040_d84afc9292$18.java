package com.dorlador;

// Shows the track info dialog without any looked-up details
final class Audioplayer_1601828040_d84afc9292$18 implements Runnable {
    final Audioplayer_1601828040_d84afc9292 this$0;
    private final AudioItem val$item;
    Audioplayer_1601828040_d84afc9292$18(Audioplayer_1601828040_d84afc9292 paramAudioplayer_1601828040_d84afc9292, final AudioItem paramAudioItem)
    {
        this$0 = paramAudioplayer_1601828040_d84afc9292;
        val$item = paramAudioItem;
    }

    /**
     * Same fields as the track-info listener with artist, album and genre always blank.
     * access$5500 runs before the fields are set, not after.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1601828040_d84afc9292.access$5300(this$0);
        Audioplayer_1601828040_d84afc9292.access$5500(this$0);
        this$0.infoUrl = val$item.url;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoTitle = val$item.title;
        Audioplayer_1601828040_d84afc9292.access$5100(this$0);
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }
}
