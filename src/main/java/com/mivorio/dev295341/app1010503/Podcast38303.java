/*
 * Shows a podcast episode list and drives playback and downloads for it. Two bound services do the
 * work: AudioService plays tracks and AudioCacheService tracks downloads and saved positions, and
 * both report back through local broadcasts. The playlist is either built straight from resource
 * arrays or loaded or expanded by Podcast38303_PlaylistManager, which hands it over through a
 * static shared playlist and a completion broadcast. onStart binds the services and registers the
 * receivers, and onStop saves state, unbinds and unregisters them. Each bind callback hands the
 * playlist to its service and restarts CacheSyncTask, which reconciles cache entries with the
 * files on disk and the player.
 */
package com.mivorio.dev295341.app1010503;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click, row-click and row context-menu listener. The PlaylistAdapter created in
 * refreshPlaylistView receives this for both adapter roles, so row taps land in onItemClick and
 * long presses in onCreateItemContextMenu, while onClick handles the transport and indicator
 * buttons by view id.
 */
public class Podcast38303 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; when false, onCreateItemContextMenu offers no
     * "download" or "download and play" entries for uncached remote items.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static and shared by all instances; isParentReachable asks it, with the key "material",
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from TitleResolver, and the share actions use
     * it to find the fallback title when no track text is available.
     */
    int themeIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * Set before bindService is called so a second onStart does not bind again before
     * onServiceConnected arrives; onStop unbinds when either this or audioBound is set.
     */
    private boolean audioBindRequested = false;
    private CacheController cacheData;
    private boolean cacheBound;
    /**
     * Same role as audioBindRequested but for the cache service binding; onStart sets it before
     * binding and onStop clears it after unbinding.
     */
    private boolean cacheBindRequested;

    /**
     * These flags gate the ringtone, notification-sound, alarm and share paths in the context menu
     * handler; each of those cases does nothing while its flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Overwritten from PodcastPreferences at every onStart, so the initial STREAM only holds until
     * the first start.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private int titleBarColor = -536870913;
    private int titleTextColor = -536870913;
    /**
     * Updated only by onToolbarSwatchReady, and only when it receives a colour other than -1.
     */
    private int swatchColor;

    /**
     * Created together with the activity, so it posts to the thread that constructed the activity;
     * the track info loader callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;

    /**
     * Bind callback for AudioService. Once connected it settles which playlist object the activity
     * and the service share, restarts the cache sync and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // With no playlist yet (still loading or expanding), nothing is handed over here;
            // PlaylistManagerReceiver passes the playlist to the service when the load broadcast
            // arrives.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // The service already holds a non-empty list. When it is this same list, the
                    // activity adopts the service's object so both see one current index and one
                    // playback state; an unrelated list is left untouched in the service.
                    if (playlist.isSameAs(serviceList)) {
                        // Playing the same playlist, so take over the service's copy.
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Just starting, so send service the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Cancelling first keeps at most one sync task running; the new task copies the
                // fields it needs when it starts, and here that includes the newly bound
                // audioService.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // autoPlayTrack comes from the launching intent. For example, an extra
                // AutoPlayTrack of 3 plays track 3 once, and the reset to -1 stops a later rebind
                // from replaying it. autoPlayPending instead plays the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Forces onPrepareOptionsMenu to run again, because whether "go to current track" is
            // visible depends on audioService, which has only just become available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Bind callback for AudioCacheService. It points the service at its cache files, attaches the
     * service to the list rows and restarts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Sets the shared cache file first and then merges the per-screen file into it;
            // onStart repeats the same pair of calls when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast38303_cache.dat");

            // The service is re-activated only when it is already playing this same list, so
            // binding the cache never takes over a list that another screen started.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Gives the adapter the cache controller so that rows can show download and progress
            // state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // The adapter is detached from the cache controller so that rows stop querying a service
        // that has gone away.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheData = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Null until built in onCreate or delivered by a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast; the bind callback may replace it with the service's own object.
     */
    private Playlist playlist;
    /**
     * True when the track arrays list entries the manager must expand. It decides between the load
     * path and the direct build in onCreate, whether onStop saves to file, and whether onRestart
     * refreshes the ad. It is kept across rotation.
     */
    private boolean playlistExpandable;

    //------------------------------------ Lifecycle ------------------------------------------

    private int displayRotation = -1;

    /**
     * Sets up the list, restores track-info and status state from the bundle, reads the auto-play
     * extra and then either builds the playlist at once or asks the manager service to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38303_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once, so a value that is already set is kept.
        if (themeIndex == -1) {
            themeIndex = TitleResolver.getTitleId(this);
        }

        // True when the track info dialog was showing or a fetch for it was still in progress at
        // save time; it is used only to choose the cache age below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the "getting track info" progress was running; the dialog is
            // re-prepared from this field when it is shown again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last status or error text is put back into the title view right away, so an
            // error shown before rotation stays visible.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should start on its own; the value is used once, in
            // onServiceConnected or refreshPlaylistView, and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new job starts; the running job's
        // broadcast will deliver the playlist to the receiver registered in onStart.
        if (!Podcast38303_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38303_track_types, R.array.Podcast38303_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // Reload at once when track info is being shown, otherwise allow a day-old copy.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

                Intent loadIntent = new Intent("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.action.LOAD",
                        null, this, Podcast38303_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38303_playlist.json");
                loadIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                // The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which then
                // triggers expandPlaylist; both are handled by PlaylistManagerReceiver.
                startService(loadIntent);
            } else {
                // Fixed track list: the builder reads files, titles, descriptions and types
                // straight from the resource arrays, and the storage key is the same one
                // expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Podcast38303/podcast_playlist_1010503_295341_38303";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast38303_track_files,
                        R.array.Podcast38303_track_titles, R.array.Podcast38303_track_descriptions,
                        R.array.Podcast38303_track_types);
                trackBuilder.startReason = Playlist.StartReason.MANUAL;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38303_Episode";
                playlist = trackBuilder.build();

                // Update views.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable state is computed again; after a restore, the saved
            // needRefreshAction and playlistExpandable are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast38303_track_types, R.array.Podcast38303_track_files);
            }
            // Shows the spinner for an expansion already running; when the menu does not exist
            // yet, startRefreshAnimation records the request for onCreateOptionsMenu.
            if (Podcast38303_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Opens the episode screen for the tapped row. Negative indexes are ignored. The shared
     * playlist is set before launching so the episode screen can work on this same playlist
     * object, and CLEAR_TOP reuses an episode screen already in the back stack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) { return; }

        Intent intent = new Intent(this, Podcast38303_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast38303_PlaylistManager.setSharedPlaylist(playlist);

        AdManager.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Requests that the first track play once the playlist and the service are both ready;
     * onServiceConnected and refreshPlaylistView consume it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, that is during a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a refresh-spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is kept across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the TRACK_INFO dialog is on screen; its OK and cancel handlers clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;

    /**
     * Expands the refresh item's action view to show progress. When the menu is not built yet, the
     * request is only recorded in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the spinner if the item exists and always drops any deferred request, so a later
     * menu rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate, including the spelling
     * "LastBad7Html", or the values are lost on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Also need to save the scroll position from the dialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scv = trackInfoView.findViewById(R.id.scrollview);
            if (scv != null) {
                trackInfoScrollY = scv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Ads are refreshed on return only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Binds both services and registers the four local receivers. Every step is guarded, so
     * calling it again while already bound or registered changes nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent carries player type 2, the same value this class assigns to
        // audioService.playerType wherever it hands over a playlist.
        if (!audioBound && !audioBindRequested) {
            // Bind to the app service so we can communicate with it.
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises the priority of the bound service.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast38303_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // it back to null, so each start registers it exactly once.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
            // An IntentFilter matches only when every category of the incoming intent is listed,
            // so DEFAULT is added to accept broadcasts sent with that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Teardown order matters: the playlist is saved while it is still valid, the sync is cancelled
     * before its service references go away, and the cache is saved before the cache service
     * reference is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips the save while the manager is already saving or expanding, so two writes of the
        // playlist file do not overlap.
        if (playlistExpandable && !Podcast38303_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // Must run before the cache service reference is set to null below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again lazily, the seek bar by the next POSITION_CHANGED. Until
        // then a null seekBar makes progressUpdater do nothing.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // Toggles the visibility of the current time text on each run.
    private BlinkScheduler titleBlinker = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the player's position and, while playing, posts itself
     * again after 1000 ms; the loop stops once playback stops or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(FormatUtils.formatTime(currentPosition));
                    } else {
                        // A position of -1 is shown as "0:00"; ProgressBar clamps the negative
                        // progress to its minimum.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position and playback state are saved on every pause, so they are ready before any
     * possible destruction.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Saves the first fully visible row, the playback state name and the current index in this
     * activity's private preferences. Example: rows 5 to 9 fully visible stores listIndex 5; when
     * no row is fully visible, NO_POSITION becomes 0. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            SharedPreferences settings;
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The loader is cancelled so its callback does not show a dialog on a destroyed activity; the
     * pending item is cleared with it.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;
        }
    }

    //-------------------------------------- Menus --------------------------------------------

    private static final int CAT_RINGTONE_OPT = 0x01;
    private static final int CAT_NOTIFICATION_OPT = 0x02;
    private static final int CAT_ALARM_OPT = 0x03;
    private static final int CAT_SHAREOPT = 0x04;
    private static final int CAT_TRACK_INFO = 0x06;

    public static final int CAT_DOWNLOAD_AND_PLAY = 0x0b;
    public static final int CAT_DOWNLOAD = 0x0c;
    public static final int CAT_CANCEL_DOWNLOAD = 0x0d;
    public static final int CAT_STREAM = 0x0e;
    public static final int CAT_PLAY = 0x0f;
    public static final int CAT_PAUSE = 0x10;
    public static final int CAT_STOP = 0x11;
    public static final int CAT_REWIND = 0x12;
    public static final int CAT_DELETE = 0x13;

    /**
     * Builds the long-press menu for one row. Uncached remote items get download and stream
     * choices based on their cache status; local or cached items get play controls and delete. The
     * transport entries depend on whether this row is the service's current track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        /* Context menu based on current position */
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        menu.setHeaderTitle(item != null ? item.title : getString(R.string.audio_context_menu_title));
        if (audioCacheService != null) {
            // This branch is for remote items that are neither local nor already cached;
            // everything else falls to the play and delete branch below.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isInCache(item.uri)) {

                if (downloadsEnabled) {
                    CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(item.uri);
                    // Download is offered only when the item is not queued, downloading,
                    // downloaded or playing. Example: a STREAMING item can be downloaded but gets
                    // no "download and play", which the check below excludes.
                    boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                            && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                            && downloadStatus != CacheItem.CacheStatus.PLAYING;

                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(CAT_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CAT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Add if currently downloading.
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(CAT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing, so a QUEUED item can still be streamed.
                CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(CAT_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                boolean isPlaylistActive = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrent = isPlaylistActive && playlist.isCurrentIndex(position);
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(CAT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears for the current row while playing or paused, rewind only when the
                // position is past 0; other rows get rewind when the cache has a saved position
                // for them.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CAT_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CAT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CAT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

            } else {
                // Local or cached items: the state comes from the playlist's own playbackState
                // instead of the service.
                boolean isPlaylistActive = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrent = isPlaylistActive && playlist.isCurrentIndex(position);
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is shown unless this row is current and already Playing, so a paused
                // current row offers both play and stop.
                if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                    menu.add(CAT_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(CAT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CAT_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CAT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CAT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // Only cached copies can be deleted, and deleting removes the download, not the
                // playlist entry.
                if (item != null && audioCacheService.isInCache(item.uri)) {
                    menu.add(CAT_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Track info is always offered, and share too when shareTrackEnabled is true, even when no
        // cache service is bound.
        menu.add(CAT_TRACK_INFO, position, 0, R.string.track_info_dialog_title);

        if (shareTrackEnabled) {
            menu.add(CAT_SHAREOPT, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores the enum name under
     * REPEAT_MODE in the named preferences file. One Toast is reused, so rapid taps replace its
     * text instead of queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev295341.app1010503.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Handles toolbar actions; unknown ids, and repeat choices made without a playlist, go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean menuHandled = true;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // once the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38303");
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast38303.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Builds share text from the service's now-playing text and current item. Example:
            // now-playing "Ep 1" and uri "u" gives the listening_to text for "Ep 1" followed by "
            // u". The "no track" text is not used as a title.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    message = describeItem(playlist.getCurrentItem());
                }
                // Falls back to naming the screen title when nothing else produced text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TitleResolver.getTitle(Podcast38303.this, themeIndex));
                }
                Intent msgIntent = new Intent(android.content.Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(msgIntent);
            }
            break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    menuHandled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    menuHandled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    menuHandled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                menuHandled = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                menuHandled = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.preferences:
                intent = new Intent(Podcast38303.this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Opens the episode screen only when the service is playing this list and a track is
            // current; the break inside the if skips the "no current track" toast.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlaylistActive && currentTrack != RecyclerView.NO_POSITION) {
                        intent = new Intent(Podcast38303.this, Podcast38303_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast38303_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                menuHandled = super.onOptionsItemSelected(item);
                break;
        }
        return menuHandled;
    }

    /**
     * The shared playlist is replaced by an empty one carrying only the settings (storage key,
     * start reason, modes, item class); the manager fills it from the arrays named in the extras.
     * SAVE_AFTER_EXPANDING also writes the result to the JSON file.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to build the track list from the resource arrays;
        // the result arrives as a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast38303_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast38303/podcast_playlist_1010503_295341_38303";
        builder.startReason = Playlist.StartReason.MANUAL;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38303_Episode";
        Podcast38303_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38303_track_files);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38303_track_titles);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38303_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38303_track_types);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38303_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager saves whatever the shared playlist holds, so it must be set before the service
     * is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.action.SAVE", null,
                Podcast38303.this, Podcast38303_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38303_playlist.json");
        Podcast38303_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row and then consumes any pending
     * auto-play. It does nothing before recyclerView exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        SharedPreferences settings;
        int itemIndex;

        // Always need to update adapter because playlist might have changed.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast38303));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }

        // Scroll view to the saved list position.
        settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            itemIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        // Auto-play starts a track only when the player is stopped, or paused on another list, so
        // it never cuts into playback of this list. Example: autoPlayTrack 2 with a stopped player
        // plays track 2, and the request is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any auto-play request, it returns before the flag reset at the end.
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * "Go to current track" is visible only when the service is playing this list and a current
     * index exists, the same test onOptionsItemSelected uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide "go to current track" if no track is current.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean trackIsPlaying = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlaylistActive && currentTrack != RecyclerView.NO_POSITION) {
                    trackIsPlaying = true;
                }
            }
            gotoCurrentTrackItem.setVisible(trackIsPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private MenuItem refreshMenuItem;

    /**
     * The share item is forced onto the toolbar when sharing is enabled and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a deferred spinner request is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem tmpItem = menu.findItem(R.id.share);
            if (tmpItem != null) {
                tmpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (tmpItem != null) {
                    tmpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    tmpItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The TRACK_INFO view
     * is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its
     * scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Cancelling the progress dialog cancels the running loader and removes the dialog, so
            // no track info dialog follows.
            case GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every show. For TRACK_INFO it fills the fields, and for GETTING_TRACK_INFO it
     * starts the loader for pendingTrackInfoItem, so showing that dialog is what begins the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                View heading;
                View line;
                TextView textView;
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced by the "no title" text; the title is
                    // never hidden.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                // Each optional section (artist, album, year, stream stats, description) shows its
                // heading, divider line and text only when its value is non-empty, and otherwise
                // hides all three with GONE so no empty gap remains.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling earlier would have no content height to move through.
                        final ScrollView scv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scv != null) {
                            scv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO) {
            // Only one fetch runs at a time; the task is kept in trackInfoTask so cancel,
            // onDestroy and the callbacks can reach it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream whose url was the last to fail skips the network and shows empty
                // info at once. Example: a fetch of url A fails, so lastBadHtml becomes A, and the
                // next request for A opens the dialog without fetching.
                if (item.source.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                            public final void onTrackInfoLoaded(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            // A failure records the url, clears the pending state and removes the
                            // progress dialog through the handler, so the removal runs on the
                            // handler's thread.
                            public final void onError(String url, int errorCode) {
                                lastBadHtml = url;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // For a non-live item, an asset is read from the APK and anything else goes to
                    // the remote loader.
                    String uri = item.uri;
                    pendingTrackInfoItem = item;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        public final void onTrackInfoLoaded(StreamInfo info) {
                            showTrackInfo(item, info);
                        }

                        public final void onError(String url, int errorCode) {
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String name = uri;
                            // Example: folder "audio" and uri "ep1.mp3" open the asset
                            // "audio/ep1.mp3"; an empty or null folder uses the uri as is.
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                name = playlist.folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            task.execute(afd);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item is pending, for example after a restore, so the progress dialog is
                // removed instead of waiting forever.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    // --------------------------- Implement BroadcastReceiver ------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();

            // Make sure current list is being played by service.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action)) {
                String state = serviceIntent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
                int playerType = serviceIntent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up once and cached; the maximum is reset to the current
                // duration on every update so a track change rescales it.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = serviceIntent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)) {
                // The error is shown in the title area and kept in statusText, so it is restored
                // after rotation.
                String errorText = serviceIntent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // --------------------------- Implement BroadcastReceiver ------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            if ("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced: true when the service has no list or
                // holds the same list as the one being replaced.
                boolean isPlaylistActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat and shuffle are copied from the outgoing playlist because the saved file
                // does not hold them.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Podcast38303_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Both of these are set when loading because they are not
                    // persisted.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    // The view is refreshed before the save, and the save writes the freshly
                    // loaded list back to the JSON file.
                    refreshPlaylistView();
                    savePlaylistToFile();

                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh shuffle and repeat button icons.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the tracks from the default list.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlaylistActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Podcast38303_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Both of these are set when loading because they are not
                    // persisted.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh shuffle and repeat button icons.
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when no playlist came back, so the spinner never stays running
                // after an expansion finishes.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = serviceIntent.getStringExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    // and hands that playlist to the service.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceTrack = serviceList.getCurrentIndex();
                    // The service index is trusted only while its item still matches the service's
                    // current item. Example: index 4 now holding another episode triggers a
                    // search, first by item and then by uri; a miss leaves the new list's index
                    // unchanged.
                    if (serviceTrack == RecyclerView.NO_POSITION
                            || !AudioItem.areSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceTrack = newPlaylist.indexOf(audioItem);
                            // If not found, try matching by url.
                            if (serviceTrack == RecyclerView.NO_POSITION) {
                                serviceTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceTrack = RecyclerView.NO_POSITION;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The playback state is copied for any non-null service list; afterwards the
                // service always receives the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id selects the
     * action. NO_POSITION goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        boolean menuHandled = true;
        int requestCode = 0;
        Intent intent = null;
        switch (item.getGroupId()) {
            // The ringtone-type actions run only when their flag is set. Without the
            // write-settings permission, the user is first sent to that screen, and the
            // storage-permission step resumes from onActivityResult.
            case CAT_RINGTONE_OPT:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(REQUEST_WRITE_EXTRANAL_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsThen(REQUEST_WRITE_EXTRANAL_FOR_RINGTONE, position);
                    }
                }
                break;
            case CAT_NOTIFICATION_OPT:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(REQUEST_WRITE_EXTRANAL_FOR_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsThen(REQUEST_WRITE_EXTRANAL_FOR_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CAT_ALARM_OPT:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(REQUEST_WRITE_EXTRANAL_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsThen(REQUEST_WRITE_EXTRANAL_FOR_ALARM, position);
                    }
                }
                break;
            // Shares a description of the chosen row; a missing item or playlist shows an error
            // toast and starts no activity.
            case CAT_SHAREOPT: {
                if (shareTrackEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, TitleResolver.getTitle(Podcast38303.this, themeIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            requestCode = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, requestCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        requestCode = R.string.error_no_playlist;
                        Toast.makeText(this, requestCode, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only records the item; showing GETTING_TRACK_INFO makes onPrepareDialog start the
            // matching loader.
            case CAT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;
            // Each download gets a fresh request code from RequestCodes.next, because
            // PendingIntent.getService with flags 0 returns the existing PendingIntent, extras
            // included, for the same code and an equivalent intent. Live streams and local items
            // are skipped.
            case CAT_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {

                        requestCode = RequestCodes.next();
                        PendingIntent resultIntent = createPlayIntent(this, playlist, position, audioItem.title, requestCode);
                        if (resultIntent != null) {
                            // A bound service is called directly; otherwise a DOWNLOAD intent
                            // carrying the same uri and play-after intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, resultIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast38303");
                        } else {
                            requestCode = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, requestCode, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CAT_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CAT_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CAT_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Streaming and playing both go through playTrack; whether the file is streamed is
            // left to the service and the cache.
            case CAT_STREAM:
            case CAT_PLAY:
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast38303");
                break;
            // Pause and stop act only on the service's current row of this list, and they
            // re-activate the service with player type 2 before sending the action.
            case CAT_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistActive && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, Podcast38303.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CAT_STOP:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistActive && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, Podcast38303.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // On the current row, the player seeks to 0 and the saved progress is reset; on any
            // other row only the saved progress is reset, so the next playTrack sends no non-zero
            // SEEK_TO. Rows are redrawn only when something changed.
            case CAT_REWIND:
                if (audioService != null && playlist != null) {
                    boolean didProgress = false;
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistActive && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        didProgress = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        didProgress = true;
                    }
                    if (didProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                menuHandled = super.onContextItemSelected(item);
                break;
        }
        return menuHandled;
    }

    /**
     * Builds the PendingIntent that plays a track once its download completes. Besides the index,
     * playlist id and title, it carries a second PendingIntent that reloads the playlist from the
     * JSON file, so the service can restore the list. The two PendingIntents use different request
     * codes.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist,
                                          int position, String title, int requestCode) {
        Intent resultIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY",
                null, context, AudioService.class);

        resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", position);
        resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);

        // Set the intents needed to reload the playlist and set the current track.
        if (playlist != null) {
            resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_ID", playlist.id);
        }
        resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38303_PlaylistManager.getPrefsName());
        if (title != null && !title.isEmpty()) {
            resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TITLE", title);
        }
        Intent loadIntent = Podcast38303_PlaylistManager.createLoadIntent(context, "Podcast38303_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context,
                RequestCodes.next(),
                loadIntent,
                0);
        resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return PendingIntent.getService(context, requestCode, resultIntent, 0);
    }

    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row and a non-live item.
     * A device without a phone radio (PHONE_TYPE_NONE) can set notification and alarm sounds but
     * not ringtones. The actual work goes to SetRingtoneService together with the playlist folder.
     */
    private void setRingtone(int position, int ringtoneType) {

        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {

            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean isWiFiOnly = telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (isWiFiOnly && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Podcast38303.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same codes serve as permission request codes and as the stored permissionRequestCode, so
     * onRequestPermissionsResult can map them back to a ringtone type.
     */
    private static final int REQUEST_WRITE_EXTRANAL_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTRANAL_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTRANAL_FOR_ALARM = 3;

    /**
     * The request code for the system write-settings screen; onActivityResult checks for it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means no pending request. Both fields are set together and cleared together once the
     * request completes or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Remembers the request, then explains it; OK opens this package's system write-settings
     * screen, and any other button or cancelling forgets the request.
     */
    private void requestWriteSettingsThen(int requestCode, int position) {
        // Store request and resume it after request is completed.
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        String rationale = getString(R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev295341.app1010503"));
                    startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                } else {
                    // Clear the retained request code since request was cancelled.
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear the retained request code since request was cancelled.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or outside
     * taps go to the cancel listener.
     */
    private void showPermissionDialog(String rationale,
                                      android.content.DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Runs the ringtone action at once when storage permission is held. Otherwise it shows a
     * rationale first or asks directly, and the answer arrives in onRequestPermissionsResult
     * carrying the same request code.
     */
    private void requestRingtoneWithPermission(int requestCode, int position) {
        // Store request and resume it after request is completed.
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;

        // Without the permission, either explain why it is needed or request it directly;
        // the result arrives in onRequestPermissionsResult().
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = getString(R.string.file_save_permission_request);
                android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                // Clear the retained request code since request was cancelled.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case -2:
                                // Clear the retained request code since request was cancelled.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast38303.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the retained request code since request was cancelled.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionDialog(rationale, listener, cancelListener);
            } else {
                // Request for permission. This result is captured in the onRequestPermissionsResult().
                ActivityCompat.requestPermissions(Podcast38303.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held: the code picks the ringtone type, and an unknown code
            // does nothing.
            switch (requestCode) {
                default:
                    break;
                case REQUEST_WRITE_EXTRANAL_FOR_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTRANAL_FOR_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTRANAL_FOR_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the retained request code since request has been launched.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen resumes the stored request only when permission was
        // granted and both stored values are set; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant runs setRingtone for the stored row. A denial or an empty result, which can come
     * from an interrupted request, does nothing, and the stored request is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles the request codes passed to ActivityCompat.requestPermissions()
        // in requestRingtoneWithPermission().
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case REQUEST_WRITE_EXTRANAL_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTRANAL_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTRANAL_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        // Clear the retained request code since request has been handled.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Below API 23 no special permission exists, so the answer is true; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    //----------------------------------- Listeners ---------------------------------------------

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38303");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this list, previous and next only move the local
                // cursor and redraw the rows; otherwise the service performs the move.
                if (!isPlaylistActive()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (!isPlaylistActive()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {

                Playlist.ShuffleMode shuffleMode;

                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing mode
                // as OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created on first use by setRepeatMode and reused afterwards.
     */
    private Toast toast = null;

    private View trackInfoView;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Ids for the managed dialogs used with showDialog, removeDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * The last text passed to setTrackTitle, saved and restored across rotation.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * Records the text and shows it if the title view exists; the view is looked up lazily and
     * cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the track as current, then, when the adapter has an item at that index and the service
     * is bound, hands the list to the service and sends PLAY. The adapter returns no item while
     * the list is empty or still expanding, and nothing is sent then.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        // Need to check if audioItem is not null because playlist could be currently expanding.
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
            // Starts from the position the cache saved for this uri; a negative progress sends no
            // SEEK_TO, so the track starts from the beginning.
            if (audioCacheService != null) {
                // Resume from the saved position.
                int progress = audioCacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            // Clearing the cached view forces a fresh lookup the next time a title is set.
            trackTitleView = null;
            // Binds with the PLAY intent when not bound, so playback started here also reconnects
            // the activity to the service.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38303_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lists the parent activity class names from the resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Holds the single running sync task; every restart cancels it first, and onStop cancels it
     * and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    private int autoPlayTrack = -1;

    //------------------------------------- ON RESPONSE ----------------------------------------

    private TextView currentTimeView;

    /**
     * Redraws rows on cache status changes. The one content-level reaction is a toast when a
     * deleted file belongs to this playlist. Loading either cache file triggers a new sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent cacheIntent) {
            String action = cacheIntent.getAction();

            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = cacheIntent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = cacheIntent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != RecyclerView.NO_POSITION) {
                        Toast.makeText(Podcast38303.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = cacheIntent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
                if (filename != null) {
                    // Only the two files this screen uses restart the sync, so loads of other
                    // cache files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast38303_cache.dat")) {

                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = cacheIntent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(Podcast38303.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty file name and when there is no cache service. The full
     * path comes from the service.
     */
    private boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles each cache entry with the files on disk and with the service's playback. An
     * available entry whose file is missing, or with caching disabled, becomes unavailable. A
     * DOWNLOADED entry not marked available becomes available if its file exists, and NONE
     * otherwise. The task runs off the main thread, works on copies of the activity's fields taken
     * when it starts, and its loops stop as soon as it is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Returns TRUE if any changes were made.
            boolean changeWasMade = false;

            // The fields are copied once so that the whole run works on consistent references even
            // if the main thread replaces them meanwhile.
            Playlist nowPlaylist = playlist;
            AudioCacheService cacheService = audioCacheService;
            AudioService nowService = audioService;
            if (nowPlaylist != null && cacheService != null) {

                // When storage is not readable, every cached file counts as missing, which marks
                // available entries unavailable.
                boolean cacheEnabled = StorageUtils.isStorageReadable();
                boolean autoDownload = StorageUtils.shouldAutoDownload();

                if (nowService != null) {

                    boolean isCurrentList = nowPlaylist.isSameAs(nowService.getPlaylist());

                    // Outside the service's current list, a placeholder item is used, so no row is
                    // treated as the current song.
                    AudioItem currentSong = isCurrentList
                            ? nowService.getCurrentItem() : AudioItem.empty();

                    int itemCount = nowPlaylist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = nowPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentSong = audioItem.matches(currentSong);

                            // Validate/sync cached file availability.
                            if (cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.available) {
                                    boolean isValid = cacheEnabled && isCachedFileAvailable(cacheService, cacheItem.filePath);
                                    if (!isValid) {
                                        cacheService.setAvailable(fromUri, false);
                                        changeWasMade = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isValid = cacheEnabled && isCachedFileAvailable(cacheService, cacheItem.filePath);
                                    if (isValid) {
                                        cacheService.setAvailable(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changeWasMade = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading only when automatic download is
                                // allowed and the item is remote and not a live stream.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Start downloading queued items.
                                    if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentList || !isCurrentSong)) {
                                    // Only the current item may show as playing.
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changeWasMade = true;
                                }
                            }

                            // Sync current file status so Playing and Paused
                            // buttons show for current item.
                            if (isCurrentList && isCurrentSong) {
                                if (nowService.isPlaying()) {
                                    cacheService.setStatus(fromUri, nowService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    changeWasMade = true;
                                } else if (nowService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changeWasMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // audioService is null, so do not check current file status.

                    int itemCount = nowPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = nowPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            // Validate/sync cached file availability.
                            if (cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.available) {
                                    boolean isValid = cacheEnabled && isCachedFileAvailable(cacheService, cacheItem.filePath);
                                    if (!isValid) {
                                        cacheService.setAvailable(fromUri, false);
                                        changeWasMade = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isValid = cacheEnabled && isCachedFileAvailable(cacheService, cacheItem.filePath);
                                    if (isValid) {
                                        cacheService.setAvailable(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changeWasMade = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changeWasMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the run was not cancelled and changed something, so a cancelled task
         * never updates the view.
         */
        @Override
        protected final void onPostExecute(Boolean changeWasMade) {
            if (!isCancelled()) {
                if (changeWasMade && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs from a loader callback. It clears the fetch state, then on the handler swaps the
     * progress dialog for TRACK_INFO with freshly filled fields and the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. Example: item "Ep 1" with stream song title "S" gives the title "Ep
     * 1", a blank line and "S", followed by the online status, listener counts and bitrate.
     * Artist, album and year are always blank, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle()
                    : item.title;
            shoutcastText = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null url that differs from the last failed one; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Values shown in the track info dialog; all are saved in the instance state and restored in
     * onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Written by the loader error callback and read when deciding whether to fetch, hence
     * volatile.
     */
    volatile String lastBadHtml;

    int trackInfoScrollY;

    /**
     * The running track info loader, or null when none is running.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * The item whose track info is being fetched; it is saved as a Parcelable so the fetch starts
     * again after rotation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * True only when both the service and the playlist exist and the service holds this same list.
     */
    private boolean isPlaylistActive() {
        boolean isPlaylistActive =
                audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlaylistActive;
    }

    private boolean timeVisible = false;

    /**
     * Builds the share text from the title, optional album, artist and formatted date, and the
     * uri. Example: title "Ep1", artist "B", uri "u" gives the listening_to text for "Ep1 (B) u".
     * Without a title only the uri is used, and with neither the listening_to text wraps an empty
     * string.
     */
    private String describeItem(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            name += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            name += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        name += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    name += ")";
                }
                if (name.length() > 0) {
                    name += " ";
                }
                name += audioItem.uri;
                message = name;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * The time view is looked up lazily and cached, so updates before the layout has it are
     * skipped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

}
