/*
 * Holds one playlist track's URL, title, description and track type, all set once in the
 * constructor; the URL also serves as the track's cache key.
 */
package com.dorlador;

/**
 * One track of a playlist.
 */
public class AudioItem
{
    public final String url;

    public final String title;

    public final String description;

    public final String trackType;

    public AudioItem(String url, String title, String description, String trackType)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
