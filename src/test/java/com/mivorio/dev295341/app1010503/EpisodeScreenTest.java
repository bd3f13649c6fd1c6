/*
 * Runs every episode-screen test once per podcast name, and the constructor derives what that
 * podcast's opened episode must show. Podcast38302 has no feed, so its list has three rows and the
 * episode opened is row 1; the others have four rows and open row 0. Each test starts the stub
 * podcast host and a TestHost, launches the list, waits for its rows, clicks the row and takes the
 * activity the host starts next. Several checks poll through host.waitFor, some advancing the host
 * clock 100 ms per poll so playback moves while waiting.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode screens, opened from their list's first row as the app does, with the stub podcast
 * host running. Each podcast whose screens are in the build is one parameter.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> podcasts() {
        // Each row is one constructor argument; the name pattern puts the podcast name in the
        // test's display name.
        return Arrays.asList(new Object[][]{{"Podcast38302"}, {"Podcast38303"}, {"Podcast38304"}, {"Podcast38305"}, {"Podcast38306"}, {"Podcast38307"}, {"Podcast38308"}, {"Podcast38310"}});
    }

    private final String podcast;
    private final String number;
    /** Podcast38302 has no feed: its remote episode is the second of its three tracks, with no date or duration. */
    private final boolean feed;
    private final int rows;
    private final int row;
    private final String title;
    private final String uri;
    private TestHost host;
    private Activity list;
    private Activity episode;

    /**
     * Derives the expected screen. For Podcast38305 this gives number 38305, four rows, row 0,
     * title "Podcast 38305 episode 1" and URI BASE_URL/podcast38305/episode1.wav. For Podcast38302
     * it gives three rows, row 1, "The first episode" and BASE_URL/podcast38302/remote1.wav.
     */
    public EpisodeScreenTest(String podcast) {
        this.podcast = podcast;
        this.number = podcast.substring("Podcast".length());
        this.feed = !podcast.equals("Podcast38302");
        this.rows = feed ? 4 : 3;
        this.row = feed ? 0 : 1;
        this.title = feed ? "Podcast " + number + " episode 1" : "The first episode";
        this.uri = StubPodcastHost.BASE_URL + "/podcast" + number + (feed ? "/episode1.wav" : "/remote1.wav");
    }

    @Before
    public void setUp() {
        StubPodcastHost.start();
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
        // Started again after shutdown, so a test that stopped the stub host leaves it running for
        // the next test.
        StubPodcastHost.start();
    }

    private void open() throws Exception {
        list = host.launch(podcast);
        // Waits until the list shows the expected row count before any row is clicked.
        host.waitFor("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.rows(list).size() == rows;
            }
        });
        openRow(row);
    }

    private void openRow(int row) throws Exception {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The row click starts the episode screen; startNextActivity returns it, and that activity
        // is the one text() reads from.
        episode = host.startNextActivity();
    }

    private String text(int id) {
        return TestHost.text(episode.getWindow().getDecorView(), id);
    }

    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        host.waitFor(what, condition);
    }

    /**
     * Compares the status line with the status's label as rendered by the episode screen, so the
     * check follows the app's own strings.
     */
    private Callable<Boolean> statusIs(final CacheItem.CacheStatus status) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getLabel(episode).equals(text(R.id.status_text));
            }
        };
    }

    @Test
    public void showsTheEpisode() throws Exception {
        open();
        assertEquals(title, text(R.id.title_text));
        assertEquals(feed ? "Episode 1 of podcast " + number + "." : "The first episode, played from the podcast host.",
                text(R.id.description_text));
        // Only feed episodes carry a date and a duration, giving 0:02 against 0:00 for the
        // feed-less remote one. The track line reads e.g. "1 of 4" or "2 of 3".
        assertEquals(text(R.id.date_text), feed, text(R.id.date_text).length() > 0);
        assertEquals(feed ? "0:02" : "0:00", text(R.id.time_total));
        assertEquals((row + 1) + " of " + rows, text(R.id.track_text));
    }

    @Test
    public void playsPausesSeeksRewindsAndStopsThroughTheAudioService() throws Exception {
        open();
        final AudioService service = host.service(AudioService.class);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        episode.findViewById(R.id.play).performClick();
        // Each poll moves the host clock 100 ms so that the service can finish preparing while the
        // wait runs.
        waitFor("playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                host.advance(100);
                return service.isPlaying();
            }
        });
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        // Calls the seek bar's listener as a user drag to 1500 ms would; the service position must
        // follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle();
        assertTrue(service.getCurrentPosition() >= 1500);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.advance(900);
        // A rewind followed by 900 ms of play must land back under one second.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(seekBar.getProgress() < 1000);

        episode.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // Play again: the status line follows the service, not the Paused written at once on Pause.
        episode.findViewById(R.id.play).performClick();
        host.idle();
        assertEquals(CacheItem.CacheStatus.STREAMING.getLabel(episode), text(R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.stop);
        host.idle();
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("", text(R.id.status_text));

        // A download that ends while the player is stopped on this episode keeps its resume point.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache service has kept a resume point for this episode from the playback above; the
        // download must leave it unchanged.
        int resumePoint = cache.getProgress(uri);
        assertTrue(resumePoint > 0);
        shadowOf(episode).clickMenuItem(R.id.download);
        waitFor("the download", statusIs(CacheItem.CacheStatus.DOWNLOADED));
        assertEquals(resumePoint, cache.getProgress(uri));
    }

    @Test
    public void downloadsWithProgressAndDeletes() throws Exception {
        open();
        shadowOf(episode).clickMenuItem(R.id.download);
        waitFor("the download", statusIs(CacheItem.CacheStatus.DOWNLOADED));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());
        assertTrue(host.service(AudioCacheService.class).isInCache(uri));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.delete);
        waitFor("the delete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return episode.getString(R.string.status_deleted).equals(text(R.id.status_text));
            }
        });
        assertTrue(!host.service(AudioCacheService.class).isInCache(uri));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        open();
        StubPodcastHost.stop();
        // A host that sends the headers and a few bytes, then nothing, keeps the download running.
        final ServerSocket slowHost = new ServerSocket();
        slowHost.setReuseAddress(true);
        slowHost.bind(new InetSocketAddress("127.0.0.1", StubPodcastHost.PORT));
        Thread server = new Thread() {
            @Override
            public void run() {
                try (Socket socket = slowHost.accept()) {
                    InputStream in = socket.getInputStream();
                    // Answers only once the request's bytes have arrived, so the response goes to
                    // a client that has already sent its request.
                    while (in.available() == 0) {
                        Thread.sleep(10);
                    }
                    OutputStream out = socket.getOutputStream();
                    // Announces 100000 bytes but sends only four, so the download stays in
                    // progress for the cancel.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: 100000\r\n\r\nRIFF")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    // Closing the server socket or interrupting this sleep from the finally below
                    // ends the thread through the catch.
                    Thread.sleep(20000);
                } catch (Exception closed) {
                    // the test closed the host
                }
            }
        };
        server.start();
        try {
            shadowOf(episode).clickMenuItem(R.id.download);
            waitFor("the running download", statusIs(CacheItem.CacheStatus.DOWNLOADING));
            shadowOf(episode).clickMenuItem(R.id.cancel_download);
            waitFor("the cancel", statusIs(CacheItem.CacheStatus.CANCELLED));
            assertTrue(!host.service(AudioCacheService.class).isInCache(uri));
        } finally {
            // Closing the socket and interrupting the thread end the fake host whatever the
            // assertions did; tearDown then starts the stub host again.
            slowHost.close();
            server.interrupt();
        }
    }

    @Test
    public void inDownloadModePlayDownloadsFirstThenPlays() throws Exception {
        // Stored before open(), so the screens start with DOWNLOAD as the default play mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        open();
        final AudioService service = host.service(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        waitFor("download, then play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                host.advance(100);
                return service.isPlaying();
            }
        });
        // In DOWNLOAD mode, Play caches the episode first, so the service ends up playing a local
        // file instead of the stream.
        assertTrue(host.service(AudioCacheService.class).isInCache(uri));
        assertTrue(service.isPlayingLocalFile());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        open();
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(episode.getString(R.string.listening_to, title)));
        assertTrue(text, text.endsWith(uri));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackAndToThePreferences() throws Exception {
        open();
        episode.findViewById(R.id.play).performClick();
        host.idle();
        // Opens the other row while the first episode keeps playing: row 1 for feed podcasts, and
        // row 0, the Welcome asset, for Podcast38302.
        openRow(1 - row);
        assertEquals(feed ? "Podcast " + number + " episode 2" : "Welcome", text(R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals(title, text(R.id.title_text));

        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutExternalStorageDownloadShowsTheErrorAndStartsNothing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        open();
        // Unmounted only after open(), so the list and episode screens load normally and only the
        // Play click meets the missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Counts what TestHost has recorded as started so far; an unchanged count after Play means
        // no further start was recorded.
        int started = host.started.size();
        episode.findViewById(R.id.play).performClick();
        host.idle();
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(started, host.started.size());
    }
}
