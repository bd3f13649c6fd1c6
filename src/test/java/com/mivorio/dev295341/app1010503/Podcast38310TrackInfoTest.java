/*
 * Checks that the Podcast38310 track-info dialog shows the title, artist, album and year tags
 * registered for the first episode's URL. It also checks that the year heading is shown, the
 * SHOUTcast heading is hidden, and the description comes from the feed item.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Only Podcast38310's list shows a file's own tags in the track-info dialog (title, artist, album
 * and year), read from the remote episode.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast38310TrackInfoTest {
    private TestHost host;

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void trackInfoOfARemoteEpisodeShowsItsTags() throws Exception {
        // With no @Before, the test does its own setup; the host process must answer before the
        // screen launches, since the list loads its feed from it.
        StubPodcastHost.start();
        host = new TestHost();
        String uri = StubPodcastHost.BASE_URL + "/podcast38310/episode1.wav";
        // Unlike Podcast38308Test, a title tag is given here, and the dialog shows it in place of
        // the row title "Podcast 38310 episode 1".
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        final Activity list = host.launch("Podcast38310");
        host.waitFor("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.rows(list).size() == 4;
            }
        });

        host.contextMenu(list, ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0), R.string.track_info_dialog_title);
        View dialog = host.waitForTrackInfo();
        assertEquals("Tagged title", TestHost.text(dialog, R.id.title_text));
        assertEquals("Ann", TestHost.text(dialog, R.id.artist_text));
        assertEquals("Talks", TestHost.text(dialog, R.id.album_text));
        assertEquals("2024", TestHost.text(dialog, R.id.year_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        // The feed's description for item 1 of podcast 38310, which no tag supplies.
        assertEquals("Episode 1 of podcast 38310.", TestHost.text(dialog, R.id.description_text));
    }
}
