/*
 * Handles only the SET_DOWNLOADED action, on the IntentService worker thread and in the foreground
 * under the shared cache notification. It uses the cache AudioCacheService has registered under
 * the given name, or else reads that cache from its file. It then marks the key as downloaded at
 * the given path with the DOWNLOADED state and writes the cache back. A SAVED broadcast repeats
 * every extra of the request, while an ERROR broadcast carries only the key.
 */
package com.dorlador;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one, and saves that cache.
 */
public class AudioCacheUpdater
    extends IntentService
{
    private static final String PREFIX = "com.exampleuser_kopidangdutviral2020.";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground under the same notification as the saver before the intent is queued.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) ||
            ! (PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        final String name = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);

        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioCacheMap cache = AudioCacheService.findCache(name);
            if (cache == null) {
                // A cache read here is written straight back without being registered, so a cache
                // that was not in memory stays out of it.
                cache = AudioCacheMap.read(this, name);
            }
            cache.setDownloaded(key, true);
            cache.setPath(key, path);
            // setState goes through update, so a registered cache's status listener hears of
            // DOWNLOADED; a map just read has no listener.
            cache.setState(key, CacheItem.DownloadState.DOWNLOADED);
            cache.write(this, name);

            broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            // putExtras copies the whole request, so receivers get the cache name, key and path
            // under the same extra names.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra(EXTRA_KEY, key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
