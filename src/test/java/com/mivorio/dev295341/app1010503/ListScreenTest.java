/*
 * Runs the list-screen tests once per podcast in the parameter list, each against a freshly
 * started stub podcast host and TestHost. Every podcast listed expects four rows after expansion.
 * Rows are read as text through TestHost.rows and split into fields, and row actions go through
 * each row's context menu via host.contextMenu. Waits go through host.waitFor on the row count,
 * the service's playing index, or the playlist manager's work, which is followed through the
 * broadcasts host.record captures and the actions host.startedActions lists.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list screens from the app's start (the launcher), with the stub podcast host running.
 * Each podcast whose screens are in the build is one parameter.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> podcasts() {
        // Podcast38302 and Podcast38304 are not parameters here; each podcast listed expects four
        // rows after expansion.
        return Arrays.asList(new Object[][]{{"Podcast38303"}, {"Podcast38305"}, {"Podcast38306"}, {"Podcast38307"}, {"Podcast38308"}, {"Podcast38310"}});
    }

    private final String podcast;
    private final String number;
    private TestHost host;
    private Activity list;

    public ListScreenTest(String podcast) {
        this.podcast = podcast;
        this.number = podcast.substring("Podcast".length());
    }

    @Before
    public void setUp() {
        StubPodcastHost.start();
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
        StubPodcastHost.start();
    }

    private void launch() throws Exception {
        list = host.launch(podcast);
        // Four rows is the expanded list: two feed episodes, then Welcome and Live.
        host.waitFor("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.rows(list).size() == 4;
            }
        });
    }

    private String status(int row) {
        // Row text is fields joined by " | ", and field 2 is the status. The -1 limit keeps
        // trailing empty fields, so "title | date | " yields "" instead of an index error when a
        // row has no status.
        return TestHost.rows(list).get(row).split(" \\| ", -1)[2];
    }

    /** Long-presses a row (its context menu is built by the screen) and selects the entry with the title. */
    private void contextMenu(int row, int title) {
        TestHost.rows(list);
        host.contextMenu(list, ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row), title);
    }

    private void waitForStatus(final int row, final String expected) throws Exception {
        // Polls the row's status field until it equals expected; "" means the row shows no status.
        host.waitFor("row " + row + " status " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(status(row));
            }
        });
    }

    @Test
    public void loadsTheSavedListElseExpandsTheFeed() throws Exception {
        // Prefix of the per-podcast playlist manager's names, e.g. PACKAGE +
        // ".Podcast38303.PlaylistManager." followed by "action.LOAD".
        String manager = TestHost.PACKAGE + "." + podcast + ".PlaylistManager.";
        host.record(manager + "broadcast.PLAYLIST_LOADED", manager + "broadcast.PLAYLIST_NOT_LOADED",
                manager + "broadcast.PLAYLIST_EXPANDED");
        launch();
        // On a first start the manager answers LOAD with PLAYLIST_NOT_LOADED, and the screen then
        // asks for EXPAND, which yields PLAYLIST_EXPANDED; those two are the only broadcasts
        // recorded.
        assertEquals(Arrays.asList(manager + "action.LOAD", manager + "action.EXPAND"), managerActions(manager));
        assertEquals(manager + "broadcast.PLAYLIST_NOT_LOADED", host.broadcasts.get(0).getAction());
        assertEquals(manager + "broadcast.PLAYLIST_EXPANDED", host.broadcasts.get(1).getAction());
        assertEquals(2, host.broadcasts.size());
        List<String> rows = TestHost.rows(list);
        assertTrue(rows.get(0), rows.get(0).startsWith("Podcast " + number + " episode 1 | Jan 6, 2025"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Podcast " + number + " episode 2 | Jan 13, 2025"));
        assertTrue(rows.toString(), rows.get(2).startsWith("Welcome") && rows.get(3).startsWith("Live"));
        // The screen title is looked up by the name podcast + "_activity_title", so each podcast
        // is checked against its own string.
        assertEquals(list.getString(list.getResources().getIdentifier(podcast + "_activity_title", "string",
                TestHost.PACKAGE)), list.getTitle().toString());
    }

    /**
     * Keeps the started actions that carry the manager prefix, in order, so that tests can compare
     * the LOAD then EXPAND sequence and count expansions.
     */
    private List<String> managerActions(String manager) {
        List<String> actions = new ArrayList<>();
        for (String action : host.startedActions()) {
            if (action.startsWith(manager + "action.")) {
                actions.add(action);
            }
        }
        return actions;
    }

    @Test
    public void rowOpensItsEpisode() throws Exception {
        launch();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Activity episode = host.startNextActivity();
        assertEquals(TestHost.PACKAGE + "." + podcast + "_Episode", episode.getClass().getName());
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals("Podcast " + number + " episode 2", TestHost.text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void controlsDriveTheAudioServiceAndTheRowsFollow() throws Exception {
        launch();
        final AudioService service = host.service(AudioService.class);
        // Streaming from the context menu plays row 0, and the row's status field then shows the
        // PLAYING label.
        contextMenu(0, R.string.audio_context_menu_stream);
        waitForPlaying(service, 0);
        assertEquals(CacheItem.CacheStatus.PLAYING.getLabel(list), status(0));
        host.advance(1000);
        assertEquals("0:01", TestHost.text(list.getWindow().getDecorView(), R.id.time_current));
        assertTrue(((SeekBar) list.findViewById(R.id.seekbar)).getProgress() >= 1000);

        list.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(service.isPaused());
        assertEquals(CacheItem.CacheStatus.PAUSED.getLabel(list), status(0));
        list.findViewById(R.id.play).performClick();
        waitForPlaying(service, 0);

        list.findViewById(R.id.next).performClick();
        waitForPlaying(service, 1);
        assertEquals(CacheItem.CacheStatus.PLAYING.getLabel(list), status(1));
        assertEquals("", status(0));

        list.findViewById(R.id.stop).performClick();
        host.idle();
        assertTrue(service.isStopped());
        assertEquals("", status(1));

        // A source that fails: the service's error shows as the list's title line.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getUri(0)), new IOException("HTTP 404"));
        contextMenu(0, R.string.audio_context_menu_stream);
        String title = TestHost.text(list.getWindow().getDecorView(), R.id.track_title);
        assertTrue(title, title.contains("Podcast " + number + " episode 1") && title.contains("HTTP 404"));
    }

    /**
     * Each poll moves the host clock 100 ms; the wait ends only when the service is playing and
     * its current index is the expected row.
     */
    private void waitForPlaying(final AudioService service, final int index) throws Exception {
        host.waitFor("playing row " + index, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                host.advance(100);
                return service.isPlaying() && service.currentTrackIndex == index;
            }
        });
    }

    @Test
    public void contextMenuDownloadsAndDeletes() throws Exception {
        launch();
        contextMenu(0, R.string.audio_context_menu_download);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String uri = StubPodcastHost.BASE_URL + "/podcast" + number + "/episode1.wav";
        host.waitFor("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isInCache(uri);
            }
        });
        waitForStatus(0, CacheItem.CacheStatus.DOWNLOADED.getLabel(list));
        assertTrue(new java.io.File(cache.getFilePath(uri)).length() > 44);

        contextMenu(0, R.string.audio_context_menu_delete);
        host.waitFor("the delete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.isInCache(uri);
            }
        });
        // Deleting clears the row's status field back to empty.
        waitForStatus(0, "");
    }

    @Test
    public void trackInfoShowsTheLiveStatusAndTheAssetText() throws Exception {
        launch();
        // Row 3 is the Live stream; its track info shows the stream's title and an online metadata
        // status.
        contextMenu(3, R.string.track_info_dialog_title);
        String title = waitForTrackInfo();
        assertTrue(title, title.startsWith("Live") && title.endsWith("Podcast Live - Morning Talk"));
        assertTrue(TestHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.shoutcast_text)
                .startsWith(list.getString(R.string.metadata_status_online)));

        // Robolectric's showDialog prepares a dialog only when it creates it, so the shown one is dropped.
        list.removeDialog(2);
        contextMenu(2, R.string.track_info_dialog_title);
        // Podcast38310 shows the file's own tags instead, and the bundled asset has no title tag.
        assertEquals("Podcast38310".equals(podcast) ? list.getString(R.string.track_has_no_title) : "Welcome", waitForTrackInfo());
        // The dialog for row 2, Welcome, must show entry 1 of the podcast's description array,
        // looked up by name.
        int descriptions = list.getResources().getIdentifier(podcast + "_track_descriptions", "array", TestHost.PACKAGE);
        assertEquals(list.getResources().getStringArray(descriptions)[1],
                TestHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description_text));
    }

    private String waitForTrackInfo() throws Exception {
        // Returns the title text of the track info view that host.waitForTrackInfo hands back.
        return TestHost.text(host.waitForTrackInfo(), R.id.title_text);
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        launch();
        contextMenu(0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(list.getString(R.string.listening_to, "Podcast " + number + " episode 1")));
        assertTrue(text, text.endsWith("/podcast" + number + "/episode1.wav"));
    }

    @Test
    public void refreshExpandsAgainAndKeepsThePlayingRow() throws Exception {
        launch();
        AudioService service = host.service(AudioService.class);
        contextMenu(1, R.string.audio_context_menu_stream);
        waitForPlaying(service, 1);
        // The repeat mode is set before the refresh so that the test can show a second expansion
        // keeps it, as well as the playing index.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        final String manager = TestHost.PACKAGE + "." + podcast + ".PlaylistManager.";
        host.record(manager + "broadcast.PLAYLIST_EXPANDED");
        shadowOf(list).clickMenuItem(R.id.refresh);
        // The wait needs a second EXPAND action, a recorded PLAYLIST_EXPANDED and four rows again.
        host.waitFor("a second expansion", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(managerActions(manager), manager + "action.EXPAND") == 2
                        && !host.broadcasts.isEmpty() && TestHost.rows(list).size() == 4;
            }
        });
        // The refreshed list keeps the playing index and the repeat mode, and pause and play still
        // act on row 1.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        list.findViewById(R.id.pause).performClick();
        host.idle();
        assertEquals(CacheItem.CacheStatus.PAUSED.getLabel(list), status(1));
        list.findViewById(R.id.play).performClick();
        waitForPlaying(service, 1);
    }

    @Test
    public void repeatItemsSetTheMode() throws Exception {
        launch();
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getPlaylist().repeatMode);
        // The chosen mode is also stored as its enum name under REPEAT_MODE in the
        // SoundBoardActivity preferences.
        assertEquals("ALL_TRACKS", list.getSharedPreferences(TestHost.PACKAGE + ".SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.service(AudioService.class).getPlaylist().repeatMode);
        // The indicator steps through the modes: off, one track, all tracks.
        list.findViewById(R.id.indicator_repeat).performClick();
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getPlaylist().repeatMode);
    }

    @Test
    public void withTheHostDownTheExpansionFails() throws Exception {
        // With the stub host stopped, the feed cannot be fetched, so launch is not followed by the
        // row wait; no rows ever arrive.
        StubPodcastHost.stop();
        final String manager = TestHost.PACKAGE + "." + podcast + ".PlaylistManager.";
        host.record(manager + "broadcast.ERROR");
        list = host.launch(podcast);
        host.waitFor("the expand error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !host.broadcasts.isEmpty();
            }
        });
        // The error broadcast carries its status under the shared PlaylistManager extra name,
        // which has no podcast in its prefix.
        assertEquals("ERROR_EXPANDING", host.broadcasts.get(0).getStringExtra(TestHost.PACKAGE + ".PlaylistManager.extra.STATUS"));
        assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(TestHost.rows(list).isEmpty());
    }
}
