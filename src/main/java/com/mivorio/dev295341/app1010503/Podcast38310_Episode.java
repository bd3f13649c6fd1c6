/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart binds an AudioService and an AudioCacheService and registers
 * three local broadcast receivers. onStop saves the cache, unbinds both services and unregisters
 * the receivers, so every service field can be null whenever a method runs. loadTrack fills the
 * views for the playlist entry at trackIndex and matches them to the service state. Clicks and
 * menu items call startPlayback, pausePlayback or cache actions, and the receivers feed playback
 * state, position, download progress and cache status back into the seek bar, status text and menu
 * items.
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
 * Podcast38310_Episode screen
 */
public class Podcast38310_Episode extends MivorioActivity {
	// Caches the information about the existence of parent activities.
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Gives the base activity the list of parent class names, read from the activity_000_classes
	 * string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Asks the static ParentChecker with the key "material". Because the checker is static, every
	 * instance of this screen shares its cached answer.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Static and never reassigned here, so it is the same for all instances. It gates the download
	 * entries of the context menu and the cache items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * -1 means the page index is not resolved yet. onCreate looks it up once, and loadTrack uses
	 * it to build the analytics category.
	 */
	int pageId = -1;
	private AudioService audioService;
	/**
	 * serviceBinding is set as soon as bindService is requested, and serviceBound only once a live
	 * service reference arrives. onStart and startAndBind check both flags so they do not bind
	 * twice, and onStop clears both.
	 */
	private boolean serviceBound, serviceBinding;
	/**
	 * These follow the same pattern as serviceBound and serviceBinding, but for the cache service
	 * connection; onStop resets both.
	 */
	private boolean cacheBound, cacheBindRequested;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	private TextView totalTimeText, currentTimeText, statusText;
	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;
	private View controlsView;
	private ImageButton playButton, pauseButton;
	private ProgressBar downloadProgress;
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private Playlist playlist;
	/**
	 * -1 means no track is shown. Only loadTrack changes it, and only when the playlist has an
	 * item at the requested index. onSaveInstanceState saves it so onCreate can restore it.
	 */
	private int trackIndex = -1;
	/**
	 * The blink runnable flips this on each run, and the flag decides whether the current-time
	 * text is visible or invisible on the next run.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	private boolean shareEnabled = true;
	/**
	 * STREAM is only the starting value. onStart replaces it with the saved preference, and the
	 * play button and context item 15 pass it to startPlayback.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	// Default tint until the toolbar theme provides one.
	private int tintColor = -536870913;
	/**
	 * The same two listener instances are kept in fields so updatePlayPauseButtons can switch the
	 * controls area between them without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * When the audio service connects, this connection makes the activity's playlist and the
	 * service's playlist agree, then refreshes the seek bar, the menu and the blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// called when the connection with the audio service is established
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder carries a reference to the service. get() can yield null once the service
			// object is gone, which the check below handles by leaving serviceBound false.
			final ServiceBinder binder = (ServiceBinder)rawBinder;
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) {
				// the service is not running so exit immediately
				return;
			}
			// serviceBound only becomes true with a usable service reference.
			// onServiceDisconnected and onStop clear it again.
			serviceBound = true;

			// Shows the live position right away when the service is already on this track;
			// otherwise it shows the position saved in the cache.
			updateSeekBar();
			if (playlist != null) {
				// Set the playlist in the AudioService if necessary.
				final Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this screen's playlist. The
				// player type is set to 2 because STATE_CHANGED broadcasts are only applied here
				// when they carry player type 2.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(currentPlaylist)) {
					// Use the same playlist in the Activity that the PlayerService currently has to keep the track index.
					playlist = currentPlaylist;
				} else {
					// Set the new playlist only if the current one is not going to be played.
					PlaybackState state = currentPlaylist.playbackState;
					// A different playlist in the service is only replaced while it is idle. For
					// example, a Stopped service gets this playlist, but a Paused one keeps its
					// own so its resume point is not lost.
					if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				final Podcast38310_Episode activity = Podcast38310_Episode.this;

				// Invalidating the options menu makes onPrepareOptionsMenu run again now that
				// audioService is set, so the go-to-track item can appear.
				activity.supportInvalidateOptionsMenu();

				// If the service is paused on exactly the track shown, the current time starts
				// blinking to show the paused state. The item comparison guards against a matching
				// index that points to a different item.
				if (activity.audioService != null && activity.playlist.getCurrentIndex() == activity.trackIndex && activity.audioService.playbackState == PlaybackState.Paused) {
					final AudioItem item = activity.playlist.getCurrentItem();
					if (item != null && item.matches(activity.audioService.getCurrentItem())) {
						activity.startBlinking();
					}
				}
				// Returning here skips the fallback below, which only applies when the activity
				// had no playlist of its own.
				return;
			}

			// If we get here then no playlist was set by the starting intent, so get the playlist from the service if it
			// is playing this type of content.
			Playlist currentPlaylist = audioService.getPlaylist();
			// Only a non-empty playlist started with player type 2 is adopted, so playback started
			// by another kind of screen is left alone.
			if (currentPlaylist == null || currentPlaylist.size() <= 0 || audioService.getPlayerType() != 2) {
				// No, there isn't a current playlist, or the playlist isn't playing this type of content, so stop here.
				return;
			}

			// Yes, there's a playlist currently active in the service.
			// Make sure it is the same type of playlist before trying to open it.
			String currentClassName = Podcast38310_Episode.this.getClass().getName();
			// The playlist records which activity created it. A match on the exact class name, or
			// a class name that contains the recorded activityName, lets this screen take it over.
			if (currentClassName.equals(currentPlaylist.activityClassName) || currentClassName.contains(currentPlaylist.activityName)) {
				// It's the same type of playlist, so use it in this activity.
				playlist = currentPlaylist;
				// Shows the track the service is currently on.
				loadTrack(playlist.getCurrentIndex());
			}
		}

		// called when the service is disconnected from this activity
		public void onServiceDisconnected(ComponentName className) {
			// Clearing both fields makes every other method treat the audio service as absent
			// until the next bind.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * When the cache service connects, this connection selects the cache files, then refreshes the
	 * status, the saved position and the menu items for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// called when the connection with the cache service is established
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			final ServiceBinder binder = (ServiceBinder)rawBinder;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				// Selects audio_cache.dat and then merges Podcast38310_cache.dat into it. onStart
				// repeats this pair when the cache service is already bound.
				cacheService.setCurrentFile("audio_cache.dat");
				// Merge the previously saved cache file.
				cacheService.mergeFile("Podcast38310_cache.dat");

				// Cache state could not be shown before this point, so the status text and the
				// menu items are refreshed now.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);

						// The position saved in the cache is restored only when the audio service
						// is not on this exact track. Otherwise the live position from
						// updateSeekBar would be overwritten.
						if (audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
							restoreProgress(item.uri);
						}
					}
					// Download, cancel and delete visibility depends on cache status, which is
					// only known now.
					updateMenuItems();
				}
			}
		}

		// called when the service is disconnected from this activity
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * onCreate reads the value back under the same "Track" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the currently displayed track index
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Adds nothing; the track index is restored in onCreate from the same bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * False without a cache service. Otherwise true for every status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING; for example, CANCELLED or ERROR makes the file downloadable again.
	 */
	private boolean isDownloadable(String uri) {
		if (cacheService == null) {
			return false;
		}
		final CacheStatus status = cacheService.getStatus(uri);
		boolean downloadable = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
			&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
		return downloadable;
	}

