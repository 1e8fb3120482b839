package com.dorlador;

import android.app.PendingIntent;

/**
 * A cache of downloaded audio files, as AudioCacheService offers it to bound clients.
 */
public interface CacheManager
{
    /**
     * Told of every change of an item's download state.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.DownloadState status);
    }

    void selectCache(String name);

    boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean isDownloaded(String key);

    String getItemPath(String key);
}
