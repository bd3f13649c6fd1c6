/*
 * Runs a single podcast episode screen. It shows the title, the "x of y" position, a relative date
 * and the description, with play and pause buttons, a seek bar and download or cache status for
 * one item of a shared Playlist. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop undoes all of this. The service connections, the
 * receivers and the user actions all funnel into showTrack, updateSeekBar, showCacheStatus and
 * updateMenuItems. The state they share is playlist and trackIndex: the shown track counts as
 * active only when the service holds an isSameAs playlist and its currentTrackIndex equals
 * trackIndex.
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

import java.util.Date;

/**
 * Lifecycle order matters here. onCreate wires views and restores trackIndex. onStart loads the
 * playlist, shows the track and starts the bindings. The service connections then reconcile
 * playlists and refresh the controls. Broadcasts keep the screen in step until onStop tears it all
 * down.
 */
public class Podcast38304_Episode extends MivorioActivity {
    /**
     * -1 means not yet resolved. onCreate looks the id up by class name, and showTrack uses it to
     * name the podcast in its analytics event.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. Only showTrack sets
     * it, and only after it finds an item at that index. It is saved and restored under the
     * "Track" key.
     */
    private int trackIndex = -1;
    /**
     * Assigned only here, so onCreateOptionsMenu always takes the branch that pins the share
     * action rather than the one that removes it.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced in every onStart by the stored preference. The play button
     * and the context "Play" entry pass it to playTrack, while the context "Stream" entry always
     * passes STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Static and assigned only here. It gates the download, cancel and delete entries in the
     * options menu and the download entries in the context menu.
     */
    private static boolean downloadEnabled = true;

    private AudioService audioService;
    /**
     * audioBinding is set when bindService is requested and audioBound when the connection
     * arrives. onStart checks both so it never issues a second bind while one is pending or held.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private Playlist playlist;
    private View buttonsView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private MenuItem gotoCurrentItem;
    /**
     * A single checker shared by every instance. isParentReachable asks it about the "material"
     * key.
     */
    private static final MivorioActivity.ParentChecker materialHelper = new MivorioActivity.ParentChecker();
    /**
     * Created with the thread that constructs the activity, the main thread, so the delayed status
     * refresh posted after a DELETED broadcast runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Tint for the play and pause icons and colour for the time, status, track and date text.
     * applyThemeColor replaces it with the toolbar's contrasting colour or a supplied one.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Background colour for the controls and header, set only when onToolbarSwatchReady gets a
     * value other than -1.
     */
    private int swatchColor;
    /**
     * These three items stay null until onCreateOptionsMenu has run, so every visibility update
     * checks them for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered, from onStart to onStop. onStart
     * uses the null check to register each one only once.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Kept as single instances so updatePlayPauseButtons can point buttonsView's click at
     * whichever action the visible button performs.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Flipped each time the scheduler runs, so the current-time text alternates between visible
     * and invisible, one step per tick.
     */
    private boolean blinkVisible;
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // currentTimeText is looked up lazily by setCurrentTime. Until that happens the ticks
            // do nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onStart and onStop, which register and unregister the three receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38304_activity_title);

