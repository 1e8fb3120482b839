package com.dorlador;

/**
 * One entry of an AudioCacheMap: the file downloaded, or to be downloaded, from a URL.
 */
public class CacheItem
{
    public enum DownloadState
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * URL of the file.
     */
    public final String key;

    /**
     * File name of the local copy.
     */
    public String name = "";

    /**
     * Full path of the local copy.
     */
    public String path = "";

    public boolean downloaded;

    public int progress;

    public DownloadState state = DownloadState.READY;

    public CacheItem(String key)
    {
        this.key = key;
    }

    /**
     * The item for a key the cache does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
