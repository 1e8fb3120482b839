package com.dorlador;

/**
 * Told of the track info that a lookup found.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
