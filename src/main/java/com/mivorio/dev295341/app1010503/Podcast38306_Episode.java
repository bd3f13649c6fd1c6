/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * and delete it. In onStart it binds to an audio player service and an audio cache service and
 * registers three local broadcast receivers; onStop undoes all of this. The receivers push player
 * state, download progress and cache status back into the seek bar, status text, play/pause
 * buttons and menus. The field trackIndex marks the episode on screen, and most handlers turn it
 * into a URL through getCurrentUrl. The field playlist is compared with the service's playlist
 * through isSameAs to decide whether the episode on screen is the one the player is actually
 * running.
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

public class Podcast38306_Episode extends MivorioActivity
{
	/**
	 * Context menu ids. They are added through addMenuItem and matched in onContextItemSelected,
	 * so each value must stay distinct from the others.
	 */
	private final static int DOWNLOAD_AND_PLAY_ID = 11;
	private final static int DOWNLOAD_ID = 12;
	private final static int CANCEL_DOWNLOAD_ID = 13;
	private final static int PLAY_STREAM_ID = 14;
	private final static int PLAY_ID = 15;
	private final static int PAUSE_ID = 16;
	private final static int STOP_ID = 17;
	private final static int REWIND_ID = 18;
	private final static int DELETE_ID = 19;
	
	/**
	 * Gates the download entries in both the context menu and onPrepareOptionsMenu; when false
	 * they are hidden whatever the cache status.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable
	 * delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved. onCreate resolves it once through TitleResolver, and showTrack
	 * uses it to build the analytics label.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 for none. showTrack sets it only after
	 * checking that the playlist has an item there, and onSaveInstanceState/onCreate carry it
	 * across recreation.
	 */
	private int trackIndex = -1;
	/**
	 * These four handles are captured in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why updateMenuItems and updateGotoCurrentItem null-check them.
	 */
	private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean shareEnabled = true;

    private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private Playlist playlist;
	/**
	 * Bound is set by the connection callback and binding is set just before bindService. onStart
	 * binds only when both are false, and onStop unbinds when either is true, so a bind still in
	 * flight is also released.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private final static PlayMode DEFAULT_PLAYBACK_SOURCE = PlayMode.STREAM;
	/**
	 * Replaced in onStart with the user's preference; the play button and the PLAY context item
	 * use it, while the stream context item always forces STREAM.
	 */
	private PlayMode playbackSource = DEFAULT_PLAYBACK_SOURCE;

	/**
	 * Runs the delayed status restore after a cached file has been deleted.
	 */
	private final Handler handler = new Handler();
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Overwritten by applyToolbarColor, which also pushes the value onto the play/pause icons and
	 * the header texts.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Reconciles this screen's playlist with whatever the player service is already running once
	 * the bind completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			// Assumes the binder is a ServiceBinder. If its reference yields null the method
			// returns early and audioServiceBound stays false.
			ServiceBinder serviceBinder = (ServiceBinder) boundService;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			if (audioService == null) return;

