/*
 * Drives one bound AudioService without any screen. setUp builds Podcast38302's three-track
 * playlist from resources, binds with START, hands the playlist over and activates the service;
 * after that, every test calls onStartCommand by hand. Time runs on Robolectric's main-looper
 * clock, which idle advances. ShadowMediaPlayer prepares, plays and completes tracks on that
 * clock, and local broadcasts are queued on the same looper, so a test reads state and broadcasts
 * only after an idle. tearDown unregisters the receiver, destroys the service and clears any cache
 * map a test registered.
 */
package com.mivorio.dev295341.app1010503;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses AudioService as the screens do: bound with START, handed the screen's playlist through the
 * binder, sent PLAY, PAUSE, STOP and NEXT intents, heard through local broadcasts. The test plays
 * the host: it delivers the started intents and runs the playlist manager the service starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and broadcast name the service uses; each name in the tests is
     * P plus a suffix, e.g. P + "broadcast.STATE_CHANGED".
     */
    private static final String P = "com.mivorio.dev295341.app1010503.";
    /**
     * Media duration in ms, given to TestHost before any player exists; the completion checks idle
     * for DURATION + 100 so that the player runs past the end of a track.
     */
    private static final int DURATION = 2000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Broadcasts in arrival order. LocalBroadcastManager delivers through the main looper, so an
     * intent appears here only after idle runs it; tests that count broadcasts clear this list
     * first.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.setMediaInfo(DURATION);
        // Keeps the last MediaPlayer the service creates so that a test can read its data source
        // through shadowOf; each new player replaces the one held.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = mediaPlayer;
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts sent with CATEGORY_DEFAULT through; intents with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Podcast38302's list: an asset, a remote episode and a live stream.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Podcast38302/podcast_playlist_1010503_295341_38302";
        builder.itemClassName = P + "Podcast38302_Episode";
        playlist = builder.addTracks(app, R.array.Podcast38302_track_files, R.array.Podcast38302_track_titles,
                R.array.Podcast38302_track_descriptions, R.array.Podcast38302_track_types).build();

        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 2);
        // Binding with START returns the ServiceBinder, whose serviceReference yields the
        // AudioService the tests then drive.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
        // Set directly as well as through the START extra; every PLAY the helpers send carries the
        // same player type, 2.
        service.playerType = 2;
        service.setActive(true);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Clears the cache map that the cached-file test registers under audio_cache.dat, so a
        // later test does not find that item downloaded.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void playOfAnAssetGoesPreparingThenPlayingAndReportsTheTrackAndPosition() {
        play(0, 0);
        // Preparation is asynchronous under ShadowMediaPlayer: right after PLAY the state is still
        // Preparing, and only the idle below completes it.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        idle(0);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlayingLocalFile() && !service.isStreaming() && service.isPrepared());

        // The first two STATE_CHANGED broadcasts trace the path: Preparing on PLAY, then Playing
        // with the player type and the current item attached.
        List<Intent> states = received("STATE_CHANGED");
        assertEquals("Preparing", states.get(0).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", states.get(1).getStringExtra(P + "extra.STATE"));
        assertEquals(2, states.get(1).getIntExtra(P + "extra.PLAYER_TYPE", 0));
        AudioItem item = states.get(1).getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertTrue(item.matches(playlist.getItem(0)));
        assertEquals(0, received("TRACK_CHANGED").get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
        // One second of looper time moves the player on, so the latest position report is at least
        // 1000 ms into the asset.
        idle(1000);
        Intent position = last("POSITION_CHANGED");
        assertEquals("welcome.wav", position.getStringExtra(P + "extra.FILE"));
        assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", 0) >= 1000);
    }

    @Test
    public void playOfAnItemTheCacheHoldsPlaysTheCachedFile() throws IOException {
        String uri = playlist.getItem(1).uri;
        // A cache map that marks the remote item downloaded under a generated file name,
        // registered where the service looks it up, with the file itself created on disk.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(uri, map.createFileName(uri));
        map.setDownloaded(uri, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        File file = new File(map.getFilePath(uri));
        // The non-short-circuit | runs createNewFile even when mkdirs succeeds; the assertion
        // holds if either call created something.
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());

        play(1, 0);
        idle(0);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
        assertTrue(service.isPlayingLocalFile());
    }

    @Test
    public void pauseThenPlayResumesAtThePosition() {
        play(0, 0);
        idle(700);
        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        // After 700 ms of play, the paused position is at least 700; the next idle flushes the
        // POSITION_CHANGED that reports exactly that value.
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 700);
        idle(0);
        assertEquals(paused, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        // Half a second while paused must not move the position that the resume starts from.
        idle(500);
        broadcasts.clear();
        // Resumes with SEEK_TO at the paused position. Exactly one STATE_CHANGED, Playing, shows
        // that the player goes on without a new Preparing step.
        play(0, paused);
        idle(0);
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(1, received("STATE_CHANGED").size());
        assertEquals(paused, service.getCurrentPosition());
    }

    @Test
    public void stopGoesStoppedAndLeavesTheForeground() {
        play(0, 0);
        idle(0);
        send("STOP");
        idle(0);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertTrue(service.isStopped() && !service.isPrepared() && !service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndCompletionFollowTheRepeatMode() {
        play(0, 0);
        idle(0);
        send("NEXT");
        idle(0);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(1, playlist.getCurrentIndex());

        // Repeat off: the last track ends the playback.
        play(2, 0);
        // Track 2 is the last of the three; running DURATION + 100 ms from its start completes it.
        idle(DURATION + 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // With repeat off, the index stays on the finished track instead of moving on or
        // resetting.
        assertEquals(2, service.currentTrackIndex);

        // All tracks: the last track goes on to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2, 0);
        idle(DURATION + 100);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);

        // One track: the same track starts again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        // Track 0 began playing at the end of the previous idle, so another DURATION + 100 ms
        // completes it. With ONE_TRACK it is prepared again, so Preparing is the first state; the
        // index does not change, so no TRACK_CHANGED is sent.
        idle(DURATION + 100);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("Preparing", received("STATE_CHANGED").get(0).getStringExtra(P + "extra.STATE"));
        assertTrue(received("TRACK_CHANGED").isEmpty());
    }

    @Test
    public void aDataSourceThatFailsGivesAnErrorWithAMessage() {
        // addException makes setDataSource throw for the remote item's URI; the service's error
        // text must carry both the track title and the exception message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).uri), new IOException("HTTP 404"));
        play(1, 0);
        idle(0);
        String message = last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("The first episode") && message.contains("HTTP 404"));
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void theNotificationOpensTheEpisodeWithTheTrackIndex() {
        play(1, 0);
        idle(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The foreground notification's content intent is an activity intent for the playlist's
        // itemClassName, with the track index under the unprefixed TRACK_INDEX key.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(P + "Podcast38302_Episode", intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    /** A finished download's PendingIntent names a playlist the service does not hold: its manager loads it, then it plays. */
    @Test
    public void playFromAPendingIntentLoadsThePlaylistThroughItsManagerThenPlays() throws Exception {
        // A second playlist, saved as JSON under the file name the load intent later asks for; the
        // service is never handed it directly.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Podcast38303/podcast_playlist_1010503_295341_38303";
        builder.itemClassName = P + "Podcast38303_Episode";
        Playlist saved = builder.addTracks(app, R.array.Podcast38303_track_files, R.array.Podcast38303_track_titles,
                R.array.Podcast38303_track_descriptions, R.array.Podcast38303_track_types).build();
        new Playlist.PlaylistLoader(saved).save(app, "Podcast38303_playlist.json");

        // The PLAY names the saved list by id and carries the manager's prefs name plus a
        // PendingIntent that starts the manager's load of that JSON file.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 2)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast38303_PlaylistManager.getPrefsName())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Podcast38303_PlaylistManager.createLoadIntent(app, "Podcast38303_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // Under Robolectric, sending a service PendingIntent records the intent as started instead
        // of running the service, so the test takes it and delivers it itself.
        PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE).send();

        // The host delivers the PLAY, then runs the manager the service started with the load intent.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Right after the PLAY, the service still holds the setUp playlist, and the next started
        // service is the manager's load intent.
        assertEquals(playlist, service.getPlaylist());
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Podcast38303_PlaylistManager.class.getName(), load.getComponent().getClassName());
        Podcast38303_PlaylistManager manager = Robolectric.buildService(Podcast38303_PlaylistManager.class).create().get();
        manager.onStartCommand(load, 0, 1);
        // The loop both idles the main looper and sleeps in real time, so work that finishes off
        // the main thread can post back. After 20 s it stops, and the assertions report whatever
        // state was reached.
        long end = System.currentTimeMillis() + 20000;
        while (service.playbackState != AudioService.PlaybackState.Playing && System.currentTimeMillis() < end) {
            idle(0);
            Thread.sleep(10);
        }
        manager.onDestroy();
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        // isSameAs compares the service's playlist with the saved one; index 1 of that list is the
        // welcome.wav asset.
        assertTrue(saved.isSameAs(service.getPlaylist()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("welcome.wav", service.getCurrentItem().uri);
    }

    /** The intent a screen sends with startService, delivered as the host would. */
    private void send(String action) {
        service.onStartCommand(new Intent(P + "audio.action." + action, null, app, AudioService.class), 0, 1);
    }

    /**
     * A PLAY for a track index with a start offset in ms, always with player type 2 as set in
     * setUp.
     */
    private void play(int index, int seekTo) {
        Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 2)
                .putExtra(P + "extra.SEEK_TO", seekTo);
        service.onStartCommand(intent, 0, 1);
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
        // only what is already due, such as pending broadcasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Intent> received(String broadcast) {
        List<Intent> list = new ArrayList<Intent>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + broadcast)) {
                list.add(intent);
            }
        }
        return list;
    }

    private Intent last(String broadcast) {
        List<Intent> list = received(broadcast);
        // Fails with the whole broadcast list in the message, instead of an index error, when no
        // broadcast with that action arrived.
        assertFalse("No " + broadcast + " in " + broadcasts, list.isEmpty());
        return list.get(list.size() - 1);
    }
}
