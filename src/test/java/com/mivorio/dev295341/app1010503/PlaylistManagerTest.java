/*
 * Runs the same playlist-manager checks against each feed podcast's IntentService, with one
 * parameter row per podcast. Each test sets the manager's static playlist through a Holder, hands
 * intents straight to the service's onStartCommand, and polls the local broadcasts that the
 * receiver registered in setUp collects. setUp has to run before any send, because it clears the
 * held playlist, registers the receiver and creates the service; tearDown destroys the service.
 * Actions and broadcasts are named from APP plus the podcast name, so a row needs just its number,
 * manager class and Holder.
 */
package com.mivorio.dev295341.app1010503;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

/**
 * Drives each feed podcast's playlist manager with the intents its list screen sends and reads its
 * local broadcasts. The host part: the test runs the IntentService that startService would start.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** The manager's static playlist holder, as the list screen reaches it. */
    interface Holder {
        /**
         * Wraps a manager's static setter; setUp sets null through it so no test sees a playlist
         * left by an earlier one.
         */
        void set(Playlist playlist);

        Playlist get();
    }

    /**
     * The name pattern labels each run, e.g. Podcast38303. Podcast38303 exposes its playlist as
     * setSharedPlaylist/getSharedPlaylist, the others as setCurrentPlaylist/getCurrentPlaylist,
     * and the anonymous Holders hide that difference from the tests.
     */
    @Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[][] {
                {"38303", Podcast38303_PlaylistManager.class, new Holder() {
                    public void set(Playlist p) { Podcast38303_PlaylistManager.setSharedPlaylist(p); }
                    public Playlist get() { return Podcast38303_PlaylistManager.getSharedPlaylist(); } }},
                {"38304", Podcast38304_PlaylistManager.class, new Holder() {
                    public void set(Playlist p) { Podcast38304_PlaylistManager.setCurrentPlaylist(p); }
                    public Playlist get() { return Podcast38304_PlaylistManager.getCurrentPlaylist(); } }},
                {"38305", Podcast38305_PlaylistManager.class, new Holder() {
                    public void set(Playlist p) { Podcast38305_PlaylistManager.setCurrentPlaylist(p); }
                    public Playlist get() { return Podcast38305_PlaylistManager.getCurrentPlaylist(); } }},
                {"38306", Podcast38306_PlaylistManager.class, new Holder() {
                    public void set(Playlist p) { Podcast38306_PlaylistManager.setCurrentPlaylist(p); }
                    public Playlist get() { return Podcast38306_PlaylistManager.getCurrentPlaylist(); } }},
                {"38307", Podcast38307_PlaylistManager.class, new Holder() {
                    public void set(Playlist p) { Podcast38307_PlaylistManager.setCurrentPlaylist(p); }
                    public Playlist get() { return Podcast38307_PlaylistManager.getCurrentPlaylist(); } }},
                {"38308", Podcast38308_PlaylistManager.class, new Holder() {
                    public void set(Playlist p) { Podcast38308_PlaylistManager.setCurrentPlaylist(p); }
                    public Playlist get() { return Podcast38308_PlaylistManager.getCurrentPlaylist(); } }},
                {"38310", Podcast38310_PlaylistManager.class, new Holder() {
                    public void set(Playlist p) { Podcast38310_PlaylistManager.setCurrentPlaylist(p); }
                    public Playlist get() { return Podcast38310_PlaylistManager.getCurrentPlaylist(); } }},
        });
    }

    private static final String APP = "com.mivorio.dev295341.app1010503.";
    /**
     * Extra keys share this one prefix for every podcast; unlike actions and broadcasts, they
     * carry no podcast name.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms. LOAD sends it as the maximum age, and the stale test backdates the
     * file by two of it.
     */
    private static final long ONE_DAY = 86400000L;

    private final String number;
    private final String podcast;
    private final Class<? extends IntentService> managerClass;
    private final Holder holder;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this on the main looper and await reads it. It is never cleared, so await
     * returns the first matching broadcast of the test, and the cancel test can count all of them.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private IntentService manager;
    private int startId;

    public PlaylistManagerTest(String number, Class<? extends IntentService> managerClass, Holder holder) {
        this.number = number;
        this.podcast = "Podcast" + number;
        this.managerClass = managerClass;
        this.holder = holder;
    }

    @Before
    public void setUp() {
        holder.set(null);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // For example,
            // com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.ERROR.
            filter.addAction(APP + podcast + ".PlaylistManager.broadcast." + broadcast);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match, since every category on an intent
        // must also be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Creates the service without a real startService, so send below plays the part of the
        // system.
        manager = Robolectric.buildService(managerClass).create().get();
    }

    @After
    public void tearDown() {
        // Stops the IntentService's worker thread so it does not outlive the test.
        manager.onDestroy();
    }

    @Test
    public void expandPutsTheFeedEpisodesBeforeTheAssetAndLiveEntriesAndSaves() throws Exception {
        StubPodcastHost.start();
        // expandIntent puts the empty template in the holder before the intent goes out, so the
        // manager has a playlist to expand.
        send(expandIntent());

        await("PLAYLIST_EXPANDED");
        Playlist playlist = holder.get();
        // Two feed episodes, then the asset and live-stream entries from the track arrays checked
        // below.
        assertEquals(4, playlist.size());
        for (int k = 1; k <= 2; k++) {
            AudioItem episode = playlist.getItem(k - 1);
            assertTrue(episode.isRemote());
            assertEquals("Podcast " + number + " episode " + k, episode.title);
            // For 38303 and k = 1 this is BASE_URL + /podcast38303/episode1.wav.
            assertEquals(StubPodcastHost.BASE_URL + "/podcast" + number + "/episode" + k + ".wav", episode.uri);
            assertEquals(2, episode.duration);
            assertEquals("Mivorio", episode.artist);
            // The stored date string goes through DateParser and is compared as epoch
            // milliseconds, so its text format matters only as far as DateParser can read it.
            assertEquals(k == 1 ? 1736150400000L : 1736755200000L, DateParser.parse(episode.date).getTime());
        }
        assertTrue(playlist.getItem(2).isAsset());
        assertEquals("welcome.wav", playlist.getItem(2).uri);
        assertTrue(playlist.getItem(3).isLiveStream());
        // The id comes out equal to the template's storageKey, and activityClassName to its
        // itemClassName.
        assertEquals(podcast + "/podcast_playlist_1010503_295341_" + number, playlist.id);
        assertEquals(APP + podcast + "_Episode", playlist.activityClassName);
        assertEquals(podcast, playlist.folder);
        // SAVE_AFTER_EXPANDING writes the expanded list to the file the screen loads.
        assertEquals(podcast + "_playlist.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void savedPlaylistLoadsFreshWithTheSameItems() {
        // Built straight from the arrays with no feed, so a playlist exists before any EXPAND.
        Playlist playlist = template().addTracks(context, array("files"), array("titles"), array("descriptions"),
                array("types")).build();
        holder.set(playlist);
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", podcast + "_playlist.json"));
        await("PLAYLIST_SAVED");
        // With the holder emptied, the later checks can pass only if LOAD rebuilt the playlist
        // from the saved file.
        holder.set(null);

        send(loadIntent());
        assertEquals(playlist.id, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // LOAD also records its outcome under STATUS in the manager's private SharedPreferences.
        assertEquals(PlaylistStatus.FRESH.name(), context.getSharedPreferences(APP + podcast + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null));
        assertTrue(playlist.isEqualTo(holder.get()));
        assertEquals(playlist.activityClassName, holder.get().activityClassName);
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws Exception {
        holder.set(template().build());
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", podcast + "_playlist.json"));
        await("PLAYLIST_SAVED");
        InputStream in = context.openFileInput(podcast + "_playlist.json");
        // The \A delimiter makes Scanner return the whole file as one token.
        JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        // Backdates the save by two days, past the one-day MAX_AGE_MILLISECS that loadIntent
        // sends.
        json.put("savedTime", System.currentTimeMillis() - 2 * ONE_DAY);
        OutputStream out = context.openFileOutput(podcast + "_playlist.json", Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();

        send(loadIntent());
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileIsNotFound() {
        // No file is saved in this test before LOAD.
        send(loadIntent());
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void feedHostDownIsAnExpandError() {
        // With the stub host stopped the feed fetch fails, and the manager reports that in an
        // ERROR broadcast.
        StubPodcastHost.stop();
        send(expandIntent());
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringTheFeedFetchCancelsTheExpansion() throws Exception {
        // Frees the stub's port so the raw socket below can take it.
        StubPodcastHost.stop();
        // Stands in for a feed host that has not answered yet.
        ServerSocket host = new ServerSocket();
        // Must be set before bind, so the port can be bound right after the stub has closed it.
        host.setReuseAddress(true);
        host.bind(new InetSocketAddress("127.0.0.1", StubPodcastHost.PORT));
        // Bounds accept to 20 s, so a manager that never connects ends in a timeout instead of
        // hanging the test.
        host.setSoTimeout(20000);
        try {
            send(expandIntent());
            // Returns once the manager has connected for the feed. Nothing is ever written back,
            // so the fetch is still waiting when CANCEL is sent.
            Socket fetch = host.accept();
            send(intent("CANCEL"));
            // Closing the connection ends the pending fetch, so the worker can get past it and
            // report the cancel.
            fetch.close();
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
            // Exactly one broadcast: the cancel is not joined by PLAYLIST_EXPANDED, PLAYLIST_SAVED
            // or a second ERROR. The list doubles as the failure message.
            assertEquals(received.toString(), 1, received.size());
        } finally {
            host.close();
        }
    }

    /** The empty playlist the list screen hands to the manager before EXPAND. */
    private Playlist.PlaylistBuilder template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // Becomes the playlist id that the tests assert, e.g.
        // Podcast38303/podcast_playlist_1010503_295341_38303.
        builder.storageKey = podcast + "/podcast_playlist_1010503_295341_" + number;
        builder.startReason = Playlist.StartReason.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = APP + podcast + "_Episode";
        return builder;
    }

    private Intent expandIntent() {
        // Setting the holder here, before send, gives EXPAND a playlist to work on.
        holder.set(template().build());
        // SAVE_AFTER_EXPANDING makes the manager follow PLAYLIST_EXPANDED with a save to FILENAME,
        // which the first test checks.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", podcast + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent() {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", podcast + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY);
    }

    private Intent intent(String action) {
        // An explicit component plus an action, with no data URI, e.g. action
        // ...Podcast38303.PlaylistManager.action.LOAD.
        return new Intent(APP + podcast + ".PlaylistManager.action." + action, null, context, managerClass);
    }

    private int array(String kind) {
        // Looks the array up by name, e.g. Podcast38303_track_files; getIdentifier gives 0 when no
        // resource has that name.
        return context.getResources().getIdentifier(podcast + "_track_" + kind, "array", context.getPackageName());
    }

    /** What startService does: onStartCommand queues the intent for the worker thread. */
    private void send(Intent intent) {
        // The pre-increment gives start ids 1, 2, 3 in send order.
        manager.onStartCommand(intent, 0, ++startId);
    }

    private Intent await(String broadcast) {
        // Polls for up to 20 s, in steps of about 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the main looper, where LocalBroadcastManager delivers to the receiver; without
            // this, received would stay empty.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // Matches on the action's suffix, so the podcast prefix is not repeated here.
                if (intent.getAction().endsWith(".broadcast." + broadcast)) {
                    return intent;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to fail.
                break;
            }
        }
        fail("No " + broadcast + " broadcast; got " + received);
        // fail throws, so this line just satisfies Java's return rule.
        return null;
    }
}
