/*
 * Tests the Podcast38304 list once it has expanded its feed from the stub podcast host: the row
 * text, opening an episode, the track-info dialog for the live and asset rows, the failure toast,
 * and download-and-play from an episode. setUp launches the screen and waits for four rows, so
 * each test starts from the expanded list. tearDown shuts the TestHost and starts the stub host
 * again, undoing the stop in the failure test.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Podcast38304 list from its launcher entry, with the stub podcast host running: the expanded
 * episodes, a row opening its episode, and the track info of a row (its context menu).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast38304Test {
    private TestHost host;
    private Activity list;

    @Before
    public void setUp() throws Exception {
        StubPodcastHost.start();
        host = new TestHost();
        list = host.launch("Podcast38304");
        // Four rows means the two feed episodes plus the welcome and live entries are in place.
        host.waitFor("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.rows(list).size() == 4;
            }
        });
    }

    @After
    public void tearDown() {
        host.shutdown();
        // Restarts the stub host, which aFailedLiveLookupShowsTheToast stops, so the next test
        // finds it running.
        StubPodcastHost.start();
    }

    @Test
    public void showsTheExpandedEpisodes() {
        List<String> rows = TestHost.rows(list);
        // A row reads title | date, so startsWith checks the date without tying the test to the
        // rest of the row.
        assertTrue(rows.get(0), rows.get(0).startsWith("Podcast 38304 episode 1 | Jan 6, 2025"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Podcast 38304 episode 2 | Jan 13, 2025"));
        assertTrue(rows.toString(), rows.get(2).startsWith("Welcome") && rows.get(3).startsWith("Live"));
        assertEquals("Podcast 38304", list.getTitle().toString());
    }

    @Test
    public void rowOpensItsEpisode() throws Exception {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Activity episode = host.startNextActivity();
        assertEquals(Podcast38304_Episode.class, episode.getClass());
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals("Podcast 38304 episode 2", TestHost.text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void trackInfoShowsTheLiveStatusAndTheAssetText() throws Exception {
        // Row 3 is the live entry, whose info depends on the stub host answering.
        trackInfo(3);
        String title = waitForTrackInfo();
        // The dialog title starts with the track name and ends with the stream text served by the
        // stub host.
        assertTrue(title, title.startsWith("Live") && title.endsWith("Podcast Live - Morning Talk"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(list.getString(R.string.metadata_status_online)));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after dismissing, so the next getLatestDialog returns the asset's dialog and not
        // this one.
        host.idle();
        trackInfo(2);
        assertEquals("Welcome", waitForTrackInfo());
        assertEquals("A short welcome to the podcast.", dialogText(R.id.description_text));
        // For the asset track the live-status line is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailedLiveLookupShowsTheToast() throws Exception {
        // With the host stopped the live lookup fails, and the screen shows the
        // unable_to_get_track_info toast.
        StubPodcastHost.stop();
        trackInfo(3);
        host.waitFor("the failure toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void downloadAndPlayOnTheEpisodePlaysThroughThePlayPendingIntent() throws Exception {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Activity episode = host.startNextActivity();
        host.contextMenu(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_download_and_play);
        final AudioService service = host.service(AudioService.class);
        host.waitFor("download, then play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                host.advance(100);
                return service.isPlaying();
            }
        });
        // Row 0 is the first episode, so the service plays index 0 from the file that
        // AudioCacheService now holds.
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlayingLocalFile());
        assertTrue(host.service(AudioCacheService.class).isInCache(StubPodcastHost.BASE_URL + "/podcast38304/episode1.wav"));
    }

    /** Long-presses the row and selects its track info entry. */
    private void trackInfo(int row) {
        host.contextMenu(list, ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row), R.string.track_info_dialog_title);
    }

    private String waitForTrackInfo() throws Exception {
        // Waits through the host for the track-info view and returns its title text.
        return TestHost.text(host.waitForTrackInfo(), R.id.title_text);
    }

    private String dialogText(int id) {
        return TestHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }
}
