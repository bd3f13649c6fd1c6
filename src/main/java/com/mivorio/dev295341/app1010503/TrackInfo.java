package com.mivorio.dev295341.app1010503;

/**
 * The tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