        // Set up the audio controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are fetched only if still null. They get long-press context menus so the
        // download, stream, stop, rewind and delete choices appear there.
        if (playButton == null) {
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

        // The id is resolved from the fully qualified name of the podcast list class, not of this
        // activity.
        if (podcastId == -1) {
            podcastId = TitleResolver.getIndex(this, "com.mivorio.dev295341.app1010503.Podcast38304");
        }
        // The restored index stays in trackIndex. onStart's showTrack(trackIndex) path then
        // displays it once playlist has been loaded from Podcast38304_PlaylistManager.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent serviceIntent = getIntent();
            if (serviceIntent != null) {
                int trackIndex = serviceIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38304_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Set up ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to derive the tint from the toolbar theme instead of taking a
        // colour.
        applyThemeColor(-1);
    }

    /**
     * The parameter shadows the swatchColor field, so the field is never changed here. With -1 it
     * reads the toolbar_theme attribute, takes that theme's background and picks a contrasting
     * colour. If the attribute is missing, themeColor keeps its previous value. Any other value
     * becomes themeColor directly. The result tints both icons with SRC_IN, which keeps each
     * icon's shape and alpha but replaces its colour, and colours five text views.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int attrValue = ThemeAttributes.getBackgroundColor(this, toolbarTheme);
                swatchColor = ThemeAttributes.getContrastingColor(attrValue);
                this.themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }

        // The play and pause views are ImageButtons, which are ImageViews, so the casts here are
        // valid.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(themeColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch was found, and the backgrounds keep their layout colours.
        // toolbarColor is forwarded either way, and -1 there makes applyThemeColor fall back to
        // the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(toolbarColor);
    }

    /**
     * startService delivers the action intent, such as PLAY, every time. The bind happens only
     * while unbound. If already bound, no new connection callback will arrive, so the seek bar is
     * refreshed here instead.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service. If it yields null, the method returns
            // and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();
            // Reconciles this screen's playlist with the service's. An empty service gets ours,
            // tagged with player type 2. An isSameAs playlist is replaced by the service's
            // instance so both sides share its current index and state. A different playlist is
            // replaced only while the service is not preparing, playing or paused, so another
            // podcast's running playback is left alone.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                } else if (serviceList.playbackState != AudioService.PlaybackState.Preparing
                        && serviceList.playbackState != AudioService.PlaybackState.Playing
                        && serviceList.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so the go-to-current entry reflects the reconciled
                // playlist.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track and on the same item, the time
                // display stops blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // find out what's playing...
                Playlist serviceList = audioService.getPlaylist();
                // With no playlist of our own, the service's playlist is adopted only if it has
                // items, player type 2, and names this activity. The name either equals its
                // activityClassName or contains its activityName. The service's current track is
                // then displayed.
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisClassName = getClass().getName();
                    if (thisClassName.equals(serviceList.activityClassName) || thisClassName.contains(serviceList.activityName)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioBinding is left set, so onStart will not rebind until onStop clears both flags.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // cacheBound is set even if the reference is null. Every use of audioCacheService
            // checks for null separately.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and merges this podcast's file into it. onStart
                // repeats the same pair when already bound, and the LOADED broadcast refreshes
                // menus for either name.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast38304_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean isPlaying = false;
                        if (audioService != null) {
                            // The saved position is restored only when the audio service is not on
                            // this track, because updateSeekBar already shows the live position in
                            // that case.
                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex) {
                                isPlaying = true;
                            }
                        }
                        if (!isPlaying) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * The bar is looked up anew on every call because onStop nulls the field. Values are
     * milliseconds, matching showTrack's max of duration * 1000.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        // True only when the service holds an isSameAs playlist and is on the shown track.
        boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;

        // A live source exists only when the service is prepared and on this track. Position and
        // duration then come from the service, and a one-second progressUpdater tick is scheduled
        // while it plays.
        if (audioService.isPrepared() && isPlaying) {
            seekBar.setMax(audioService.getDuration());
            String timeText;
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                timeText = FormatUtils.formatTime(currentPosition);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTime(timeText);

            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Otherwise the bar shows the position saved for this file in the cache service. If
            // there is none, or the cache is unbound, it shows 0. The bar's maximum is left to
            // showTrack.
            AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && currentItem != null) {
                String timeText;
                int currentPosition = audioCacheService.getProgress(currentItem.uri);
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    timeText = FormatUtils.formatTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
            } else {
                seekBar.setProgress(0);
            }
        }
        // A fresh listener replaces the previous one on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // A drag moves the service only if it is on this track. The label and the saved
                // progress are updated regardless, so dragging before playback sets the start
                // point that playTrack later reads through getSeekPosition.
                if (fromUser && audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(FormatUtils.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button shows only when the service is playing and on this track. Playback of
        // another track shows the play button.
        updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
    }

    /**
     * Exactly one of the two buttons is visible. The row's click goes to the same listener as the
     * visible button, so tapping anywhere on it toggles.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Repeats every 1000 ms while the service plays. The position is copied only when the service
     * is on this track. onStop nulls seekBar, so the next tick fails the first check and the chain
     * ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;

                if (isPlaying) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(FormatUtils.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // When playback is paused or stopped, no next tick is posted. updateSeekBar starts
                // the chain again later.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast38304_Episode.this.progressUpdater, 1000);
                }
            }
        }
    };

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * An index with no item returns early, leaving the previous track and trackIndex on screen.
     */
    private void showTrack(int trackIndex) {
        String emptyString = "";
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String dateString = emptyString;
        // A parseable date becomes a relative span at minute resolution with abbreviated units and
        // month, measured from now. An unparseable one is shown as its raw string. An empty date
        // hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date publishDate = DateParser.parse(item.date);
            Date now = new Date();
            if (publishDate != null) {
                dateString = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateString = item.date;
            }
        }
        String artist = emptyString;

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The position is shown 1-based. For example, trackIndex 0 in a 12-item playlist
            // passes 1 and 12 to the x_of_y string.
            String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (dateText != null) {
                dateText.setText(dateString);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description string in its place.
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // The progress bar is hidden unless the cache reports DOWNLOADING for this file. The
        // downloader's next PROGRESS broadcast shows it again.
        updateCacheStatus(item.uri);
        // if not currently downloading...
        String fileName = item.uri;
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        }
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // restoreProgress sets the saved position first. The item's duration in seconds then sets
        // the total label and a bar maximum in milliseconds, so 754 s gives a max of 754000.
        restoreProgress(item.uri);
        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        updateGotoItem();
        updateMenuItems();
        // Mirrors the STATE_CHANGED handling so a newly shown track matches the service at once.
        // Unlike the receiver, the Playing branch here does not require the service to be on this
        // track.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                fileName = getCurrentFile();
                CacheItem.CacheStatus baseStatus = CacheItem.CacheStatus.PLAYING;
                // The cache's own status wins over PLAYING unless it is NONE, so a file being
                // streamed or downloaded still shows that state.
                status = resolveCacheState(fileName, baseStatus);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                // Pausing counts for this screen only when the service is on this track. Otherwise
                // the display keeps blinking as for another track.
                if (isCurrentTrackActive()) {
                    stopBlink();
                    status = CacheItem.CacheStatus.PAUSED;
                    showCacheStatus(status);
                } else {
                    startBlink();
                }
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                fileName = getCurrentFile();
                CacheItem.CacheStatus baseStatus = CacheItem.CacheStatus.STOPPED;
                status = resolveCacheState(fileName, baseStatus);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(this.trackIndex);
                    // "Buffering" appears only for a remote item that is not already cached.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isInCache(currentItem.uri)) {
                            showStatus(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
        getActivityTitleForAnalytics();
        // The event label combines the podcast title resolved from podcastId with the episode
        // title.
        Analytics.logEvent("Podcast (" + TitleResolver.getTitle(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * Callers then read the seekBar field directly, which relies on this assignment having
     * happened.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
            showCacheStatus(status);
        }
    }

    /**
     * STOPPED and READY clear the text. Every other status shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Only positive saved positions are applied. A missing or zero position leaves the bar and
     * label as they are.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(fileName);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatTime(position));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The playlist is handed to the service and marked active before routing. The route then
     * depends on the item: local and asset items play directly, and remote non-live items go
     * through the cache service.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // local or asset items are handed straight to the player
        if (item.isLocalFile() || item.isAsset()) {
            Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
            // The start position comes from the seek bar and is also stored as the file's saved
            // progress, so the cache agrees with where playback begins.
            int seekTo = getSeekPosition();
            serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.updateProgress(item.uri, seekTo);
            }
            showCacheStatus(CacheItem.CacheStatus.PLAYING);
            startAudioService(serviceIntent);
            return;
        }

        // Items that need caching take this route. If the cache service is unbound, the user gets
        // a toast and nothing plays. A live stream, or an item that is neither
        // local, asset nor cache-requiring, starts nothing.
        if (!item.isLiveStream() && item.isRemote()) {
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            CacheItem.CacheStatus status;
            if (audioCacheService.isInCache(item.uri)) {
                Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
                audioCacheService.updateProgress(item.uri, seekTo);
                // STREAMING is chosen when the service is already on this file and streaming it. A
                // cached item otherwise reports PLAYING.
                status = audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                        ? CacheItem.CacheStatus.STREAMING
                        : CacheItem.CacheStatus.PLAYING;
                showCacheStatus(status);
                startAudioService(serviceIntent);
                return;
            }

            // In STREAM mode an uncached item plays straight from its uri. The label says PLAYING
            // only if the service is already playing a local copy of this same file.
            if (playMode == PlayMode.STREAM) {
                Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
                audioCacheService.updateProgress(item.uri, seekTo);
                status = audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                        ? CacheItem.CacheStatus.PLAYING
                        : CacheItem.CacheStatus.STREAMING;
                showCacheStatus(status);
                startAudioService(serviceIntent);
                return;
            }
            // Any other play mode downloads the file first. A file already queued, downloading,
            // downloaded or playing is left alone.
            if (!canDownload(item.uri)) {
                return;
            }
            String fileName = item.uri;
            if (fileName != null && fileName.length() > 0) {
                if (!StorageUtils.isExternalStorageAvailable()) {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return;
                }

                // The current bar position is saved before the download begins. A false result
                // from downloadFile shows a toast.
                audioCacheService.updateProgress(item.uri, getSeekPosition());
                boolean success = audioCacheService.downloadFile(fileName, true);
                if (!success) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * With no seek bar found, playback starts at 0.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Uses the preferred playMode. The context menu's Stream entry is the path that forces
            // streaming.
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast38304");
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Does nothing unless the service is on this track, so the pause button cannot pause another
     * podcast. The cache status is set to PAUSED before the PAUSE action reaches the service.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
        if (!isPlaying) {
            return;
        }
        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
        }
        Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(serviceIntent);
    }

    /**
     * Returns the shown item's uri, or "" when there is no playlist or item. The receivers reject
     * empty uris before comparing against this value, so "" never matches.
     */
    private String getCurrentFile() {
        String fileName = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileName = item.uri;
            }
        }
        return fileName;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current" is offered only when the service holds this playlist, the playlist has a
        // current index, and that index differs from the shown track.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylistActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String fileName = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote files not yet cached. Delete applies only
            // to remote files that are cached.
            boolean requiresCache = item != null && item.isRemote() && !audioCacheService.isInCache(fileName);

            if (downloadItem != null) {
                downloadItem.setVisible(requiresCache && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                // Cancel here shows for QUEUED or DOWNLOADING, while updateMenuItems shows it only
                // for DOWNLOADING.
                cancelDownloadItem.setVisible(requiresCache && isQueued(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isInCache(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refuses when the cache service is unbound or the file is already queued, downloading,
     * downloaded or playing. Any other status, such as NONE, ERROR or CANCELLED, allows a
     * download.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isQueued(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist comes from Podcast38304_PlaylistManager on first start. A known trackIndex,
        // from saved state or an earlier start, wins over the intent's TRACK_INDEX extra.
        if (playlist == null) {
            playlist = Podcast38304_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int showTrackIndex = -1;
            if (trackIndex != -1) {
                showTrackIndex = trackIndex;
                showTrack(showTrackIndex);
            } else {
                Intent serviceIntent = getIntent();
                if (serviceIntent != null) {
                    int trackIndex = serviceIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Read on every start, so a preference changed on another screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed. It is
        // started later by startAudioService when the user plays something.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound with BIND_IMPORTANT. If it is still bound
        // from before, only the cache files are selected again.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast38304_cache.dat");
            }
        }

        // Each receiver is registered through LocalBroadcastManager, so only broadcasts sent
        // within this process reach it.
        if (audioReceiver == null) {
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

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Update the seekbar/buttons/etc.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs before the reference is nulled below, so the cache state is handed over while the
        // service is still known.
        AudioCacheService.saveCache(this, audioCacheService);
        // The flags are cleared together with the unbind so the next onStart binds again. A bind
        // still waiting for its connection is undone too.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Nulling these forces a fresh lookup on the next start and ends any pending
        // progressUpdater chain.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        // The header is always set. With no cache service or playlist, the menu has only the
        // header.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }
        String fileName = getCurrentFile();
        AudioItem item = playlist.getItem(trackIndex);
        // Remote, uncached files offer download entries and a cancel entry for queued or
        // downloading files. Stream is offered unless the file is already streaming, downloading,
        // downloaded, playing or paused. Pause and stop are offered only when the service is on
        // this track.
        if (item != null && item.isRemote() && !audioCacheService.isInCache(fileName)) {
            if (downloadEnabled && canDownload(fileName)) {
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueued(fileName)) {
                addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            boolean canStream = false;
            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
                canStream = status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
            }
            if (canStream) {
                addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // With no audio service no track can be active, so this condition always holds and
            // Play is offered.
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }
        } else {
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind needs a positive bar position, and Delete needs the file in the cache. These
        // apply to local and remote items alike.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isInCache(getCurrentFile())) {
            addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Distinct ids for the context entries. onContextItemSelected switches on them, and
     * addMenuItem uses them to avoid duplicates.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Skips an id already in the menu, so each entry appears at most once even if two branches add
     * it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        switch (item.getItemId()) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }
                // A fresh request code keeps this PendingIntent distinct from earlier ones.
                // PendingIntents that differ only in extras are otherwise treated as the same.
                final int requestId = RequestCodes.next();
                PendingIntent autoPlayIntent = Podcast38304.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);
                if (audioCacheService != null) {
                    // When bound, the download is started directly. Otherwise a DOWNLOAD intent
                    // with FROM_URI, AUTOPLAY and AUTOPLAY_INTENT starts the cache service to do
                    // it.
                    audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                } else {
                    serviceIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(serviceIntent);
                }
                // Download-and-play, Stream and Play break out of the switch to log a Play event.
                // The other entries return without logging.
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    serviceIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case CONTEXT_MENU_STREAM:
                playTrack(PlayMode.STREAM);
                break;
            case CONTEXT_MENU_PLAY:
                playTrack(playMode);
                break;
            case CONTEXT_MENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (isPlaylistActive()) {
                    serviceIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            // Rewinds whenever the service holds this playlist, even if it is on a different
            // track. The saved progress reset applies to the playlist's current item, and the bar
            // is reset only when that item is the shown track.
            case CONTEXT_MENU_REWIND:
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
            case CONTEXT_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    serviceIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast38304");
        return true;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isCurrentTrackActive() {
        boolean isActive = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {
            isActive = true;
        }
        return isActive;
    }

    /**
     * Compares against the shown item's uri, not the service's item. Null or empty names are never
     * a match.
     */
    private boolean isPlayingFile(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        return fileName.equals(getCurrentFile());
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * An item is changed only when its visibility is wrong: visible == hidden means it shows when
     * it should hide, or the reverse. The menu is invalidated once at the end if anything changed.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            boolean changed = false;
            AudioItem item = playlist.getItem(trackIndex);
            boolean requiresCache = item != null && item.isRemote()
                    && !audioCacheService.isInCache(fileName);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean hidden = !requiresCache || !canDownload(fileName);
                if (visible == hidden) {
                    downloadItem.setVisible(!hidden);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // The cancel entry appears only while the file is DOWNLOADING, not while it is
                // QUEUED.
                boolean hidden = !requiresCache || !(audioCacheService != null) || !(audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING);
                if (visible == hidden) {
                    cancelDownloadItem.setVisible(!hidden);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean hidden = item == null || !item.isRemote() || !audioCacheService.isInCache(getCurrentFile());
                if (visible == hidden) {
                    deleteItem.setVisible(!hidden);
                    changed = true;
                }
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets both the bar and the label to zero. The saved progress in the cache service is left
     * unchanged.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateGotoItem() {
        if (gotoCurrentItem == null) {
            return;
        }
        boolean visible = gotoCurrentItem.isVisible();
        // Visible when the service holds this playlist, a track is shown, and the playlist's
        // current index is a different track. The menu is invalidated only when the state flips.
        boolean shouldBeVisible = audioService != null && trackIndex != -1
                && isPlaylistActive()
                && (playlist == null || playlist.getCurrentIndex() != trackIndex);
        if (visible != shouldBeVisible) {
            gotoCurrentItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * For example, with a fallback of PLAYING a cache status of STREAMING is returned as is, while
     * NONE, or no cache service, returns PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String fileName, CacheItem.CacheStatus fallbackState) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(fileName);
        }
        return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : fallbackState;
    }

    /**
     * Starts only once currentTimeText has been looked up. The text is forced visible so each
     * blink cycle begins from a shown state.
     */
    private void startBlink() {
        if (blinkScheduler != null && currentTimeText != null) {
            blinkScheduler.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkScheduler != null) {
            blinkScheduler.stop();
        }
    }

    private void showStatus(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // The same download, cancel and delete actions as the context menu. When the cache
            // service is unbound, download and delete go through intents to it, and cancel does
            // nothing.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index if there is one. Otherwise a toast explains
            // why: no current track, or no playlist.
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.rewind:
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
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            // Preferences and share break out of the switch to reach the shared startActivity call
            // below.
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.share:
                // Without a playlist, the activity title is shared. With a playlist, the item's
                // title, an optional parenthesised detail and the uri are shared. A missing item
                // gives an empty string.
                String shareText = getTitle().toString();
                if (playlist != null) {
                    String itemText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publishDate = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (publishDate != null && publishDate.length() > 0);
                        // Builds "title (artist, album, date)" from the parts present. For
                        // example, artist "A" with a parseable date gives "T (A, <date>)", and a
                        // date alone gives "T (<date>)". An unparseable date is dropped, which can
                        // leave "T ()".
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) title += ", " + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(publishDate);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(publishDate);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(publishDate);
                                if (parsedDate != null) {
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        itemText = title + " ";
                        itemText += audioItem.uri;
                    }
                    shareText = itemText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps the item references so later visibility updates can reach them. They stay null
        // until this runs.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Delegates to the base class's overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38304_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as onStart's fallback, see the new
            // extras. The playlist is replaced only if the manager has one.
            setIntent(intent);
            Playlist playlist = Podcast38304_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected boolean isParentReachable() {
        return materialHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives the audio service's local broadcasts about state, position, track changes and
     * errors for the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
                // A state change is ignored unless it comes from player type 2 and carries an item
                // that is this playlist's current item, with the current index on the shown track.
                // Any other change resets the controls to stopped and starts blinking.
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev295341.app1010503.extra.CURRENT_ITEM");
                if (playerType != 2 || playlist == null || item == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !item.matches(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }
                // stateText must be the exact name of a PlaybackState constant. valueOf throws on
                // null or any other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                boolean isPlaying = state == AudioService.PlaybackState.Playing;
                updatePlayPauseButtons(isPlaying);
                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    startBlink();
                    String fileName = getCurrentFile();
                    CacheItem.CacheStatus baseState = CacheItem.CacheStatus.PLAYING;
                    CacheItem.CacheStatus cacheStatus = resolveCacheState(fileName, baseState);
                    showCacheStatus(cacheStatus);
                } else if (state == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PAUSED;
                    showCacheStatus(cacheStatus);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlink();
                    String fileName = getCurrentFile();
                    CacheItem.CacheStatus baseState = CacheItem.CacheStatus.STOPPED;
                    CacheItem.CacheStatus cacheStatus = resolveCacheState(fileName, baseState);
                    showCacheStatus(cacheStatus);
                } else if (state == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isInCache(currentItem.uri)) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }
                // The go-to-current entry is refreshed only when playback starts.
                if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
                    updateGotoItem();
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
                // Positions for any file other than the shown one are dropped. Accepted ones move
                // the bar and are stored as the file's saved progress.
                if (!isPlayingFile(fileName)) {
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatTime(seekPosition));
                }
                if (audioCacheService != null) {
                    audioCacheService.updateProgress(fileName, seekPosition);
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // no-op
            } else if ("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only while it plays this playlist and
                // only when the index really changed.
                if (trackIndex != Podcast38304_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)) {
                // An error is shown only while bound. The status stays until another event
                // replaces it.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Tracks the downloader's progress, cancellation and errors for the shown file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any action except PROGRESS is checked for CANCELLED or ERROR. PROGRESS is handled in
            // the final branch.
            if (!"com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS".equals(action)) {
                if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                    if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFile())) {
                        return;
                    }
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                } else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                    if (fromUri == null || fromUri.length() <= 0) {
                        return;
                    }
                    if (!fromUri.equals(getCurrentFile())) {
                        return;
                    }
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A supplied message is shown through the error_message format. Otherwise
                        // the ERROR label is shown.
                        showStatus(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.TOTAL_BYTES", 0);
                    // With a known total, the bar shows kilobytes and hides once progressKb
                    // reaches totalKb. For example, 1500 of 2000 stays visible and 2000 of 2000
                    // hides it. A total of 0 shows only the byte count.
                    if (total > 0) {
                        String formatted = FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatus(formatted);
                        int progressKb = FormatUtils.toKilobytes(progress);
                        int totalKb = FormatUtils.toKilobytes(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String formatted = FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        showStatus(formatted);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives cache events and updates the status text and menus for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
                if (fileName != null) {
                    // Menus are refreshed only when the shared cache file or this podcast's file
                    // finishes loading.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38304_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // The file is marked DOWNLOADED. If the audio service is on this track, its
                    // current position is stored along with the status.
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks "no live position", so only the status is stored.
                        int position = -1;
                        if (isCurrentTrackActive()) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            audioCacheService.updateProgressAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The "deleted" text is shown first. After 4500 ms it is replaced by the live
                    // state: PLAYING or PAUSED from the service, or else the cache status of
                    // whatever file is shown by then.
                    showStatus(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem.CacheStatus cacheStatus;
                                if (audioService == null) {
                                    if (audioCacheService != null) {
                                        cacheStatus = audioCacheService.getStatus(getCurrentFile());
                                        showCacheStatus(cacheStatus);
                                    }
                                } else if (audioService.isPlaying()) {
                                    cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    showCacheStatus(cacheStatus);
                                } else if (audioService.isPaused()) {
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                    showCacheStatus(cacheStatus);
                                } else if (audioCacheService != null) {
                                    String currentFile = getCurrentFile();
                                    cacheStatus = audioCacheService.getStatus(currentFile);
                                    showCacheStatus(cacheStatus);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(
                            Podcast38304_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatus(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATUS");
                    if (statusName != null) {
                        // statusName must be the exact name of a CacheStatus constant. valueOf
                        // throws for any other string.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