	/**
	 * True while a download is waiting or running. It decides whether cancel entries are offered,
	 * and is false without a cache service.
	 */
	private boolean isQueued(String uri) {
		if (cacheService == null) {
			return false;
		}
		final CacheStatus status = cacheService.getStatus(uri);
		boolean queued = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		return queued;
	}

	/**
	 * A null or empty URI never counts as current. So when no track is shown and getCurrentUri
	 * returns "", nothing matches.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Prefers the cache's own status and uses the given default only when the status is NONE or
	 * there is no cache service. For example, while playing, a DOWNLOADED file shows DOWNLOADED,
	 * while an uncached one shows PLAYING.
	 */
	private CacheStatus resolveCacheState(String fileUri, CacheStatus defaultStatus) {
		final CacheStatus status = cacheService != null ? cacheService.getStatus(fileUri) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : defaultStatus;
	}

	/**
	 * True only when the service holds this same playlist and is positioned on the track shown
	 * here.
	 */
	private boolean isCurrentTrackActive() {
		final boolean playing = audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		return playing;
	}

	/**
	 * Like isCurrentTrackActive, but true whichever track of this playlist the service is on.
	 */
	private boolean isPlaylistActive() {
		final boolean playing = audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Changes the download, cancel and delete items only when their visibility actually changes,
	 * and invalidates the options menu at most once at the end. Without a cache service or a
	 * playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean needsToolbarUpdate = false;

		if (cacheService != null && playlist != null) {
			final String uri = getCurrentUri();

			// Check to see if the current track supports the use of a cache.
			final AudioItem item = playlist.getItem(trackIndex);
			// An item already in the cache counts as not supporting caching here, so download
			// and cancel hide once it is cached.
			final boolean supportsCaching = item != null && item.isRemote()
				&& !cacheService.isInCache(uri);

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				// Download shows for a remote, uncached item whose status still allows
				// downloading.
				boolean newVisible = supportsCaching && isDownloadable(uri);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					needsToolbarUpdate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel shows here only while the status is DOWNLOADING, not while it is QUEUED;
				// onPrepareOptionsMenu uses isQueued instead.
				boolean newVisible = supportsCaching && cacheService != null
					&& cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needsToolbarUpdate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// Delete is the counterpart of supportsCaching for remote items: it shows once the
				// file is in the cache.
				boolean newVisible = item != null && item.isRemote() && cacheService.isInCache(getCurrentUri());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					needsToolbarUpdate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsToolbarUpdate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsToolbarUpdate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsToolbarUpdate = true;
			}
		}
		// One invalidation covers any number of the visibility changes above.
		if (needsToolbarUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks the seek bar up lazily because onStop clears the field. Callers then use the seekBar
	 * field directly after a non-null result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Does nothing unless the service is playing this playlist at the shown track. Otherwise it
	 * marks the URI as PAUSED in the cache before sending the pause request.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
			return;
		}

