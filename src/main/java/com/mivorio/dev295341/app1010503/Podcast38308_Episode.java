/*
 * Shows one podcast episode from a playlist and drives its playback and download. onStart takes
 * the playlist from Podcast38308_PlaylistManager, loads the track into the views, binds
 * AudioService and AudioCacheService, and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers. Service broadcasts are matched
 * to the shown track by file URI or track index, then mapped onto the play and pause buttons,
 * SeekBar, time texts, status text and menu items. Menu actions call a bound service directly, or
 * send an equivalent intent through startService when it is not bound.
 */
package com.mivorio.dev295341.app1010503;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.mivorio.dev295341.app1010503.AudioService.PlaybackState;
import com.mivorio.dev295341.app1010503.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single podcast episode. Playback is controlled through
 * the bound AudioService, downloads through the bound AudioCacheService.
 */
public class Podcast38308_Episode extends MivorioActivity {

	/** Enables the download options of the menus. */
	private static boolean storageEnabled = true;
	/** Indicates whether or not the sharing menu option is active. */
	private boolean shareEnabled = true;

	/** Id of this podcast, resolved from its class name; used in analytics labels. */
	int analyticsId = -1;
	/** The track shown by this activity (-1 for none). */
	private int trackIndex = -1;
	/** The default play mode, read from the podcast preferences. */
	private PlayMode playerType = PlayMode.STREAM;
	/** Used to delay the status reset after a deletion. */
	private final Handler handler = new Handler();

	/** The broadcast receiver for AudioService events. */
	private AudioServiceReceiver audioServiceReceiver;
	/** The broadcast receiver for AudioCacheService events. */
	private AudioCacheServiceReceiver audioCacheReceiver;
	/** The broadcast receiver for file downloader events. */
	private FileDownloaderReceiver fileDownloaderReceiver;

	/** Registers the local broadcast receivers. */
	private LocalBroadcastManager localBroadcastManager;
	/** Current playlist, provided by the playlist manager. */
	private Playlist playlist;

	/* Seekbar and related UI elements. */
	/** Time text display for the current playback position. */
	private TextView timeCurrentView;
	/** Time text display for the total track time. */
	private TextView timeTotalView;

	/** SeekBar associated with the controller. */
	private SeekBar seekBar;

	/** Progress bar used when downloading. */
	private ProgressBar downloadProgress;

