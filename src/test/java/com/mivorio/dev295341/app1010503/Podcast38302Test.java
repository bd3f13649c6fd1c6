/*
 * Exercises Podcast38302's list screen through a TestHost: its three rows, a row click opening the
 * episode activity at that index, and download-and-play replacing a different playlist held by
 * AudioService with this podcast's. Each test gets the stub podcast host started and a new
 * TestHost from setUp, and tearDown shuts that TestHost down.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Podcast38302's own list: built at once from its track arrays (no feed), a row opens its episode,
 * and the play PendingIntent of a download brings the playlist back through the manager's holder.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast38302Test {
    private TestHost host;

    @Before
    public void setUp() {
        StubPodcastHost.start();
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void theLauncherListShowsTheEpisodesAndARowOpensItsEpisode() throws Exception {
        Activity list = host.launch("Podcast38302");
        assertEquals("Podcast 38302", list.getTitle().toString());
        // Three rows, each a title followed by two empty columns.
        assertEquals(Arrays.asList("Welcome |  | ", "The first episode |  | ", "Live |  | "), TestHost.rows(list));

        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Activity episode = host.startNextActivity();
        assertEquals(Podcast38302_Episode.class, episode.getClass());
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals("The first episode", TestHost.text(episode.getWindow().getDecorView(), R.id.title_text));
        // Track index 1 is shown one-based, out of the three tracks.
        assertEquals("2 of 3", TestHost.text(episode.getWindow().getDecorView(), R.id.track_text));
    }

    @Test
    public void downloadAndPlayWhileAnotherPlaylistIsHeldPlaysThisOneOnceDownloaded() throws Exception {
        Activity list = host.launch("Podcast38302");
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Activity episode = host.startNextActivity();
        final AudioService service = host.service(AudioService.class);
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(episode);
        // A storage key unlike this podcast's, so the final id check shows that the held playlist
        // was replaced.
        other.storageKey = "Other/playlist";
        // Podcast38303's arrays give the held playlist different tracks from this podcast's.
        service.setPlaylist(other.addTracks(episode, R.array.Podcast38303_track_files, R.array.Podcast38303_track_titles,
                R.array.Podcast38303_track_descriptions, R.array.Podcast38303_track_types).build());

        host.contextMenu(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_download_and_play);
        host.waitFor("download, then play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Advances the host by 100 ms on each poll before checking whether playback has
                // started.
                host.advance(100);
                return service.isPlaying();
            }
        });
        // The service now holds this podcast's playlist, at the clicked row's index, and plays the
        // downloaded copy.
        assertEquals("Podcast38302/podcast_playlist_1010503_295341_38302", service.getPlaylist().id);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlayingLocalFile());
        boolean handedOver = false;
        for (Intent started : host.started) {
            // Scans every intent the host saw started for one aimed at
            // Podcast38302_PlaylistManager.
            handedOver |= Podcast38302_PlaylistManager.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue("the manager handed the playlist over", handedOver);
    }
}