		if (cacheService != null) {
			cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
		}

		final Context context = getApplicationContext();
		// The PAUSE action goes to AudioService through startService rather than through the
		// binder, so the pause request does not rely on the bound audioService reference.
		final Intent audioIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PAUSE", null, context, AudioService.class);
		startService(audioIntent);
	}

	/**
	 * Builds the controls, restores or reads the track to show, loads the ad banner and applies
	 * the default tint. Services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38310_activity_title);

		// Replaces the music_controls stub with the episode_controls layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			final int layout = R.layout.episode_controls;
			stub.setLayoutResource(layout);
			// A value of -1 (no id) keeps the inflated root's own id from the layout.
			stub.setInflatedId(-1);
			final View inflateResult = stub.inflate();
			// If inflation yields no view, the stub is hidden.
			if (inflateResult == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		// Registering for a context menu lets a long press on the play button, the pause button or
		// the controls area open onCreateContextMenu.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		// Resolved only once, since pageId stays set after this.
		if (pageId == -1) {
			pageId = TitleResolver.getIndex(this, "com.mivorio.dev295341.app1010503.Podcast38310");
		}

		// After a configuration change, the saved track index comes back here. The track is loaded
		// only if a playlist is already present; otherwise onStart loads it.
		if (savedInstanceState != null) {
			// restore the currently displayed track index
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// The TRACK_INDEX extra is read into a local that shadows the field. loadTrack sets the
		// field only if the playlist has an item at that index.
		if (playlist != null && trackIndex == -1) {
			// Load the track selected by the user by obtaining the current intent.
			final Intent intent = getIntent();
			if (intent != null) {
				// Get the track index passed in with the intent.
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Now obtain the playlist.
				playlist = Podcast38310_PlaylistManager.getCurrentPlaylist();
				// The playlist comes from Podcast38310_PlaylistManager rather than from the
				// intent, so the index must refer to that manager's current playlist.
				loadTrack(trackIndex);
			}
		}

		// onDelayedAdLoad loads the same banner again into the same layout.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTint to take the tint from the toolbar theme.
		applyTint(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A color of -1 leaves the backgrounds unchanged. Any other color is stored and painted on the
	 * controls and header. The tint is applied in both cases, and a tint of -1 falls back to the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int tint) {
		if (color != -1) {
			toolbarColor = color;

			// Propagate the chosen color to the main layout.
			final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			final LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(tint);
	}

	/**
	 * Chooses the tint, then applies it to the play and pause icons and to the five text views.
	 * With -1 and no toolbar theme (id 0), tintColor keeps its previous value.
	 */
	private void applyTint(int tint) {
		if (tint == -1) {
			// No tint given, so derive one from the toolbar theme.
			int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			// The tint is the color that contrasts with the toolbar theme's background, so icons
			// and text on the controls stay readable.
			if (themeId != 0) {
				tint = ThemeAttributes.getContrastingColor(ThemeAttributes.getBackgroundColor(this, themeId));
				tintColor = tint;
			}
		} else {
			tintColor = tint;
		}

		// SRC_IN keeps the icon's shape and fills it with the tint color.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(tintColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(tintColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * The new intent replaces getIntent for later reads. The playlist is replaced only if the
	 * manager has one, and the shown track changes only when the intent carries a TRACK_INDEX
	 * other than -1.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// Keeping the old playlist when the manager has none means an intent without a
			// playlist still shows something.
			Playlist newPlaylist = Podcast38310_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			// Without a TRACK_INDEX extra, the screen keeps its current track.
			final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile and the
	 * receivers treat that as matching nothing.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * Moves the seek bar and time label to the position saved for this URI. A saved position of 0
	 * or less leaves both unchanged.
	 */
	private void restoreProgress(String uri) {
		if (cacheService != null) {
			int seekPosition = cacheService.getProgress(uri);
			// Only positive positions are applied, so a track with no saved progress keeps
			// whatever the bar showed.
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(FormatUtils.formatTime(seekPosition));
			}
		}
	}

	/**
	 * Shows the current audio cache status in the status TextView.
	 */
	private void refreshCacheStatus(String uri) {
		if (cacheService != null) {
			showStatus(cacheService.getStatus(uri));
		}
	}

	/**
	 * Caches the status view lookup, which onStop clears.
	 */
	private void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the text instead of showing a label, so an idle track shows
			// no status.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void showStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Shows the playlist entry at loadTrackIndex and matches it to the cache and audio service
	 * state. If the playlist has no item at that index, nothing changes, including trackIndex.
	 */
	private void loadTrack(int loadTrackIndex) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(loadTrackIndex);
			if (item != null) {
				// trackIndex changes only here, after the item is known to exist.
				trackIndex = loadTrackIndex;

				final String title = item.title;
				final String description = item.description;
				String dateString = "";
				// A parsable date is shown relative to now at minute resolution. A date that does
				// not parse is shown as its raw text, and an empty one hides the date view.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date today = new Date();
					if (date != null) {
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
					} else {
						dateString = item.date;
					}
				}

				final TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				final TextView trackText = (TextView)findViewById(R.id.track_text);
				// The label is 1-based: index 2 in a playlist of 10 gives the x_of_y string with 3
				// and 10.
				if (trackIndex != -1 && playlist != null) {
					String tracklistText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(tracklistText);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				final TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				final TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					// Only null falls back to the no_description text; an empty description is
					// shown as empty.
					if (description == null) {
						descriptionText.setText(R.string.no_description);
					} else {
						descriptionText.setText(description);
					}
				}

				final TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
				final View artistLineView = findViewById(R.id.artist_line);
				final TextView artistText = (TextView)findViewById(R.id.artist_text);
				final String artistName = "";

				if (artistName != null && artistName.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// After the status text, the download progress bar is hidden unless this URI is
				// downloading. This keeps a bar left over from another track from staying on
				// screen.
				refreshCacheStatus(item.uri);

				final String uri = item.uri;
				final CacheStatus newStatus = cacheService != null
					? cacheService.getStatus(uri) : CacheStatus.NONE;
				if (newStatus != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The saved position is applied before the duration and maximum are set;
				// updateSeekBar can later replace it with the live position.
				restoreProgress(item.uri);

				// Durations are in seconds and the bar works in milliseconds: 1800 seconds gives a
				// maximum of 1,800,000. A duration of 0 leaves the total time and maximum
				// unchanged.
				if (item.duration > 0) {
					setTotalTime(FormatUtils.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Both the go-to item and the cache items depend on the new trackIndex.
				updateGotoItem();
				updateMenuItems();

				// Mirrors the service's playback state, with the same branches the STATE_CHANGED
				// receiver uses. This lets a track shown while the service is already busy show
				// the right status.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					// Reflect the playback state of the audio service.
					final PlaybackState state = audioService.getPlaybackState();
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						showStatus(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						// A paused service blinks the time only when it is paused on this very
						// track; otherwise any blinking stops.
						if (isCurrentTrackActive()) {
							startBlinking();
							showStatus(CacheStatus.PAUSED);
						} else {
							stopBlinking();
						}
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						showStatus(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							final AudioItem currentItem = playlist.getItem(trackIndex);
							// Buffering is shown only for remote items not in the cache, because
							// local or cached files need no buffering.
							if (currentItem != null && currentItem.isRemote() && !(cacheService != null ? cacheService.isInCache(currentItem.uri) : false)) {
								showStatusText(getString(R.string.buffering));
							}
						}
					}
				}


				// The analytics category is "Podcast (" plus the page title looked up by pageId,
				// and the track title is the event label.
				getActivityTitleForAnalytics();
				String activityTitle = "Podcast (" + TitleResolver.getTitle(this, pageId) + ")";
				Analytics.logEvent(activityTitle, "Show Track", title);
			}
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	/**
	 * Shows "go to current track" when the service plays this playlist but on another track. For
	 * example, the service on index 4 while index 2 is shown makes it visible. The menu is
	 * invalidated only on a change.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			// trackIndex -1 or an inactive playlist hides the item.
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (visible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Used when playback stops, so the bar and label go back to the start.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Shows either the live position or the saved one, installs the drag listener and sets the
	 * play and pause buttons. It has effect only when both the seek bar and the audio service are
	 * present.
	 */
	private void updateSeekBar() {
		// The view is looked up on every call rather than lazily, so the field is valid again
		// after onStop cleared it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// first make sure this activity's playlist is the same as the playlist that the audio service has loaded
			boolean fileLoaded = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isCurrentFile = fileLoaded && audioService.currentTrackIndex == trackIndex;
			// Live values come from the service only when it is prepared and on this track. Its
			// duration then replaces the item's duration as the bar maximum.
			if (audioService.isPrepared() && isCurrentFile) {
				seekBar.setMax(audioService.getDuration());

				int currentPosition = audioService.getCurrentPosition();
				String currentTimeString = "0:00";
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					currentTimeString = FormatUtils.formatTime(currentPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(currentTimeString);

				int totalTime = audioService.getDuration();
				String timeString = "0:00";
				if (totalTime > 0) {
					timeString = FormatUtils.formatTime(totalTime);
				}
				setTotalTime(timeString);

				if (audioService.isPlaying()) {
					// Starts the one-second polling loop; progressUpdater posts itself again while
					// playback continues.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// When the service is not on this track, the position saved in the cache is shown
				// instead, or 0 when there is none.
				final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int position = cacheService.getProgress(item.uri);
					String currentTimeString = "0:00";
					if (position > 0) {
						seekBar.setProgress(position);
						currentTimeString = FormatUtils.formatTime(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTimeString);
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
					// Only drags by the user matter, so the setProgress calls in this class do not
					// feed back into the service.
					if (fromUser && audioService != null) {
						boolean fileLoaded = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentFile = fileLoaded && audioService.currentTrackIndex == trackIndex;
						// The service seeks only when it is on this track, but the label and the
						// saved position update anyway. Dragging on a track that is not playing
						// therefore sets where it will resume.
						if (isCurrentFile) {
							audioService.seekTo(i);
						}

						String timeString = FormatUtils.formatTime(i);
						setCurrentTime(timeString);

						// Remember the new position in the cache.
						if (cacheService != null) {
							// Saving the position lets startPlayback send it as SEEK_TO on the
							// next play.
							cacheService.updateProgress(getCurrentUri(), i);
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
			// show the play or pause button
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentFile);
		}
	}

	/**
	 * Starts the shown track by one of three routes. Local files and assets play directly; remote
	 * files play from the cache when cached, stream when the mode is STREAM, and otherwise start a
	 * download. Invalid indexes and missing items do nothing.
	 */
	private void startPlayback(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			// Don't try to play something that isn't in the playlist.
			return;
		}

		if (audioService != null) {
			// Now set the current playlist. If the playlist isn't set as current,
			// then calls to play() will be ignored.
			audioService.setPlaylist(playlist);

			// Player type 2 marks this playback for the STATE_CHANGED filter and the playlist
			// check in onServiceConnected.
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			// Ignore invalid entries.
			return;
		}

		final Context context = getApplicationContext();
		Intent playIntent = null;
		// Every play intent carries the track index, player type 2 and the seek bar position. The
		// same position is written to the cache so the resume point matches what was sent.
		if (item.isLocalFile() || item.isAsset()) {
			// Play the item directly without going through the cache.
			playIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, context, AudioService.class);
			playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
			final int seekPosition = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.updateProgress(item.uri, seekPosition);
			}
			showStatus(CacheStatus.PLAYING);
			startAndBind(playIntent);
		} else if (!item.isLiveStream() && item.isRemote()) {
			// The current track supports caching.  Check to see if it is already in cache.
			if (cacheService == null) {
				// A remote track needs the cache service to choose between cached, streamed and
				// downloaded playback, so without it only a toast is shown.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			// Cached files play through the same PLAY intent. A live stream that is neither local
			// nor an asset matches none of these branches, and nothing is sent.
			if (cacheService.isInCache(item.uri)) {
				// The item is already in cache, so play it from there.

				playIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, context, AudioService.class);
				playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
				final int seekPosition = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
				cacheService.updateProgress(item.uri, seekPosition);
				// The status reads STREAMING only if the service is already streaming this same
				// URI; otherwise it reads PLAYING.
				showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
				startAndBind(playIntent);
			} else if (mode == PlayMode.STREAM) {
				// Streams without caching: the same PLAY intent is sent for the uncached file.
				playIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, context, AudioService.class);
				playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
				final int seekPosition = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
				cacheService.updateProgress(item.uri, seekPosition);
				// The status reads PLAYING only if the service is already playing this URI from a
				// local file; otherwise it reads STREAMING.
				showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
				startAndBind(playIntent);
			} else if (isDownloadable(item.uri))  {
				// Not in cache. Download if necessary and use cache to play.
				final String filename = item.uri;
				// In download mode for an uncached file, no play intent is sent. The position is
				// saved and the file is queued with the cache service's streaming flag set, and
				// external storage must be available.
				if (filename != null && filename.length() > 0) {
					if (!StorageUtils.isExternalStorageAvailable()) {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						return;
					}
					cacheService.updateProgress(item.uri, getSeekPosition());
					boolean streaming = true;
					// A false return means the file was not queued, and the user gets a toast.
					if (!cacheService.downloadFile(filename, streaming)) {
						// For some reason we couldn't add the file to the queue, so tell the user.
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. A click anywhere on the controls area does the
	 * opposite of the current state.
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
			// The controls area switches listeners so one tap pauses while playing and plays while
			// stopped.
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38310_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * startService keeps the service running after this screen unbinds. Binding is requested only
	 * once; when already bound, onServiceConnected will not fire again, so the seek bar is
	 * refreshed here instead.
	 */
	private void startAndBind(Intent playIntent) {
		startService(playIntent);
		// serviceBinding also stops onStart from binding a second time while this request is
		// pending.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the specified string resource as a context menu item unless the item already exists.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemIndex, int resId) {
		boolean alreadyExists = menu.findItem(menuItemIndex) != null;
		if (!alreadyExists) {
			menu.add(0, menuItemIndex, 0, resId);
		}
	}

	/**
	 * Builds the long-press menu from the current cache and playback state, using ids 11 to 19
	 * that onContextItemSelected handles. Without a cache service or a playlist, only the header
	 * title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Always call the superclass so it can add the items to the menu
		super.onCreateContextMenu(menu, v, menuInfo);
		// A null menu is skipped after the superclass call.
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Adjust the context menu items depending on whether the current track supports using cache.
		if (cacheService != null && playlist != null) {
			// Check to see if the current track supports the use of a cache.
			final AudioItem item = playlist.getItem(trackIndex);
			// Remote items not yet cached get the download, cancel and stream entries; every other
			// item gets the plain play, pause and stop entries.
			final boolean supportsCaching = item != null && item.isRemote()
				&& !cacheService.isInCache(getCurrentUri());

			if (supportsCaching) {
				// Download entries need both the static downloadEnabled switch and a status that
				// still allows downloading.
				if (downloadEnabled && isDownloadable(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueued(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				final String uri = getCurrentUri();
				boolean isDownloadable = false;
				if (cacheService != null) {
					final CacheStatus status = cacheService.getStatus(uri);
					// A stricter test than isDownloadable: STREAMING and PAUSED also hide
					// "stream", while QUEUED does not.
					isDownloadable = status != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED;
				}
				if (isDownloadable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// Pause and stop refer to the service's current track, so they appear only when
				// that is the shown track.
				if (isCurrentTrackActive() && audioService != null && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// The current track doesn't use the cache, so offer the plain playback controls.
				if (audioService != null) {
					// Play is offered unless this exact track is playing. For example, with the
					// service on another track, play appears and pause and stop do not.
					if (!isCurrentTrackActive() || audioService != null && !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService != null && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isCurrentTrackActive() || audioService != null && !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}

			// Reads the seekBar field directly, so rewind shows only when the bar has been looked
			// up and is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached URI, whichever branch ran above.
			if (cacheService.isInCache(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Runs the context menu choice. Ids 11 to 19 match the entries added in onCreateContextMenu,
	 * and other ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download and play: the cache service gets a PendingIntent that opens this track once
			// the download completes.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this PendingIntent from being merged with an
						// earlier one that has an equal intent.
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast38310.buildPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
						} else {
							// Without a bound cache service, the same request is sent as a
							// DOWNLOAD intent with AUTOPLAY extras.
							final Context context = getApplicationContext();
							final Intent intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast38310");
					}
				}
				return true;

			// Download only: there is no autoplay, and the same intent fallback is used when the
			// cache service is not bound.
			case 12:
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentUri(), false);
				} else {
					final Context context = getApplicationContext();
					final Intent intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Cancel works only through a bound cache service; otherwise the choice is consumed
			// with no effect.
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;

			// Streams whatever the preferred play mode is.
			case 14:
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38310");
				return true;

			// Plays with the mode read from preferences in onStart.
			case 15:
				startPlayback(playerType);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38310");
				return true;

			// pausePlayback makes the same active-track check again.
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;

			case 17:
				// Stop the entire playlist.
				if (isPlaylistActive()) {
					final Context context = getApplicationContext();
					final Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null, context, AudioService.class);
					startService(intent);
				}
				return true;

			// Seeks the service's current track to 0 and clears the saved position of the
			// playlist's current item, which may not be the track shown. The visible bar resets
			// only when the shown track is the active one.
			case 18:
				// Reset the current track to 0 position.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						// The playlist's current item, not trackIndex, gets its saved position
						// reset, matching the track the service just rewound.
						final AudioItem lastTrack = playlist.getCurrentItem();
						if (lastTrack != null) {
							cacheService.updateProgress(lastTrack.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			// Deletes the cached file, directly or through a DELETE intent to AudioCacheService
			// when not bound.
			case 19:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentUri());
				} else {
					final Context context = getApplicationContext();
					final Intent intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, context, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;

			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Also forces the time visible so stopping cannot leave it hidden mid-blink. Nothing happens
	 * if the time view has never been looked up.
	 */
	private void stopBlinking() {
		if (blinkScheduler != null && currentTimeText != null) {
			blinkScheduler.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blink scheduler; stopBlinking stops it again.
	 */
	private void startBlinking() {
		if (blinkScheduler != null) {
			blinkScheduler.start();
		}
	}

	/**
	 * Each run flips the current-time text between visible and invisible; the BlinkScheduler
	 * decides when the runs happen.
	 */
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Flipping after setting means the next run shows the opposite state.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second while it plays this track, updating the bar and label. It
	 * posts itself again only while playing, so pausing or stopping ends the loop after one last
	 * update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}

			// A paused service still gets one update, so the bar shows where playback paused.
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean fileLoaded = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentFile = fileLoaded && audioService.currentTrackIndex == trackIndex;
				if (isCurrentFile) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						String timeString = FormatUtils.formatTime(position);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// The repost goes on the seek bar, which stops the loop while the bar is cleared
				// or the service is gone, because the checks above then return early.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Keeps the menu items so updateMenuItems and updateGotoItem can change them later without
	 * looking them up again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Remember the menu items so their visibility can be updated later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item always shows as an action with the share icon; otherwise
		// it is removed from the menu.
		if (shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cases that finish their own work return true. Share and preferences only build an intent and
	 * break out to the shared startActivity at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentUri());
				} else {
					final Context context = getApplicationContext();
					final Intent deleteIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, context, AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;

			// Jumps to the playlist's current track. The toast says error_no_playlist when there
			// is no playlist, and no_current_track when the current index is -1.
			case R.id.goto_current_track:
				int targetId = R.string.error_no_playlist;
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					// -1 means the playlist has no current track.
					if (currentTrack != -1) {
						loadTrack(currentTrack);
						return true;
					}
					targetId = R.string.no_current_track;
				}
				Toast.makeText(this, targetId, Toast.LENGTH_LONG).show();
				return true;

			case R.id.download:
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentUri(), false);
				} else {
					final Context context = getApplicationContext();
					final Intent downloadIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem lastTrack = playlist.getCurrentItem();
						if (lastTrack != null) {
							cacheService.updateProgress(lastTrack.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			// Builds the text "title (artist, album, date) URI" from whichever parts are present.
			// For example, an artist and a parsable date with no album give "title (artist, date)
			// URI".
			case R.id.share:
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						title = audioItem.title;

						String artist = audioItem.artist;
						String album = audioItem.album;
						String releaseDate = audioItem.date;

						// The parentheses are added only if at least one of artist, album or date
						// is non-empty. A date that does not parse is left out of the text.
						if (artist != null && artist.length() > 0 || album != null && album.length() > 0 || releaseDate != null && releaseDate.length() > 0) {
							title += " (";
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

							if (hasArtist) {
								title += artist;

								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasReleaseDate) {
									Date date = DateParser.parse(releaseDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
									}
								}
							} else if (hasAlbum) {
								title += album;

								if (hasReleaseDate) {
									Date date = DateParser.parse(releaseDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
									}
								}
							} else if (hasReleaseDate) {
								Date date = DateParser.parse(releaseDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), 524304);
								}
							}
							title += ")";
						}

						// The item URI follows the title and details, after a space.
						title += " " + audioItem.uri;
					} else {
						// Without an item at trackIndex, the shared title is empty; without a
						// playlist, the window title is used.
						title = "";
					}
				}

				// Shares plain text, wrapped in the listening_to string.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;

			case R.id.stop:
				// Stop the entire playlist.
				if (isPlaylistActive()) {
					final Context context = getApplicationContext();
					final Intent stopIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null, context, AudioService.class);
					startService(stopIntent);
				}
				return true;

			// Opens the preferences screen; onStart reads the play mode again on return.
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		// Only share and preferences reach this point, each with an intent assigned.
		startActivity(intent);
		return true;
	}

	/**
	 * Recomputes the menu from scratch on every invalidation. The go-to item shows when the
	 * service holds this playlist with a current index other than -1 and other than trackIndex.
	 * The cache items follow the same rules as updateMenuItems, but are also gated by
	 * downloadEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				int currentPlaylistIndex = playlist.getCurrentIndex();
				// For example, with the service on index 3 and index 3 shown, go-to is hidden;
				// with index 1 shown, it is visible.
				boolean shouldAllowGoto = isPlaylistActive != false
					&& currentPlaylistIndex != -1
					&& currentPlaylistIndex != trackIndex;
				gotoTrackItem.setVisible(shouldAllowGoto);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Adjust the options menu items depending on whether the current track supports using cache.
		if (downloadEnabled && cacheService != null && playlist != null) {
			// Check to see if the current track supports the use of a cache.
			final String uri = getCurrentUri();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean supportsCaching = item != null && item.isRemote()
				&& !cacheService.isInCache(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(supportsCaching && isDownloadable(uri));
			}

			// Unlike updateMenuItems, cancel here shows for queued as well as running downloads.
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(supportsCaching && isQueued(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isInCache(getCurrentUri()));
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
	 * Runs in this order: find the playlist, load the track, read the play mode, bind both
	 * services, register the receivers, refresh the seek bar. Binding is asynchronous, so the
	 * service-dependent parts finish later in the two onServiceConnected callbacks.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// If the playlist is still null, try to obtain it here.
		if (playlist == null) {
			// Covers a first start in which onCreate had no playlist yet.
			playlist = Podcast38310_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				// Now obtain the current intent.
				final Intent intent = getIntent();
				if (intent != null) {
					// Get the track index passed in with the intent.
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start so a mode changed in the preferences screen takes effect on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBinding) {
			// The pending flag stops a second bind until the connection arrives or onStop resets
			// it.
			serviceBinding = true;
			final Context context = getApplicationContext();
			// The audio service is bound but not started here; it is started only when playback
			// begins, in startAndBind.
			final Intent audioIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null, context, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			// If the cache service isn't running, make sure it runs.
			final Context context = getApplicationContext();
			// Starting the cache service before binding keeps it running after onStop unbinds it.
			// BIND_IMPORTANT raises the priority of the bound service.
			final Intent cacheIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null, context, AudioCacheService.class);
			startService(cacheIntent);

			// Now bind to the cache service.
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			// Already bound, so the connection callback will not run; the cache files are selected
			// again here instead.
			cacheService.setCurrentFile("audio_cache.dat");
			// Merge the previously saved cache file.
			cacheService.mergeFile("Podcast38310_cache.dat");
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls it, so each start registers it exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// This has effect only if the audio service is already connected; otherwise
		// onServiceConnected calls it.
		updateSeekBar();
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
	 * The cache is saved first, while cacheService is still set. Unbinding covers pending binds
	 * too, and the flags are cleared so the next onStart binds again. Cached view fields are
	 * cleared so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Must run before cacheService is set to null below.
		AudioCacheService.saveCache(this, cacheService);

		// Detach from the audio service.
		if (serviceBound || serviceBinding) {
			// Unbinds whether the bind completed or is still pending.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Only statusText and seekBar are cleared; the other cached views keep their references.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Applies audio service broadcasts to this screen. A state change counts only when it carries
	 * player type 2, the shown track is the playlist's current one, and the broadcast item matches
	 * it. Any other state change resets the seek bar, shows the play button and stops blinking.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app1010503.extra.CURRENT_ITEM");
				// Without all these matches, the broadcast concerns other playback and the
				// controls are reset.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant, since
					// Enum.valueOf throws otherwise.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					boolean isPlaying = (playbackState == PlaybackState.Playing);
					updatePlayPauseButtons(isPlaying);

					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						showStatus(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						startBlinking();
						showStatus(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						showStatus(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							final AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && !(cacheService != null ? cacheService.isInCache(item.uri) : false)) {
								showStatusText(getString(R.string.buffering));
							}
						}
					}
					// Playback starting can move the service to another track of this playlist, so
					// the go-to item is checked again.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// Covers broadcasts about other content: this screen returns to its idle look.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for the shown URI move the bar and the label and are saved in
				// the cache, so the track resumes from here later.
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
				// Updates for other URIs are ignored, because the bar belongs to the shown track.
				if (isCurrentFile(uri)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						String timeString = FormatUtils.formatTime(seekPosition);
						setCurrentTime(timeString);
					}

					if (cacheService != null) {
						cacheService.updateProgress(uri, seekPosition);
					}
				}
			} else if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now playing text isn't shown on this screen.
			} else if ("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track, but only while it plays this playlist and
				// the index differs from the one shown.
				int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast38310_Episode.this.trackIndex && isPlaylistActive()) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is connected.
				if (audioService != null) {
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Starts the shown track with the preferred mode and logs a play event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38310");
		}
	}

	/**
	 * pausePlayback does nothing unless the service is on the shown track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the shown URI only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				// A null, empty or different URI is ignored.
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.PROGRESS_BYTES", 0);
					long length = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.TOTAL_BYTES", 0);
					// A total of 0 or less means the size is unknown, so only the bytes received
					// are shown and the progress bar is left alone.
					if (length > 0) {
						String progressString = FormatUtils.formatProgress(context, progress, length, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusText(progressString);

						int progressKb = FormatUtils.toKilobytes(progress);
						int totalKb = FormatUtils.toKilobytes(length);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(progressKb);
							// The bar counts kilobytes and hides itself once progress reaches the
							// total.
							downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressString = FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatusText(progressString);
					}

					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				// Cancellation shows the CANCELLED status, hides the bar and brings back the
				// download item.
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					showStatus(CacheStatus.CANCELLED);

					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0 && downloadUri.equals(getCurrentUri())) {
					// A non-empty error message is shown inside the error_message text; otherwise
					// the generic ERROR label is shown.
					String error = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						String errorString = context.getString(R.string.error_message, error);
						showStatusText(errorString);
					} else {
						showStatus(CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps the menu and status in step with cache service events for the shown URI. LOADED is the
	 * exception: it is matched against the two cache file names this screen selects.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
				if (filename != null) {
					// These are the same two file names passed to setCurrentFile and mergeFile.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast38310_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Refreshes the menu so the download item hides and cancel can appear.
					if (fromUri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download or an already-cached file hides the progress bar, shows
				// DOWNLOADED and records that status in the cache.
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateMenuItems();
						showStatus(CacheStatus.DOWNLOADED);

						if (fromUri != null && cacheService != null && playlist != null) {
							// Store the current playback position along with the status.
							int position = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
							// When this track is active, the live position is stored together with
							// the status, so a switch to the cached file can resume there.
							// Otherwise only the status is set.
							if (position != -1) {
								cacheService.updateProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a deletion notice and a toast, then restores the normal status after a
				// delay.
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						showStatusText(context.getString(R.string.status_deleted));

						if (handler != null) {
							// After 4500 ms, the status shows PLAYING or PAUSED from the audio
							// service, or the cache status, and the menu is refreshed so delete
							// hides and download reappears.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Restore the regular status after the deletion notice.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showStatus(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											showStatus(CacheStatus.PAUSED);
										} else if (cacheService != null) {
											showStatus(cacheService.getStatus(getCurrentUri()));
										}
									} else if (cacheService != null) {
										showStatus(cacheService.getStatus(getCurrentUri()));
									}

									updateMenuItems();
								}
							}, 4500);
						}

						// The toast is shown immediately, while the status text holds the deletion
						// notice until the delayed run.
						Toast.makeText(Podcast38310_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Cancellation from the cache service shows CANCELLED and refreshes the menu.
				String downloadUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					if (downloadUri.equals(getCurrentUri())) {
						showStatus(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)) {
				String downloadUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					if (downloadUri.equals(getCurrentUri())) {
						// A non-empty message is shown inside the error_message text; otherwise
						// the ERROR label is shown.
						String error = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							String errorString = context.getString(R.string.error_message, error);
							showStatusText(errorString);
						} else {
							showStatus(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// A status change for the shown URI updates both the status text and the menu
				// items.
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String statusString = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATUS");
						if (statusString != null) {
							// The STATUS extra must name a CacheStatus constant exactly, since
							// Enum.valueOf throws otherwise.
							CacheStatus newStatus = CacheStatus.valueOf(statusString);
							showStatus(newStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
}
