package com.dorlador;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The tags of a track; a tag the file lacks is an empty string.
 */
public class TrackInfo
{
    public final String artist;

    public final String album;

    public final String genre;

    private TrackInfo(MediaMetadataRetriever retriever)
    {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }

    /**
     * Read the tags of a local file, or of a URL. This blocks: call it off the UI thread.
     *
     * @throws RuntimeException if the source can't be read.
     */
    public static TrackInfo read(String source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.contains("://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return new TrackInfo(retriever);
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                // Nothing more to release.
            }
        }
    }
}
