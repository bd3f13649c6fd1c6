/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel and delete it. In onStart the activity binds two services, and
 * onStop unbinds them: an AudioService that plays tracks, and an AudioCacheService that keeps
 * download status and saved positions for each file. Three local broadcast receivers, also
 * registered in onStart, feed service events back into the status line, seek bar, download
 * progress bar and menus, mostly ignoring events about other tracks. loadItem is the central step:
 * it fills the episode views for an index and syncs the play state from whichever services are
 * bound.
 */
package com.mivorio.dev295341.app1010503;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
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
 * Most state lives in fields because service callbacks, broadcast receivers and click handlers all
 * read the same playlist, index and service references. audioService and audioCacheService are
 * null whenever their bindings are not live, so nearly every method checks them before use.
 */
public class Podcast38303_Episode extends MivorioActivity
{
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu. While it is false, the
     * context menu offers no download items and the options menu hides the download, cancel and
     * delete items.
     */
    private static boolean downloadsEnabled = true;
/**
 * Stays -1 until onCreate resolves it through TitleResolver; loadItem passes it to
 * TitleResolver.getTitle for the analytics label.
 */
int themeIndex = -1;

    /**
     * The episode list on screen. It comes from Podcast38303_PlaylistManager's shared playlist, or
     * it is replaced by the audio service's playlist once the two are judged the same.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, -1 until a loadItem call succeeds. It is saved under "Track"
     * and compared with the service's currentTrackIndex to decide whether live playback data
     * belongs to this screen.
     */
    private int currentIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and context item 15. onStart overwrites this STREAM default
     * with the preference each time the activity starts. In playEpisode, any mode other than
     * STREAM downloads an uncached remote file instead of streaming it.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Set only in onServiceConnected, and cleared in onServiceDisconnected and onStop.
     */
    private AudioService audioService;
    private final Handler uiHandler = new Handler();
    /**
     * True from the moment bindService is called until onStop. This stops onStart from binding
     * twice while a connection is still pending, and lets onStop unbind even when
     * onServiceConnected never ran.
     */
    private boolean audioBindRequested;
    private boolean audioBound;
    /**
     * Receives the AudioService binder and reconciles the service's current playlist with the one
     * this screen shows.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceReference. When get() yields null, the
            // connection is ignored and audioBound stays false.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null)
            {
                return;
            }
            audioBound = true;
            // Refreshes straight away so the seek bar, times and play/pause buttons reflect live
            // playback as soon as the service is reachable.
            updateSeekBar();

            // With a playlist already loaded, this decides between three choices: hand the
            // playlist to the service, adopt the service's matching playlist, or leave a different
            // active playlist alone.
            if (playlist != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    // AudioService is inactive; Set the playlist and wait for the user to press "Play"
                    audioService.setPlaylist(playlist);
                    // Player type 2 is written with every playlist this activity hands over. It is
                    // also required back before a STATE_CHANGED broadcast or an existing service
                    // playlist is accepted.
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(audioPlaylist))
                {
                    // The track is in the same playlist as the audio service is currently using; Use the current playlist
                    playlist = audioPlaylist;
                }
                else if (   audioPlaylist.playbackState != AudioService.PlaybackState.Preparing
                         && audioPlaylist.playbackState != AudioService.PlaybackState.Playing
                         && audioPlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    // AudioService holds a different playlist that is not active. Set the new playlist and wait for the user to press "Play"
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-current-track item depends on whether the service now uses this
                // playlist, so the menu is rebuilt. When a different playlist is preparing,
                // playing or paused, none of the branches above ran and that playback continues
                // untouched.
                supportInvalidateOptionsMenu();
                // If the service is paused on exactly the track shown, the blinking time label is
                // stopped so the paused position stays steady on screen.
                if (audioService != null && playlist.getCurrentIndex() == currentIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
                {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null && track.matches(audioService.getCurrentItem()))
                    {
                        stopBlink();
                    }
                }
            }
            else
            {
                // Determine if an audio file is playing and if that item is this one
                Playlist audioPlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen can take over the service's playlist. It
                // only does so when that playlist is non-empty, has player type 2 and was recorded
                // for this activity.
                if (audioPlaylist != null && audioPlaylist.size() > 0)
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        // The playlist is of the expected type; see if it is one for this activity
                        String thisClass = Podcast38303_Episode.this.getClass().getName();
                        // Matches either the full class name, or any class name containing the
                        // stored activityName.
                        if (thisClass.equals(audioPlaylist.activityClassName) || thisClass.contains(audioPlaylist.activityName))
                        {
                            playlist = audioPlaylist;
                            // The screen then shows the track the service is on.
                            loadItem(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Android calls this when the connection is lost unexpectedly. audioBindRequested
            // stays true, so onStart does not bind again and onStop still unbinds.
            audioBound = false;
            audioService = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBindRequested;
    private boolean cacheBound;
    /**
     * Receives the cache service binder, loads the cache files, then refreshes the status, seek
     * position and menu items for the track on screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Unlike the audio connection, cacheBound is set even when the reference yields null;
            // the steps below run only with a live service.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
                // Load the shared cache file and this podcast's cache file
                audioCacheService.setCurrentFile("audio_cache.dat");
                // setCurrentFile comes before mergeFile. onStart repeats the same two calls when
                // the cache binding already exists.
                audioCacheService.mergeFile("Podcast38303_cache.dat");
                if (playlist != null)
                {
                    // Refreshes the status text for the track shown. The seek bar is restored from
                    // the cached position only when the audio service is not already on this
                    // track.
                    AudioItem item = playlist.getItem(currentIndex);
                    if (item != null)
                    {
                        updateStatusForFile(item.uri);
                        boolean restorePosition = true;
                        if (audioService != null)
                        {
                            // If the audio service is on this track of the current playlist, the seek bar
                            // has already been set from the audio service.
                            if (playlist.isSameAs(audioService.getPlaylist()))
                            {
                                if (audioService.currentTrackIndex == currentIndex)
                                {
                                    restorePosition = false;
                                }
                            }
                        }

                        if (restorePosition)
                        {
                            restoreSeekPosition(item.uri);
                        }
                    }
                    // The download, cancel and delete menu items depend on cache contents, which
                    // were unknown until now.
                    refreshMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Elsewhere, a null audioCacheService is treated as unbound. cacheBindRequested stays
            // set, so onStop still unbinds.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They are null until the menu exists, and
     * the refresh methods skip them until then.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views are cached lazily by the helpers below. onStop clears statusView and seekBar so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the blink runnable applies next; it flips after every tick.
     */
    private boolean blinkVisible;
    /**
     * Holds the swatch RGB value from onToolbarSwatchReady, which is applied as the background of
     * the controls and the header.
     */
    private int toolbarColorIndex;
    /**
     * Tint for control icons and text labels; applyColors replaces this starting value.
     */
    private int currentColor = 0xDFFFFFFF;
    /**
     * Play and pause sit in the same place. setPlaying shows one of them and points the
     * surrounding buttons view at the matching listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Each tick shows or hides the elapsed-time label, so a running timer makes it flash;
     * startBlink and stopBlink control the schedule. Ticks do nothing until currentTimeView is
     * known.
     */
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    
    
