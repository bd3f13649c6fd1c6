/*
 * Screen that shows one podcast episode from a shared playlist and controls its playback and
 * offline caching. onStart binds to AudioService for playback and AudioCacheService for per-file
 * download status and saved progress, and registers three local broadcast receivers; onStop undoes
 * all of it. The receivers feed service events back into the same UI helpers the user actions use.
 * showTrack is the central routine: it sets trackIndex, fills the text views, restores the saved
 * position and syncs buttons and status with the service. Play, pause and the context and options
 * menus go through playTrack, pausePlayback or direct cache-service calls, with explicit service
 * intents as the path when the cache service is not bound.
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

public class Podcast38302_Episode extends MivorioActivity {
	
	/**
	 * Static, so the flag is shared by every instance of this activity; when false,
	 * onCreateContextMenu offers no download entries and onPrepareOptionsMenu hides download,
	 * cancel and delete.
	 */
	private static boolean downloadEnabled  = true;

	
	/**
	 * Index used by TitleResolver to name this screen in analytics; -1 means not yet resolved, and
	 * onCreate fills it once. showTrack reads it back when logging the Show Track event.
	 */
	int analyticsId = -1;
	
	/**
	 * Playlist position of the episode on screen, or -1 when none is shown. showTrack assigns it
	 * only after confirming the playlist has an item there; onCreate also restores it from the
	 * saved "Track" value, and onSaveInstanceState writes it back.
	 */
	private int trackIndex = -1;
	/**
	 * Playlist this screen reads episodes from. It starts as the one held by
	 * Podcast38302_PlaylistManager, but audioConnection swaps in the service's own instance when
	 * isSameAs reports they match, so the current index and playback state then come from the
	 * object the service updates.
	 */
	private Playlist playlist;

	private int toolbarColor;
	/**
	 * Colour for the play and pause icons and the time, status, track and date texts;
	 * applyToolbarColor replaces this starting value with the title colour or the toolbar theme's
	 * text colour.
	 */
	private int statusColor = 0xdfffffff;

	/**
	 * Shared static helper; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	private boolean shareEnabled = true;
	/**
	 * Mode used by the play button and the Play context entry; onStart replaces this default with
	 * the user's preference each time the screen starts.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Obtained in onCreate and used in onStart and onStop to register and unregister the three
	 * receivers, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Main-thread handler created with the activity; the cache receiver posts the delayed status
	 * restore after a deletion to it.
	 */
	private final Handler				handler						= new Handler();
	
	/**
	 * Options menu entries captured in onCreateOptionsMenu. They stay null until the menu has been
	 * inflated, which is why every refresh method checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;


	// Controls
	private ImageButton playButton;
	/**
	 * View references found lazily with findViewById on first use and then reused; onStop clears
	 * seekBar and statusText so they are looked up again after a restart.
	 */
	private ImageButton pauseButton;
	private View controlsView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	
	/**
	 * Single listener instances, so updatePlayPauseButtons can switch the controls container
	 * between play and pause by swapping references.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	
	// Binding reference to Audio Service
	private boolean audioBound;
	/**
	 * audioBound turns true once onServiceConnected has a live service; audioBinding marks a bind
	 * request already sent. onStart binds only when both are false, and onStop unbinds when either
	 * is true, then clears both.
	 */
	private boolean audioBinding;
	private AudioService audioService;

	// Binding reference to AudioCache Service
	private boolean audioCacheBound;
	/**
	 * Same bound/binding pair for the cache service, with the same onStart and onStop checks.
	 */
	private boolean audioCacheBinding;
	private AudioCacheService audioCacheService;

	// Receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is non-null only between its registration in onStart and its removal in
	 * onStop, which keeps a second onStart from registering a duplicate.
	 */
	private FileDownloaderReceiver fileDownloadReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	
	/**
	 * A color of -1 means no swatch was produced, so the controls and header keep their current
	 * backgrounds; the title colour is forwarded in every case, where -1 makes applyToolbarColor
	 * fall back to the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int titleColor) {
		if (color != -1) {
			toolbarColor = color;
			
			// Match the controls and header background to the toolbar color
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			final LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColor(titleColor);
	}
	
	/**
	 * With titleColor -1 the colour comes from the text colour of the toolbar_theme attribute; if
	 * that attribute resolves to 0, statusColor keeps the value it already had, starting at
	 * 0xdfffffff. Each view is looked up and skipped when absent, so this works before and after
	 * the controls are inflated.
	 */
	private void applyToolbarColor(int titleColor) {
		if (titleColor == -1) {
			// Get default play color
			int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				final Context themedContext = ThemeAttributes.createThemedContext(this, themeId);
				int color = ThemeAttributes.getTextColor(themedContext);
				
				statusColor = color;
			}
		} else {
			statusColor = titleColor;
		}
		
		final ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps the icon's shape from its alpha and replaces its pixels with
			// statusColor, so the glyph is recoloured without a coloured box around it.
			play.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(statusColor);
		}
		final TextView status_text = (TextView)findViewById(R.id.status_text);
		if (status_text != null) {
			status_text.setTextColor(statusColor);
		}
		final TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(statusColor);
		}
		final TextView track_text = (TextView)findViewById(R.id.track_text);
		if (track_text != null) {
			track_text.setTextColor(statusColor);
		}
		final TextView date_text = (TextView)findViewById(R.id.date_text);
		if (date_text != null) {
			date_text.setTextColor(statusColor);
		}
	}

	/**
	 * Connection to the playback service. On connect it decides whether this screen's playlist is
	 * handed to the service, adopted from it, or left alone, then syncs the seek bar, menu and
	 * blink state.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)service;
			// The binder carries a reference to the service; if get() yields null the method
			// returns with audioBound still false, so the rest of the screen keeps treating the
			// service as absent.
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;

			// Get the seek bar values
			updateSeekBar();

			if (playlist != null) {
				// Only play if the playlist isn't already playing
				final Playlist p = audioService.getPlaylist();
				// Three cases: the service has no tracks, so it takes this playlist; it already
				// holds the same playlist, so this screen adopts the service's instance to share
				// its current index and state; or it holds another playlist, which is replaced
				// only when that one is not preparing, playing or paused.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 is the same value this screen sends as the PLAYER_TYPE extra
					// and requires in STATE_CHANGED broadcasts, so the service's later broadcasts
					// are recognised as belonging here.
					audioService.playerType = 2;
				} else if (playlist.isSameAs(p)) {
					playlist = p;
				} else {
					// Service appears to be playing something else so play this track
					if (p.playbackState == AudioService.PlaybackState.Preparing || 
						p.playbackState == AudioService.PlaybackState.Playing ||
						p.playbackState == AudioService.PlaybackState.Paused) {
						// Don't interrupt playback of other tracks
					} else {
						// Somebody stopped playback, play this track
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;						
					}
				}
				// Make sure the buttons are cleared or messages reset appropriately
				supportInvalidateOptionsMenu();

				// When the service is paused on the track shown here, stopProgressUpdates starts
				// the blinking time display used as the paused indicator; the item check guards
				// against an index match that points at a different episode.
				if (audioService != null 
				&& playlist.getCurrentIndex() == trackIndex
				&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					// Service is paused 
					final AudioItem i = playlist.getCurrentItem();
					if (i != null && i.matches(audioService.getCurrentItem())) {
						stopProgressUpdates();
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist only
				// when it is non-empty, the service reports player type 2, and the playlist
				// records this activity either by full class name or by a name contained in it; it
				// then shows the service's current track.
				final Playlist p = audioService.getPlaylist();
				if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
					final String activityClassName = Podcast38302_Episode.this.getClass().getName();
					if (activityClassName.equals(p.activityClassName) || activityClassName.contains(p.activityName)) {
						playlist = p;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		// Called when the connection to the service is lost; clearing the reference makes every
		// helper take its no-service path.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to the cache service, which answers per-file status and saved progress. Once
	 * connected it loads the cache files and brings the status text, seek position and menu up to
	 * date for the shown track.
	 */
	private final ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			// Marked bound even if the reference came back null, so onStop still unbinds this
			// connection.
			audioCacheBound = true;
			// Loading order matters: the shared audio_cache.dat is selected first and this
			// podcast's own cache file is merged into it, the same order onStart repeats when
			// already bound.
			if (audioCacheService != null) {
				// Load the cache
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast38302_cache.dat");
				
				// UI can now determine what's in cache, show options accordingly
				if (playlist != null) {
					// The saved position is restored only when the service is not on this exact
					// track; otherwise updateSeekBar already shows the live position from the
					// service.
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Get track status from cache
						updateCacheState(item.uri);
						
						// Audio service isn't loaded or is loaded with a different playlist or track, display saved position
						if (audioService == null || 
							!playlist.isSameAs(audioService.getPlaylist()) ||
							audioService.currentTrackIndex != trackIndex) {
							// Get saved position for current track 
							restoreSavedPosition(item.uri);
						}
					}
					// Make sure menu is up to date 
					refreshMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Lazily finds the seek bar and keeps it in the field; callers test the return value and then
	 * use the field directly, relying on this call having filled it.
	 */
	private android.widget.SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns the status stored in the cache for the file, or the given status if the cache has none
	 */
	private CacheItem.CacheStatus resolveCacheState(final String filename, final CacheItem.CacheStatus status) {
		// Starts from NONE so an unbound cache service also falls through to the caller's status.
		// Example: handlePlaybackState passes PLAYING; a file the cache has no entry for reports
		// NONE and PLAYING is shown, while a DOWNLOADED file shows DOWNLOADED.
		CacheItem.CacheStatus value = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			value = audioCacheService.getStatus(filename);
		}
		if (value == CacheItem.CacheStatus.NONE) {
			value = status;
		}
		return value;
	}
	
	/**
	 * True only while the cache reports QUEUED or DOWNLOADING; with no cache service bound it is
	 * false, which hides the cancel entries.
	 */
	private boolean isDownloading(final String filename) {
		if (audioCacheService == null) {
			return false;
		}
		
		final CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		return  (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Every status other than queued, downloading, downloaded and playing allows a new download.
	 * While the cache service is unbound the answer is false, so download entries stay hidden
	 * until it connects.
	 */
	private boolean canDownload(final String filename) {
		if (audioCacheService == null) {
			return false;
		}
		
		final CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		return  (status != CacheItem.CacheStatus.QUEUED && // Exclude items in the process of downloading
				 status != CacheItem.CacheStatus.DOWNLOADING && 
				 status != CacheItem.CacheStatus.DOWNLOADED && // Exclude downloaded items
				 status != CacheItem.CacheStatus.PLAYING); // Exclude tracks that are playing this file
	}

	/**
	 * Maps a playback state broadcast for this track onto the UI. Playing refreshes the seek bar
	 * and stops the blink; Paused starts the blink and shows PAUSED; Stopped zeroes the seek bar;
	 * Preparing shows the buffering text only for a remote item that is not yet cached. Any other
	 * state only updates the buttons.
	 */
	private void handlePlaybackState(AudioService.PlaybackState state) {
		// Determine which button to show
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

		// Set out start state
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startProgressUpdates();
			showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopProgressUpdates();
			showCacheState(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startProgressUpdates();
			showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startProgressUpdates();
			if (playlist != null) {
				// Figure out if we're streaming to this track 
				final AudioItem i = playlist.getItem(trackIndex);
				if (i != null && i.isRemote()) {
					if (audioCacheService != null &&
						audioCacheService.isInCache(i.uri)) {
						// Playing from cache (should never display this message)
					} else {
						// Media isn't cached yet
						showStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Update the cache state for this track
	 * 
	 * @param filename		The file to update
	 * @param status		The status to cache for the given track
	 */
	private void updateCacheStatus(final String filename, final CacheItem.CacheStatus status) {
		// A null file name is ignored. The position is stored along with the status only when the
		// service is on this exact track, since only then does getCurrentPosition refer to this
		// file; otherwise just the status changes. Nothing is written when no playlist is loaded.
		if (filename == null) {
			return;
		}
		if (audioCacheService != null) {
			if (playlist != null) {
				int position = -1;
				if (isCurrentTrackActive()) {
					position = audioService.getCurrentPosition();
				}
				if (position != -1) {
					audioCacheService.updateProgressAndStatus(filename, position, status);
				} else {
					audioCacheService.setStatus(filename, status);
				}
			}
		}
	}
	
	/**
	 * Starts playback of the shown track. The playlist is handed to the service first so the
	 * TRACK_INDEX in the PLAY intent indexes the same list. Local files and assets play directly;
	 * remote, non-live items play from cache if present, else stream in STREAM mode or are queued
	 * for download with autoplay. An item matching none of these branches only gets the playlist
	 * handover.
	 */
	private void playTrack(final PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
		} else {
			return;
		}
		
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		// Local file and asset items go straight to the service without any cache lookup.
		if (item.isLocalFile() || item.isAsset()) {
			final Intent service = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			service.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
			service.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
			// The seek bar holds either the live position or the saved one restored by showTrack,
			// so SEEK_TO resumes from where the listener left off; the same value is written to
			// the cache as this file's progress.
			final int seekPosition = getSeekPosition();
			service.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.updateProgress(item.uri, seekPosition);
			}
			showCacheState(CacheItem.CacheStatus.PLAYING);
			startAudioIntent(service);
		} else if (!item.isLiveStream() && item.isRemote()) {
			if (audioCacheService == null) {
				// Can't stream if the cache service isn't available 
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Can we stream from cache?
			if (audioCacheService.isInCache(item.uri)) {
				final Intent service = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				service.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
				service.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
				final int seekPosition = getSeekPosition();
				service.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
				audioCacheService.updateProgress(item.uri, seekPosition);
				// Label choice: if the service is already streaming this same file, the status
				// reads STREAMING even though a cached copy exists; otherwise PLAYING.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
					showCacheState(CacheItem.CacheStatus.STREAMING);
				} else {
					showCacheState(CacheItem.CacheStatus.PLAYING);
				}
				startAudioIntent(service);
				return;
			}

			// Stream or download the item?
			if (mode == PlayMode.STREAM) {
				// Play from URL mode will cache as it streams - create the intent
				final Intent service = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				service.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
				service.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
				final int seekPosition = getSeekPosition();
				service.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
				audioCacheService.updateProgress(item.uri, seekPosition);

				// Change status to playing
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
					showCacheState(CacheItem.CacheStatus.PLAYING);
				} else {
					showCacheState(CacheItem.CacheStatus.STREAMING);
				}
				
				startAudioIntent(service);
				return;
			}

			// Download mode, taken only when the file is not already queued, downloading,
			// downloaded or playing. The empty-URI and storage checks return before any request is
			// made; the true argument to downloadFile asks for autoplay, and a false result is
			// reported with a toast.
			if (canDownload(item.uri)) {
				// Download the file - create the intent data
				String fromUri = item.uri;
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}

				// Check external storage
				if (!StorageUtils.isExternalStorageAvailable()) {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					return;
				}
				
				// Request download and autoplay
				audioCacheService.updateProgress(item.uri, getSeekPosition());
				if (!audioCacheService.downloadFile(fromUri, true)) {
					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Returns the seek bar's progress in the units showTrack sets up: the bar's max is the episode
	 * duration in seconds times 1000, so milliseconds. Without a seek bar the result is 0, meaning
	 * play from the start.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}


	/**
	 * Only checks that the service holds this playlist, whatever track it is on; stop and rewind
	 * use this, while isCurrentTrackActive also requires the service's track index to equal
	 * trackIndex.
	 */
	private boolean isPlaylistLoaded() {
		return (audioService != null && 
				playlist != null && 
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	// Is this playlist the same as the audio service's playlist and indexed properly?
	private boolean isCurrentTrackActive() {
		return (audioService != null && 
				playlist != null && 
				playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * Null and empty names never match, so the empty string that getCurrentFile returns when
	 * nothing is shown cannot be mistaken for a real file.
	 */
	private boolean isCurrentFile(final String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
	}
	
	/**
	 * Acts only when the service is on this exact track, so pausing here cannot pause another
	 * episode. The cache records PAUSED for the file before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && 
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex) {

			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			
			final Intent service = new Intent("com.mivorio.dev295341.app1010503.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(service);
		}
	}
	

	/**
	 * Exactly one of the play and pause buttons is visible; the whole controls container also gets
	 * the matching listener, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) { 
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Stops the blink and forces the current time visible, so a blink tick that had hidden the
	 * text does not leave it hidden. Both the scheduler and the text view must exist.
	 */
	private void startProgressUpdates() {
		if (blinkScheduler != null && currentTimeText != null) {
			blinkScheduler.stop();
			currentTimeText.setVisibility(View.VISIBLE);		
		}
	}
	
	/**
	 * Starts the blinking current-time display, which this screen uses while playback of the shown
	 * track is paused.
	 */
	private void stopProgressUpdates() {
		if (blinkScheduler != null) {
			blinkScheduler.start();
		}
	}

	/**
	 * Instance initializer: runs before onCreate, so both runnables exist before any listener or
	 * service callback can reach them. The blink task flips the time text between visible and
	 * invisible on each tick.
	 */
	private BlinkScheduler blinkScheduler;
	private Runnable progressUpdater; 
	{
		blinkScheduler = new BlinkScheduler(new Runnable() {
			// Blink the text
			@Override
			public void run() {
				if (currentTimeText != null) {
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Runs on the seek bar's message queue. It updates only while the service is playing or
		// paused and holds this playlist on this track; a position of 0 or less shows 0:00. It
		// reposts itself after 1000 ms only while playing, so pausing or stopping ends the loop
		// without explicit cancellation.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					final boolean playlistLoaded = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
					final boolean trackLoaded = (audioService.currentTrackIndex == trackIndex);
					
					if (playlistLoaded && trackLoaded) {
						int pos = audioService.getCurrentPosition();
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTime(FormatUtils.formatTime(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						// Schedule another run in one second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}	
			}
		};
	}

	/**
	 * Start or bind to the playback service and send an intent
	 * @param startService	The intent to send to the playback engine
	 */
	private void startAudioIntent(final Intent startService) {
		// startService comes first so the service keeps running after this screen unbinds in
		// onStop. When not yet bound, the bind leads to onServiceConnected, which refreshes the
		// seek bar; when already bound that callback will not run again, so the seek bar is
		// refreshed here.
		startService(startService);
		if (!audioBound) {
			audioBinding = true;
			this.bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Refreshes the seek bar from the best source: the live service position and duration when the
	 * service is prepared on this track, otherwise the position saved in the cache, otherwise 0.
	 * It also installs the drag listener, replacing any previous one, and sets the play or pause
	 * button. It does nothing while the service is unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean trackLoaded = (playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && trackLoaded) {
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				// A duration of 0 or less shows 0:00 as the total time.
				setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-per-second progress loop; the loop keeps itself going only
					// while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				final AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					// Show the saved position for this track
					final int position = audioCacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache service or no item, the bar falls back to 0 but the time text
					// is left as it was.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track;
					// otherwise the drag just moves the bar. Either way the time text and the
					// cached progress take the new value, so a later play resumes from it.
					if (fromUser && audioService != null) {
						if (isCurrentTrackActive()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.updateProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying() && trackLoaded);
		}
	}
	

	/**
	 * Play button handler: plays in the user's default mode and logs a Play analytics event for
	 * this podcast.
	 */
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			playTrack(playbackMode);
			
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38302");
		}		
    };

	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			pausePlayback();
		}
    };
	

	/**
	 * This and the two setters below look up their view once and then reuse it; a missing view
	 * makes them no-ops.
	 */
	private void setTotalTime(String total) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(total);
		}
	}
	
	private void setCurrentTime(String currentText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentText);
		}
	}
	
	private void showStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	

	
	/**
	 * Shows the cache's stored status for the file; nothing changes while the cache service is
	 * unbound.
	 */
	private void updateCacheState(final String filename) {
		if (audioCacheService != null) {
			showCacheState(audioCacheService.getStatus(filename));
		}
	}
	
	/**
	 * STOPPED and READY clear the text so an idle track shows no label; every other status shows
	 * the label the status itself supplies.
	 */
	private void showCacheState(final CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED ||
				status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}    
		
	/**
	 * URI of the shown item, or an empty string when there is no playlist or no item at
	 * trackIndex. Callers compare it with equals and the receivers reject empty names, so the
	 * empty value matches nothing.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex); 
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * Updates the download progress based on the values passed
	 * 
	 * @param progress		The current progress
	 * @param max		The maximum progress
	 */
	private void updateDownloadProgress(int progress, int max) {
		// The bar is visible only while progress is below max. Example: 512 of 1024 keeps it
		// shown; 1024 of 1024 hides it, so the last progress broadcast hides the bar without a
		// separate call.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Used when a download is cancelled or fails, when it finishes, and by showTrack when the new
	 * track is not downloading.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Current phase of the blink: the next tick shows the time when true and hides it when false.
	 */
	private boolean blinkVisible;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets up the controls and click handling once. The ViewStub is replaced by the
	 * episode_controls layout; setInflatedId(-1) leaves the inflated root with its own ID instead
	 * of taking the stub's. Play, pause and the controls container are all registered for the
	 * context menu, so a long press on any of them opens it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38302_activity_title);
		
		// Get playback controls
		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(-1);
			View view = musicControls.inflate();
			if (view == null) {
				// Make the view invisible if we didn't inflate anything
				musicControls.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			
			// Register the play button to create a context menu
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			
			// Register the pause button to create a context menu
			registerForContextMenu(pauseButton);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			// Register the controls view to create a context menu
			registerForContextMenu(controlsView);
		}
		
		if (analyticsId == -1) {
			analyticsId = TitleResolver.getIndex(this, "com.mivorio.dev295341.app1010503.Podcast38302");
		}

		// A restored track index is shown here only when a playlist is already loaded; onStart
		// shows it after fetching the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// With a playlist and no track, the list entry's TRACK_INDEX extra selects the episode;
		// showTrack ignores an index the playlist has no item for.
		if (playlist != null && trackIndex == -1) {
			Intent startIntent = getIntent();
			if (startIntent != null) {
				final int index = startIntent.getIntExtra("TRACK_INDEX", -1);
				// This was called by clicking on an entry in the list, create the playlist and start playing
				playlist = Podcast38302_PlaylistManager.getPlaylist();
				showTrack(index);
			}
		}
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Theme defaults apply until onToolbarSwatchReady delivers colours.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38302_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Adds an item only if its ID is not already present, so the branches below can request the
	 * same entry, such as Pause, without creating duplicates.
	 */
	private static void addMenuItem(final ContextMenu menu, final int menuItemId, final int title) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(0,
					menuItemId,
					0,
					title);
		}
	}

	/**
	 * IDs for the context menu; onContextItemSelected dispatches on them, and unknown IDs go to
	 * the superclass.
	 */
	private final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private final int CONTEXT_MENU_DOWNLOAD = 12;
	private final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private final int CONTEXT_MENU_STREAM = 14;
	private final int CONTEXT_MENU_PLAY = 15;
	private final int CONTEXT_MENU_PAUSE = 16;
	private final int CONTEXT_MENU_STOP = 17;
	private final int CONTEXT_MENU_REWIND = 18;
	private final int CONTEXT_MENU_DELETE = 19;
	
	/**
	 * Builds the long-press menu from the shown track's state. Nothing is added unless both the
	 * cache service and a playlist are available. Remote, uncached items get download, cancel,
	 * stream, pause and stop entries as their status allows; local or cached items get play, pause
	 * and stop. Rewind is added when the seek bar is past 0 and delete when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		// Populate the context menu depending on what is currently loaded 
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isInCache(getCurrentFile())) {
	
				// Only allow the download request to be issued once
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isDownloading(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				final String currentFile = getCurrentFile();
				if (audioCacheService != null) {
					final CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);
					if (status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED) {
						addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					}
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service bound isCurrentTrackActive is false, so Play is always offered
				// in this branch.
				if (audioService == null) {
					if (!(isCurrentTrackActive() && audioService.isPlaying())) {
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					if (!(isCurrentTrackActive() && audioService.isPlaying())) {
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isInCache(getCurrentFile())) {
				addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Each handled entry returns true; unknown IDs are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
			// Download the file and play
			if (playlist == null) {
				return true;
			}
			final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem == null) {
				return true;
			}
			// A fresh request code per download keeps this PendingIntent from being matched to,
			// and overwriting, one created for another episode, since PendingIntents with equal
			// intents and request codes are shared.
			final int requestCode = RequestCodes.next();
			final PendingIntent pendingIntent = Podcast38302.createPlayPendingIntent(this, playlist, trackIndex,  currentItem.title, requestCode);
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
			} else {
				// Use back up in case service fails for some reason
				final Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
				serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", pendingIntent);
				startService(serviceIntent);
			}
			
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38302");
			break;
		}
		case CONTEXT_MENU_DOWNLOAD:
			// Download the file
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				// Use back up in case service fails for some reason
				final Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			break;
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;
		case CONTEXT_MENU_STREAM:
			// Play a file (either by streaming or downloading the file for later playback)
			playTrack(PlayMode.STREAM);
			
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38302");
			break;
		case CONTEXT_MENU_PLAY:
			// Play a file (either by streaming or downloading the file for later playback)
			playTrack(playbackMode);
			
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38302");
			break;
		case CONTEXT_MENU_PAUSE:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case CONTEXT_MENU_STOP:
			if (isPlaylistLoaded()) {
				final Intent service = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(service);
			}
			break;
		// Rewind resets the service to 0 and clears the saved progress of the playlist's current
		// item, the one the service plays. The seek bar is reset only if that is also the shown
		// track, so rewinding from another episode's screen leaves this bar as it was.
		case CONTEXT_MENU_REWIND:
			if (isPlaylistLoaded()) {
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
			break;
		case CONTEXT_MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				// Use back up in case service fails for some reason
				final Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
				startService(serviceIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Runs on every start: reloads the playlist and shown track, re-reads the play-mode
	 * preference, binds both services and registers the three receivers. onStop undoes the binds
	 * and registrations, so the two must stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// A playlist already held, possibly the service's instance, is kept; only a missing one is
		// fetched from the manager.
		if (playlist == null) {
			playlist = Podcast38302_PlaylistManager.getPlaylist();
		}
		
		/*
		 * The user may switch to this activity from playing an episode in another audio activity
		 * Set this text when the activity starts in case audio service hasn't notified this activity of a change
		 */
		if (playlist != null) {
			// Get the current track 
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					// This was called by clicking on an entry in the list or menu
					int index = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBinding) {
			audioBinding = true;

			// The playback service is only bound here, not started with startService;
			// startAudioIntent starts it when the user plays. The PLAYER_TYPE extra carries this
			// screen's type value 2.
			final Intent startService = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null, getApplicationContext(), AudioService.class);
			startService.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);


			bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;

			// The cache service is started as well as bound, so it keeps running after this screen
			// unbinds; BIND_IMPORTANT is added to the bind flags. When already bound, the cache
			// files are reloaded instead.
			final Intent startService = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startService);
			bindService(startService, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			// Load the cache if we need to 
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast38302_cache.dat");
		}
		// Receivers go to the LocalBroadcastManager, so only broadcasts sent through it within
		// this app reach them.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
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
		if (fileDownloadReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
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
		
		// Refreshes from whatever state is available now; if the services are not connected yet,
		// their connection callbacks refresh again.
		updateSeekBar();
	}

	/**
	 * The cache is saved using whatever reference is held, which is null if the cache service
	 * never connected, before that reference is cleared below. Unbinding covers both a finished
	 * and a pending bind.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		AudioCacheService.saveCache(this, audioCacheService);
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}			
		
		// Break any references to local views
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * Moves the seek bar and time to the position saved for the file; a saved position of 0 or
	 * less, or no cache service, leaves both untouched.
	 */
	private void restoreSavedPosition(final String filename) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(filename);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				}
			}
		}
	}
	
	/**
	 * Keeps references to the items that the refresh methods toggle. The share entry is forced
	 * into the action bar with its icon when sharing is enabled, and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Visibility rules applied whenever the menu is redrawn. Goto-current-track shows when the
	 * service holds this playlist on a different track: showing track 3 while the service is on 5
	 * makes it visible. currentlyCached is true for a remote item not yet in the cache and gates
	 * download (when canDownload) and cancel (when queued or downloading); delete shows for any
	 * cached file.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
				final int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playlistLoaded && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			final String currentFile = getCurrentFile();
			
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean currentlyCached = (item != null && item.isRemote() && !audioCacheService.isInCache(currentFile));
			if (downloadItem != null) {
				downloadItem.setVisible(currentlyCached && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(currentlyCached && isDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isInCache(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options menu entries; every handled case returns true and others go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.goto_current_track:
			// With no playlist, or no current track in it, a toast says which of the two is
			// missing.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				showTrack(playlist.getCurrentIndex());
			} else {
				int errorMsg;
				if (playlist == null) {
					errorMsg = R.string.error_no_playlist;
				} else {
					errorMsg = R.string.no_current_track;
				}
				Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.download:
			// Download the file
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				// Use back up in case service fails for some reason
				final Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
				startService(serviceIntent);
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
				// Use back up in case service fails for some reason
				final Intent serviceIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
				startService(serviceIntent);
			}
			return true;
		case R.id.rewind:
			if (isPlaylistLoaded()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem audioItem = playlist.getCurrentItem();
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
		case R.id.stop:
			if (isPlaylistLoaded()) {
				final Intent service = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(service);
			}
			return true;
		// Builds the text passed to the listening_to string. Example: title Ep, artist A, album B
		// and a parsable date give Ep (A, B, date) followed by the URI; with only an album, Ep (B,
		// date) and the URI; with no artist, album or date, just Ep and the URI. An unparsable
		// date is dropped but the parentheses remain.
		case R.id.share:
			String playMsg = "";
			
			final String pageTitle = getTitle().toString();
			
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					final String title = audioItem.title;
					final String artist = audioItem.artist;
					final String album = audioItem.album;
					final String dateString = audioItem.date;
	
					final boolean artistValid = (artist != null && artist.length() > 0);
					final boolean albumValid = (album != null && album.length() > 0);
					
					final boolean useDate = (dateString != null && dateString.length() > 0);

					boolean includeDetails = (artistValid || albumValid || useDate);
					if (includeDetails) {
						playMsg = title + " (";
						if (artistValid) {
							playMsg += artist;
							if (albumValid) {
								playMsg += ", " + album;
							}
							if (useDate) {
								final Date playDate = DateParser.parse(dateString);
								if (playDate != null) {
									playMsg += ", " + DateUtils.formatDateTime(this, playDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (albumValid) {
							playMsg += album;
							if (useDate) {
								final Date playDate = DateParser.parse(dateString);
								if (playDate != null) {
									playMsg += ", " + DateUtils.formatDateTime(this, playDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (useDate) {
							final Date playDate = DateParser.parse(dateString);
							if (playDate != null) {
								playMsg += DateUtils.formatDateTime(this, playDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						playMsg += ")";
					} else {
						playMsg = title;
					}
					playMsg += " " + audioItem.uri;
				}
			} else {
				// Without a playlist the screen title is shared; with a playlist but no item at
				// trackIndex the message stays empty.
				playMsg = pageTitle;
			}
			
			// ACTION_SEND with text/plain lets the system offer apps that accept shared text.
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, playMsg));
	        startActivity(sendIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows the track at the given playlist index
	 */
	private void showTrack(final int index) {
		// An index with no item leaves trackIndex and the screen unchanged. Otherwise the screen
		// is rebuilt for that item and then synced with the playback service like
		// handlePlaybackState, except that Paused starts the blink only when the service is paused
		// on this very track.
		if (playlist == null) {
			return;
		}
		
		final AudioItem i = playlist.getItem(index);
		if (i == null) {
			return;
		}
		
		trackIndex = index;

		final String title = i.title;
		final String description = i.description;
		final String playDateString = i.date;

		String playDate = "";
		// A parsable date is shown relative to now at minute resolution with abbreviated units; a
		// date DateParser cannot read is shown as its raw string.
		if (playDateString != null && playDateString.length() > 0) {
			final Date date = DateParser.parse(playDateString);
			final Date systemTime = new Date();
			if (date != null)
				playDate = DateUtils.getRelativeTimeSpanString(date.getTime(), systemTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				playDate = playDateString;
		}

		final TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		// Shows the 1-based position and playlist size; see setVisible below.
		setVisible(R.id.track_text, trackIndex, playlist);
		setVisible(R.id.date_text, playDate);
		final TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);
		}
		
		// Episodes have no artist text
		final String artist = "";
		// artist is fixed empty, so the heading, divider and artist text are always hidden on this
		// screen.
		final TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistText = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		// Set initial cache state in case it hasn't been loaded yet
		updateCacheState(i.uri);
		
		// Hide download progress unless the current track is downloading
		if (audioCacheService == null || 
			(audioCacheService.getStatus(i.uri) != CacheItem.CacheStatus.DOWNLOADING)) {
			hideDownloadProgress();
		}

		// Restore the saved position for this track 
		restoreSavedPosition(i.uri);

		// The seek bar max is set in milliseconds from the item's duration in seconds: 1800 s
		// gives a max of 1,800,000. A duration of 0 leaves the previous max and total time in
		// place.
		if (i.duration > 0) {
			setTotalTime(FormatUtils.formatSeconds(i.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(i.duration * 1000);
			}
		}
		
		// Both refreshes invalidate the options menu only if a visibility actually changed.
		refreshGotoItem();
		refreshMenuItems();

		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			final AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
    			updateSeekBar();
				startProgressUpdates();
				showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				if (isCurrentTrackActive()) {
					stopProgressUpdates();
					showCacheState(CacheItem.CacheStatus.PAUSED);
				} else {
					startProgressUpdates();
				}
			} else if (state == AudioService.PlaybackState.Stopped) {
    			resetSeekBar();
				startProgressUpdates();
				showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startProgressUpdates();
				if (playlist != null) {
					// Figure out if we're streaming to this track 
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (audioCacheService != null &&
							audioCacheService.isInCache(item.uri)) {
							// Playing from cache (should never display this message)
						} else {
							// Media isn't cached yet
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		// The event category includes the podcast title resolved from analyticsId, and the label
		// is the episode title.
		Analytics.logEvent("Podcast (" + TitleResolver.getTitle(this, analyticsId) + ")", "Show Track", title);
	}

	/**
	 * Same rule as onPrepareOptionsMenu: visible when the service holds this playlist and its
	 * current index differs from trackIndex. The menu is invalidated only on a change, which
	 * avoids needless redraws.
	 */
	private void refreshGotoItem() {
    	if (gotoCurrentTrackItem != null) {
    		int tempTrackIndex = trackIndex;
    		boolean showCurrentIndex = gotoCurrentTrackItem.isVisible();
    		boolean itemVisible = (audioService != null && tempTrackIndex != -1 && isPlaylistLoaded() && (playlist.getCurrentIndex() != tempTrackIndex));
    		// The visibility may already be correct, check it before we set it
    		if (showCurrentIndex != itemVisible) {
    			gotoCurrentTrackItem.setVisible(itemVisible);
    			supportInvalidateOptionsMenu();
    		}
    	}
	}
	    
	/**
	 * Recomputes download, cancel and delete visibility and requests a redraw only if something
	 * changed. Unlike onPrepareOptionsMenu it ignores downloadEnabled, and its cancel rule needs
	 * exactly DOWNLOADING where onPrepareOptionsMenu also accepts QUEUED; the redraw then applies
	 * onPrepareOptionsMenu's rules.
	 */
	private void refreshMenuItems() {
		boolean sendNotification = false;
		final boolean currentCacheServiceValid = (audioCacheService != null && playlist != null);
		if (currentCacheServiceValid) {
			final String filename = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean canShowDownloadItems = (item != null && item.isRemote() && !audioCacheService.isInCache(filename));

			if (downloadItem != null) {
				boolean downloadItemMustBeVisible = (canShowDownloadItems && canDownload(filename));
				if (downloadItem.isVisible() != downloadItemMustBeVisible) {
					downloadItem.setVisible(downloadItemMustBeVisible);
					sendNotification = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelDownloadMustBeVisible = (canShowDownloadItems && audioCacheService != null
						&& audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);
				if (cancelDownloadItem.isVisible() != cancelDownloadMustBeVisible) {
					cancelDownloadItem.setVisible(cancelDownloadMustBeVisible);
					sendNotification = true;
				}
			}
			if (deleteItem != null) {
				boolean mustShowDeleteItem = audioCacheService.isInCache(getCurrentFile());
				if (deleteItem.isVisible() != mustShowDeleteItem) {
					deleteItem.setVisible(mustShowDeleteItem);
					sendNotification = true;
				}
			}
		} else {
			// Hide all menu items
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				sendNotification = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				sendNotification = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				sendNotification = true;
			}
		}
		
		if (sendNotification) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Zeroes the bar if present and resets the time text in every case.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Stores the shown index under Track, which onCreate reads back when the activity is
	 * recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	/**
	 * Shows a position label: value is the 0-based index and value2 the playlist. Example: index 2
	 * in a 10-item playlist passes 3 and 10 to the x_of_y string. An index of -1 or no playlist
	 * hides the view.
	 */
	private void setVisible(final int viewId, final int value, final Playlist value2) {
		final TextView v = (TextView)findViewById(viewId);
		if (v != null) {
			if (value == -1 || value2 == null) {
				v.setVisibility(View.GONE);
			} else {
				final String p = getString(R.string.x_of_y, value + 1, value2.size());
				v.setText(p);
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Shows the text when non-empty and hides the view otherwise, so an empty date takes no space.
	 */
	private void setVisible(final int viewId, final String value) {
		final TextView v = (TextView)findViewById(viewId);
		if (v != null) {
			if (value == null || value.length() <= 0) {
				v.setVisibility(View.GONE);
			} else {
				v.setText(value);
				v.setVisibility(View.VISIBLE);
			}
		}
	}

    
	/**
	 * Handles a new launch while this activity already exists. The stored intent is replaced so
	 * later getIntent calls see it; the manager's playlist replaces the current one only when it
	 * exists, and a TRACK_INDEX of -1 leaves the shown track alone.
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);
	
			final Playlist newPlaylist = Podcast38302_PlaylistManager.getPlaylist(); 
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			final int index = newIntent.getIntExtra("TRACK_INDEX", -1);
	
			if (index != -1) {
				showTrack(index);
			}			
		}
	}
    
	/**
	 * Loads the banner again once the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}




    
// Receivers
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/*
		 * Receives progress, cancel and error notifications from the file downloader and
		 * updates the user interface if they are for the current track.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every branch acts only when the broadcast's FROM_URI equals the shown file, so
			// downloads of other episodes leave this screen untouched.
			final String action = intent.getAction();
			
			if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					long fileSize = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.TOTAL_BYTES", 0);
					// With a known total the text shows bytes done and total, and both are
					// converted by the same toKilobytes call for the bar, keeping their ratio;
					// with a total of 0 only the bytes so far are shown and the bar is not
					// touched.
					if (totalSize > 0) {					
						showStatusMessage(FormatUtils.formatProgress(context, fileSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadProgress(FormatUtils.toKilobytes(fileSize), FormatUtils.toKilobytes(totalSize));
					} else {
						showStatusMessage(FormatUtils.formatBytes(context, fileSize, context.getString(R.string.downloading_x_bytesize)));
					}
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
					// A non-empty ERROR_MESSAGE is shown inside the error_message text; otherwise
					// the generic ERROR label appears.
					final String errMsg = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
					if (errMsg != null && errMsg.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errMsg));
					} else {
						showCacheState(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					refreshMenuItems();
				}
			}
		}
	}

    /**
     * Reacts to cache service broadcasts. Apart from LOADED, which is keyed by cache file name,
     * each branch acts only when the file extra equals the shown track's URI; STATUS_CHANGE
     * carries it as FILE, the others as FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/*
		 * Receives notifications from the cache service and updates the
		 * user interface if they are for the current track.
		 */
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
				// Only loads of the two cache files this screen uses refresh the menu.
				if (filename != null && 
					(filename.equals("audio_cache.dat") || 
					 filename.equals("Podcast38302_cache.dat")))
				{
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					// A finished download, or one found already cached, hides the bar, updates the
					// menu and label, and records DOWNLOADED in the cache, with the playback
					// position when the service is on this track.
					hideDownloadProgress();
					refreshMenuItems();
					showCacheState(CacheItem.CacheStatus.DOWNLOADED);
					updateCacheStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					// The deleted message stays for 4500 ms; then the label is recomputed as
					// PLAYING or PAUSED if the service reports so, otherwise the cache's status
					// for the file. With neither service bound by then, the deleted text remains.
					showStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// Show the regular status again after a delay
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CacheItem.CacheStatus newStatus;
								if (audioService != null) {
									if (audioService.isPlaying()) {
										newStatus = CacheItem.CacheStatus.PLAYING;
										showCacheState(newStatus);
									} else if (audioService.isPaused()) {
										newStatus = CacheItem.CacheStatus.PAUSED;
										showCacheState(newStatus);
									} else {
										if (audioCacheService != null) {
											newStatus = audioCacheService.getStatus(getCurrentFile());
											showCacheState(newStatus);
										}
									}
								} else {
									if (audioCacheService != null) {
										newStatus = audioCacheService.getStatus(getCurrentFile());
										showCacheState(newStatus);
									}
								}
								refreshMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast38302_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheStatus.CANCELLED);
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					final String errMsg = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
					if (errMsg != null && errMsg.length() > 0) {
						showStatusMessage(context.getString(R.string.error_message, errMsg));
					} else {
						showCacheState(CacheItem.CacheStatus.ERROR);
					}
					refreshMenuItems();
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
					final String status = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be the name of a CacheStatus constant, since
						// valueOf throws IllegalArgumentException for any other string.
						final CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(status);
						showCacheState(newStatus);
						refreshMenuItems();
					}
				}
			}
		}
    }

	/**
	 * Reacts to playback service broadcasts for state, position, track and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action)) {
				// Get the new state
				final String newState = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
				
				// A state change counts as this screen's only when it comes from player type 2,
				// the playlist's current index is the shown track, and the broadcast item matches
				// the playlist's current item. Anything else resets the screen to a stopped look.
				final int type = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
				final AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev295341.app1010503.extra.CURRENT_ITEM");
				boolean matchesCurrentItem = false;
				if (type == 2 && playlist != null && item != null) {
					matchesCurrentItem = (playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem()));
				}
				
				if (matchesCurrentItem) {
					handlePlaybackState(AudioService.PlaybackState.valueOf(newState));
					// Make sure options menu is displayed correctly
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
						refreshGotoItem();
					}
				} else {
					// Not our playlist, UI must be set to stopped state
					resetSeekBar();
					updatePlayPauseButtons(false);
					startProgressUpdates();
				}
			} else if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are matched by the FILE extra against the shown URI; the
				// position goes to the seek bar, the time text and the cache's saved progress.
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
				if (isCurrentFile(filename)) {
					int pos = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(FormatUtils.formatTime(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.updateProgress(filename, pos);
					}
				}
			} else if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not displayed on this screen
			} else if ("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only while the service holds this playlist,
				// so another podcast's track changes do not move this screen.
				int index = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", -1);
				// Follow the service to the new track
				if (index != trackIndex && isPlaylistLoaded()) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)) {
				// The error label is shown only while bound; no file extra is read, so any
				// playback error marks this screen.
				if (audioService != null) {
					showCacheState(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
}
