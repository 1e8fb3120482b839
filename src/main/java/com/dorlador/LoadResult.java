package com.dorlador;

/**
 * A track ready to play: its URL and the local file it was downloaded to.
 */
public class LoadResult
{
    public final String url;

    public final String path;

    public LoadResult(String url, String path)
    {
        this.url = url;
        this.path = path;
    }
}