    /**
     * Lazy lookup of the seek bar. Callers test the result for null and then use the seekBar field
     * directly, which this call has just filled.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    
    
    /**
     * Prefers the cache's own status and falls back to defaultStatus when the cache is unbound or
     * reports NONE. For example, with a fallback of PLAYING, a cache status of NONE yields
     * PLAYING, while DOWNLOADED yields DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        return (status != CacheItem.CacheStatus.NONE) ? status : defaultStatus;
    }

    
    
    /**
     * Tints the control icons and text labels. The int -1 equals Color.WHITE, so onCreate's
     * applyColors(-1) takes the first branch and derives a colour that contrasts with the toolbar
     * theme's background. If the theme attribute is missing, currentColor keeps its previous
     * value.
     */
    private void applyColors(int color)
    {
        if (color == Color.WHITE)
        {
            // No color given; use the toolbar theme's color
            int attr = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                int toolbarColor = ThemeAttributes.getBackgroundColor(this, attr);
                currentColor = ThemeAttributes.getContrastingColor(toolbarColor);
            }
        }
        else
        {
            currentColor = color;
        }

        // Any of these views may be absent from the inflated layout, so each lookup is
        // null-checked before it is tinted.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage .setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
        {
            timeCurrentText.setTextColor(currentColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(currentColor);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
        {
            timeTotalText.setTextColor(currentColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(currentColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(currentColor);
        }
    }

    
    
    /**
     * Starting the service before binding keeps it running after this activity unbinds in onStop.
     * When already bound, the connection callback will not fire again, so the seek bar is
     * refreshed here instead.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);
        if (!audioBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    
    
    /**
     * Skips ids already present in the menu, so repeated requests for one id leave a single entry.
     * New items get no group and order 0.
     */
    private static void addMenuItem(ContextMenu contextMenu, int menuId, int menuText)
    {
        if (contextMenu.findItem(menuId) == null)
        {
            contextMenu.add(Menu.NONE, menuId, 0, menuText);
        }
    }

    
    
    /**
     * STOPPED and READY clear the status line; every other status shows its label from getLabel.
     */
    private void setStatusText(CacheItem.CacheStatus newStatus)
    {
        if (statusView == null)
        {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if (statusView != null)
        {
            if (newStatus == CacheItem.CacheStatus.STOPPED || newStatus == CacheItem.CacheStatus.READY)
            {
                statusView.setText("");
            }
            else
            {
                statusView.setText(newStatus.getLabel(this));
            }
        }
    }

    
    
    /**
     * The bar stays visible only while progress is below the maximum: 300 of 1000 shows it, 1000
     * of 1000 hides it. The max is set before the progress, so the progress is clamped to the new
     * range.
     */
    private void updateDownloadProgress(int progress, int scaledMaxSize)
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setMax(scaledMaxSize);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < scaledMaxSize) ? View.VISIBLE : View.GONE);
        }
    }

    
    
