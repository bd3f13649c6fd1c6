/*
 * Plays items of a Playlist it shares with the screens, one MediaPlayer at a time. Playback is
 * driven by start intents, calls from bound screens and the player's prepared, completion and
 * error callbacks, all on the main thread. Every state change goes through setState. setState
 * mirrors the state into the playlist and the audio cache map, broadcasts it locally, starts or
 * stops the once-a-second position broadcasts and refreshes the foreground notification. A PLAY
 * for a playlist the service does not hold is parked in the pending fields. It starts when a
 * playlist manager reports that playlist loaded through a static hook, which posts to the running
 * instance's main handler.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the shared Playlist object the screens hand over with setPlaylist, one item at a time with a
 * MediaPlayer. The playlist's current index and playback state follow the service. Screens bind it
 * (action START), send PLAY, PAUSE, STOP, NEXT and PREVIOUS intents, and listen to its local
 * broadcasts. The playlist managers report loaded and expanded playlists through the static hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped is also the state after any
     * playback error.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.mivorio.dev295341.app1010503.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev295341.app1010503.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev295341.app1010503.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev295341.app1010503.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev295341.app1010503.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev295341.app1010503.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev295341.app1010503.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev295341.app1010503.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app1010503.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev295341.app1010503.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.mivorio.dev295341.app1010503.extra.TITLE";
    private static final String EXTRA_STATE = "com.mivorio.dev295341.app1010503.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev295341.app1010503.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "com.mivorio.dev295341.app1010503.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev295341.app1010503.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE";

    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev295341.app1010503.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev295341.app1010503.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT";

    /** The cache file every screen makes current; the service looks cached episodes up in its map. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 38300;
    /**
     * Period of the position broadcast loop, which runs only while the state is Playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running instance, for the static hooks the playlist managers call from their worker threads. */
    private static volatile AudioService instance;

    /** The client family; every podcast screen writes 2 and reads it back on STATE_CHANGED. */
    public int playerType;
    /**
     * -1 means no track. play sets the index before preparing, so it names the item being prepared
     * as well as the one playing.
     */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * Stays null until setPlaylist. While it is null, play and the NEXT and PREVIOUS actions do
     * nothing.
     */
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and releasePlayer. The position, duration, seek, pause and
     * resume paths check it before touching mediaPlayer.
     */
    private boolean prepared;
    /**
     * streaming is set when an item falls through to streaming its uri. playingLocalFile is set
     * for assets, local files and cached copies. releasePlayer clears both.
     */
    private boolean streaming;
    private boolean playingLocalFile;
    /** The uri of the item the player holds, and where to seek once it is prepared. */
    private String playerUri;
    /**
     * onPrepared applies the seek only when it is positive and shorter than the duration, so 0, or
     * a position past the end, starts from the beginning.
     */
    private int seekOnPrepared;

    /** A PLAY for a playlist the service does not hold waits here until its manager loads it. */
    private String pendingPlaylistId;
    /**
     * playlistLoaded reads these only while pendingPlaylistId is non-null. stop and a cancelled
     * load intent clear the id, which drops them.
     */
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private String pendingTitle;

    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Records whether startForeground has been called, so later notifications go through notify
     * and stopForeground runs only once.
     */
    private boolean foreground;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop re-posts itself only while Playing. setState and releasePlayer remove it,
            // so a pause or stop ends it without a further tick.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * The episodes' download mode asks the cache service for a download with autoplay and no
     * PendingIntent. Once it is done, the item with that uri in the service's playlist plays from its
     * saved position. Posted, so the cache service has recorded the file first.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Only autoplay downloads with a uri and no AUTOPLAY_INTENT are handled here; requests
            // that carry an AUTOPLAY_INTENT are ignored.
            if (!intent.getBooleanExtra(EXTRA_AUTOPLAY, false) || intent.hasExtra(EXTRA_AUTOPLAY_INTENT) || uri == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The playlist is searched when the posted runnable runs, not when the
                    // broadcast arrives. The cache map's stored progress becomes the seek; a
                    // progress of 90000 is passed to play as 90000 ms.
                    int index = playlist != null ? playlist.indexOfUri(uri) : -1;
                    if (index != -1) {
                        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
                        play(index, cacheMap != null ? cacheMap.getProgress(uri) : 0);
                    }
                }
            });
        }
    };

    /** A playlist manager loaded a saved playlist; a pending PLAY for it starts now. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // instance is read once into a local, so the null check and the post use the same service
        // even if the field changes in between.
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        // Posting moves playlistLoaded onto the main thread, where all playback state is touched.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playlistLoaded(playlist);
            }
        });
    }

    /**
     * A playlist manager expanded this playlist. The hook gets the playlist as it was before the
     * expansion, so the service only refreshes its track information; the screens hand over the
     * expanded copy with setPlaylist.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only when isSameAs matches the held playlist does setActive(true) re-find the
                // playing item by uri and renew the text and notification.
                if (playlist.isSameAs(service.playlist)) {
                    service.setActive(true);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler: the static hooks, the download receiver and the position loop all
        // post here, which keeps playback state on one thread.
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and on those versions the channel must
        // exist before the first startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        IntentFilter downloaded = new IntentFilter(BROADCAST_DOWNLOADED);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(downloadReceiver, downloaded);
        // The instance is published last, after the handler exists, so a hook that sees it can
        // post to it.
        instance = this;
    }

    /** The screens bind with action START and their PLAYER_TYPE, or with a PLAY intent. */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // A bind without PLAYER_TYPE keeps the previous value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            // Without TRACK_INDEX, the current index is replayed or resumed. SEEK_TO defaults to
            // 0, the start.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAYLIST_ID other than the held playlist's, or any id while none is held, defers
            // playback. Without an id, the held playlist plays.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent by a download that finished: the playlist is loaded first.
                requestPlaylist(playlistId, index, seekTo, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist's index is first set to the service's, so the neighbour is chosen
            // relative to the item actually playing, not to whatever index the shared playlist was
            // left at. The neighbour then plays from 0.
            if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
                playlist.setCurrentIndex(currentTrackIndex);
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
                playlist.setCurrentIndex(currentTrackIndex);
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // The system does not recreate the service after killing it for these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the download receiver and the position loop before releasing the player. instance
        // is cleared only if it still points here, so a newer instance stays published.
        localBroadcastManager.unregisterReceiver(downloadReceiver);
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    //------------------------------------ Playback ------------------------------------------

    private void requestPlaylist(String playlistId, int index, int seekTo, String title, PendingIntent loadIntent) {
        // The request is recorded before the load intent is sent, so playlistLoaded finds it.
        // Meanwhile the notification shows pendingTitle. With no load intent, the request waits
        // for a manager to report that playlist loaded.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingSeekTo = seekTo;
        pendingTitle = title;
        updateNotification();
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent drops the request. The notification is then removed if nothing is
            // playing.
            pendingPlaylistId = null;
            broadcastError(getString(R.string.error_unable_to_load_playlist));
            updateNotification();
        }
    }

    private void playlistLoaded(Playlist loaded) {
        // Any loaded playlist other than the awaited one is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            pendingTitle = null;
            setPlaylist(loaded);
            play(pendingTrackIndex, pendingSeekTo);
        }
    }

    /**
     * Plays item index of the playlist from seekTo ms. The item the player already holds is
     * resumed where it is; any other item is prepared from its data source.
     */
    private void play(int index, int seekTo) {
        // An index outside the playlist, including -1, is ignored.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resume path: the same index and the same uri with a prepared player keep the position.
        // Comparing the uri catches a shared playlist that changed items under the same index.
        if (prepared && index == currentTrackIndex && item.uri != null && item.uri.equals(playerUri)) {
            if (playbackState != PlaybackState.Playing) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // trackChanged controls the TRACK_CHANGED and now-playing broadcasts. Replaying the same
        // index, as repeat-one does, rebuilds the player without them.
        boolean trackChanged = index != currentTrackIndex;
        // The old player is released before the new one is made, which also resets prepared,
        // streaming, playingLocalFile and playerUri.
        releasePlayer();
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        if (trackChanged) {
            broadcastTrackChanged(index);
        }
        seekOnPrepared = seekTo;
        playerUri = item.uri;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The state becomes Preparing before setDataSource, so an exception below moves it on to
        // Stopped with an error broadcast.
        setState(PlaybackState.Preparing);
        if (trackChanged) {
            broadcastNowPlayingText();
        }
        try {
            setDataSource(item);
            // prepareAsync returns at once. onPrepared later applies the seek and starts playback.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            releasePlayer();
            broadcastError(getString(R.string.error_unable_to_play, item.title, message));
            setState(PlaybackState.Stopped);
        }
    }

    /** Asset under the playlist's folder, local file, file the audio cache holds, else the uri streamed. */
    private void setDataSource(AudioItem item) throws Exception {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // The asset path is folder/uri, or uri alone when the playlist has no folder. Folder
            // "show" with uri "ep1.mp3" opens "show/ep1.mp3".
            AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closing the descriptor after setDataSource has returned does not affect the
                // player.
                fd.close();
            }
            playingLocalFile = true;
            return;
        }
        if (item.isLocalFile()) {
            mediaPlayer.setDataSource(item.uri);
            playingLocalFile = true;
            return;
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // Live streams never use the cache. A cached entry whose file has gone missing falls
        // through to streaming the uri.
        if (cacheMap != null && !item.isLiveStream() && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                mediaPlayer.setDataSource(path);
                playingLocalFile = true;
                return;
            }
        }
        mediaPlayer.setDataSource(item.uri);
        streaming = true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been released are ignored.
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        // A seekOnPrepared of 30000 on a 25000 ms track is out of range, so playback starts at 0.
        if (seekOnPrepared > 0 && seekOnPrepared < mp.getDuration()) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Repeat one track replays it; otherwise the playlist advances, and the end with repeat off stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer || playlist == null) {
            return;
        }
        // The index is captured first, because the current index is read back from the playlist
        // after advance.
        int index = currentTrackIndex;
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            releasePlayer();
            play(index, 0);
            return;
        }
        // The final position is broadcast before moving on, so listeners learn where the finished
        // item ended.
        broadcastPosition();
        playlist.setCurrentIndex(index);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        int next = playlist.getCurrentIndex();
        // Plays the next item if advance moved to another valid one, and always under repeat-all.
        // Otherwise the index is put back on the finished item and playback stops.
        if (playlist.isValidIndex(next) && next != index || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            releasePlayer();
            play(next, 0);
        } else {
            playlist.setCurrentIndex(index);
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The item is read before releasePlayer, so the error names the failing item. Returning
        // true tells MediaPlayer the error was handled, so onCompletion is not called.
        AudioItem item = getCurrentItem();
        releasePlayer();
        broadcastError(getString(R.string.error_unable_to_play, item.title, "(" + what + ", " + extra + ")"));
        setState(PlaybackState.Stopped);
        return true;
    }

    private void pause() {
        if (prepared && playbackState == PlaybackState.Playing) {
            mediaPlayer.pause();
            broadcastPosition();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // stop also abandons a pending playlist request. The position is sent first only when a
        // player was prepared, since getCurrentPosition gives -1 otherwise. stopSelf ends the
        // started service, but bound screens keep it alive.
        pendingPlaylistId = null;
        if (prepared) {
            broadcastPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        // Can be called with no player. It resets every per-item flag, so the next play starts
        // without leftovers.
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
        playingLocalFile = false;
        playerUri = null;
    }

    //------------------------------------ Broadcasts ------------------------------------------

    private Intent newBroadcast(String action) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        // The state is mirrored into the shared playlist, so screens that read the playlist see
        // the service's state.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // The current item's cache status follows the service, as the lists' CacheSyncTask sets it.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        String uri = getCurrentItem().uri;
        // Preparing leaves the cache status alone, and only items the map already has are updated,
        // because setStatus would otherwise create an entry. Playing while streaming sets
        // STREAMING; Playing from a file sets PLAYING.
        if (cacheMap != null && state != PlaybackState.Preparing && cacheMap.hasItem(uri)) {
            cacheMap.setStatus(uri, state == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.CacheStatus.STOPPED
                    : streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        }
        Intent i = newBroadcast(BROADCAST_STATE_CHANGED);
        i.putExtra(EXTRA_STATE, state.name());
        i.putExtra(EXTRA_PLAYER_TYPE, playerType);
        i.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        localBroadcastManager.sendBroadcast(i);
        // The loop is removed, then restarted only for Playing, so repeated Playing states never
        // leave two loops posted.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            positionUpdater.run();
        }
        updateNotification();
    }

    private void broadcastPosition() {
        Intent i = newBroadcast(BROADCAST_POSITION_CHANGED);
        i.putExtra(EXTRA_FILE, getCurrentItem().uri);
        i.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastTrackChanged(int index) {
        Intent i = newBroadcast(BROADCAST_TRACK_CHANGED);
        i.putExtra(EXTRA_TRACK_INDEX, index);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastNowPlayingText() {
        Intent i = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        i.putExtra(EXTRA_TITLE, getNowPlayingText());
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String message) {
        Intent i = newBroadcast(BROADCAST_ERROR);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(i);
    }

    /** Foreground with a notification while a track is active or a playlist is awaited, else none. */
    private void updateNotification() {
        // Stopped with a pending playlist still shows a notification titled with pendingTitle.
        // Stopped with nothing pending leaves the foreground.
        boolean active = playbackState != PlaybackState.Stopped;
        if (!active && pendingPlaylistId == null) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(playbackState == PlaybackState.Playing ? android.R.drawable.ic_media_play
                        : android.R.drawable.ic_media_pause)
                .setContentTitle(active ? getNowPlayingText() : pendingTitle)
                .setContentText(active && playlist != null ? playlist.name : null)
                .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        // The content intent reopens the playlist's screen at the current track, marked
        // FLAG_IMMUTABLE from M on. NOTIFICATION_ID as the request code, with UPDATE_CURRENT,
        // makes each update replace the extras of the same PendingIntent.
        if (active && playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityClassName);
            intent.putExtra("TRACK_INDEX", currentTrackIndex);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, intent, flags));
        }
        Notification notification = builder.build();
        // The first notification goes through startForeground. Later ones are updated in place
        // under the same id.
        if (foreground) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        }
    }

    //------------------------------------ Members the screens call ------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the object itself, so the screen and the service share one Playlist. Another playlist
     * ends what the service was playing.
     */
    public void setPlaylist(Playlist playlist) {
        // Handing over the same object changes nothing.
        if (playlist == this.playlist) {
            return;
        }
        // A different playlist, or null, stops playback and resets the index to -1. A copy of the
        // held playlist is adopted with the track kept: its state is overwritten by the service's,
        // and so is its index when that index is valid.
        if (playlist == null || !playlist.isSameAs(this.playlist)) {
            releasePlayer();
            if (playbackState != PlaybackState.Stopped) {
                setState(PlaybackState.Stopped);
            }
            currentTrackIndex = -1;
            this.playlist = playlist;
        } else {
            this.playlist = playlist;
            playlist.playbackState = playbackState;
            if (playlist.isValidIndex(currentTrackIndex)) {
                playlist.setCurrentIndex(currentTrackIndex);
            }
            setActive(true);
        }
    }

    /**
     * Refreshes the track information after the screens changed the playlist: the playing item is
     * found again by its uri, and the now-playing text and notification are renewed.
     */
    public void setActive(boolean changed) {
        if (!changed) {
            return;
        }
        // Only when a track is loaded: if the item at the current index no longer has the player's
        // uri, the index moves to wherever that uri now sits. An item inserted before track 3
        // moves it to 4, and TRACK_CHANGED 4 is broadcast. A uri no longer present leaves the
        // index as it is.
        if (playlist != null && playerUri != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item == null || !playerUri.equals(item.uri)) {
                int index = playlist.indexOfUri(playerUri);
                if (playlist.isValidIndex(index)) {
                    currentTrackIndex = index;
                    playlist.setCurrentIndex(index);
                    broadcastTrackChanged(index);
                }
            }
        }
        broadcastNowPlayingText();
        updateNotification();
    }

    /** The item at the current index, or the empty item when there is none. */
    public AudioItem getCurrentItem() {
        // Never returns null. With no playlist or no item, the empty item's uri "" is what
        // setState and broadcastPosition use.
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    /** The player's position, or -1 when no track is prepared, which the screens read as none. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Gives 0 until prepared, unlike the position's -1.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(int millis) {
        // While preparing, the seek is stored and applied in onPrepared. When Stopped, it is
        // dropped.
        if (prepared) {
            mediaPlayer.seekTo(millis);
            broadcastPosition();
        } else if (playbackState == PlaybackState.Preparing) {
            seekOnPrepared = millis;
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingLocalFile() {
        return playingLocalFile;
    }

    public boolean hasCurrentTrack() {
        // A track counts only outside Stopped and at a valid index, so the now-playing text shows
        // no_track after a stop even though the index is kept.
        return playbackState != PlaybackState.Stopped && playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Screens build their transport intents from these getters, so the action strings stay private
     * to the service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
