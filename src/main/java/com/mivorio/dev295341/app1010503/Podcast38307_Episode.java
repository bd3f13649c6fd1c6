/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete it, keeping the screen in step with a playback service and an audio cache service. In
 * onStart the activity takes the playlist from Podcast38307_PlaylistManager, displays a track
 * through showTrack, binds AudioService and AudioCacheService, and registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services and unregisters the receivers. Between
 * those calls, state arrives in two ways: from the service connection callbacks, and from
 * broadcasts that are applied only when they concern the displayed file or playlist. The fields
 * playlist, trackIndex, audioService and audioCacheService are shared by every handler, and any of
 * them may be null, so each method checks them before use. Playback commands go out as intents to
 * AudioService carrying player type 2.
 */
package com.mivorio.dev295341.app1010503;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev295341.app1010503.AudioService.PlaybackState;
import com.mivorio.dev295341.app1010503.CacheItem.CacheStatus;

import java.util.Date;

/**
 * A detail screen for the track at trackIndex within playlist. It overrides the MivorioActivity
 * hooks for layout, toolbar colour, analytics labels and parent navigation, and adds the
 * lifecycle, menu and service wiring described above.
 */
public class Podcast38307_Episode extends MivorioActivity {

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Private and never assigned in this class, so the option to download depends only on the
     * cache state of the current file.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance and consulted only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * These menu item references are null until onCreateOptionsMenu runs, which is why every
     * visibility update checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the swatch colour that onToolbarSwatchReady applied to the controls and the header
     * background.
     */
    private int toolbarColor;
    /**
     * The tint for the play and pause icons and for the time, status, track and date texts;
     * applyToolbarColor overwrites it.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * The preferred way to start a remote file; it is reloaded from PodcastPreferences on every
     * onStart. Context item 14 ignores it and always streams.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Stays -1 until onCreate resolves it. showTrack uses it to build the analytics zone title.
     */
    int podcastId = -1;
    /**
     * The displayed track, or -1 when none. Only showTrack sets it, and only after the playlist
     * returns an item for the index. It is saved under "Track" so it survives recreation.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    private Playlist playlist;

    /**
     * The binding flag is set when bindService is called, and the bound flag once
     * onServiceConnected gets a service. onStop unbinds when either is set, so a connection that
     * is still pending is also released, and onStart skips binding when either is set so it never
     * binds twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;

    /**
     * Posts the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * A non-null receiver means it is registered. onStart registers only null receivers, and
     * onStop unregisters them and sets them back to null, so each one is registered at most once
     * per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Toggled on each blink tick to alternate the current-time text between visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Listeners are created once and reused, because updatePlayPauseButtons swaps the same two
     * instances onto buttonsView.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Builds the control area and its listeners, resolves the podcast id, then loads the ad banner
     * and applies the theme-derived accent colour. Showing the track mostly happens in onStart,
     * once the playlist has been taken from the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38307_activity_title);

        // Inflate music control layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls are inflated from a stub. Passing -1 as the inflated id leaves the
            // inflated root with the id from its own layout. If nothing is inflated, the stub is
            // hidden.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() ==null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // The play button, the pause button and the buttons area are registered for context
            // menus, so a long press opens the menu built in onCreateContextMenu.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get Podcast id.
        if (podcastId == -1) {
            // Resolves the podcast's numeric id from its class name string. The value is used
            // later only in the analytics zone text.
            podcastId = TitleResolver.getIndex(this, "com.mivorio.dev295341.app1010503.Podcast38307");
        }

        // If we were restored, get track index.
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent; a saved value of -1 means no track was
            // displayed. showTrack needs a playlist, so without one the restored index is shown
            // later in onStart.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                // Display track
                showTrack(trackIndex);
            }
        }

        // If we haven't been able to initialise track index from saved state...
        if (playlist != null && trackIndex == -1) {
            // Get track index from intent
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // Get playlist from manager
                playlist = Podcast38307_PlaylistManager.getCurrentPlaylist();
                // Display track details
                showTrack(trackIndex);
            }
        }

        // Loads the ad banner into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyToolbarColor to derive the accent from the toolbar theme.
        // onToolbarSwatchReady may replace it later with a swatch-based colour.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /* Lifecycle Methods */

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that getIntent in later calls sees its TRACK_INDEX. The
        // playlist is replaced only when the manager returns one, and the track is shown only when
        // the intent names an index other than -1.
        if (intent == null) {
            return;
        }
        setIntent(intent);
        // Get playlist from manager
        Playlist playlist = Podcast38307_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            this.playlist = playlist;
        }
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        // -1 means no swatch is available, so the backgrounds keep their current colour.
        // bodyTextRgb is still passed on, where -1 again means the colour is derived from the
        // theme.
        if (swatchRgb != -1) {
            final LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);

            toolbarColor = swatchRgb;

            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
            final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyTextRgb);
    }

    /**
     * Order matters here. The playlist and track come first so that the service callbacks and
     * updateProgressUi find a trackIndex to compare against. The preference is read next, and
     * binding and receiver registration follow.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // Get playlist from manager
            playlist = Podcast38307_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // An index restored from saved state, or kept from an earlier start, wins over the
            // intent. For example, after recreation with "Track" = 3 and an intent extra of 0,
            // track 3 is shown.
            if (trackIndex != -1) {
                int trackIndex = this.trackIndex;
                // Display track details
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        // Display track details
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Get play mode from preferences.
        // Might have changed since we were last active.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // The audio service is bound, not started. The START action and PLAYER_TYPE 2 travel
            // with the bind intent, and onServiceConnected later reconciles playlists.
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev295341.app1010503.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it, for example to finish a download. When it is already bound, the same two
            // cache files are selected and merged as in cacheConnection.
            cacheBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev295341.app1010503.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast38307_cache.dat");
        }
        if (audioReceiver ==null) {
            // All three receivers listen through LocalBroadcastManager, so they get only
            // broadcasts sent inside this process. Each filter lists every action that its
            // receiver's onReceive tests for.
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (fileDownloaderReceiver ==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver ==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Update progress UI etc., if we already have a connection to the service.
        updateProgressUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Tears down everything onStart set up, in reverse.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved while audioCacheService is still set, because the unbind block below
        // sets it to null.
        AudioCacheService.saveCache(this, audioCacheService);

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver !=null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver !=null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver !=null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The cached view references are cleared so that the next lookups re-find the views, and
        // so that a pending progressUpdater stops at its null check on seekBar.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The saved index is -1 when no track is displayed, which onCreate treats as nothing to
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save track index so we can restore later
        outState.putInt("Track", trackIndex);
    }

    /**
     * Runs each time the options menu is prepared, including after supportInvalidateOptionsMenu.
     * Go-to-track is visible when the service has this playlist and a current index that differs
     * from the displayed one: for example, with the service on index 5 and index 2 displayed, it
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist ==null || audioService ==null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != this.trackIndex);
            }
        }

        // Show/hide download option as appropriate.
        if (!downloadEnabled || audioCacheService ==null || playlist ==null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem !=null) deleteItem.setVisible(false);
        } else {
            String url = getCurrentFile();
            AudioItem audioItem = playlist.getItem(this.trackIndex);
            boolean isStreamedFile = audioItem != null && audioItem.isRemote() && !audioCacheService.isInCache(url);
            if (downloadItem != null) {
                downloadItem.setVisible(isStreamedFile && isDownloadable(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isStreamedFile && isQueued(url));
            }
            if (deleteItem !=null) {
                boolean isCached = audioCacheService.isInCache(getCurrentFile());
                deleteItem.setVisible(isCached);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item references are kept so that updateMenuItems and updateGotoTrackItem can toggle them
     * later without another inflation. When showShareOption is false, the share item is removed
     * from the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove share option
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * These two analytics labels are a fixed title string and a fixed type name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent navigation is reachable only when the shared ParentChecker accepts this activity for
     * the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Every handled case returns true. Commands go directly to the bound services when they are
     * available, and otherwise are sent as intents that start the service with the file URI as
     * FROM_URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:
                // The stop command is sent only when the service holds this same playlist, so this
                // screen cannot stop another screen's audio.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            "com.mivorio.dev295341.app1010503.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Rewind sets the saved progress to zero for the playlist's current item, the
                    // one the service is on. The visible seek bar is reset only when that item is
                    // the displayed track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.updateProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    String url = getCurrentFile();
                    audioCacheService.cancelDownload(url);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    // Without a bound cache service, the DOWNLOAD intent with AUTOPLAY false
                    // starts the service to do the same work.
                    String url = getCurrentFile();
                    audioCacheService.downloadFile(url, false);
                } else {
                    intent = new Intent(
                            "com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Share activity

                String shareText = "";
                String title = getTitle().toString();
                String artist = null;
                String album = null;
                String date = null;
                if (playlist !=null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        shareText = audioItem.title;
                        artist = audioItem.artist;
                        album = audioItem.album;
                        date = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            shareText += " (";
                            // Artist, Album
                            if (hasArtist) {
                                shareText += artist;
                                if (hasAlbum) {
                                    shareText += ", " + album;
                                }
                                if (hasDate) {
                                    Date fullDate = DateParser.parse(date);
                                    if (fullDate != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, fullDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += album;
                                if (hasDate) {
                                    Date fullDate = DateParser.parse(date);
                                    if (fullDate != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, fullDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date fullDate = DateParser.parse(date);
                                if (fullDate != null) {
                                    shareText += DateUtils.formatDateTime(this, fullDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareText += ")";
                        }
                        shareText += " " + audioItem.uri;
                    }
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and offered to any app
                // that handles a plain-text ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                // Jumps the display to the track the playlist marks as current, or explains with a
                // toast why it cannot.
                if (playlist !=null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    // Deleting without a bound service goes through a DELETE intent, in the same
                    // way as the download fallback.
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent(
                            "com.mivorio.dev295341.app1010503.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the long-press menu from the same cache and playback state as the options menu. Ids
     * 11 to 19 are the cases handled in onContextItemSelected. Without a cache service or a
     * playlist, the menu shows only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu==null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist ==null) {
            return;
        }
        AudioItem audioItem = playlist.getItem(this.trackIndex);
        boolean isStreamedFile = audioItem != null && audioItem.isRemote() && !audioCacheService.isInCache(getCurrentFile());
        // A file that is local or already cached offers play, pause and stop according to whether
        // the service is on this track. A file that would be streamed offers download, cancel and
        // stream instead.
        if (!isStreamedFile) {
            // File is available locally.
            if (audioService ==null) {
                // isCurrentTrackActive is false when audioService is null, so this condition is
                // always true and the call to isPlaying is never reached.
                if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // File will be streamed.
            if (downloadEnabled && isDownloadable(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueued(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            String url = getCurrentFile();
            CacheStatus cacheStatus;
            // Streaming is offered only when the file's cache status is none of STREAMING,
            // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, that is, when nothing is already
            // happening with it.
            boolean isStreamable = audioCacheService != null
                    && (cacheStatus = audioCacheService.getStatus(url)) != CacheStatus.STREAMING
                    && cacheStatus != CacheStatus.DOWNLOADING
                    && cacheStatus != CacheStatus.DOWNLOADED
                    && cacheStatus != CacheStatus.PLAYING
                    && cacheStatus != CacheStatus.PAUSED;
            if (isStreamable) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // These calls to audioService are reached only when isCurrentTrackActive is true,
            // which already requires a bound service.
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind is offered whenever the visible bar is past zero, even though the handler for id
        // 18 acts only when the service holds this playlist.
        if (seekBar != null && seekBar.getProgress() >0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Offer delete only if the file is cached.
        if (audioCacheService.isInCache(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }

    }

    /**
     * Adds a context item unless one with the same id is already present, so each id appears at
     * most once even when superclass items or overlapping branches try to add it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        // Make sure we don't re-add the item
        MenuItem addedItem = menu.findItem(itemId);
        if (addedItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Maps the numeric context ids from onCreateContextMenu back to actions. The three play
     * actions, 11, 14 and 15, also log the same analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (playlist ==null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem ==null) {
                    return true;
                }
                // Each download-and-play takes a fresh request code, so its PendingIntent is not
                // merged with one created earlier. The fallback intent sends AUTOPLAY true
                // together with that PendingIntent.
                int requestCode = RequestCodes.next();
                PendingIntent resultIntent = Podcast38307.buildPlayIntent(this, playlist, this.trackIndex, audioItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true, resultIntent);
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", resultIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38307");
                return true;
            case 12:
                // Download file to cache
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // Stream file
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38307");
                return true;
            case 15:
                // Play file
                startPlayback(playerMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38307");
                return true;
            case 16:
                // Pause file
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop file
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            "com.mivorio.dev295341.app1010503.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.updateProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Delete file
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent intent = new Intent(
                            "com.mivorio.dev295341.app1010503.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /* Interface Methods */

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Podcast38307_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService ==null) {
                // Service wasn't available.
                return;
            }
            serviceBound = true;

            // Update progress UI etc.
            updateProgressUi();

            if (playlist !=null) {
                // Update current playlist, if we have one.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Reconciles playlists. If the service has none, or an empty one, it receives this
                // one. If it holds an equivalent playlist, that instance is adopted, so
                // current-index checks see the service's state. If it holds a different playlist
                // that is not preparing, playing or paused, this one replaces it. Otherwise the
                // service keeps the other playlist.
                if (servicePlaylist ==null ||servicePlaylist.size() ==0) {
                    // Send podcast playlist back to service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Service has the same playlist; use its instance from now on.
                    playlist = servicePlaylist;
                } else if (!(servicePlaylist.playbackState == PlaybackState.Preparing
                        || servicePlaylist.playbackState == PlaybackState.Playing
                        || servicePlaylist.playbackState == PlaybackState.Paused)) {
                    // Service has a playlist, but it isn't in an active state (preparing, playing or paused)
                    // Send podcast playlist back to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                if (audioService !=null) {
                    // When the service is paused on this very track, the time display stops
                    // blinking to mark the paused position.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
                            // Service is both paused and has the track we were sent.
                            stopBlinking();
                        }
                    }
                }
            } else {
                // If we don't have a podcast episode, see if the service has one for us.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String componentName = Podcast38307_Episode.this.getClass().getName();
                        if (componentName.equals(servicePlaylist.activityClassName) || componentName.contains(servicePlaylist.activityName)) {
                            // Restore the saved playlist.
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only the bound state is cleared. serviceBinding keeps its value, so the next onStart
        // does not rebind while a binding is still registered.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Once connected, the cache service selects the shared cache file and merges this podcast's
     * file into it, in that order, matching the else branch of onStart. cacheBound is set even
     * when the reference is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Podcast38307_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast38307_cache.dat");

                if (playlist !=null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Initialise/restore state
                    if (audioItem !=null) {
                        updateCacheState(audioItem.uri);
                        // The saved progress is restored only when the service is not playing this
                        // track, because otherwise updateProgressUi shows the live position.
                        if (audioService ==null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /* Private Methods */

    private SeekBar getSeekBar() {
        if (seekBar ==null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * With -1, the accent becomes a colour contrasting with the toolbar theme's background. When
     * the theme attribute resolves to 0, the previous accentColor is kept. Any other value is used
     * as it is. The accent is then applied to every control that exists.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Derive the colour from the toolbar theme.
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttributes.getContrastingColor(ThemeAttributes.getBackgroundColor(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Each tick flips the current-time text between visible and hidden. startBlinking forces it
     * visible after starting the scheduler, so a blink cycle always begins from a shown state.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        if (blinkScheduler != null) {
            blinkScheduler.stop();
        }
    }

    private void startBlinking() {
        if (blinkScheduler != null && currentTimeText != null) {
            blinkScheduler.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play starts the track in the preferred mode and logs the play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast38307");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Polls the service once a second while it is playing, on the UI thread through the seek bar's
     * queue. The chain ends as soon as the bar is cleared, the service is gone, or playback is
     * neither playing nor paused. It moves the bar only when the service is on the displayed
     * track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            boolean playlistMatched = false;

            if (seekBar == null || audioService ==null || !(audioService.isPlaying() || audioService.isPaused())) {
                return;
            }

            if (playlist !=null) {
                playlistMatched = playlist.isSameAs(audioService.getPlaylist());
            }
            boolean isCurrentTrack = playlistMatched && audioService.currentTrackIndex == trackIndex;

            if (isCurrentTrack) {
                int seekTo = audioService.getCurrentPosition();
                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(FormatUtils.formatTime(seekTo));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                // Get postion again in 1000ms
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Syncs the bar, the times and the play/pause buttons with the service. When the service is
     * prepared on this track, its live duration and position are used. Otherwise the position
     * saved in the cache for the displayed item is used. If the audio service is not connected,
     * only the bar reference is refreshed.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService !=null) {
            boolean playlistMatch = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean isCurrentTrack = playlistMatch
                    && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isCurrentTrack) {
                // The bar's maximum is the service duration, in the same units as the positions
                // passed to seekTo, so progress maps directly onto a seek position.
                seekBar.setMax(audioService.getDuration());
                int seekTo = audioService.getCurrentPosition();
                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(FormatUtils.formatTime(seekTo));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalSeconds = audioService.getDuration();
                String totalTime;
                if (totalSeconds > 0) {
                    totalTime = FormatUtils.formatTime(totalSeconds);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);

                // Keep updating the position while playing.
                if (audioService.isPlaying()) {
                    // Get position again in 1000ms
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService !=null && audioItem !=null) {
                    int seekTo = audioCacheService.getProgress(audioItem.uri);
                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(FormatUtils.formatTime(seekTo));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A user drag seeks the service only when it is on this track, but it always updates
            // the time text and the cache's saved progress for the displayed file. That saved
            // position is what startPlayback sends as SEEK_TO later.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || audioService ==null) {
                        return;
                    }
                    boolean match = playlist !=null
                            && playlist.isSameAs(audioService.getPlaylist());
                    boolean trackMatch = match && audioService.currentTrackIndex == trackIndex;

                    if (trackMatch) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(FormatUtils.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean playing = audioService !=null &&
                    audioService.isPlaying() && isCurrentTrack;
            if (playing) {
                updatePlayPauseButtons(true);
            } else {
                updatePlayPauseButtons(false);
            }
        }
    }

    /**
     * Shows exactly one of play and pause, and points taps on the buttons area at the matching
     * listener. With playing true, the pause button is shown and a tap on the area pauses.
     */
    private void updatePlayPauseButtons(boolean playing) {
        /* Update pause/play button state */
        // Get references to (cached) views.
        if (playButton ==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton ==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton !=null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton !=null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds an equivalent
     * playlist. isCurrentTrackActive also requires the service's index to equal the displayed one.
     */
    private boolean isPlaylistActive() {
        if (audioService ==null || playlist ==null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        return isPlaylistActive() && audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * The cache status is set to PAUSED before the PAUSE intent is sent, so the status label is
     * correct even before the state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService !=null && playlist !=null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == this.trackIndex) {
                // This track is currently playing, so pause it.
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent(
                        "com.mivorio.dev295341.app1010503.audio.action.PAUSE",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * The playlist is given to the service first, so that the TRACK_INDEX extra in the PLAY intent
     * refers to this playlist. Local files and assets always play directly. Remote files that are
     * not live streams play from the cache when cached, stream in STREAM mode, and otherwise
     * download with autoplay. Live streams match none of these branches.
     */
    private void startPlayback(PlayMode playerMode) {
        if (playlist ==null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService !=null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem ==null) {
            return;
        }
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent intent = new Intent(
                    "com.mivorio.dev295341.app1010503.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
            // The start position is the bar's current progress; for example, a bar at 30000 sends
            // SEEK_TO 30000 and stores 30000 as the file's saved progress.
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.updateProgress(audioItem.uri, seekTo);
            }
            updateStatusText(CacheStatus.PLAYING);
            startAudioService(intent);
        } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioCacheService.isInCache(audioItem.uri)) {
                Intent playIntent = new Intent(
                        "com.mivorio.dev295341.app1010503.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
                audioCacheService.updateProgress(audioItem.uri, seekTo);
                // File is already cached, play it.
                CacheStatus status = audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                updateStatusText(status);
                startAudioService(playIntent);
            } else if (playerMode == PlayMode.STREAM) {
                // Start streaming
                Intent playIntent = new Intent(
                        "com.mivorio.dev295341.app1010503.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
                audioCacheService.updateProgress(audioItem.uri, seekTo);
                CacheStatus status = audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                updateStatusText(status);
                startAudioService(playIntent);
            } else {
                // Download file
                String url = audioItem.uri;
                // Downloading needs a non-empty URL and external storage. The current bar position
                // is saved first, so playback can resume from it once the download finishes.
                if (isDownloadable(url)) {
                    if (url == null || url.length() <= 0) {
                        return;
                    }
                    if (StorageUtils.isExternalStorageAvailable()) {
                        audioCacheService.updateProgress(audioItem.uri, getSeekPosition());
                        if (!audioCacheService.downloadFile(url, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * These three setters look up their text view on first use and do nothing if the layout does
     * not have it.
     */
    private void setStatusMessage(String message) {
        if (statusText ==null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText ==null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * The service is started first so that it handles the intent. If it is not yet bound, binding
     * lets onServiceConnected refresh the UI; if it is bound, the UI is refreshed at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Sync UI
            updateProgressUi();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText ==null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Does nothing when there is no playlist or the index has no item, leaving the previous track
     * on screen. Otherwise it records the index, fills the texts, restores the cache and progress
     * state, refreshes the menus, mirrors the service's playback state and logs a show-track
     * event.
     */
    private void showTrack(int trackIndex) {
        if (playlist ==null) {
            return;
        }

        // Get info for selected item
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem ==null) {
            return;
        }
        this.trackIndex = trackIndex;
        String title = audioItem.title;
        String description = audioItem.description;
        String pubDate = audioItem.date;
        if (pubDate !=null && pubDate.length() >0) {
            Date parsedDate = DateParser.parse(pubDate);
            Date relativeTo = new Date();
            if (parsedDate !=null) {
                // Parsed dates become a relative span from now with one-minute resolution and
                // abbreviated units. A date that fails to parse is shown as it is, and an empty
                // date hides the date view.
                pubDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), relativeTo.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pubDate = audioItem.date;
            }
        } else {
            pubDate = "";
        }

        // Update UI
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        String trackLabel = null;
        if (this.trackIndex != -1 && playlist !=null) {
            // The label is one-based; for example, index 0 in a 12-item playlist reads as position
            // 1 of 12.
            trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
        }
        if (trackLabel != null) {
            if (trackText != null) {
                trackText.setText(trackLabel);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (pubDate !=null && pubDate.length() > 0) {
            if (dateText != null) {
                dateText.setText(pubDate);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descText = (TextView) findViewById(R.id.description_text);
        if (descText != null) {
            descText.setText(description == null ? getString(R.string.no_description) : description);
        }

        String artist = "";
        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist !=null && artist.length() >0) {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        updateCacheState(audioItem.uri);

        // Hide the download progress bar unless the file is downloading
        CacheStatus status = audioCacheService ==null
                ? CacheStatus.NONE
                : audioCacheService.getStatus(audioItem.uri);
        // The download bar stays visible only while this file is DOWNLOADING. With no cache
        // service, the status counts as NONE and the bar is hidden.
        if (status != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Restore/reset progress for current file
        restoreProgress(audioItem.uri);

        // The item's duration is in seconds, and the bar works in thousandths of that. For
        // example, a 90-second episode gives a maximum of 90000.
        if (audioItem.duration > 0) {
            setTotalTime(FormatUtils.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        updateGotoTrackItem();
        updateMenuItems();

        // Display current state
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            // Playing and stopped states make the time blink and take the status from the cache,
            // falling back to PLAYING or STOPPED. Paused stops the blinking only when the service
            // is on this track. Preparing a remote file that is not cached shows "buffering".
            PlaybackState currentState = audioService.getPlaybackState();
            if (currentState == PlaybackState.Playing) {
                updateProgressUi();
                startBlinking();
                CacheStatus updatedStatus = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
                updateStatusText(updatedStatus);
            } else if (currentState == PlaybackState.Paused) {
                if (isCurrentTrackActive()) {
                    stopBlinking();
                    CacheStatus updatedStatus = CacheStatus.PAUSED;
                    updateStatusText(updatedStatus);
                } else {
                    startBlinking();
                }
            } else if (currentState == PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                CacheStatus updatedStatus = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
                updateStatusText(updatedStatus);
            } else if (currentState == PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem currentAudio = playlist.getItem(this.trackIndex);
                    if (currentAudio != null && currentAudio.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isInCache(currentAudio.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        // Analytics
        getActivityTitleForAnalytics();
        String zone = "Podcast (" + TitleResolver.getTitle(this, podcastId) + ")";
        Analytics.logEvent(zone, "Show Track", title);
    }

    /**
     * Returns the bar's progress, or 0 when there is no bar.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    private void updateCacheState(String url) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(url);
            updateStatusText(status);
        }
    }

    /**
     * STOPPED and READY clear the label; every other status shows its localised label.
     */
    private void updateStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Moves the bar and the time text only when a positive position is saved for the URL; a zero
     * leaves both as they are.
     */
    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            int seekTo = audioCacheService.getProgress(url);
            if (seekTo > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekTo);
                setCurrentTime(FormatUtils.formatTime(seekTo));
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The broadcast filters and
     * isCurrentFile reject empty strings, so a screen without a track matches no file.
     */
    private String getCurrentFile() {
        if (playlist !=null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * The item is changed, and the menu invalidated, only when the visibility actually differs,
     * which avoids rebuilding the menu on every call. It shows when the service holds this
     * playlist and the playlist's current index is not the displayed track.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();

            boolean setVisible = audioService !=null && trackIndex != -1
                    && isPlaylistActive()
                    && (playlist ==null || playlist.getCurrentIndex() != trackIndex);

            if (visible != setVisible) {
                gotoTrackItem.setVisible(setVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the options-menu rules outside menu preparation and invalidates the menu only if
     * some item changed. With no cache service or playlist, all three file items are hidden.
     */
    private void updateMenuItems() {
        // Show/hide download option as appropriate.
        if (audioCacheService == null || playlist ==null) {
            boolean hidden = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                hidden = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                hidden = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                hidden = true;
            }
            if (hidden) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        boolean invalidate = false;

        String url = getCurrentFile();
        AudioItem audioItem = playlist.getItem(this.trackIndex);
        boolean isStreamedFile = audioItem != null && audioItem.isRemote() && !audioCacheService.isInCache(url);

        if (downloadItem != null) {
            boolean visible = downloadItem.isVisible();
            boolean setVisible = isStreamedFile && isDownloadable(url);
            if (visible != setVisible) {
                downloadItem.setVisible(setVisible);
                invalidate = true;
            }
        }

        if (cancelDownloadItem != null) {
            boolean visible = cancelDownloadItem.isVisible();
            // Here cancel is tied to DOWNLOADING alone, while onPrepareOptionsMenu, which runs
            // after the invalidation, also shows it for QUEUED.
            boolean setVisible = isStreamedFile && (audioCacheService !=null && audioCacheService.getStatus(url) == CacheStatus.DOWNLOADING);
            if (visible != setVisible) {
                cancelDownloadItem.setVisible(setVisible);
                invalidate = true;
            }
        }

        if (deleteItem !=null) {
            boolean visible = deleteItem.isVisible();
            boolean isCached = audioCacheService.isInCache(getCurrentFile());
            if (visible != isCached) {
                deleteItem.setVisible(isCached);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True only for a non-empty URL equal to the displayed track's URI.
     */
    private boolean isCurrentFile(String url) {
        return (url !=null && url.length() > 0)
                && url.equals(getCurrentFile());
    }

    /**
     * A cache status other than NONE overrides the playback default. For example, a DOWNLOADED
     * file that is playing shows DOWNLOADED, while a file unknown to the cache shows the default
     * PLAYING. Without a cache service, the default is always returned.
     */
    private CacheStatus resolveCacheState(String url, CacheStatus defaultState) {
        CacheStatus currentCacheState = audioCacheService !=null
                ? audioCacheService.getStatus(url)
                : CacheStatus.NONE;
        if (currentCacheState != CacheStatus.NONE) {
            return currentCacheState;
        }
        return defaultState;
    }

    /**
     * False without a cache service. Otherwise true unless the file is already queued,
     * downloading, downloaded or playing.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(url);
        return !(cacheStatus == CacheStatus.QUEUED
                || cacheStatus == CacheStatus.DOWNLOADING
                || cacheStatus == CacheStatus.DOWNLOADED
                || cacheStatus == CacheStatus.PLAYING);
    }

    private boolean isQueued(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(url);
        return cacheStatus == CacheStatus.QUEUED
                || cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * Zeroes the bar, if present, and always resets the time text to 0:00.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress() {
        if (downloadProgress ==null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /* BroadcastReceiver Subclasses */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
                // Though playing has been broadcast, it may not be for this playlist.
                // Check playlist 1st.
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app1010503.extra.CURRENT_ITEM");
                if (playerType != 2
                        || playlist ==null
                        || currentItem == null
                        || !(playlist.getCurrentIndex() == trackIndex)
                        || !currentItem.matches(playlist.getCurrentItem())) {
                    // Broadcast is not for us.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf accepts nothing else.
                PlaybackState state = PlaybackState.valueOf(stateName);
                // Update play/pause buttons
                updatePlayPauseButtons(state == PlaybackState.Playing);

                // Update progress & status
                if (state == PlaybackState.Playing) {
                    updateProgressUi();
                    startBlinking();
                    CacheStatus cacheStatus = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
                    updateStatusText(cacheStatus);
                } else if (state == PlaybackState.Paused) {
                    stopBlinking();
                    CacheStatus cacheStatus = CacheStatus.PAUSED;
                    updateStatusText(cacheStatus);
                } else if (state == PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlinking();
                    CacheStatus cacheStatus = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
                    updateStatusText(cacheStatus);
                } else if (state == PlaybackState.Preparing) {
                    startBlinking();
                    if (playlist !=null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem !=null) {
                            if (audioItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isInCache(audioItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time, and save the position in the cache,
                // only for the displayed file.
                String url = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
                if (isCurrentFile(url)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        // Update seek position for file.
                        audioCacheService.updateProgress(url, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change is followed only when the service's playlist is this one and the
                // index differs, so the screen tracks automatic advances within the playlist.
                int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast38307_Episode.this.trackIndex && isPlaylistActive()) {
                    // Update caption
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    CacheStatus cacheStatus = CacheStatus.ERROR;
                    updateStatusText(cacheStatus);
                }
            }
        }
    }

    /**
     * Reports the progress, cancellation and errors of a file download, but only for the displayed
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(Podcast38307_Episode.this.getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.PROGRESS_BYTES", 0l);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.TOTAL_BYTES", 0l);
                    String progressMessage;
                    // With a known total, the label shows bytes done out of the total, and the bar
                    // uses kilobyte values from toKilobytes so that large files fit the bar's int
                    // range. The bar hides once the two values are equal. With an unknown total,
                    // only the byte count is shown and the bar is left unchanged.
                    if (totalBytes > 0) {
                        String downloadingString = context.getString(R.string.downloading_x_of_y_bytesize);
                        progressMessage = FormatUtils.formatProgress(context, progressBytes, totalBytes, downloadingString);
                        setStatusMessage(progressMessage);

                        // Convert bytes to kB.
                        int progressKb = FormatUtils.toKilobytes(progressBytes);
                        int totalKb = FormatUtils.toKilobytes(totalBytes);

                        if (downloadProgress ==null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            // Hide once the download is complete.
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String downloadingString = context.getString(R.string.downloading_x_bytesize);
                        progressMessage = FormatUtils.formatBytes(context, progressBytes, downloadingString);
                        setStatusMessage(progressMessage);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(Podcast38307_Episode.this.getCurrentFile())) {
                    updateStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(Podcast38307_Episode.this.getCurrentFile())) {
                    // A non-empty error message from the downloader is shown in the error_message
                    // format; otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Keeps the status and menus in line with cache events. LOADED reacts only to the two cache
     * files this screen uses, and the other actions only to the displayed file's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast38307_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() >0
                        && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(Podcast38307_Episode.this.getCurrentFile())) {
                    // Hide download progress bar
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheStatus.DOWNLOADED);

                    // On completion the status is stored as DOWNLOADED. When the service is on
                    // this track, its current position is stored with it, so a later start from
                    // the cached copy resumes there.
                    if (fromUri !=null && audioCacheService != null && playlist !=null) {
                        // -1 means the audio service is not on this track. In that case only the
                        // status is stored and the saved position is left unchanged.
                        int seekTo = isCurrentTrackActive()
                                ? audioService.getCurrentPosition()
                                : -1;
                        if (seekTo != -1) {
                            audioCacheService.updateProgressAndStatus(fromUri, seekTo, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(Podcast38307_Episode.this.getCurrentFile())) {
                    // "Deleted" is shown for 4.5 seconds before the status is restored from the
                    // live playback state, or from the cache status when nothing is playing or
                    // paused, and the menus are refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler !=null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restore status to current state
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast38307_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(Podcast38307_Episode.this.getCurrentFile())) {
                    CacheStatus cacheStatus = CacheStatus.CANCELLED;
                    updateStatusText(cacheStatus);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(Podcast38307_Episode.this.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        CacheStatus cacheStatus = CacheStatus.ERROR;
                        updateStatusText(cacheStatus);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS must name a CacheStatus constant for valueOf. A null STATUS is ignored.
                String file = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
                if (file != null && file.length() >0
                        && file.equals(Podcast38307_Episode.this.getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATUS");
                    if (statusName != null) {
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