    /**
     * Maps an AudioService playback state onto the buttons, the blinking time label and the status
     * line. Playing and Stopped ask the cache first, so a cached status other than NONE wins over
     * the PLAYING or STOPPED fallback; Paused always shows PAUSED.
     */
    private void applyPlaybackState(AudioService.PlaybackState state)
    {
        setPlaying(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startBlink();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            stopBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            startBlink();
            setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            // While the service is preparing, a remote track shows the buffering message if the
            // cache does not hold it, or if the cache cannot be checked because it is unbound.
            // Otherwise the previous status text stays.
            startBlink();
            // If the file must be cached and it is not cached, display a buffering message
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(currentIndex);
                if (track != null)
                {
                    if (track.isRemote())
                    {
                        if (audioCacheService == null || !audioCacheService.isInCache(track.uri))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    
    
    /**
     * Writes a status for a uri, adding the player's position only when the service is on this
     * screen's track. Otherwise elapsedTime stays -1 and only the status is stored. Nothing
     * happens without a uri, a bound cache and a playlist.
     */
    private void updateCacheStatus(String uri, CacheItem.CacheStatus status)
    {
        if (uri != null && audioCacheService != null && playlist != null)
        {
            // Store the player's position together with the status when it is known
            int elapsedTime = -1;
            if (isCurrentTrackActive())
            {
                elapsedTime = audioService.getCurrentPosition();
            }
            if (elapsedTime != -1)
            {
                audioCacheService.updateProgressAndStatus(uri, elapsedTime, status);
            }
            else
            {
                audioCacheService.setStatus(uri, status);
            }
        }
    }

    
    
    /**
     * Plays or fetches the track at currentIndex, and does nothing without a playlist and a valid
     * index. The bound service first gets this playlist and is activated, so the PLAY intent's
     * TRACK_INDEX refers to this list. Local files and assets play at once; remote files play from
     * the cache, or else stream or download depending on mode.
     */
    private void playEpisode(PlayMode mode)
    {
        if (playlist != null && playlist.isValidIndex(currentIndex))
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            
            AudioItem item = playlist.getItem(currentIndex);
            if (item == null)
            {
                return;
            }

            // Local files and assets skip every cache check. The seek position is still recorded
            // when the cache is bound, so it can be restored later.
            if (item.isLocalFile() || item.isAsset())
            {
                Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                // SEEK_TO carries the seek bar's progress, so playback starts where the bar
                // stands.
                int pos = getSeekPosition();
                intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", pos);
                if (audioCacheService != null)
                {
                    audioCacheService.updateProgress(item.uri, pos);
                }
                setStatusText(CacheItem.CacheStatus.PLAYING);
                startAndBind(intent);
                return;
            }

            // Live streams, and non-remote items that are neither local files nor assets, stop
            // here.
            if (item.isLiveStream() || !item.isRemote())
            {
                // Items that are streamable or need no cache are not played from here
                return;
            }

            // Remote items need the cache service both for the cached check and for the download
            // path, so an unbound cache ends with an error toast.
            if (audioCacheService == null)
            {
                Toast.makeText(Podcast38303_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioCacheService.isInCache(item.uri))
            {
                // File is cached. Use AudioService to play it.
                Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
                audioCacheService.updateProgress(item.uri, seekPosition);
                // Shows STREAMING when the service's current item is this file and is being
                // streamed, otherwise PLAYING.
                setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAndBind(intent);
            }
            else
            {
                if (mode == PlayMode.STREAM)
                {
                    // Stream the file with AudioService
                    Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
                    audioCacheService.updateProgress(item.uri, seekPosition);
                    // The opposite default: STREAMING, unless the service is already playing this
                    // file from a local copy.
                    setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                    startAndBind(intent);
                }
                else
                {
                    // Download the file first
                    if (canStartDownload(item.uri))
                    {
                        // A download starts only when canStartDownload allows it; the uri must
                        // also be non-empty and external storage must be available.
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0)
                        {
                            if (StorageUtils.isExternalStorageAvailable())
                            {
                                // The seek position is saved before the download starts, so
                                // restoreSeekPosition can return to it later.
                                audioCacheService.updateProgress(item.uri, getSeekPosition());
                                // A false result means the download could not be started, which is
                                // reported by toast. The menu download actions pass false as the
                                // second argument instead of true.
                                if (!audioCacheService.downloadFile(uri, true))
                                {
                                    Toast.makeText(Podcast38303_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(Podcast38303_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    
    
    /**
     * Shows the pause button while playing and the play button otherwise. It also retargets the
     * whole buttons area to the matching listener, so a tap anywhere in it toggles playback.
     */
    private void setPlaying(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    
    
    /**
     * A download may start only with a bound cache and a status other than QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. For example, PAUSED, CANCELLED or ERROR still allow one.
     */
    private boolean canStartDownload(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return (   status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING);
    }

    
    
    /**
     * Shows the item at index and makes it current; an index with no item returns before anything
     * changes. After filling the text views it restores the cached seek position, sets the
     * duration and refreshes the menus. It then syncs the buttons and status with the bound
     * service and logs an analytics event.
     */
    private void loadItem(int index)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item == null)
            {
                return;
            }
            currentIndex = index;
            String title = item.title;
            String description = item.description;
            String dateText = "";
            // A parseable date becomes a relative span measured against the current time, at
            // minute resolution with abbreviated units and month. A date that DateParser cannot
            // read is shown as stored.
            if (item.date != null && item.date.length() > 0)
            {
                Date date = DateParser.parse(item.date);
                Date now = new Date();
                if (date != null)
                {
                    dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else
                {
                    dateText = item.date;
                }
            }

            TextView titleTextView = (TextView)findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                titleTextView.setText(title);
            }

            TextView trackText = (TextView)findViewById(R.id.track_text);
            if (currentIndex != -1 && playlist != null)
            {
                // The track label counts from 1: index 0 in a 12-item playlist becomes the x_of_y
                // string with 1 and 12.
                String trackLabel = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
                if (trackText != null)
                {
                    trackText.setText(trackLabel);
                    trackText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (trackText != null)
                {
                    trackText.setVisibility(View.GONE);
                }
            }

            TextView dateTextView = (TextView)findViewById(R.id.date_text);
            // An empty date hides the date view instead of showing a blank line.
            if (dateText != null && dateText.length() > 0)
            {
                if (dateTextView != null)
                {
                    dateTextView.setText(dateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (dateTextView != null)
                {
                    dateTextView.setVisibility(View.GONE);
                }
            }

            TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
            if (descriptionTextView != null)
            {
                // A missing description shows the no_description string.
                descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
            }

            // The artist heading, divider and text are shown or hidden together.
            TextView artistTextHeader = (TextView)findViewById(R.id.artist_heading);
            View artistTextDivider = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)findViewById(R.id.artist_text);
            
            String artistText = "";
            if (artistText != null && artistText.length() > 0)
            {
                if (artistTextHeader != null)
                {
                    artistTextHeader.setVisibility(View.VISIBLE);
                }
                if (artistTextDivider != null)
                {
                    artistTextDivider.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null)
                {
                    artistTextView.setText(artistText);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistTextHeader != null)
                {
                    artistTextHeader.setVisibility(View.GONE);
                }
                if (artistTextDivider != null)
                {
                    artistTextDivider.setVisibility(View.GONE);
                }
                if (artistTextView != null)
                {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // The status text is refreshed for the new item. The download progress bar stays only
            // while this file is DOWNLOADING, so progress broadcasts can keep updating it.
            updateStatusForFile(item.uri);
            CacheItem.CacheStatus s = audioCacheService != null ? audioCacheService.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
            if (s != CacheItem.CacheStatus.DOWNLOADING)
            {
                hideDownloadProgress();
            }
            // Starts from the position saved in the cache; updateSeekBar or the service branch
            // below may replace it with the live position.
            restoreSeekPosition(item.uri);

            // The duration is formatted with formatSeconds and the bar range is that value times
            // 1000, so a 125-second episode gets a max of 125000. A duration of 0 or less keeps
            // the previous range and total time.
            if (item.duration > 0)
            {
                String timeTotal = FormatUtils.formatSeconds(item.duration);
                setTotalTime(timeTotal);
                if (getSeekBar() != null)
                {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            updateGotoMenu();
            refreshMenuItems();

            // Same mapping as applyPlaybackState, with one difference for a paused service. The
            // label stops blinking and PAUSED is shown only when the service is paused on this
            // track; paused on another track, the label keeps blinking.
            if (audioService != null)
            {
                setPlaying(audioService.isPlaying());
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Playing)
                {
                    updateSeekBar();
                    startBlink();
                    setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                }
                else if (state == AudioService.PlaybackState.Paused)
                {
                    if (isCurrentTrackActive())
                    {
                        stopBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else
                    {
                        startBlink();
                    }
                }
                else if (state == AudioService.PlaybackState.Stopped)
                {
                    resetSeekBar();
                    startBlink();
                    setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                }
                else if (state == AudioService.PlaybackState.Preparing)
                {
                    startBlink();
                    // If the file must be cached and it is not cached, display a buffering message
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(currentIndex);
                        if (track != null)
                        {
                            if (track.isRemote())
                            {
                                if (audioCacheService == null || !audioCacheService.isInCache(track.uri))
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
            }
            // Each successful load logs a Show Track event carrying the episode title.
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast" + " (" + TitleResolver.getTitle(this, themeIndex) + ")", "Show Track", title);
        }
    }

    
    
    /**
     * True only when a bound service's playlist is judged the same as this screen's by isSameAs;
     * it does not check which track is playing.
     */
    private boolean isPlayingPlaylist()
    {
        if (audioService != null)
        {
            return (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        }
        return false;
    }

    
    
    /**
     * QUEUED counts as downloading, so cancel is offered before any bytes arrive.
     */
    private boolean isDownloading(String uri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    
    
    /**
     * The stricter test: the same playlist, and the service's track index equals the one on
     * screen. Seek syncing, pausing and position storage rely on this test or an inline copy of
     * it.
     */
    private boolean isCurrentTrackActive()
    {
        return (   audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentIndex);
    }

    
    
    /**
     * Null or empty uris never match. This matters because getCurrentFile returns an empty string
     * when no track is loaded.
     */
    private boolean isCurrentFile(String uri)
    {
        if (uri != null && uri.length() > 0)
        {
            return (uri.equals(getCurrentFile()));
        }
        return false;
    }

    
    
    /**
     * Pauses only when the service is on this screen's track. The cache records PAUSED before the
     * PAUSE intent is sent, without waiting for the service to confirm.
     */
    private void pauseTrack()
    {
        boolean isPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex);
        if (isPlaying)
        {
            if (audioCacheService != null)
            {
                // Set the status to paused right away
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    
    
    /**
     * Free text for the status line, used for buffering, download progress, error and deleted
     * messages that have no CacheStatus label.
     */
    private void setStatusMessage(String message)
    {
        if (statusView == null)
        {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if (statusView != null)
        {
            statusView.setText(message);
        }
    }

    
    
    /**
     * The seek bar's current progress, or 0 if the view is not found. This is the position sent as
     * SEEK_TO when playback starts.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    
    
    /**
     * Does nothing while the cache is unbound, leaving the previous status text in place.
     */
    private void updateStatusForFile(String uri)
    {
        if (audioCacheService != null)
        {
            setStatusText(audioCacheService.getStatus(uri));
        }
    }

    
    
    /**
     * The uri of the track on screen, or an empty string when there is no playlist or no item at
     * currentIndex.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem track = playlist.getItem(currentIndex);
            if (track != null)
            {
                return track.uri;
            }
        }
        return "";
    }

    
    
    /**
     * Only a positive cached position is applied. A value of 0 or less leaves the seek bar and
     * time label as they were.
     */
    private void restoreSeekPosition(String uri)
    {
        if (audioCacheService == null)
        {
            return;
        }

        int cachedPosition = audioCacheService.getProgress(uri);
        if (cachedPosition > 0 && getSeekBar() != null)
        {
            seekBar.setProgress(cachedPosition);
            String currentTimeLabel = FormatUtils.formatTime(cachedPosition);
            setCurrentTime(currentTimeLabel);
        }
    }

    
    
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    
    
    private void setTotalTime(String timeTotal)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeTotal);
        }
    }

    
    
    /**
     * Shows the goto-current-track item only while the bound service plays this playlist and the
     * playlist's current index differs from the one shown. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoMenu()
    {
        if (gotoCurrentItem != null)
        {
            boolean isMenuVisible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = (   audioService != null
                                       && currentIndex != -1
                                       && isPlayingPlaylist()
                                       && (playlist == null || playlist.getCurrentIndex() != currentIndex));

            if (isMenuVisible != shouldBeVisible)
            {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    
    
    /**
     * Also finds currentTimeView on first use; startBlink needs it before it will start the timer.
     */
    private void setCurrentTime(String timeTotal)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeTotal);
        }
    }

    
    
    /**
     * Keeps the options-menu items in line with the cache. Each item changes only when its
     * visibility differs, and the menu is invalidated at most once per call.
     */
    private void refreshMenuItems()
    {
        boolean needsInvalidateOptionsMenu = false;

        // Without a cache or a playlist no download action can be judged, so all three items are
        // hidden.
        if (audioCacheService == null || playlist == null)
        {
            // Ensure menu items are hidden
            if (downloadItem != null && downloadItem.isVisible())
            {
                 downloadItem.setVisible(false);
                 needsInvalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needsInvalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                needsInvalidateOptionsMenu = true;
            }
        }
        else
        {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(currentIndex);
            // A file needs the cache when it is remote and not yet cached. Download and cancel
            // depend on that, while delete depends only on the file being cached.
            boolean requiresCache = (item != null && item.isRemote() && !audioCacheService.isInCache(uri));

            // Ensure that the download item is visible if it should be
            if (downloadItem != null)
            {
                boolean isMenuVisible = downloadItem.isVisible();
                boolean shouldBeVisible = (requiresCache && canStartDownload(uri));

                if (isMenuVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    needsInvalidateOptionsMenu = true;
                }
            }

            // Ensure that the cancel download item is visible if it should be
            if (cancelDownloadItem != null)
            {
                boolean isMenuVisible = cancelDownloadItem.isVisible();
                // Only DOWNLOADING counts here; a QUEUED file leaves the cancel item hidden on
                // this path.
                boolean shouldBeVisible = (requiresCache && audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);

                if (isMenuVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needsInvalidateOptionsMenu = true;
                }
            }

            // Ensure that the delete item is visible if it should be
            if (deleteItem != null)
            {
                boolean isMenuVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isInCache(getCurrentFile());

                if (isMenuVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    needsInvalidateOptionsMenu = true;
                }
            }
        }
        if (needsInvalidateOptionsMenu)
        {
            supportInvalidateOptionsMenu();
        }
    }

    
    
    /**
     * Moves the bar to the start and shows 0:00. It is used when playback stops or belongs to
     * another track.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    
    
    /**
     * Syncs the seek bar with the service, installs the drag listener and sets the buttons;
     * nothing happens while the service is unbound. The bar is looked up fresh on every call
     * instead of coming from the cached field.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == currentIndex);

            // Live values are used only when the player is prepared and on this screen's track.
            // The max then comes from the service's duration rather than the item metadata.
            if (audioService.isPrepared() && isSameTrack)
            {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();
                String currentTimeLabel;
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    currentTimeLabel = FormatUtils.formatTime(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTimeLabel = "0:00";
                }
                setCurrentTime(currentTimeLabel);

                int totalDuration = audioService.getDuration();
                String totalTimeLabel = (totalDuration > 0) ? FormatUtils.formatTime(totalDuration) : "0:00";
                setTotalTime(totalTimeLabel);

                // Starts the once-per-second refresher, which keeps rescheduling itself only while
                // the service reports playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else
            {
                // Otherwise the position saved in the cache is shown. With no cache or no track
                // the bar goes back to 0, and the time label is left as it was.
                AudioItem currentTrack = (playlist != null) ? playlist.getItem(currentIndex) : null;
                if (audioCacheService != null && currentTrack != null)
                {
                    int cachedPosition = audioCacheService.getProgress(currentTrack.uri);
                    if (cachedPosition > 0)
                    {
                        seekBar.setProgress(cachedPosition);
                        String currentTimeLabel = FormatUtils.formatTime(cachedPosition);
                        setCurrentTime(currentTimeLabel);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        String currentTimeLabel = "0:00";
                        setCurrentTime(currentTimeLabel);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // A user drag seeks the player only when it is on this track. It always updates the
            // time label and saves the position in the cache, so dragging an idle episode sets
            // where the next play starts through SEEK_TO.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                        boolean isSameTrack = (audioService != null && audioService.currentTrackIndex == currentIndex);

                        if (isSamePlaylist && isSameTrack)
                        {
                            audioService.seekTo(newProgress);
                        }
                        // Update the elapsed time on the screen
                        String currentTimeLabel = FormatUtils.formatTime(newProgress);
                        setCurrentTime(currentTimeLabel);
                        // Store the elapsed time in the cache
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(getCurrentFile(), newProgress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            };

            seekBar.setOnSeekBarChangeListener(listener);

            // Shows the pause button only while the service plays this track; while it plays
            // another track, the play button shows.
            setPlaying(audioService.isPlaying() && isSameTrack);
        }
    }

    /**
     * Polls the service every 1000 ms while it plays. A paused service gets one last update but no
     * further post, so the loop ends on pause or stop; updateSeekBar restarts it.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == currentIndex);

                    if (isSameTrack)
                    {
                        int currentPosition = audioService.getCurrentPosition();
                        String currentTimeLabel;
                        if (currentPosition > 0)
                        {
                            seekBar.setProgress(currentPosition);
                            currentTimeLabel = FormatUtils.formatTime(currentPosition);
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            currentTimeLabel = "0:00";
                        }
                        setCurrentTime(currentTimeLabel);
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    
    
    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    
    
    /**
     * Does nothing until setCurrentTime has found currentTimeView. When it starts the timer, it
     * forces the label visible first.
     */
    private void startBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    
    
    /**
     * Shared by the individual buttons and by the buttons area, which setPlaying switches between
     * the two.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Plays with the preference-driven playMode and logs a Play event.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast" + "38303");
        }
    }

    /**
     * Pauses only when the service is on this screen's track (see pauseTrack).
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pauseTrack();
        }
    }
    
    
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast38303_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    
    
    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    
    
    /**
     * Handles the ids that onCreateContextMenu adds. Each handled id returns true even when
     * nothing could be done, so the base class never receives them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
        // Item 14 is added with the stream label and always streams, whatever the preferred play
        // mode.
        case 14:
            playEpisode(PlayMode.STREAM);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast" + "38303");
            return true;

        // Item 15 carries the plain play label and follows the preferred play mode, like the play
        // button.
        case 15:
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast" + "38303");
            return true;

        // Item 11, download and play, hands the cache a PendingIntent for this playlist and track
        // with autoplay set.
        case 11:
            {
                if (playlist == null)
                {
                    return true;
                }
                AudioItem item1 = playlist.getItem(currentIndex);
                if (item1 == null)
                {
                    return true;
                }

                // A fresh request code from RequestCodes.next stops this PendingIntent from
                // matching, and so replacing, one made with another code, because Android compares
                // request codes when matching PendingIntents.
                int requestId = RequestCodes.next();
                PendingIntent pendingIntent = Podcast38303.createPlayIntent(this, playlist, currentIndex, item1.title, requestId);

                if (audioCacheService != null)
                {
                    // When the cache is bound, the service is called directly. Otherwise the same
                    // request goes out as a DOWNLOAD intent, with AUTOPLAY true and the
                    // PendingIntent as extras.
                    audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast" + "38303");
            }
            return true;

        // Item 12 downloads without autoplay, either directly or through a DOWNLOAD intent when
        // the cache is unbound.
        case 12:
            if (audioCacheService != null)
            {
                audioCacheService.downloadFile(getCurrentFile(), false);
                return true;
            }
            intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
            startService(intent);
            return true;

        // Item 13 cancels only through a bound cache; when unbound, the tap is consumed with no
        // effect.
        case 13:
            if (audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentFile());
                return true;
            }
            return true;

        // Item 16 pauses only when the service is on this track.
        case 16:
            if (isCurrentTrackActive())
            {
                pauseTrack();
                return true;
            }
            return true;

        // Item 17 sends STOP whenever the service uses this playlist, whichever track it is on.
        case 17:
            if (isPlayingPlaylist())
            {
                intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
                return true;
            }
            return true;

        // Item 18 seeks the service to 0 and stores 0 as the cached position of the playlist's
        // current item. The seek bar on screen resets only when this screen's track is the active
        // one.
        case 18:
            if (isPlayingPlaylist())
            {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null)
                    {
                        audioCacheService.updateProgress(track.uri, 0);
                    }
                }

                if (getSeekBar() != null && isCurrentTrackActive())
                {
                    seekBar.setProgress(0);
                    String currentTimeLabel = "0:00";
                    setCurrentTime(currentTimeLabel);
                    return true;
                }
            }
            return true;

        // Item 19 deletes the cached copy, either directly or through a DELETE intent when the
        // cache is unbound.
        case 19:
            if (audioCacheService != null)
            {
                audioCacheService.deleteFile(getCurrentFile());
                return true;
            }
            intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
            startService(intent);
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    
    
    /**
     * Sets up the controls, listeners, ad and colours; service binding and receiver registration
     * wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38303_activity_title);

        // The controls come from a ViewStub replaced by episode_controls. NO_ID as the inflated id
        // keeps the inflated layout's own id instead of giving it the stub's id. If inflation
        // yields null, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedLayout = musicControlsStub.inflate();
            if (inflatedLayout == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control gets its click listener and is registered for the context menu, so a long
        // press opens the menu built in onCreateContextMenu.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

	// Resolves the title index once per instance; -1 marks it as unresolved.
	if (themeIndex == -1) { themeIndex = TitleResolver.getIndex(this, "com.mivorio.dev295341.app1010503.Podcast38303"); }
        // Reads back the index saved under "Track"; onStart loads it once a playlist is available.
        if (savedInstanceState != null)
        {
            currentIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentIndex != -1)
            {
                loadItem(currentIndex);
            }
        }

        if (playlist != null && currentIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38303_PlaylistManager.getSharedPlaylist();
                loadItem(trackIndex);
            }
        }

        
        // Load content ad (if any)
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, adLayout);
        
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The int -1 equals Color.WHITE, so the colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    
    
    /**
     * Builds the long-press menu for the play controls from the current cache and playback state.
     * Only the header is set when the cache is unbound or there is no playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null)
        {
            return;
        }
        
        AudioItem item = playlist.getItem(currentIndex);

        // A remote file not yet cached gets the download, cancel, stream, pause and stop choices.
        // A cached or non-remote file gets play, pause and stop.
        boolean requiresCache = (item != null && item.isRemote() && !audioCacheService.isInCache(getCurrentFile()));

        if (requiresCache)
        {
            // The download items need downloads enabled and a status that allows a new download
            // (see canStartDownload).
            if (downloadsEnabled && canStartDownload(getCurrentFile()))
            {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isDownloading(getCurrentFile()))
            {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Offer streaming only while the file is not already streaming, downloading, downloaded or playing
            CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFile());
            if (   status != CacheItem.CacheStatus.STREAMING
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING
                && status != CacheItem.CacheStatus.PAUSED)
            {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // audioService is non-null whenever isCurrentTrackActive is true, since that test
            // requires it.
            if (isCurrentTrackActive() && audioService.isPlaying())
            {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            // With no service, isCurrentTrackActive is false, so the short-circuit adds play
            // without touching audioService.
            if (audioService == null)
            {
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // Show the play menu item only when the audio track is not playing
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                // Show the pause menu item only when the audio track is playing
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // Show the stop menu item only when the audio track is playing or paused
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Enable the Rewind menu item when not at the beginning
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            // Uses the seekBar field as last cached; if the bar has not been looked up yet, no
            // rewind item appears.
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete appears whenever the file is cached, whether or not it is remote.
        if (audioCacheService.isInCache(getCurrentFile()))
        {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    
    
    /**
     * Inflates the options menu and keeps references to the items that refreshMenuItems,
     * updateGotoMenu and onPrepareOptionsMenu toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
	    // Finishes through the base class's three-argument variant, passing the inflater along.
	    return super.onCreateOptionsMenu(inflater, menu, true);
    }

    
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
    	LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdManager.loadBanner(this, adLayout);
    }

    
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    
    
    /**
     * Reuses this activity for a new episode request. The intent is stored so getIntent returns
     * it, and the shared playlist replaces the current one when present. A missing TRACK_INDEX, or
     * -1, leaves the shown track unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist intentList = Podcast38303_PlaylistManager.getSharedPlaylist();
            if (intentList != null)
            {
                playlist = intentList;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
            {
                loadItem(index);
            }
        }
    }

    
    
    /**
     * The options-menu handlers mirror the context-menu actions, and add goto-current-track,
     * preferences and share.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            {
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
                // The playlist's current index marks the track being played; -1 means there is
                // none, which is reported by a toast.
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack == -1)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }

                loadItem(currentTrack);
                return true;
            }

        case R.id.preferences:
            intent = new Intent((Context)this, (Class<?>)PodcastPreferences.class);
            startActivity(intent);
            return true;

        case R.id.share:
            // The share text starts as the activity title. A track replaces it with the track
            // title, the author, category and formatted date in parentheses, and then the uri. For
            // example, title "Ep 5", author "Ann" and category "News" with no date give "Ep 5
            // (Ann, News)" followed by a space and the uri. With a playlist but no track, the text
            // is empty.
            String listeningTo = getTitle().toString();

            if (playlist != null)
            {
                AudioItem track = playlist.getItem(currentIndex);
                if (track != null)
                {
                    listeningTo = track.title;
                    String author = track.artist;
                    String category = track.album;
                    String date = track.date;
                    boolean showAuthor = (author != null && author.length() > 0);
                    boolean showCategory = (category != null && category.length() > 0);
                    boolean showDate = (date != null && date.length() > 0);

                    if (showAuthor || showCategory || showDate)
                    {
                        listeningTo += " (";
                        if (showAuthor)
                        {
                            listeningTo += author;
                            if (showCategory)
                            {
                                listeningTo += ", " + category;
                            }
                            if (showDate)
                            {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null)
                                {
                                    listeningTo += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (showCategory)
                        {
                            listeningTo += category;
                            if (showDate)
                            {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null)
                                {
                                    listeningTo += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (showDate)
                        {
                            Date dateValue = DateParser.parse(date);
                            if (dateValue != null)
                            {
                                listeningTo += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        listeningTo += ")";
                    }
                    listeningTo += " " + track.uri;
                }
                else
                {
                    listeningTo = "";
                }
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The assembled text is placed into the listening_to string and sent as a plain-text
            // ACTION_SEND.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
            startActivity(intent);
            return true;

        // The same rewind as context item 18.
        case R.id.rewind:
            if (isPlayingPlaylist())
            {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null)
                    {
                        audioCacheService.updateProgress(track.uri, 0);
                    }
                }

                if (getSeekBar() != null && isCurrentTrackActive())
                {
                    seekBar.setProgress(0);
                    String currentTimeLabel = "0:00";
                    setCurrentTime(currentTimeLabel);
                    return true;
                }
            }
            return true;

        // The same as context item 17: stops the service whenever it uses this playlist.
        case R.id.stop:
            if (isPlayingPlaylist())
            {
                intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        // The same download path as context item 12.
        case R.id.download:
            if (audioCacheService != null)
            {
                audioCacheService.downloadFile(getCurrentFile(), false);
                return true;
            }
            intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
            startService(intent);
            return true;

        // The same as context item 13; it has no effect while the cache is unbound.
        case R.id.cancel_download:
            if (audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentFile());
                return true;
            }
            return true;

        // The same delete path as context item 19.
        case R.id.delete:
            if (audioCacheService != null)
            {
                audioCacheService.deleteFile(getCurrentFile());
                return true;
            }
            intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
            startService(intent);
            return true;

        default:
	        return super.onOptionsItemSelected(item);
        }
    }

    
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    
    
    /**
     * Recomputes item visibility every time the menu is prepared, apart from the incremental
     * changes made by refreshMenuItems and updateGotoMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentItem != null)
        {
            if (playlist == null || audioService == null)
            {
                gotoCurrentItem.setVisible(false);
            }
            else
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                // Goto is offered only when the service uses this playlist, a track is current,
                // and that track is not the one shown. For example, shown index 2 with the
                // playlist's current index at 5 makes the item visible.
                gotoCurrentItem.setVisible(isSame && currentTrack != -1 && currentTrack != currentIndex);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(currentIndex);
            boolean requiresCache = (item != null && item.isRemote() && !audioCacheService.isInCache(uri));

            if (downloadItem != null)
            {
                boolean shouldBeVisible = (requiresCache && canStartDownload(uri));
                downloadItem.setVisible(shouldBeVisible);
            }
            if (cancelDownloadItem != null)
            {
                boolean shouldBeVisible = (requiresCache && isDownloading(uri));
                cancelDownloadItem.setVisible(shouldBeVisible);
            }
            if (deleteItem != null)
            {
                boolean shouldBeVisible = audioCacheService.isInCache(getCurrentFile());
                deleteItem.setVisible(shouldBeVisible);
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back from the same "Track" key.
        outState.putInt("Track", currentIndex);
    }

    
    
    /**
     * Loads the episode, binds both services and registers the receivers. onStop undoes the
     * bindings and registrations, so each start pairs with one stop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The shared playlist is fetched only when none is held, so a playlist adopted from the
        // audio service survives a restart.
        if (playlist == null)
        {
            playlist = Podcast38303_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null)
        {
            // A known index, restored or left from an earlier start, wins over the intent's
            // TRACK_INDEX.
            if (currentIndex != -1)
            {
                loadItem(currentIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        loadItem(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with the START action and player type in the bind
        // intent. It is started by the PLAY intents sent through startAndBind.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            // Bind to the audio service
            Intent startIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT set. If it is still
        // bound from before, the cache files are reloaded instead.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            // Bind to the audio cache service
            Intent cacheIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast38303_cache.dat");
        }

        // Each receiver is registered only while its field is null. onStop unregisters and clears
        // all three, so one start never registers a receiver twice.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // A final sync of the bar and buttons. If the service is not bound yet this does nothing,
        // and onServiceConnected repeats it.
        updateSeekBar();
    }

    
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // The cache is saved before the binding is released, while audioCacheService is still set;
        // the call receives null if the cache was never bound.
        AudioCacheService.saveCache(Podcast38303_Episode.this, audioCacheService);

        // Unbinding also covers a bind that is still pending, since bindService was already
        // called. Clearing both flags lets the next onStart bind again.
        if (audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The views are dropped so the lazy lookups find them again after a restart.
        statusView = null;
        seekBar = null;
    }

    
    
    /**
     * Handles cache service broadcasts. LOADED reacts only to this activity's two cache file
     * names; every other action is ignored unless its uri is the track shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38303_cache.dat")))
                {
                    refreshMenuItems();
                }
                return;
            }

            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        refreshMenuItems();
                    }
                }
                return;
            }

            // A finished download hides the progress bar and shows DOWNLOADED. It then stores
            // DOWNLOADED in the cache, together with the player position when this track is
            // active.
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        hideDownloadProgress();
                        refreshMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        updateCacheStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
                return;
            }

            // Handled exactly like DOWNLOADED.
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        hideDownloadProgress();
                        refreshMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        updateCacheStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
                return;
            }

            // Shows the deleted message and a toast. After 4500 ms, the message is replaced by a
            // status taken from the player if it is playing or paused, otherwise from the cache,
            // and the menus are refreshed.
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (uiHandler != null)
                        {
                            uiHandler .postDelayed(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    refreshMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast38303_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            // A cancelled download shows CANCELLED and lets the menus offer a download again.
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        refreshMenuItems();
                    }
                }
                return;
            }

            // An error message extra is shown inside the error_message string; without one, the
            // ERROR label is used.
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        String message = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        refreshMenuItems();
                    }
                }
                return;
            }

            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action names the file in the FILE extra instead of FROM_URI. The status
                // string must be the exact name of a CacheStatus constant, because valueOf throws
                // IllegalArgumentException for any other text.
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        String statusStr = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATUS");
                        if (statusStr != null)
                        {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                            setStatusText(status);
                            refreshMenuItems();
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    
    
    /**
     * Handles raw download broadcasts for the track shown: progress text and bar, cancellation and
     * errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        // With a known total, both byte counts pass through the same toKilobytes
                        // call, so the bar's max and progress share a scale. With a total of 0,
                        // only a byte count is shown and the bar is left as it is.
                        long progress = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.TOTAL_BYTES", 0);
                        if (total > 0)
                        {
                            setStatusMessage(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            updateDownloadProgress(FormatUtils.toKilobytes(progress), FormatUtils.toKilobytes(total));
                        }
                        else
                        {
                            setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        refreshMenuItems();
                    }
                }
                return;
            }
            // A cancellation shows CANCELLED, hides the progress bar and refreshes the menus.
            if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
                return;
            }
            if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        String message = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
                return;
            }
            return;
        }
    }

	@Override
	protected void setContentView() {
		// Sets audio_episode_main as the activity layout.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
		// A white swatch leaves the controls and header backgrounds unchanged. Text and icon tint
		// follow bodyTextColor, or the toolbar theme's contrasting colour when bodyTextColor is
		// white.
		if (swatchRgb != Color.WHITE) {
			toolbarColorIndex = swatchRgb;
			
		    LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
		    if (controls != null) {
		    	controls.setBackgroundColor(toolbarColorIndex);
		    }
		    
		    LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
		    if (header != null) {
		    	header.setBackgroundColor(toolbarColorIndex);
		    }
		}
		applyColors(bodyTextColor);
	}

    /**
     * Handles audio service broadcasts for player state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev295341.app1010503.extra.CURRENT_ITEM");

                // The state is applied only for a player-type-2 broadcast whose current item
                // matches this playlist's current item, and only when that index is the one on
                // screen. Any other state change resets the controls to a stopped look with a
                // blinking label.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentIndex && currentItem.matches(playlist.getCurrentItem()))
                {
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateStr));
                    // Playing can change which track is current, so the goto item is checked
                    // again.
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoMenu();
                    }
                }
                else
                {
                    resetSeekBar();
                    setPlaying(false);
                    startBlink();
                }
                return;
            }
            if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
                // Position updates for other files are ignored. For this file the bar, the label
                // and the cached position follow the player.
                if (isCurrentFile(fromUri))
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        String currentTimeLabel = FormatUtils.formatTime(seekPosition);
                        setCurrentTime(currentTimeLabel);
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(fromUri, seekPosition);
                    }
                }
                return;
            }
            if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }
            if ("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action))
            {
                int newIndex = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", -1);
                // When the service moves to another track within this playlist, the screen follows
                // it.
                if (newIndex != currentIndex && isPlayingPlaylist())
                {
                    loadItem(newIndex);
                }
                return;
            }
            if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the service is bound, as the ERROR label.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
                return;
            }
            return;
        }
    }
}
