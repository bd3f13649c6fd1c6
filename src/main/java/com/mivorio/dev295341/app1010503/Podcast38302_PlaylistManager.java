package com.mivorio.dev295341.app1010503;

import android.app.IntentService;
import android.content.Intent;

/**
 * Holds Podcast38302's playlist for its episode screen. This podcast has no feed entry, so its list
 * builds the playlist at once and the manager has nothing to expand or save. Started by the load
 * intent of Podcast38302.createPlayPendingIntent, it hands the held playlist to AudioService.
 */
public class Podcast38302_PlaylistManager extends IntentService {

    private static Playlist playlist;

    public Podcast38302_PlaylistManager() {
        super("Podcast38302_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist playlist) {
        Podcast38302_PlaylistManager.playlist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioService.onPlaylistLoaded(playlist);
    }
}
