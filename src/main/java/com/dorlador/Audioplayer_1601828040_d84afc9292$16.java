package com.dorlador;

final class Audioplayer_1601828040_d84afc9292$16 implements ResultLoader.ResultListener {
    final Audioplayer_1601828040_d84afc9292 this$0;
    private final AudioItem val$item;
    Audioplayer_1601828040_d84afc9292$16(Audioplayer_1601828040_d84afc9292 paramAudioplayer_1601828040_d84afc9292, final AudioItem paramAudioItem)
    {
        this$0 = paramAudioplayer_1601828040_d84afc9292;
        val$item = paramAudioItem;
    }

    /**
     * Passes the item captured when this listener was created, not the current one.
     */
    @Override
    public final void onResult(final LoadResult loadResult)
    {
        Audioplayer_1601828040_d84afc9292.access$3300(this$0, val$item, loadResult);
    }

    /**
     * Only codes -3 and -1 keep their message in lastLoadError. Other codes are dropped.
     */
    @Override
    public final void onError(final String errMsg, final int errCode)
    {
        if (errCode == -3 || errCode == -1) {
            this$0.lastLoadError = errMsg;
        }
    }
}
