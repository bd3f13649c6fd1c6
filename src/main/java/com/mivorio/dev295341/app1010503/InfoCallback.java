package com.mivorio.dev295341.app1010503;

/**
 * Receives the tags of a track as one TrackInfo (used by the leftover track-info helper classes).
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
