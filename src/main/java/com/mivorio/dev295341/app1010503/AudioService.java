package com.mivorio.dev295341.app1010503;

/**
 * Stand-in for the playback service: for now only the playlist hooks the playlist managers call and
 * the playback states a playlist records. The playback issue fills in the service.
 */
public class AudioService {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /** A playlist manager loaded a saved playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded this playlist; its expanded copy replaces it. */
    static void onPlaylistExpanded(Playlist playlist) {
    }
}
