/*
 * Checks the Podcast38308 track-info dialog for a remote episode whose artist, album and year tags
 * are registered on Robolectric's metadata retriever, while no title tag is. The dialog title then
 * comes from the first row, the feed's "Podcast 38308 episode 1", and the SHOUTcast line stays
 * hidden.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Podcast38308's track-info dialog shows a remote episode's tags (artist, album, year); with no
 * title tag it falls back to the row's title (Podcast38310 does not).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast38308Test {
    private TestHost host;
    /**
     * A field rather than a local, so the anonymous condition below can read it after launch
     * assigns it.
     */
    private Activity list;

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
    public void trackInfoShowsTheEpisodeTagsUnderTheRowTitle() throws Exception {
        String uri = StubPodcastHost.BASE_URL + "/podcast38308/episode1.wav";
        // Tags are keyed by the exact URL string, so this must match the enclosure URL the feed
        // serves on port 8380 and be registered before the dialog reads them.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        list = host.launch("Podcast38308");
        host.waitFor("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.rows(list).size() == 4;
            }
        });

        host.contextMenu(list, ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0), R.string.track_info_dialog_title);
        View dialog = host.waitForTrackInfo();
        assertEquals("Podcast 38308 episode 1", TestHost.text(dialog, R.id.title_text));
        assertEquals("Ann Host", TestHost.text(dialog, R.id.artist_text));
        assertEquals("Season 1", TestHost.text(dialog, R.id.album_text));
        assertEquals("2025", TestHost.text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
