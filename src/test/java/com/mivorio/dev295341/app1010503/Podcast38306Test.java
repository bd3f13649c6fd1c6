/*
 * Drives the Podcast38306 list screen under Robolectric through its row context menus, against the
 * podcast host process on the local port. Each test launches the screen, waits for four laid-out
 * rows, picks a row by index and selects a menu entry through TestHost, which idles the looper and
 * runs the services the app starts.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Podcast38306 only: an asset the track-info lookup cannot open still shows the info dialog,
 * with the item's title and description; a deleted download can be downloaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast38306Test {
    private TestHost host;

    @Before
    public void setUp() {
        // Blocks until the host answers on port 8380, or throws after 30 seconds, because the
        // screen fetches its feed from there.
        StubPodcastHost.start();
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private Activity launch() throws Exception {
        final Activity list = host.launch("Podcast38306");
        host.waitFor("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four rows means the feed has loaded and the list is expanded; waitFor gives up
                // with an AssertionError after 20 seconds.
                return TestHost.rows(list).size() == 4;
            }
        });
        return list;
    }

    private static View row(Activity list, int row) {
        // Called only for its side effect: it measures and lays out the window at 1080 by 4000 so
        // the RecyclerView has attached children, and getChildAt then counts rows from the top.
        TestHost.rows(list);
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row);
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheTitleAndDescription() throws Exception {
        final Activity list = launch();
        // The list shares its playlist with the audio service; its asset row now names no file.
        AudioItem asset = host.service(AudioService.class).getPlaylist().getItem(2);
        asset.uri = "missing.wav";

        host.contextMenu(list, row(list, 2), R.string.track_info_dialog_title);
        View dialog = host.waitForTrackInfo();
        assertEquals("Welcome", TestHost.text(dialog, R.id.title_text));
        // The expected description is read back from the edited item itself, so this holds
        // whatever text the playlist gives the asset.
        assertEquals(asset.description, TestHost.text(dialog, R.id.description_text));
    }

    @Test
    public void afterDeleteDownloadTheMenuOffersDownloadAgain() throws Exception {
        final Activity list = launch();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // The enclosure URL that the host's feed gives for episode 1, which is the URL isInCache
        // is checked with.
        final String uri = StubPodcastHost.BASE_URL + "/podcast38306/episode1.wav";
        host.contextMenu(list, row(list, 0), R.string.audio_context_menu_download);
        host.waitFor("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isInCache(uri);
            }
        });
        host.contextMenu(list, row(list, 0), R.string.audio_context_menu_delete);
        host.waitFor("the delete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.isInCache(uri);
            }
        });
        // Only builds the menu, without selecting anything, so its entries reflect the cache state
        // after the delete; the key set serves as the failure message.
        Map<String, MenuItem> menu = TestHost.contextMenu(list, row(list, 0));
        assertTrue(menu.keySet().toString(), menu.containsKey(list.getString(R.string.audio_context_menu_download)));
        assertFalse(menu.containsKey(list.getString(R.string.audio_context_menu_delete)));
    }
}
