package com.dorlador;

final class Audioplayer_1601828040_d84afc9292$17 implements TrackInfoListener {
    final Audioplayer_1601828040_d84afc9292 this$0;
    private final AudioItem val$item;
    Audioplayer_1601828040_d84afc9292$17(Audioplayer_1601828040_d84afc9292 paramAudioplayer_1601828040_d84afc9292, final AudioItem paramAudioItem)
    {
        this$0 = paramAudioplayer_1601828040_d84afc9292;
        val$item = paramAudioItem;
    }

    /**
     * A null trackInfo leaves artist, album and genre empty. Comment is always cleared, and the
     * title comes from the item, not from trackInfo.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1601828040_d84afc9292.access$5300(this$0);
        this$0.infoUrl = val$item.url;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoTitle = val$item.title;
        // All info fields are assigned before showDialog(2), so they hold this item's values when
        // it opens.
        Audioplayer_1601828040_d84afc9292.access$5100(this$0);
        this$0.infoDialogShown = true;
        Audioplayer_1601828040_d84afc9292.access$5500(this$0);
        this$0.showDialog(2);
    }
}
