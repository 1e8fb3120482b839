package com.dorlador;

/**
 * The player's hooks for playlist events: it keeps the playlist it was last told of.
 */
public final class AudioService
{
    private static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }
}