			audioServiceBound = true;
			// Brings the seek bar and play/pause buttons in line with the service's current state
			// before the playlists are reconciled.
			updateSeekBar();
			if (playlist != null)
			{
				// See if the player is running something else, such as from another activity
				Playlist playerPlaylist = audioService.getPlaylist();
				// Four outcomes: an empty player gets our playlist; the same playlist makes us
				// adopt the service's instance so both sides share one object; a different
				// playlist that is preparing, playing or paused is left alone; any other idle
				// playlist is replaced by ours.
				if (playerPlaylist == null || playerPlaylist.size() == 0)
				{
					// Nothing going on in the player at the moment, so we can play ours
					audioService.setPlaylist(playlist);
					// Player type 2 tags playback started from this screen. The STATE_CHANGED
					// handler and the adoption check below only react when the service reports
					// this same value.
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs(playerPlaylist))
				{
					// The current playlist playing is the same as the caller's playlist
					playlist = playerPlaylist;
				}
				else if (playerPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
						playerPlaylist.playbackState == AudioService.PlaybackState.Playing ||
						playerPlaylist.playbackState == AudioService.PlaybackState.Paused)
				{
					// The player is running another playlist
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Forces onPrepareOptionsMenu to recompute the goto-current item now that the
				// service's playlist is known.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// When the player is paused on exactly the displayed track, the current-time
					// blink is stopped so the paused position shows steadily.
					if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.matches(audioService.getCurrentItem()))
							stopBlinking();
					}
				}
			}
			else
			{
				// We don't have a playlist to play but see if the service is playing one on our behalf
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null && playerPlaylist.size() > 0)
				{
					// Adopts the service's playlist only if it was started with player type 2 by
					// this activity class. That means either an exact class-name match or a class
					// name that contains the playlist's stored activity name.
					if (audioService.getPlayerType() == 2)
					{
						String activityName = Podcast38306_Episode.this.getClass().getName();
						if (activityName.equals(playerPlaylist.activityClassName) ||
								activityName.contains(playerPlaylist.activityName))
						{
							playlist = playerPlaylist;
							// Displays whichever track the service is on, so reopening the screen
							// without a playlist lands on the playing episode.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Android calls this when the service connection is lost, not on unbindService; onStop
			// clears the same fields itself.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			ServiceBinder serviceBinder = (ServiceBinder) boundService;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			// Marked bound even if the reference comes back null, so onStop still unbinds this
			// connection.
			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// Selects the shared cache file and merges the per-podcast one. onStart repeats
				// both calls when the service is already bound, so returning to the screen
				// reselects them.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast38306_cache.dat");
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateStatusText(audioItem.uri);

						// Cached progress is restored only when the player is not on this track;
						// otherwise the live position from the player would be overwritten by the
						// stored value.
						boolean currentTrackActive = false;
						if (audioService != null)
						{
							if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
								currentTrackActive = true;
						}
						if (!currentTrackActive)
							restoreProgress(audioItem.uri);
					}
					// Download, cancel and delete visibility depend on cache state, which was
					// unknown until this bind completed.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible through blinkOn;
	 * startBlinking and stopBlinking control the schedule, whose interval lives in BlinkScheduler.
	 */
	private BlinkScheduler blinkTimer = new BlinkScheduler(
				new Runnable()
				{
		 			@Override
		 			public void run()
		 			{
						if (currentTimeText != null)
						{
							currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
							blinkOn = !blinkOn;
						}
		 			}
				});
	private boolean blinkOn;

	/**
	 * Polls the player once a second while playing. The seek bar and time text are updated only
	 * when the service is on this playlist and this trackIndex.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() ||
						audioService.isPaused())
				{
					boolean currentTrackActive = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex);
					if (currentTrackActive)
					{
						int position = audioService.getCurrentPosition();
						// Positions are in milliseconds (showTrack sets the max to duration
						// seconds × 1000). A zero or negative position is shown as 0:00 rather
						// than passed to formatTime.
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTime(FormatUtils.formatTime(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					// Only the playing state reschedules. A paused player gets one final update,
					// and the chain stays stopped until updateSeekBar posts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set here because onStart, which always follows onCreate, registers all receivers
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38306_activity_title);

		// inflate the layout
		ViewStub stub;
		// The controls layout is inflated into the stub. With inflatedId NO_ID, ViewStub leaves
		// the inflated root's own id untouched.
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each view is looked up only if the field is still null. Registering for the context menu
		// makes a long press on play, pause or the button area open onCreateContextMenu.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved once per instance; onStart and later calls reuse the cached value.
		if (podcastId == -1) podcastId = TitleResolver.getIndex(this, "com.mivorio.dev295341.app1010503.Podcast38306");

		// Restore current track
		if (savedInstanceState != null)
		{
			// Bundle.getInt returns 0 when the key is absent, but onSaveInstanceState always
			// writes Track, so a restored bundle carries the real index or -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1 && getIntent() != null)
		{
			Intent intent = this.getIntent();
			// This local shadows the field; showTrack assigns the field only if the playlist has
			// an item at that index.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			this.playlist = Podcast38306_PlaylistManager.getCurrentPlaylist();
			showTrack(trackIndex);
		}

		// Load ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyToolbarColor to derive the tint from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38306_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * For a reused instance the new intent replaces the old one, so later getIntent calls in
	 * onStart read the new TRACK_INDEX. The manager's playlist is adopted only when it is
	 * non-null.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist playlist = Podcast38306_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	/**
	 * Adds an entry only when its id is not already in the menu, so asking twice for the same id
	 * leaves a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		MenuItem item = menu.findItem(itemId);
		if (item == null) menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
	}

	/**
	 * Builds the menu from the state of the displayed track. Without both the cache service and a
	 * playlist only the header title is set. A remote, uncached track gets download, cancel,
	 * stream, pause and stop choices; otherwise play, pause and stop are offered. Rewind and
	 * delete are then added for every track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View sender, ContextMenu.ContextMenuInfo info)
	{
		super.onCreateContextMenu(menu, sender, info);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isInCache(getCurrentUrl()))
			{
				// Example: a QUEUED track fails canDownload but passes isQueuedOrDownloading, so
				// only Cancel appears among the download entries.
				if (downloadsEnabled && canDownload(getCurrentUrl()))
				{
					addMenuItem(menu, DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, DOWNLOAD_ID, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl()))
					addMenuItem(menu, CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);

				// Stream
				boolean canStream = true;
				String currentFile = getCurrentUrl();
				if (audioCacheService != null)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);
					// QUEUED is not in this list, so a track waiting in the download queue still
					// offers streaming.
					if (status == CacheItem.CacheStatus.STREAMING ||
							status == CacheItem.CacheStatus.DOWNLOADING ||
							status == CacheItem.CacheStatus.DOWNLOADED ||
							status == CacheItem.CacheStatus.PLAYING ||
							status == CacheItem.CacheStatus.PAUSED)
					{
						// Can't stream if currently downloading or if already downloaded
						canStream = false;
					}
				}
				if (canStream)
				{
					addMenuItem(menu, PLAY_STREAM_ID, R.string.audio_context_menu_stream);
				}

				// Pause
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);

				// Stop
				if (isCurrentTrackActive() &&
						(audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				if (!isCurrentTrackActive() || !audioService.isPlaying())
				{
					addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
				}
			}
			else
			{
				// Play
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);

				// Pause
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);

				// Stop
				if (isCurrentTrackActive() &&
						(audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
			}
			// Rewind
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, REWIND_ID, R.string.audio_context_menu_rewind);

			// Delete
			if (audioCacheService.isInCache(getCurrentUrl()))
				addMenuItem(menu, DELETE_ID, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case DOWNLOAD_AND_PLAY_ID:		// Download and play this track
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent from being matched to an
						// earlier one that differs only in its extras.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast38306.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						// When bound, the service is called directly. Otherwise the same URL,
						// autoplay flag and pending intent travel as extras on a DOWNLOAD intent
						// that starts the service.
						if (audioCacheService != null)
							audioCacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
						else
						{
							intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast38306");
					}
				}
				return true;
			case DOWNLOAD_ID:	// Download, without playing
				if (audioCacheService != null)
					audioCacheService.downloadFile(getCurrentUrl(), false);
				else
				{
					intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case CANCEL_DOWNLOAD_ID:
				// Cancellation has no intent fallback, so it does nothing while the cache service
				// is unbound.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
				return true;
			case PLAY_STREAM_ID:
				playEpisode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38306");
				return true;
			case PLAY_ID:
				playEpisode(playbackSource);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38306");
				return true;
			case PAUSE_ID:
				// Pausing is ignored unless the player is on this exact track.
				if (isCurrentTrackActive())
					pausePlayback();
				return true;
			case STOP_ID:
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case REWIND_ID:
				if (isPlaylistActive())
				{
					// isPlaylistActive guarantees audioService and playlist are non-null here. The
					// stored progress reset is for the playlist's current item, and the seek bar
					// is reset only when that item is the displayed track.
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.updateProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case DELETE_ID:
				if (audioCacheService != null)
					audioCacheService.deleteFile(getCurrentUrl());
				else
				{
					intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Captures the item handles that onPrepareOptionsMenu and updateMenuItems later show or
		// hide.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// The share action is promoted to the action bar with its own icon; when sharing
				// is disabled the item is removed instead.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Example: showing track 3 while the service plays track 5 of the same playlist shows the
		// item; a current index of 3 or -1, or another playlist, hides it.
		if (gotoCurrentItem != null)
		{
			boolean show = false;
			if (playlist != null && audioService != null)
			{
				boolean isActiveMatch = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				show = (isActiveMatch &&
						currentTrackIndex != -1 &&
						currentTrackIndex != trackIndex);
			}
			gotoCurrentItem.setVisible(show);
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String currentUrl = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// A track counts as downloadable only if it is remote and not cached. Download
			// additionally needs canDownload, and Cancel needs a QUEUED or DOWNLOADING status.
			boolean itemAvailable = (audioItem != null && audioItem.isRemote() &&
					!audioCacheService.isInCache(currentUrl));
			if (downloadItem != null)
				downloadItem.setVisible(itemAvailable && canDownload(currentUrl));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(itemAvailable && isQueuedOrDownloading(currentUrl));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isInCache(getCurrentUrl()));
		}
		else
		{
			// Without the cache service, a playlist or the downloads flag, all three cache items
			// are hidden.
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			// Jumps to the playlist's current index; a toast explains an index of -1 or a missing
			// playlist.
			case R.id.goto_current_track:
				int msgId = 0;
				if (playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
					}
					else
						msgId = R.string.no_current_track;
				}
				else
					msgId = R.string.error_no_playlist;

				if (msgId != 0)
				{
					Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				}
				return true;
      		// Builds the share line as title, optional bracketed details, then URI. Example: title
      		// "Ep 1", artist "A", no album and a parsable date give "Ep 1 (A, <formatted date>)
      		// <uri>"; with no metadata it is "Ep 1 <uri>". Without a playlist the activity title
      		// is shared, and an unparsable date is simply dropped.
      		case R.id.share:
				String subject = "";
				String text = this.getTitle().toString();
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						String str = trackItem.title;
						String strArtist = trackItem.artist;
						String strAlbum = trackItem.album;
						String strDate = trackItem.date;

						boolean artistAvailable = (strArtist != null  && strArtist.length() > 0);
						boolean albumAvailable = (strAlbum != null  && strAlbum.length() > 0);
						boolean dateAvailable = ((strDate != null) && (strDate.length() > 0));

						String description = null;
						if (artistAvailable || albumAvailable || dateAvailable)
						{
							description = " (";
							if (artistAvailable)
							{
								description += strArtist;
								if (albumAvailable)
									description += ", " + strAlbum;

								if (dateAvailable)
								{
									Date pubDate;
									pubDate = DateParser.parse(strDate);
									if (pubDate != null)
									{
										String formattedDate = DateUtils.formatDateTime(this, pubDate.getTime(),
												(DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL));
										description += ", " + formattedDate;
									}
								}
							}
							else if (albumAvailable)
							{
								description += strAlbum;
								if (dateAvailable)
								{
									Date pubDate;
									pubDate = DateParser.parse(strDate);
									if (pubDate != null)
									{
										String formattedDate = DateUtils.formatDateTime(this, pubDate.getTime(),
												(DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL));
										description += ", " + formattedDate;
									}
								}
							}
							else if (dateAvailable)
							{
								// In the date-only case no comma is added, so the bracket holds
								// just the formatted date.
								Date pubDate = DateParser.parse(strDate);
								if (pubDate != null)
								{
									String formattedDate = DateUtils.formatDateTime(this, pubDate.getTime(),
											(DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL));
									description += formattedDate;
								}
							}
							description += ")";
						}
						subject += str;
						if (description != null)
							subject += description;
						subject += " ";
						subject += trackItem.uri;
					}
					text = subject;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is inserted into the listening_to format string and offered to
				// any app that accepts plain text.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(intent);
				return true;
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.downloadFile(getCurrentUrl(), false);
				else
				{
					intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUrl());
				return true;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteFile(getCurrentUrl());
				else
				{
					intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Same steps as the context-menu rewind: seek the player to 0, clear stored
				// progress and reset the visible seek bar only for the active track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.updateProgress(currentItem.uri, 0);
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.preferences:
				// The play mode chosen there takes effect on return, because onStart reloads
				// playbackSource.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile and the
	 * receivers reject empty strings, so broadcasts never match a missing track.
	 */
	private String getCurrentUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Playlist-level check; isCurrentTrackActive additionally requires the service to be on
	 * trackIndex.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True only for a non-empty name equal to the displayed track's URL; the position broadcast
	 * uses it to filter updates.
	 */
	private boolean isCurrentFile(String fileName)
	{
		return (fileName != null) && (fileName.length() > 0) &&
				fileName.equals(getCurrentUrl());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Order matters: the playlist and track are resolved first, so the service connections that
	 * follow can reconcile against them. Then the play mode is read, both services are bound, the
	 * receivers are registered and the seek bar is synced.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
			playlist = Podcast38306_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			int trackIndex;
			// A retained trackIndex, kept after restart or restored from saved state, wins over
			// the intent's TRACK_INDEX.
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else if (this.getIntent() != null)
			{
				Intent intent = this.getIntent();
				trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				if (trackIndex != -1)
					showTrack(trackIndex);
			}
		}

		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding)
		{
			// The flag is raised before bindService so a second onStart, or startPlaybackService,
			// does not bind again while the connection is pending.
			audioServiceBinding = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so under Android's rules the cache service keeps running
			// after onStop unbinds it; BIND_IMPORTANT raises its priority while bound.
			startService(startServiceIntent);
			bindService(startServiceIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// Already bound, so no connection callback will run; the cache files are reselected
			// here instead.
			if (cacheServiceBound)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.mergeFile("Podcast38306_cache.dat");
				}
			}
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start pairs with exactly one registration. LocalBroadcastManager
		// delivers only broadcasts sent inside this app process.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// Before the service connects this only looks up the seek bar and returns, because
		// audioService is still null.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The cache is saved before unbinding, while the service reference is still set.
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioServiceBound || audioServiceBinding)
		{
			this.unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding)
		{
			this.unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These views are dropped here; setStatusText, getSeekBar and updateSeekBar look them up
		// again on next use.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the same episode is shown after recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Decides how to play the displayed track. Local files and assets play directly; live streams
	 * and other non-remote items do nothing. Without the cache service a toast is shown. Cached
	 * files play directly, STREAM mode streams, and any other mode downloads first with autoplay.
	 * Each play path passes the seek bar position and stores it as progress.
	 */
	private void playEpisode(PlayMode mode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		if (audioService != null)
		{
			// The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
			// indexes into it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) return;

		if (audioItem.isLocalFile() || audioItem.isAsset())
		{
			// Local audio is played directly
			Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
			// Playback starts where the seek bar sits, which restoreProgress or a user drag may
			// have moved away from zero.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
				audioCacheService.updateProgress(audioItem.uri, seekPosition);
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startPlaybackService(intent);
			return;
		}

		if (audioItem.isLiveStream() || !audioItem.isRemote()) return;

		if (audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isInCache(audioItem.uri))
		{
			// Play the cached file
			Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
			audioCacheService.updateProgress(audioItem.uri, seekPosition);
			// The status reads STREAMING only when the service is already streaming this same
			// file; otherwise PLAYING.
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
					? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			startPlaybackService(intent);
			return;
		}

		if (mode == PlayMode.STREAM)
		{
			Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
			audioCacheService.updateProgress(audioItem.uri, seekPosition);
			// The mirror of the cached case: PLAYING only when the service is already on a local
			// copy of this file, otherwise STREAMING.
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
					? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
			startPlaybackService(intent);
			return;
		}

		// Download the file first, then play it
		if (canDownload(audioItem.uri))
		{
			String fileName = audioItem.uri;
			if (fileName != null && fileName.length() > 0)
			{
				if (StorageUtils.isExternalStorageAvailable())
				{
					// Progress is stored before the download starts; downloadFile's false return
					// is shown as a toast, and missing external storage gets its own toast.
					audioCacheService.updateProgress(audioItem.uri, getSeekPosition());
					if (!audioCacheService.downloadFile(fileName, true))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starting the service keeps it running independently of this bind. When not yet bound, the
	 * connection callback will sync the seek bar; when already bound the sync happens at once.
	 */
	private void startPlaybackService(Intent intent)
	{
		startService(intent);
		if (!audioServiceBound)
		{
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Acts only when the service is on this playlist and track, and marks the cache entry PAUSED
	 * before sending the PAUSE intent.
	 */
	private void pausePlayback()
	{
		if (audioService == null ||
				playlist == null)
			return;

		boolean currentTrackActive = (playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
		if (!currentTrackActive) return;

		if (audioCacheService != null)
		{
			audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
		}

		Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
		startService(intent);
	}

	private void stopBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	/**
	 * The blink starts only when the time text exists, and it starts from a visible state.
	 */
	private void startBlinking()
	{
		if (blinkTimer == null) return;

		if (currentTimeText != null)
		{
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when the player stops or moves elsewhere: the seek bar is zeroed and the time reads
	 * 0:00.
	 */
	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Re-finds the seek bar lazily because onStop nulls the field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private boolean isCurrentTrackActive()
	{
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}

	private void updateStatusText(String currentFile)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);
			setStatusText(status);
		}
	}

	/**
	 * Swaps which button is visible and retargets a tap on the whole button area. Example: playing
	 * = true shows Pause, and tapping the area pauses.
	 */
	private void updateControls(boolean playing)
	{
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * False while the cache service is unbound. Otherwise any status outside QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING allows a download, for example NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String url)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		return (status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING);
	}

	private boolean isQueuedOrDownloading(String url)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		return (status == CacheItem.CacheStatus.QUEUED ||
				status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Always looks the seek bar up again. A prepared player on this track supplies the max,
	 * position and total time and starts the once-a-second poll; otherwise the position stored in
	 * the cache is shown. Each call installs a fresh change listener and ends by setting the
	 * play/pause buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService == null) return;
		boolean currentTrackActive = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
				(audioService.currentTrackIndex == trackIndex));
		if (audioService.isPrepared() && currentTrackActive)
		{
			// Both this max and the duration × 1000 set in showTrack are in milliseconds, so
			// positions line up.
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getCurrentPosition();
			if (position > 0)
			{
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatTime(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int totalTime = audioService.getDuration();
			setTotalTime((totalTime > 0) ? FormatUtils.formatTime(totalTime) : "0:00");

			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
		else
		{
			AudioItem currentItem = null;
			if (playlist != null) currentItem = playlist.getItem(trackIndex);
			if (audioCacheService != null && currentItem != null)
			{
				int position = audioCacheService.getProgress(currentItem.uri);
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				// With no cache service or item only the bar is zeroed; the time text keeps its
				// previous value.
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags act. The player seeks only when on this track, but the stored
				// progress is updated either way, so the next play starts from the dragged spot
				// through getSeekPosition.
				if (fromUser && audioService != null)
				{
					boolean currentTrackActive = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
							(audioService.currentTrackIndex == trackIndex));
					if (currentTrackActive)
					{
						audioService.seekTo(progress);
					}

					setCurrentTime(FormatUtils.formatTime(progress));

					if (audioCacheService != null)
						audioCacheService.updateProgress(getCurrentUrl(), progress);
				}
			}
		});

		// The pause button shows only while the service is playing this exact track.
		updateControls(audioService.isPlaying() && currentTrackActive);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	/**
	 * Renders the episode at the given index and syncs status, progress and controls. An index
	 * with no item returns before anything changes, including trackIndex.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null)
			return;

		AudioItem trackItem = null;
		trackItem = playlist.getItem(trackIndex);
		if (trackItem == null) return;

		this.trackIndex = trackIndex;

		String title = trackItem.title;
		String description = trackItem.description;
		String pubDateString = trackItem.date;
		CharSequence pubDateRelative = "";
		if (pubDateString != null && pubDateString.length() > 0)
		{
			Date pubDate = DateParser.parse(pubDateString);
			Date now = new Date();
			if (pubDate != null)
			{
				// The publish time is shown relative to now at minute granularity with abbreviated
				// units; a date that DateParser cannot read is shown as its raw string.
				pubDateRelative = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				pubDateRelative = pubDateString;
			}
		}

		// show UI
		TextView trackText = (TextView) findViewById(R.id.title_text);
		if (trackText != null)
			trackText.setText(title);
		trackText = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null)
		{
			String text;
			// The displayed position is 1-based: index 0 of a 12-item playlist passes 1 and 12 to
			// x_of_y.
			text = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackText != null)
			{
				trackText.setText(text);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}
		trackText = (TextView) findViewById(R.id.date_text);
		if (pubDateRelative != null && pubDateRelative.length() > 0)
		{
			if (trackText != null)
			{
				trackText.setText(pubDateRelative);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}
		trackText = (TextView) findViewById(R.id.description_text);
		if (trackText != null)
		{
			// Only null is replaced by the placeholder; an empty description is shown as empty.
			if (description == null)
				description = this.getString(R.string.no_description);
			trackText.setText(description);
		}
		String artist = "";
		if (artist.length() > 0)
		{
			trackText = (TextView) findViewById(R.id.artist_heading);
			View lineView = findViewById(R.id.artist_line);
			if (trackText != null) trackText.setVisibility(View.VISIBLE);
			if (lineView != null) lineView.setVisibility(View.VISIBLE);
			trackText = (TextView) findViewById(R.id.artist_text);
			if (trackText != null)
			{
				trackText.setText(artist);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			trackText = (TextView) findViewById(R.id.artist_heading);
			View lineView = findViewById(R.id.artist_line);
			if (trackText != null) trackText.setVisibility(View.GONE);
			if (lineView != null) lineView.setVisibility(View.GONE);
			trackText = (TextView) findViewById(R.id.artist_text);
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}

		updateStatusText(trackItem.uri);

		String currentFile = trackItem.uri;
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(currentFile);
		// The download bar stays only while the cache reports DOWNLOADING; with no cache service
		// the status counts as NONE and the bar is hidden.
		if (status != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		restoreProgress(trackItem.uri);

		if (trackItem.duration > 0)
		{
			// Durations are in seconds: 1800 s shows via formatSeconds, and the seek bar max
			// becomes 1,800,000 ms.
			setTotalTime(FormatUtils.formatSeconds(trackItem.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(trackItem.duration * 1000);
			}
		}

		updateGotoCurrentItem();
		updateMenuItems();

		// Mirrors the STATE_CHANGED handling so a freshly shown track reflects the player at once.
		// A paused state is shown steadily only when the paused track is this one; otherwise the
		// time blinks.
		if (audioService != null)
		{
			updateControls(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlinking();
				setStatusText(resolveStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				if (isCurrentTrackActive())
				{
					stopBlinking();
					setStatusText(CacheItem.CacheStatus.PAUSED);
				}
				else
				{
					startBlinking();
				}
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();
				setStatusText(resolveStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlinking();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(this.trackIndex);
					if (item != null && item.isRemote() &&
							(audioCacheService == null || !audioCacheService.isInCache(item.uri)))
					{
						// Buffering is shown only for a remote track that is not cached, since
						// only then must the player fetch data.
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		// The label embeds the podcast title resolved from podcastId.
		Analytics.logEvent("Podcast (" + TitleResolver.getTitle(this, podcastId) + ")", "Show Track", title);
	}

	/**
	 * -1 derives a contrasting colour from the toolbar theme's background; if the theme attribute
	 * is missing, the previous tint is kept. The tint then goes onto the play/pause icons and the
	 * time, status, track and date texts.
	 */
	private void applyToolbarColor(int newTint)
	{
		if (newTint == -1)
		{
			int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				newTint = ThemeAttributes.getContrastingColor(ThemeAttributes.getBackgroundColor(this, theme));
				toolbarTint = newTint;
			}
		}
		else
			toolbarTint = newTint;

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 leaves the header colours unchanged, but the text colour is always
		// forwarded, where -1 again means derive from the theme.
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;

			// Apply color to audio player header
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null)
			{
				musicControlsView.setBackgroundColor(toolbarColor);
			}

			// Apply color to episode header
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	private final class PlayClickListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View view)
	    {
	    	// Uses the preferred play mode, unlike the stream context item which forces STREAM.
	    	playEpisode(playbackSource);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38306");
	    }
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the options menu only when
	 * something actually changed. It runs on every download progress broadcast, so unchanged
	 * states cause no redraw. Here Cancel is tied to DOWNLOADING alone.
	 */
	private void updateMenuItems()
	{
		boolean optionsMenuChanged = false;
		if (audioCacheService != null && playlist != null)
		{
			String currentFile = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean itemAvailable = (item != null && item.isRemote() &&
					!audioCacheService.isInCache(currentFile));
			// Download
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = (itemAvailable && canDownload(currentFile));
				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					optionsMenuChanged = true;
				}
			}
			// Cancel Download
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = itemAvailable &&
						(audioCacheService != null &&
								audioCacheService.getStatus(currentFile) == CacheItem.CacheStatus.DOWNLOADING);
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					optionsMenuChanged = true;
				}
			}
			// Delete
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isInCache(getCurrentUrl());
				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					optionsMenuChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				optionsMenuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				optionsMenuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				optionsMenuChanged = true;
			}
		}

		// Update the options menu, if necessary
		if (optionsMenuChanged)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Same rule as onPrepareOptionsMenu: visible when the service runs this playlist on a
	 * different index than the one shown. It invalidates only on change.
	 */
	private void updateGotoCurrentItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean visible = gotoCurrentItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1)
			{
				if (isPlaylistActive())
				{
					if ((playlist != null && playlist.getCurrentIndex() != trackIndex))
					{
						newVisible = true;
					}
				}
			}
			if (visible != newVisible)
			{
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Translates player broadcasts into UI updates for the displayed track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app1010503.extra.CURRENT_ITEM");

				// This is the button state for the current track
				if (playerType == 2 && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.matches(playlist.getCurrentItem()))
				{
					// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
					// throws on null or unknown names.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updateControls(playbackState == AudioService.PlaybackState.Playing);

					CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlinking();
						status = resolveStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
						setStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						status = CacheItem.CacheStatus.PAUSED;
						setStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();
						status = resolveStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
						setStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() &&
									(audioCacheService == null || !audioCacheService.isInCache(item.uri)))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoCurrentItem();
					}
				}
				else
				{
					resetProgress();
					updateControls(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions are filtered by file URL, and each accepted one is also stored as the
				// track's cached progress.
				String file = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
				if (isCurrentFile(file))
				{
					int position = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					if (audioCacheService != null)
						audioCacheService.updateProgress(file, position);
				}
			}
			else if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update here
			}
			else if ("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action))
			{
				// The screen follows the service only when it moves to another index while running
				// this same playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", -1);
				// Reloads the screen only when the service moves to a different index of this
				// playlist.
				if (trackIndex != Podcast38306_Episode.this.trackIndex && isPlaylistActive())
					showTrack(trackIndex);
			}
			else if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action))
			{
				// Player errors are shown only while the service is bound.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reports raw download progress, cancellation and errors for the displayed track's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (url.equals(getCurrentUrl()))
					{
						long bytes = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.TOTAL_BYTES", 0);
						// With a known total the text shows both sizes and the bar runs in
						// kilobytes, hiding once progress reaches max. With a total of 0 only the
						// downloaded size is shown and the bar is left alone.
						if (totalBytes > 0)
						{
							String downloadingWithTotal = context.getString(R.string.downloading_x_of_y_bytesize);
							setStatusText(FormatUtils.formatProgress(context, bytes, totalBytes, downloadingWithTotal));

							int progress = FormatUtils.toKilobytes(bytes);
							int max = FormatUtils.toKilobytes(totalBytes);
							if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String downloadingNoTotal = context.getString(R.string.downloading_x_bytesize);
							setStatusText(FormatUtils.formatBytes(context, bytes, downloadingNoTotal));
						}

						// Refreshed on each progress tick so Cancel appears once the cache reports
						// DOWNLOADING.
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (url.equals(getCurrentUrl()))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (url.equals(getCurrentUrl()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusText(context.getString(R.string.error_message, errorMessage));
						else
							setStatusText(CacheItem.CacheStatus.ERROR);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service events for the displayed track's URL, or to loads of the two cache
	 * files this screen selects.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
				if (filename != null)
				{
					// Only loads of the two files chosen in the cache connection refresh the menu.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast38306_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUrl()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentUrl()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					// -1 marks that no live position is known: the live position is stored with
					// DOWNLOADED only when the player is on this track, otherwise just the status
					// changes.
					int currentTime = -1;
					if (uri != null && audioCacheService != null && playlist != null)
					{
						if (isCurrentTrackActive())
							currentTime = audioService.getCurrentPosition();
						if (currentTime != -1)
						{
							audioCacheService.updateProgressAndStatus(uri, currentTime, CacheItem.CacheStatus.DOWNLOADED);
						}
						else
							audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUrl()))
				{
					// The deleted notice is shown for 4.5 seconds, then replaced by the player's
					// state when bound, falling back to the cache status.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Replace the "deleted" status with the current one
								if (audioService != null)
								{
									// Get status from current player instead as far as possible
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheStatus.PAUSED);
									else
									{
										if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentUrl()));
									}
								}
								else
								{
									if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentUrl()));
								}
								updateMenuItems();
							}
						}, 4500);

					Toast.makeText(Podcast38306_Episode.this, context.getString(R.string.downloaded_file_deleted), 
								Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentUrl()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						uri.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
				if (file != null && file.length() > 0 &&
						file.equals(getCurrentUrl()))
				{
					String statusName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATUS");
					if (statusName != null)
					{
						// The STATUS extra must name a CacheStatus constant, or valueOf throws.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	private void hideDownloadProgress()
	{
		// Looked up lazily because the field starts null and the bar sits in the inflated
		// controls.
		if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Prefers the cache status and uses the fallback only for NONE. Example: a downloaded track
	 * that starts playing shows DOWNLOADED, while an uncached one shows PLAYING.
	 */
	private CacheItem.CacheStatus resolveStatus(String file, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(file);
		if (status == CacheItem.CacheStatus.NONE)
			status = fallback;
		return status;
	}

	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY are shown as a blank line; every other status uses its own label.
			if (status == CacheItem.CacheStatus.STOPPED ||
					status == CacheItem.CacheStatus.READY)
			{
				setStatusText("");
			}
			else
				setStatusText(status.getLabel(this));
		}
	}

	private void setStatusText(String status)
	{
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(status);
	}

	private int getSeekPosition()
	{
		// Falls back to 0 when no seek bar exists, so playback then starts from the beginning.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void restoreProgress(String file)
	{
		int position;
		if (audioCacheService != null)
		{
			position = audioCacheService.getProgress(file);
			// Only positive stored positions are applied; 0 or a missing entry leaves the seek bar
			// as it was.
			if (position > 0 &&
					this.getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatTime(position));
			}
		}
	}
}