	/** Drives the "blinking" artifact on the current time text display. */
	private boolean blinkVisible;
	/** Drives the "blinking" artifact on the current time text display. */
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
		// Each run toggles the current-time text. blinkVisible holds the visibility to apply on
		// this tick, so the text alternates shown and hidden from one tick to the next.
		@Override
		public void run() {
			// timeCurrentView is looked up lazily in setCurrentTimeText, so it can still be null
			// before any time text has been set.
			if (timeCurrentView != null) {
				timeCurrentView
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/* Controller status below the SeekBar. */
	private TextView statusTextView;

	/** Base color used for the controls background. */
	private int toolbarColor;
	/** Tint color used with SeekBar and other components. */
	private int tintColor = 0xdfffffff;

	/**
	 * Static, so every instance of this screen shares one checker. isParentReachable queries it
	 * with the key "material".
	 */
	private static ParentChecker parentNavHelper = new ParentChecker();

	/** Container view for the play and pause buttons. */
	private View buttonsView;
	/** Play button view. */
	private ImageButton playButton;
	/** Pause button view. */
	private ImageButton pauseButton;

	/** The current playback service. */
	private AudioService audioService;
	/** The current cache service. */
	private AudioCacheService audioCacheService;

	/** Indicates AudioService connection has already been made. */
	private boolean audioServiceBound;
	/** Indicates AudioService binding is in process. */
	private boolean audioServiceBinding;

	/** Indicates AudioCacheService connection has already been made. */
	private boolean audioCacheBound;
	/** Indicates AudioCacheService binding is in process. */
	private boolean audioCacheBinding;

	// Menu items are kept in order to be able to show/hide them
	/** The go to current track menu item. */
	private MenuItem gotoCurrentTrackItem;
	/** The download menu item. */
	private MenuItem downloadItem;
	/** The cancel download menu item. */
	private MenuItem cancelDownloadItem;
	/** The delete menu item. */
	private MenuItem deleteItem;

	/** The Activity title to be used when sending analytics information. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38308_activity_title);
	}

	/** The Activity type to be used when sending analytics information. */
	@Override
	protected String getActivityTypeForAnalytics() {
		// This fixed string is also the category passed to Analytics.logEvent by the play actions.
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavHelper.isReachable(this, "material");
	}

	/** Starts the play operation. */
	private PlayClickListener playListener = new PlayClickListener();

	/** Pauses the play operation. */
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Implements a broadcast receiver to handle AudioService events when the
	 * Activity is in the foreground.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Dispatches on the intent action. State and position updates only change the UI when they
		 * concern the track this screen shows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// STATE_CHANGED carries the state name, the player type the service was given, and the
			// item it is playing.
			if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
				// A missing player type reads as 0, so such a broadcast never counts as this
				// track.
				final int playerType = intent.getIntExtra(
						"com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent
						.getParcelableExtra("com.mivorio.dev295341.app1010503.extra.CURRENT_ITEM");

				boolean isCurrentTrack = false;
				// The event belongs to this screen only when three things hold: the service runs
				// with player type 2 (the type this activity sets), the playlist's current index
				// is the shown trackIndex, and the broadcast item equals the playlist's current
				// item.
				if (playerType == 2
						&& playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex) {
					isCurrentTrack = currentItem.equals(playlist
							.getCurrentItem());
				}

				if (isCurrentTrack) {
					// The STATE extra must be the name of a PlaybackState constant. Enum.valueOf
					// throws on any other name, and on null.
					final PlaybackState playbackState = PlaybackState
							.valueOf(state);
					// Update the media controller image
					boolean userInitiatedPlay = playbackState == PlaybackState.Playing;
					// Playing shows the pause button. Every other state shows the play button.
					updateControls(userInitiatedPlay);

					if (playbackState == PlaybackState.Playing) {

						// updateSeekBar resyncs position and duration from the service and starts
						// the one-second progress updater while playing.
						updateSeekBar();
						stopBlink();
						// A known cache status such as DOWNLOADED wins over the generic PLAYING
						// label. resolveCacheStatus falls back to PLAYING only when the cache
						// reports NONE or is unbound.
						setStatusText(resolveCacheStatus(getCurrentFile(),
								CacheStatus.PLAYING));

					} else if (playbackState == PlaybackState.Paused) {

						// A paused track blinks its current time until a later state stops the
						// blink.
						startBlink();
						setStatusText(CacheStatus.PAUSED);

					} else if (playbackState == PlaybackState.Stopped) {

						// Stopped puts the SeekBar back to 0 and the time text to "0:00" before
						// the status is shown.
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(),
								CacheStatus.STOPPED));

					} else if (playbackState == PlaybackState.Preparing) {
						stopBlink();
						AudioItem currentTrack = playlist
								.getItem(trackIndex);
						// The buffering message appears only for a remote item that is not already
						// cached. Local or cached items leave the status unchanged while
						// preparing.
						if (currentTrack != null
								&& currentTrack.isRemote()
								&& (audioCacheService == null || !audioCacheService
										.isInCache(currentTrack.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}

					// The service may have moved the playlist's current index, so the
					// goto-current-track item is rechecked each time playback starts.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoMenuItem();
					}

				} else {

					// The state belongs to another track or playlist, so this screen shows an idle
					// state: zero progress, play button, no blink.
					resetProgress();
					updateControls(false);
					stopBlink();
				}

			} else if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action)) {

				// Position updates are matched by file URI rather than by index, so they apply
				// only when the playing file is the shown one.
				final String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
				if (isCurrentFile(filename)) {
					final int position = intent.getIntExtra(
							"com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
					// getSeekBar finds and stores the SeekBar when needed, so the field is
					// non-null inside this block.
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					}
					if (audioCacheService != null) {
						// Storing the position in the cache lets restoreProgress and updateSeekBar
						// show it again when this track is not playing.
						audioCacheService.updateProgress(filename, position);
					}
				}

			} else if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

			} else if ("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to its new track only while the service plays
				// this activity's playlist. An equal index is skipped so the same track is not
				// reloaded.
				int index = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isCurrentPlaylistActive()) {
					loadTrack(index);
				}

			} else if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)) {

				// Errors are not matched to a track. Any service error shows the ERROR label while
				// the service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}

			}
		}

	};

	/** Responds to the play button click. */
	private final class PlayClickListener implements View.OnClickListener {
		/**
		 * A plain click uses playerType, the default mode read from the preferences in onStart,
		 * and then logs a Play event.
		 */
		@Override
		public void onClick(View view) {
			playSelected(playerType);

			// The return value of getActivityTitleForAnalytics is not used. The event is logged
			// with fixed category, action and label.
			getActivityTitleForAnalytics();Analytics.logEvent("Podcast Episode", "Play",
					"Podcast38308");
		}
	};

	/** Responds to the pause button click. */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// pausePlayback checks on its own that the service is on this track, so this click
			// does nothing otherwise.
			pausePlayback();
		}
	};

	/**
	 * Provides access to the AudioService so that Activity can interact with
	 * the playback service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is taken from the ServiceBinder's serviceReference. If that yields null,
			// the connection is ignored and audioServiceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}

			// audioServiceBinding is not cleared here. onStop clears both flags together.
			audioServiceBound = true;
			updateSeekBar();

			// With a playlist from the playlist manager, it is reconciled with whatever playlist
			// the service already holds.
			if (playlist != null) {

				// Get the AudioService playlist, if any
				Playlist existingPlaylist = audioService.getPlaylist();

				// Three outcomes are possible. An equal playlist is replaced by the service's
				// instance, so the current index and playbackState come from the service. A
				// different playlist that is preparing, playing or paused is left alone. Any other
				// case hands this playlist to the service.
				if (existingPlaylist != null && existingPlaylist.size() != 0) {
					if (playlist.equals(existingPlaylist)) {

						// The service holds the same playlist; use its copy
						playlist = existingPlaylist;

					} else if (existingPlaylist.playbackState == PlaybackState.Preparing
							|| existingPlaylist.playbackState == PlaybackState.Playing
							|| existingPlaylist.playbackState == PlaybackState.Paused) {

						// Another playlist is active in the service; leave it

					} else {

						// Player type 2 marks the playlist as set by this kind of screen. The
						// STATE_CHANGED handling and the no-playlist branch below both test for
						// it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

				} else {
					// The AudioService has no playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
				// goto-current-track item against the service's playlist.
				supportInvalidateOptionsMenu();

				// When the service is paused on exactly this item, blinking starts so the screen
				// matches what a Paused broadcast would show.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == PlaybackState.Paused) {
					// Blink the current time while this track is paused
					final AudioItem selected = playlist.getCurrentItem();
					if (selected != null
							&& selected.equals(audioService.getCurrentItem())) {
						startBlink();
					}
				}

			} else {
				/*
				 * No playlist from the playlist manager; take over the
				 * service's playlist if it belongs to this activity.
				 */

				Playlist existingPlaylist = audioService.getPlaylist();
				// Without a playlist from the playlist manager, the service's playlist is taken
				// over only if it is non-empty, was set with player type 2, and its owner is this
				// class. Ownership is an exact class-name match or a class name that contains
				// activityName.
				if (existingPlaylist != null && existingPlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					// The owner test accepts either an exact class-name match or a class name that
					// contains the playlist's activityName.
					String className = Podcast38308_Episode.this.getClass().getName();
					if (className.equals(existingPlaylist.activityClassName)
							|| className
									.contains(existingPlaylist.activityName)) {
						// The adopted playlist is shown at its current index. loadTrack then sets
						// trackIndex to that index.
						playlist = existingPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After an unexpected disconnect the service reference is dropped, so later calls take
			// their unbound paths until the next bind.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Provides access to the AudioCacheService so that Activity can access the
	 * local cache.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// audioCacheBound is set even when the reference yields null. Every use below is
			// guarded by the null check.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceReference.get();
			audioCacheBound = true;

			if (audioCacheService != null) {
				// Selects the shared cache file and merges this podcast's own cache file into it.
				// onStart repeats the same pair when the service is already bound.
				audioCacheService.setCurrentFile("audio_cache.dat");

				audioCacheService.mergeFile("Podcast38308_cache.dat");

				// Cache status and saved progress can only be shown once a playlist gives the
				// shown item its URI.
				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null) {
						updateCacheStatus(currentTrack.uri);

						/*
						 * The saved progress is only restored when the service
						 * is not already playing this track of this playlist.
						 */
						boolean progressAlreadyRestored = false;
						if (audioService != null) {
							if (playlist.equals(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex) {
								// When the service is already on this track, the SeekBar shows the
								// live position, so the saved progress is not applied on top of
								// it.
								progressAlreadyRestored = true;
							}
						}

						if (!progressAlreadyRestored) {
							restoreProgress(currentTrack.uri);
						}
					}
					// Download, cancel and delete visibility depend on cache status, which is only
					// available now that the cache is bound.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so the menu and status code take their unbound paths.
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/** Handles AudioCacheService events. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// LOADED reports a cache file being read. Only the two files this screen selected
			// trigger a menu refresh.
			if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast38308_cache.dat")) {
						// Update the relative items on the menu
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				// Cache broadcasts name the file in FROM_URI. It is compared with the shown item's
				// URI.
				final String filename = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {

				// A finished download and a file that was already cached are handled alike: the
				// progress bar is hidden, the menu refreshed, and DOWNLOADED shown.
				final String filename = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheStatus.DOWNLOADED);

						// The DOWNLOADED status is also written back to the cache, together with
						// the playback position when the service is playing this track.
						if (filename != null && audioCacheService != null
								&& playlist != null) {

							/*
							 * The download is completed, so update the cache
							 * status, together with the playback position if
							 * the service provides one.
							 */
							int position = -1;
							// isCurrentTrackActive only returns true with a non-null audioService,
							// so the call that follows cannot hit a null service.
							if (isCurrentTrackActive()) {
								position = audioService.getCurrentPosition();
							}

							// -1 means the service is not on this track, so only the status is
							// stored and the saved position is left unchanged.
							if (position != -1) {
								audioCacheService.updateProgressAndStatus(
										filename, position,
										CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(filename,
										CacheStatus.DOWNLOADED);
							}
						}
					}
				}

			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action)) {

				// On deletion, the deleted message replaces the status at once and a toast is
				// shown.
				final String filename = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						// Show the status for a short time period and then
						// revert back to the file status
						if (handler != null) {
							// After 4500 ms the status reverts. PLAYING is shown if the service is
							// playing, PAUSED if it is paused, and otherwise the cache status.
							// With neither service bound the message stays.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService
													.getStatus(getCurrentFile()));
										}
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService
												.getStatus(getCurrentFile()));
									}

									// The menu refresh is also delayed, so the delete item hides
									// together with the status change.
									updateMenuItems();

								}
							}, 4500);
						}

						// The toast appears immediately, while the status reset waits for the
						// delayed runnable.
						Toast.makeText(
								Podcast38308_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}

			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) {

				// A cancelled cached download shows CANCELLED and rechecks which download items
				// apply.
				final String filename = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						setStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}

			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)) {

				// A non-empty ERROR_MESSAGE is placed into the error_message string. Otherwise the
				// generic ERROR label is shown.
				final String filename = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						final String message = intent
								.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, message));
						} else {
							setStatusText(CacheStatus.ERROR);
						}

						updateMenuItems();
					}
				}

			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				// STATUS_CHANGE names its file in the FILE extra, not FROM_URI. Its STATUS extra
				// must be a CacheStatus constant name, or valueOf throws.
				final String filename = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						final String status = intent
								.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATUS");
						if (status != null) {
							CacheStatus cacheStatus = CacheStatus
									.valueOf(status);
							setStatusText(cacheStatus);
							// Update the relative items on the menu
							updateMenuItems();
						}
					}
				}
			}
		}

	}

	/** Handles file downloader events. */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles byte-level download events from the file downloader for the shown file only.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// PROGRESS carries bytes received so far and the total size. A total of 0 means the
			// size is unknown.
			if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String filename = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						long progress = intent.getLongExtra(
								"com.mivorio.dev295341.app1010503.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra(
								"com.mivorio.dev295341.app1010503.extra.TOTAL_BYTES", 0);

						// With a known total, the status shows "x of y" and the progress bar is
						// used. With an unknown total, only the received byte count is shown and
						// the bar is left unchanged.
						if (max > 0) {
							setStatusMessage(FormatUtils
									.formatProgress(
											context,
											progress,
											max,
											context.getString(R.string.downloading_x_of_y_bytesize)));

							// Scale the byte counts to fit the progress bar
							int progressInt = FormatUtils.toKilobytes(progress);
							// setMax runs before setProgress because ProgressBar clamps progress
							// to its current max. A stale smaller max would otherwise cut the
							// value.
							int maxInt = FormatUtils.toKilobytes(max);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(maxInt);
								downloadProgress.setProgress(progressInt);
								downloadProgress
										.setVisibility(progressInt < maxInt ? View.VISIBLE
												: View.GONE);
							}
						} else {
							setStatusMessage(FormatUtils
									.formatBytes(
											context,
											progress,
											context.getString(R.string.downloading_x_bytesize)));
						}

						// Update the relative items on the menu
						updateMenuItems();
					}
				}

			} else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED".equals(action)) {

				// A downloader cancel clears the progress bar, unlike the cache-service cancel,
				// which leaves it.
				String filename = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						setStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}

			} else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR".equals(action)) {

				// Same message handling as cache errors, but the progress bar is also hidden.
				String filename = intent
						.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						String message = intent
								.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");

						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, message));
						} else {
							setStatusText(CacheStatus.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass sets the content view through the setContentView hook, so the views below
		// can be found right after this call.
		super.onCreate(savedInstanceState);

		// The same manager instance registers the receivers in onStart and unregisters them in
		// onStop.
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Podcast38308_activity_title);

		// Inflate the episode controls into the stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by episode_controls. With NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons get their click listeners once and are registered for the
		// context menu, so a long press opens the episode actions.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);

			// Register for context menu
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);

			// Register for context menu
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// Register for context menu
			registerForContextMenu(buttonsView);
		}

		// Resolved once from the podcast's class name. loadTrack uses it to build the analytics
		// category for each shown track.
		if (analyticsId == -1) {
			analyticsId = TitleResolver.getIndex(this,
					"com.mivorio.dev295341.app1010503.Podcast38308");
		}

		// Restore the saved track index
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when "Track" is absent. The saved value is otherwise the one
			// onSaveInstanceState stored.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38308_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// The banner goes into contentAdLayout. onDelayedAdLoad loads it into the same layout
		// again.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(Podcast38308_Episode.this, adLayout);

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initial coloration
		applyTint(Color.WHITE);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the one in onStart, see the new
		// TRACK_INDEX. An index of -1 keeps the current track.
		if (intent != null) {
			setIntent(intent);

			Playlist loadedPlaylist = Podcast38308_PlaylistManager
					.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The same menu is built for a long press on the play button, the pause button and the
		// buttons container.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without the cache service only the header title appears and no actions are offered.
		if (audioCacheService == null) {
			return;
		}

		if (playlist == null) {
			return;
		}

		// The first branch covers remote items not yet cached. The else branch covers local or
		// already cached items.
		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem != null && currentItem.isRemote()
				&& !audioCacheService.isInCache(getCurrentFile())) {
			// Download items require storageEnabled and a status other than QUEUED, DOWNLOADING,
			// DOWNLOADED or PLAYING. NONE, CANCELLED or ERROR all allow a new download.
			if (storageEnabled && isNotCached(getCurrentFile())) {
				addMenuItem(
						menu,
						11,
						R.string.audio_context_menu_download_and_play);

				addMenuItem(menu, 12,
						R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, 13,
						R.string.audio_context_menu_cancel_download);
			}

			// Suppress streaming if we're either streaming or playing from
			// cache
			CacheStatus status = getCacheStatus(getCurrentFile());
			// Stream is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			boolean show = status != CacheStatus.STREAMING
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING
					&& status != CacheStatus.PAUSED;
			if (show) {
				addMenuItem(menu, 14,
						R.string.audio_context_menu_stream);
			}

			// isCurrentTrackActive returning true guarantees audioService is non-null before
			// isPlaying is called.
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16,
						R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackActive()
					&& (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17,
						R.string.audio_context_menu_stop);
			}

		} else {
			// With no service, isCurrentTrackActive is false and the condition short-circuits, so
			// Play is added without touching audioService.
			if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					// Play
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			} else {
				// Play appears unless this track is playing. Pause appears only while this track
				// plays, and Stop while it plays or is paused.
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}

				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered only when the SeekBar has moved past the start.
		if (seekBar != null && seekBar.getProgress() > 0) {
			// Rewind option - go to the beginning
			addMenuItem(menu, 18,
					R.string.audio_context_menu_rewind);
		}

		// Delete depends only on the file being cached, whichever branch ran above.
		if (audioCacheService.isInCache(getCurrentFile())) {
			// Delete option
			addMenuItem(menu, 19,
					R.string.audio_context_menu_delete);
		}
	}

	/** Convenience method to add a context menu item only once. */
	private static void addMenuItem(ContextMenu menu, int menuItemId,
			int menuItemName) {
		// An id that is already present is skipped, so adding the same id twice leaves a single
		// item.
		if (menu.findItem(menuItemId) == null) {
			menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemName);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// Ids 11 to 19 are the ones addMenuItem used. Cases that break fall through to the Play
		// analytics event; cases that return skip it.
		Intent cacheIntent = null;

		switch (menuItem.getItemId()) {

		// Download-and-play: a PendingIntent for playing this track is built with a fresh request
		// code from RequestCodes.next, so separate requests do not share one PendingIntent.
		case 11:

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = Podcast38308
							.buildPlayIntent(this, playlist, trackIndex,
									item.title, requestCode);

					// Download, then play through the pending intent
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFile(),
								false, true, playIntent);
					} else {
						// Without a bound cache service, the same request is sent as a DOWNLOAD
						// intent with AUTOPLAY true and the play PendingIntent attached.
						cacheIntent = new Intent(
								"com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent
								.putExtra(
										"com.mivorio.dev295341.app1010503.extra.FROM_URI",
										getCurrentFile());
						cacheIntent.putExtra(
								"com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
						cacheIntent.putExtra(
								"com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT",
								playIntent);

						startService(cacheIntent);
					}
				} else {
					// With no item at trackIndex nothing is downloaded and no analytics event is
					// logged.
					return true;
				}
			} else {
				return true;
			}

			break;

		// Download only, with AUTOPLAY false. This case returns, so no Play event is logged.
		case 12:
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				cacheIntent = new Intent(
						"com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra(
						"com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
				cacheIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY",
						false);

				startService(cacheIntent);
			}

			return true;

		// Cancel works only with a bound cache service. There is no intent fallback.
		case 13:

			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;

		// Forces streaming regardless of the preferred play mode.
		case 14:
			playSelected(PlayMode.STREAM);
			break;

		// Plays using the mode read from the preferences.
		case 15:
			playSelected(playerType);
			break;

		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;

		// The STOP intent is sent only while the service plays this activity's playlist.
		case 17:
			if (isCurrentPlaylistActive()) {
				cacheIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(cacheIntent);
			}
			return true;

		// Rewind seeks the service to 0 and saves 0 for the playlist's current item, which is the
		// playing one. The SeekBar resets only when the shown track is that item.
		case 18:

			if (isCurrentPlaylistActive()) {
				audioService.seekTo(0);

				// Save the updated saved position
				if (audioCacheService != null && playlist != null) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null) {
						audioCacheService.updateProgress(item.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		// Delete goes through the bound service, or else through a DELETE intent carrying the file
		// URI.
		case 19:

			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				Intent deleteIntent = new Intent(
						"com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra(
						"com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());

				startService(deleteIntent);
			}

			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}

		// Only download-and-play with an item, stream and play reach this event.
		getActivityTitleForAnalytics();Analytics.logEvent("Podcast Episode", "Play",
				"Podcast38308");

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Find menu items to manage their states
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);

		cancelDownloadItem = menu.findItem(R.id.cancel_download);

		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled, the share item is always shown in the action bar with the share
		// icon. Otherwise it is removed from the menu.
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/*
	 * Show/hide items for dynamically relevant options.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto item shows only when the service holds this playlist and its current index is
		// set and differs from the shown track.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {

				// Show the option only for another track of the active playlist
				boolean currentPlaylist = playlist.equals(audioService
						.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				gotoCurrentTrackItem.setVisible(currentPlaylist
						&& currentTrack != -1
						&& currentTrack != trackIndex);

			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Uses the same rules as the context menu. All three cache items are hidden when storage
		// is disabled or the cache or playlist is missing.
		if (storageEnabled && audioCacheService != null && playlist != null) {
			String currentFileUri = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// needConfig is true for a remote item whose file is not yet in the cache.
			boolean needConfig = currentItem != null
					&& currentItem.isRemote()
					&& !audioCacheService.isInCache(currentFileUri);

			if (downloadItem != null) {
				boolean visible = needConfig && isNotCached(currentFileUri);
				downloadItem.setVisible(visible);
			}

			if (cancelDownloadItem != null) {
				boolean visible = needConfig
						&& isQueuedOrDownloading(currentFileUri);
				cancelDownloadItem.setVisible(visible);
			}

			if (deleteItem != null) {
				boolean visible = audioCacheService.isInCache(getCurrentFile());
				deleteItem.setVisible(visible);
			}
		} else {
			// Cache and/or storage is disabled, so disable these options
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

	/*
	 * This method retrieves control after an item is selected from the option
	 * menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent cacheIntent = null;

		switch (item.getItemId()) {

		// Plain download without autoplay, sent as an intent when the cache service is not bound.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				cacheIntent = new Intent(
						"com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra(
						"com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
				cacheIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY",
						false);

				startService(cacheIntent);
			}
			break;

		// Cancel needs the bound cache service, as in the context menu.
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;

		// Stops the service only while it plays this activity's playlist.
		case R.id.stop:
			if (isCurrentPlaylistActive()) {
				cacheIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(cacheIntent);
			}
			break;

		// Same steps as the context-menu rewind: seek to 0, save 0 for the playing item, reset the
		// bar only on that track.
		case R.id.rewind:
			if (isCurrentPlaylistActive()) {
				// Jump to the beginning
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					// Save the updated saved position
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.updateProgress(
								currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				cacheIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE",
						null, getApplicationContext(),
						AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI",
						getCurrentFile());

				startService(cacheIntent);
			}
			break;

		case R.id.share:
			// Share the track title, its details and its URL
			CharSequence title = getTitle();
			// The activity title is the shared text only when there is no playlist. A playlist
			// with no item at trackIndex leaves the content empty.
			String shareSubject = title.toString();

			String content = "";
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					String rawTitle = trackItem.title,
							author = trackItem.artist,
							subtitle = trackItem.album,
							pubDate = trackItem.date;

					// Determine which additional elements are non-empty
					boolean hasArtist = author != null && author.length() > 0,
							haSubtitle = subtitle != null
							&& subtitle.length() > 0,
							hasPubDate = pubDate != null && pubDate.length() > 0;

					// Non-empty details are joined into parentheses after the title. With title T,
					// artist A, album B, parseable date D and URI U, the text is "T (A, B, D) U".
					// With only the date it is "T (D) U".
					if (hasArtist || haSubtitle || hasPubDate) {
						// Append the details in parentheses
						rawTitle = rawTitle + " (";
						if (hasArtist) {
							rawTitle = rawTitle + author;
							if (haSubtitle) {
								rawTitle = rawTitle + ", " + subtitle;
							}
							if (hasPubDate) {
								Date streamDate = DateParser.parse(pubDate);
								if (streamDate != null) {
									rawTitle = rawTitle + ", "
											+ DateUtils.formatDateTime(this,
													streamDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haSubtitle) {
							rawTitle = rawTitle + subtitle;
							if (hasPubDate) {
								Date streamDate = DateParser.parse(pubDate);
								if (streamDate != null) {
									rawTitle = rawTitle + ", "
											+ DateUtils.formatDateTime(this,
													streamDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasPubDate) {
							// Only the date is available
							Date streamDate = DateParser.parse(pubDate);
							if (streamDate != null) {
								rawTitle = rawTitle
										+ DateUtils
												.formatDateTime(this, streamDate.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						// A pubDate that DateParser cannot parse adds nothing, so a title whose
						// only detail is such a date becomes "T () U".
						rawTitle = rawTitle + ")";
					}

					// End the title with a space to separate from the URL
					rawTitle = rawTitle + " ";

					// The item URI always ends the shared text, separated from the title by the
					// space added above.
					rawTitle = rawTitle + trackItem.uri;
					content = rawTitle;
				}
			} else {
				content = shareSubject;
			}

			// A plain-text ACTION_SEND wraps the content in the listening_to string and is started
			// directly, without a chooser.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, content));
			startActivity(sharingIntent);
			break;

		// Loads the playlist's current track into this screen, or shows a toast when there is no
		// current index or no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int track = playlist.getCurrentIndex();
				if (track != -1) {
					loadTrack(track);
					return true;
				} else {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.preferences:
			// Opens the podcast preferences. onStart re-reads the play mode when this screen
			// returns.
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
		// Download, cancel, stop, rewind, delete and share break out of the switch to report the
		// item as handled.
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// onCreate reads this value back under the same key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		// Order matters here: playlist and track first, then the play mode, then both binds, the
		// receivers, and finally the SeekBar sync.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast38308_PlaylistManager.getCurrentPlaylist();
		}

		// Load the saved track, or else the one named by the intent
		if (playlist != null) {
			// trackIndex -1 means nothing was restored, so the intent's TRACK_INDEX is used.
			// Otherwise the restored track is reloaded to refresh its views and status.
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			} else {
				loadTrack(trackIndex);
			}
		}

		// Read on every start, so a mode changed in the preferences applies after returning to
		// this screen.
		playerType = PodcastPreferences
				.getDefaultPlayMode(this);

		// The binding flag stops a second bindService call while a bind is still pending. onStop
		// clears both flags.
		if (!audioServiceBound && !audioServiceBinding) {

			this.audioServiceBinding = true;

			Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE",
					2);

			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);

		}

		if (!audioCacheBound && !audioCacheBinding) {

			audioCacheBinding = true;

			Intent cacheIntent = new Intent(
					"com.mivorio.dev295341.app1010503.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			// The cache service is started as well as bound, so it keeps running after this screen
			// unbinds in onStop. BIND_IMPORTANT raises its priority while bound.
			startService(cacheIntent);

			bindService(cacheIntent, audioCacheConnection, BIND_AUTO_CREATE
					| BIND_IMPORTANT);

		} else if (audioCacheBound && audioCacheService != null) {

			// A connection that is already in place gets the same cache file selection and merge
			// that onServiceConnected performs.
			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.mergeFile("Podcast38308_cache.dat");
		}
		/*
		 * Register broadcast receivers (needed to get broadcast events in
		 * foreground)
		 */
		if (audioServiceReceiver == null) {
			// Receivers are created only when their field is null. onStop unregisters them and
			// nulls the fields, so each start registers a fresh set.
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioCacheReceiver, intentFilter);
			}
		}

		// audioService is normally still null here, so this only finds the SeekBar.
		// onServiceConnected repeats the update once the service is bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved while the service reference is still held. It is cleared only
		// afterwards.
		AudioCacheService.saveCache(this, audioCacheService);

		// A pending bind is unbound as well, since bindService has already registered the
		// connection.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;

		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so these views are looked up again after the next start.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int tintColor) {
		// -1 means no swatch color. Otherwise the controls and the episode header take the toolbar
		// color.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// The tint is applied even without a swatch color.
		applyTint(tintColor);
	}

	/**
	 * Applies the tint color to the controls. Without a given color (-1) the
	 * color is taken from the toolbar theme.
	 */
	private void applyTint(int defaultTintColor) {
		// A requested WHITE is replaced by the text color of the toolbar theme when that attribute
		// resolves. If it does not resolve, tintColor keeps its previous value.
		if (defaultTintColor == Color.WHITE) {
			int styleId = ThemeAttributes.getResourceId(this,
					R.attr.toolbar_theme);
			if (styleId != 0) {
				tintColor = ThemeAttributes.getTextColor(ThemeAttributes
						.createThemedContext(this, styleId));
			}
		} else {
			tintColor = defaultTintColor;
		}

		// Play button
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN paints the icon shape in the tint while keeping its transparency.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// Current time below SeekBar
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(tintColor);
		}
		TextView currentTextText = (TextView) findViewById(R.id.status_text);
		if (currentTextText != null) {
			currentTextText.setTextColor(tintColor);
		}

		// Total time below SeekBar
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(tintColor);
		}

		// Episode details
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * Indicates whether the file can still be downloaded (false if the cache
	 * service is not bound).
	 */
	private boolean isNotCached(String fileUri) {
		// Returns false while the cache is unbound, which hides the download options.
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(fileUri);

		return status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}

	/** Indicates if the file is queued or downloading. */
	private boolean isQueuedOrDownloading(String fileUri) {
		// Both QUEUED and DOWNLOADING count, so a queued file already offers a cancel in the
		// context menu.
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(fileUri);
		return status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING;
	}

	/** Tests if the service is on this activity's track of its playlist. */
	private boolean isCurrentTrackActive() {
		// A true result guarantees audioService is non-null, and callers rely on that before
		// calling service methods.
		return audioService != null
				&& playlist != null 
				&& playlist
						.equals(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/** Find out whether or not the playlist is being used by the service. */
	private boolean isCurrentPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist.equals(audioService.getPlaylist());
	}

	/** Tests whether the given file is the file of the shown track. */
	private boolean isCurrentFile(String fileUri) {
		// Null or empty URIs never match, even when no track is shown.
		return fileUri != null && fileUri.length() > 0
				&& fileUri.equals(getCurrentFile());
	}

	/** Pause playback. */
	private void pausePlayback() {
		// Only pause when the service is playing this track
		if (audioService == null || playlist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (!playlist.equals(servicePlaylist)
				|| audioService.currentTrackIndex != trackIndex) {
			return;
		}

		// Set the status
		if (audioCacheService != null) {
			// The PAUSED status is written to the cache before the pause intent goes out.
			audioCacheService.setStatus(getCurrentFile(),
					CacheStatus.PAUSED);
		}

		// Pausing goes through a service intent even though the service is bound.
		Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PAUSE",
				null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/** Start playback using the selected mode. */
	private void playSelected(PlayMode mode) {
		// Nothing happens without a playlist or when trackIndex is not a valid index in it.
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Hand this activity's playlist to the service
		if (audioService != null) {
			// Unlike onServiceConnected, this replaces any playlist the service holds, even one
			// that is playing.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		final AudioItem selected = playlist.getItem(trackIndex);
		if (selected != null) {
			// Local files and assets always play directly through the service. On-demand
			// items depend on the cache and the play mode.
			if (selected.isLocalFile() || selected.isAsset()) {
				// Local files and assets play right away. SEEK_TO is the SeekBar position, so
				// playback resumes where the bar shows, and that position is saved to the cache.
				Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE",
						2);
				final int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
				if (audioCacheService != null) {
					audioCacheService.updateProgress(selected.uri, seekTo);
				}

				setStatusText(CacheStatus.PLAYING);

				startAudioService(intent);

				return;
			} else if (!selected.isLiveStream() && selected.isRemote()) {
				// Without the cache service, remote items are not played at all.
				if (audioCacheService == null) {
					// The cache can't be accessed - notify the user
					Toast.makeText(this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				} else {
					// A cached file plays at once. The status shows STREAMING only if the service
					// is already streaming this file, and PLAYING otherwise.
					if (audioCacheService.isInCache(selected.uri)) {
						Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE",
								2);
						final int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
						audioCacheService.updateProgress(selected.uri, seekTo);

						CacheStatus status = audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming() ? CacheStatus.STREAMING
								: CacheStatus.PLAYING;
						setStatusText(status);
						startAudioService(intent);
						return;
					}

					// In stream mode the remote URI is played. The status shows PLAYING only if
					// the service is already playing a local file for this track.
					if (mode == PlayMode.STREAM) {

						Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE",
								2);
						final int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
						audioCacheService.updateProgress(selected.uri, seekTo);

						CacheStatus status = audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isPlayingLocalFile() ? CacheStatus.PLAYING
								: CacheStatus.STREAMING;
						setStatusText(status);

						startAudioService(intent);

						return;

					}

					// Download mode: start the download with autoplay
					if (isNotCached(selected.uri)) {

						// In download mode, the SeekBar position is saved first so the later
						// playback can start there. A file already queued, downloading, downloaded
						// or playing gets no action.
						String fileUrl = selected.uri;
						if (fileUrl != null && fileUrl.length() > 0) {

							// Without external storage no download starts, and a toast says so.
							if (StorageUtils.isExternalStorageAvailable()) {

								audioCacheService.updateProgress(
										selected.uri,
										getSeekPosition());

								boolean succeeded = audioCacheService
										.downloadFile(
												fileUrl,
												true);
								if (!succeeded) {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}

							} else {
								Toast.makeText(
										this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}

							return;
						}

						return;
					}

					return;
				}
			}
		}

	}

	/**
	 * Starts the AudioService with the given intent and binds to it if not
	 * already bound.
	 */
	private void startAudioService(Intent intent) {
		// Starts the service, then binds if needed. When already bound, onServiceConnected will
		// not fire, so the SeekBar is synced directly.
		startService(intent);
		if (!audioServiceBound) {
			// Set binding flag
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Returns the cache status of the file, or the alternative if the cache
	 * service is not bound or has no status for it.
	 */
	private CacheStatus resolveCacheStatus(String fileUri,
			CacheStatus alternative) {
		// For example, a cached status of DOWNLOADED is returned as it is, while NONE or an
		// unbound cache returns the alternative.
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(fileUri);
		}
		return cacheStatus != CacheStatus.NONE ? cacheStatus : alternative;
	}

	/**
	 * Retrieves the cache status without having to worry if the service is
	 * bound.
	 */
	private CacheStatus getCacheStatus(String fileUri) {
		// NONE stands for an unbound cache, so callers need no null checks of their own.
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileUri);
		} else {
			return CacheStatus.NONE;
		}
	}

	/** Shows the cache status of the given file. */
	private void updateCacheStatus(String fileUri) {
		// With the cache unbound, the status text is left as it is.
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(fileUri));
		}
	}

	/** Retrieves the SeekBar position (or zero if none). */
	private int getSeekPosition() {
		// The SeekBar works in milliseconds, since loadTrack sets its max to the duration in
		// seconds times 1000.
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/** Restores the saved progress of the file from the cache service. */
	private void restoreProgress(String fileUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUri);
			// Only a positive saved position is applied. With 0 the SeekBar keeps whatever it
			// already shows.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(FormatUtils.formatTime(progress));
				}
			}
		}
	}

	/** Loads the specified track into the UI. */
	private void loadTrack(int index) {
		// Does nothing without a playlist or an item at the index. trackIndex changes only when
		// the item exists.
		if (playlist != null) {

			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				final String title = item.title;
				final String description = item.description;
				String pubDateStr = item.date;
				if (pubDateStr != null && pubDateStr.length() > 0) {

					Date date = DateParser.parse(pubDateStr);
					final Date now = new Date();
					if (date != null) {
						// Parsed dates become a relative, abbreviated span from now at minute
						// resolution. Unparseable dates keep their raw text.
						pubDateStr = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					}

				} else {
					pubDateStr = "";
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				// Show "x of y" for the track position
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// For the third track of ten, trackIndex 2 gives the arguments 3 and 10.
					String trackDetails = getString(R.string.x_of_y,
							trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackDetails);
						trackText.setVisibility(View.VISIBLE);
					}

				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (pubDateStr != null && pubDateStr.length() > 0) {
					if (dateText != null) {
						dateText.setText(pubDateStr);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				// A null description shows the no_description string. An empty one is shown as it
				// is.
				String testText = description;
				if (testText == null) {
					testText = getString(R.string.no_description);
				}
				if (descriptionText != null) {
					descriptionText.setText(testText);
				}
				// artistText is empty, so the artist heading, line and text are hidden for every
				// track.
				final String artistText = "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if (artistText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText("");
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// The progress bar is hidden unless this file is downloading, so a running
				// download keeps its bar across track loads.
				updateCacheStatus(item.uri);
				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreProgress(item.uri);

				// Use the duration of the item until the service reports one
				if (item.duration > 0) {
					setTotalTimeText(FormatUtils
							.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoMenuItem();
				updateMenuItems();

				// The pause button shows whenever the service is playing, whichever track it
				// plays. Paused only blinks when the service is on this track.
				if (audioService != null) {
					updateControls(audioService.isPlaying());

					// Get state and set the media controller and image
					PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(),
								CacheStatus.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						if (isCurrentTrackActive()) {
							startBlink();
							setStatusText(CacheStatus.PAUSED);
						} else {
							stopBlink();
						}
					} else if (playbackState == PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(),
								CacheStatus.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						stopBlink();

						AudioItem currentTrack = playlist
								.getItem(trackIndex);
						if (currentTrack != null
								&& currentTrack.isRemote()
								&& (audioCacheService == null || !audioCacheService
										.isInCache(currentTrack.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				// Each load logs "Show Track" with the category "Podcast (<title>)", where the
				// title is resolved from analyticsId. Reloads in onStart log again.
				getActivityTitleForAnalytics();Analytics.logEvent("Podcast ("
						+ TitleResolver.getTitle(this, analyticsId) + ")",
						"Show Track", title);
			}
		}
	}

	/** Retrieves the current file URI. */
	private String getCurrentFile() {
		// Returns "" when no item is shown. isCurrentFile never matches that value.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Shows the GotoCurrentTrack item when the AudioService plays this
	 * playlist and its current track differs from the shown one.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentTrackItem == null) {
			return;
		}

		// The item is changed and the menu invalidated only when the computed visibility differs,
		// so repeated calls cost nothing.
		boolean visibility = gotoCurrentTrackItem.isVisible();
		boolean calculated = audioService != null 
				&& trackIndex != -1
				&& isCurrentPlaylistActive() 
				&& ((playlist != null
						&& playlist.getCurrentIndex() != trackIndex) || (playlist == null));

		if (visibility != calculated) {
			gotoCurrentTrackItem.setVisible(calculated);
			supportInvalidateOptionsMenu();
		}
	}

	/** Hides the download progress indicator. */
	private void hideDownloadProgress() {
		// The progress bar is found lazily, as the downloader receiver also does.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/** Updates the menu item states for the current track. */
	private void updateMenuItems() {
		// Tracks whether any visibility changed, so the menu is invalidated at most once per call.
		boolean update = false;

		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					update = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					update = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					update = true;
				}
			}
		} else {
			// Update the relative items on the menu
			String fileUri = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean needConfig = currentItem != null
					&& currentItem.isRemote()
					&& !audioCacheService.isInCache(fileUri);

			if (downloadItem != null) {
				boolean visibility = downloadItem.isVisible();
				boolean calculated = needConfig && isNotCached(fileUri);
				if (visibility != calculated) {
					downloadItem.setVisible(calculated);
					update = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visibility = cancelDownloadItem.isVisible();
				// Unlike the context menu, cancel shows here only for DOWNLOADING, not for QUEUED.
				boolean calculated = needConfig
						&& audioCacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING;
				if (visibility != calculated) {
					cancelDownloadItem.setVisible(calculated);
					update = true;
				}
			}

			if (deleteItem != null) {
				boolean visibility = deleteItem.isVisible();
				boolean calculated = audioCacheService.isInCache(getCurrentFile());
				if (visibility != calculated) {
					deleteItem.setVisible(calculated);
					update = true;
				}
			}
		}

		if (update) {
			supportInvalidateOptionsMenu();
		}
	}

	/** Resets the SeekBar and the current time text. */
	private void resetProgress() {
		// Also works before updateSeekBar has run, because the SeekBar is found on demand.
		if (seekBar == null) {		
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Updates the seek bar to the playback position of the service, or to the
	 * saved progress when the service is not playing this track.
	 */
	private void updateSeekBar() {
		// The SeekBar is always looked up again, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null) {
			return;
		}

		// Make sure the current track is playing
		boolean isCurrentTrack = playlist != null
				&& playlist.equals(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;

		// When the service is not prepared or is on another track, the saved cache position is
		// shown, or 0 without one.
		if (!audioService.isPrepared() || !isCurrentTrack) {
			/* This is not the current track being played */

			AudioItem selected = null;
			if (playlist != null) {
				selected = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && selected != null) {
				int position = audioCacheService.getProgress(selected.uri);

				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}

		} else {
			// This activity is associated with the current player
			int max = audioService.getDuration();
			// The max comes from the service's duration, in the same milliseconds that
			// getCurrentPosition reports.
			seekBar.setMax(max);

			int position = audioService.getCurrentPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTimeText(FormatUtils.formatTime(duration));
			} else {
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				// Starts the progress loop. progressUpdater reposts itself every second while the
				// service plays.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		// Set the seek bar tracking listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags act. The service seeks only when it is on this track, and the
				// position is always saved for the shown file. Without a service the drag only
				// moves the bar.
				if (fromUser) {
					if (audioService != null) {

						boolean isCurrentTrack = playlist != null
								&& playlist.equals(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(FormatUtils.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.updateProgress(
									getCurrentFile(), progress);
						}
					}
				}
			}
		});

		// Set button states
		boolean userInitiatedPlay = audioService.isPlaying() && isCurrentTrack;
		// The pause button is shown only while the service plays this exact track.
		updateControls(userInitiatedPlay);
	}

	/** Shows the play or the pause button depending on the play state. */
	private void updateControls(boolean userInitiatedPlay) {
		// Views are found lazily because this can run from a broadcast before or after onCreate
		// has cached them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// The buttons container acts on the same click as the visible button: pause while playing,
		// play otherwise.
		View.OnClickListener listener = userInitiatedPlay ? pauseListener
				: playListener;

		if (buttonsView != null) {
			buttonsView.setOnClickListener(listener);
		}

		if (playButton != null) {
			playButton.setVisibility(userInitiatedPlay ? View.GONE
					: View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton
					.setVisibility(userInitiatedPlay ? View.VISIBLE
							: View.GONE);
		}
	}

	/** Start the "blinking" effect. */
	private void startBlink() {
		// Calling start again is left to BlinkScheduler, which owns the timing of the blink
		// runnable.
		if (blinkScheduler != null) {
			blinkScheduler.start();
		}
	}

	/** Stop the blinking effect on the current time text. */
	private void stopBlink() {
		if (blinkScheduler != null) {
			// The blink is stopped only once the time view is known. The text is then forced
			// visible so it does not stay hidden from a half-finished blink.
			if (timeCurrentView != null) {
				blinkScheduler.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Updates the SeekBar every second while playing. */
	private Runnable progressUpdater = new Runnable() {
		// One tick updates the position of this track, then reposts itself only while playing. A
		// paused service gets one final update and the loop ends.
		public void run() {
			if (seekBar != null && audioService != null) {

				if (audioService.isPlaying() || audioService.isPaused()) {
					// Make sure the current track is playing
					boolean isCurrentTrack = playlist != null
							&& playlist.equals(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;
					if (isCurrentTrack) {
						int position = audioService.getCurrentPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(FormatUtils.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					// Now set handler for another second
					if (audioService.isPlaying()) {
						// Posting on the SeekBar ties the loop to that view. A new lookup after
						// onStop starts a fresh loop on the new view.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/** Returns the SeekBar, looking it up if not yet known. */
	private SeekBar getSeekBar() {
		// Used wherever the SeekBar may not have been found yet, for example after onStop cleared
		// it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/** Change the text string associated with the current time. */
	private void setCurrentTimeText(final String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(value);
		}
	}

	/** Change the text string associated with the total time. */
	private void setTotalTimeText(final String value) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(value);
		}
	}

	/**
	 * Shows the status text; STOPPED and READY clear it.
	 */
	private void setStatusText(CacheStatus status) {
		// The status view is found lazily and looked up again after onStop clears the field.
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(status.getLabel(this));
			}
		}
	}

	/** Set the status message. */
	private void setStatusMessage(String message) {
		// Free-form messages such as buffering, progress or errors bypass the CacheStatus labels.
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}

}
