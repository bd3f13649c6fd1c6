/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, cancel, delete or rewind it. onStart loads the playlist from the playlist manager and
 * shows the saved or requested track. It then binds to the audio service and the cache service and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers. The service connections, the receivers and the one-second progress
 * runnable all update the same fields and views. A track counts as current only when the service
 * holds this playlist and its currentTrackIndex equals trackIndex.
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
 * A detail screen built on MivorioActivity; the overridden hooks below supply its layout,
 * analytics names, toolbar flag, parent classes and swatch handling.
 */
public class Podcast38305_Episode extends MivorioActivity
{	// Members ...............................................................................................................................
	
	// Options menu
	private MenuItem					gotoCurrentItem;
	/**
	 * Options-menu items cached by onCreateOptionsMenu; they stay null until the menu is built,
	 * and every later visibility update checks for that.
	 */
	private MenuItem					downloadItem;
	private MenuItem					cancelDownloadItem;
	private MenuItem					deleteItem;
	
	// Download progress
	private ProgressBar					downloadProgress;	
	
	// Music controls
	private TextView					currentTimeText, totalTimeText;
	/**
	 * Seek bar whose progress and max are in milliseconds (service positions, or item.duration
	 * times 1000). onStop sets it to null, so code reaches it through getSeekBar or
	 * refreshPlaybackUi, which look it up again.
	 */
	private SeekBar						progressBar;
	/**
	 * Set to null in onStop and looked up again lazily by setStatusMessage and setStatusState.
	 */
	private TextView					statusText;
	/**
	 * Only one of these is visible at a time; updatePlayPauseButtons switches them.
	 */
	private ImageButton					playButton, pauseButton;
	/**
	 * Container whose click listener is swapped between the play and pause listeners, so a tap
	 * anywhere on it toggles playback.
	 */
	private View						buttonsView;
	/**
	 * Index of the shown track in playlist; -1 means none is shown yet. It is saved under the key
	 * "Track" and changed only by showTrack or by the restore in onCreate.
	 */
	private int							trackIndex = -1;
	/**
	 * Flipped on every blink tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean						blinkVisible;
	/**
	 * Mode used by the play button and the context-menu Play; onStart reads it from the podcast
	 * preferences, and STREAM is only the value before that.
	 */
	private PlayMode					playerType = PlayMode.STREAM;
	
	/**
	 * Main-thread handler used to restore the status text a few seconds after a DELETED broadcast.
	 */
	private final Handler				handler = new Handler();
	
	/**
	 * Single listener instances, so updatePlayPauseButtons can swap them on the buttons container
	 * without creating new objects.
	 */
	private PlayClickListener			playClickListener = new PlayClickListener();
	private PauseClickListener			pauseClickListener = new PauseClickListener();
	
	// Audio service
	private AudioService				audioService;
	/**
	 * Episode list this screen works on; when the service holds an equal playlist, the service's
	 * own instance replaces this one so both share index and state.
	 */
	private Playlist					playlist;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding is set just before
	 * bindService. Together they stop onStart from binding twice, and onStop unbinds if either is
	 * set.
	 */
	private boolean						serviceBound;
	private boolean						serviceBinding;
	/**
	 * Local broadcasts from the audio, cache and downloader services arrive through this manager.
	 */
	private LocalBroadcastManager		broadcastManager;
	/**
	 * Non-null only while registered; onStart registers a receiver only if its field is null, and
	 * onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver		audioReceiver;
	private FileDownloaderReceiver		fileDownloaderReceiver;
	
	// Audio cache
	private AudioCacheService			cacheService;
	/**
	 * Same bound/binding pair as for the audio service, for the cache service connection.
	 */
	private boolean						cacheBound;
	private boolean						cacheBinding;
	/**
	 * Receives the cache service broadcasts for the current file.
	 */
	private AudioCacheServiceReceiver	cacheReceiver;

	// Flags
	private boolean						showShareItem = true;

	// Analytics
	int									analyticsId = -1;
	
	// Constants .............................................................................................................................
	
	private static final int			CONTEXT_MENU_PLAY_AND_DOWNLOAD = 11;
	/**
	 * Item ids for the context menu; addMenuItem adds an id only if the menu does not already hold
	 * it.
	 */
	private static final int			CONTEXT_MENU_DOWNLOAD = 12;
	private static final int			CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int			CONTEXT_MENU_STREAM = 14;
	private static final int			CONTEXT_MENU_PLAY = 15;
	private static final int			CONTEXT_MENU_PAUSE = 16;
	private static final int			CONTEXT_MENU_STOP = 17;
	private static final int			CONTEXT_MENU_REWIND = 18;
	private static final int			CONTEXT_MENU_DELETE_DOWNLOAD = 19;
	/**
	 * This list's own cache file, which is merged into the main cache file after the cache service
	 * is bound. A LOADED broadcast for either name refreshes the menu.
	 */
	private static final String			CACHE_FILENAME = "Podcast38305_cache.dat";
    private static final String         MAIN_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Private and never assigned elsewhere in this class, so download options depend only on the
     * cache-status checks.
     */
    private static boolean              downloadEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
	
	// Content views .........................................................................................................................
	
	@Override
	protected void setContentView()
	{
		// Layout that holds the music_controls stub, the header, text views and ad container that
		// the rest of the class finds by id.
		setContentView(R.layout.audio_episode_main);
	}

	// Properties ............................................................................................................................
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed category string used with the analytics events below.
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38305_activity_title);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation availability is delegated to the shared checker.
		return parentReachability.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	// Lifecycle ............................................................................................................................

    @Override
    protected boolean getHandleCustomWindowColor()
    {
		return false;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Sets up views and listeners only; the playlist, the services and the receivers are
    	// handled in onStart, so they follow the start/stop cycle.
    	super.onCreate(savedInstanceState);
    	
    	// Get broadcast manager
    	broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Toolbar
		setToolbarTitle(R.string.Podcast38305_activity_title);
		
		// Inflate music control stub layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        // The stub is swapped for the episode controls layout. With NO_ID, the inflated root keeps
        // whatever id its own layout gives it.
        if(stub != null)
        {
	        stub.setLayoutResource(R.layout.episode_controls);
	        stub.setInflatedId(View.NO_ID);
			View mainView = stub.inflate();
			// If inflation yields no view, the stub is hidden so no empty slot remains.
			if(mainView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Play button
		if(playButton == null)
		{
			// Buttons are looked up once and kept. registerForContextMenu makes a long press open
			// the menu built in onCreateContextMenu.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(null != playButton)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		// Pause button
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(null != pauseButton)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// Buttons view
		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		// Register context menu
		if(null != buttonsView)
		{
			// The container also opens the context menu on long press, so the options are
			// reachable outside the two small buttons.
			registerForContextMenu(buttonsView);
		}
		
		// Analytics
		if(analyticsId == -1)
		{
			// Resolved once from the list screen's class name. showTrack uses it to build the
			// analytics category title.
			analyticsId = TitleResolver.getIndex(this, Podcast38305.class.getName()); 
		}

		if(savedInstanceState != null)
		{
			// Reads the index written by onSaveInstanceState. Bundle.getInt gives 0 if the key is
			// missing.
			trackIndex = savedInstanceState.getInt("Track");
			
			// showTrack runs here only if a playlist is already held. Otherwise onStart shows the
			// restored index after it loads the playlist.
			if(playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		
		// With a playlist but no index, the TRACK_INDEX extra of the launching intent picks the
		// track. showTrack ignores an index for which getItem returns null.
		if(playlist != null && trackIndex == -1)
		{
			// We have a playlist but no track index
			Intent intent = getIntent();
			if(intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38305_PlaylistManager.getCurrentPlaylist();
				
				showTrack(trackIndex);
			}
		}
		
		// Load banner ad
		LinearLayout containerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Banner ad placed in the content layout; onDelayedAdLoad repeats this call.
		AdManager.loadBanner(this, containerLayout);
    	
		// Set volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Apply default tint
		applyTint(-1);
    }
    
	// Context menu ..........................................................................................................................	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Call super
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Guard before any item is added; with no menu there is nothing to fill.
		if(menu == null)
		{
			return;
		}
		
		// Set header title
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Decide which menu items to show
		if(cacheService != null && playlist != null)
		{
			// Items that are remote and not yet cached get download, cancel and stream choices.
			// Local or cached items get play choices directly.
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null && item.isRemote() && !cacheService.isInCache(getCurrentFile()))
			{
				// Item is a remote file that is not cached
				if(downloadEnabled && canDownload(getCurrentFile()))
				{
					// Download options appear only when canDownload accepts the current status.
					// For example, CANCELLED or ERROR allows them, but QUEUED hides them.
					addMenuItem(menu, CONTEXT_MENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				
				// Cancel is offered while the file is QUEUED or DOWNLOADING.
				if(isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				// Stream?
				String file = getCurrentFile();
				CacheStatus status;
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused. A QUEUED file still gets Stream. The status is read once,
				// inside the condition, and reused for each comparison.
				if(cacheService != null && (status = cacheService.getStatus(file)) != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING && status != CacheStatus.PAUSED)
				{
					addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				
				// Pause?
				if(isCurrentTrackActive() && audioService.isPlaying())
				{
					// isCurrentTrackActive is checked first, so audioService is known to be
					// non-null before isPlaying is called.
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				
				// Stop?
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					// Stop appears for the current track while it is playing or paused.
					addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Item is local or already cached
				if(audioService == null)
				{
					// Show play
					if(!isCurrentTrackActive() || !audioService.isPlaying())
					{
						// With no service, isCurrentTrackActive is false, so the negated test
						// short-circuits before isPlaying. Play is therefore always added in this
						// branch.
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Show play
					if(!isCurrentTrackActive() || !audioService.isPlaying())
					{
						// Play is hidden only while this very track is playing; playback of
						// another track still shows it.
						addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
					
					// Pause?
					if(isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					// Stop?
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind?
			if(progressBar != null && progressBar.getProgress() > 0)
			{
				// Rewind depends only on the seek bar's position, so a position restored from the
				// cache for a track that is not playing also shows it.
				addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			
			// Delete downloaded file
			if(cacheService.isInCache(getCurrentFile()))
			{
				// The outer check guarantees cacheService is non-null here. Delete is offered for
				// any cached file, whatever branch ran above.
				addMenuItem(menu, CONTEXT_MENU_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Returns false when no cache service is bound, which hides cancel options.
	 */
	private boolean isQueuedOrDownloading(String item)
	{
		if(cacheService == null)
		{
			return false;
		}
		
		CacheStatus status = cacheService.getStatus(item);
		// Only these two states count as pending, so a PAUSED or PLAYING download is not offered
		// for cancellation.
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	
	private boolean isCurrentTrackActive()
	{
		// Core test used to gate pause, stop, seek and blinking. The service must hold an equal
		// playlist, and its current track must be the one this screen shows.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Cases that return true skip the analytics event at the end. The cases that break
	 * (play-and-download, play, stream) fall through to log a Play event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		
		switch(item.getItemId())
		{
			case CONTEXT_MENU_PAUSE:
				if(isCurrentTrackActive())
				{
					// Pause is sent only if this screen's track is the one the service is on;
					// otherwise the item does nothing.
					pausePlayback();
					return true;
				}
				
				return true;
				
			case CONTEXT_MENU_PLAY_AND_DOWNLOAD:
				// Without a playlist or an item there is nothing to download or play, so the item
				// is consumed silently.
				if(playlist == null)
				{
					return true;
				}
				
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem == null)
				{
					return true;
				}

				// A fresh request code from RequestCodes.next() builds a PendingIntent for this
				// playlist, track and title. The cache service receives it with the download as
				// the autoplay action.
				int startId = RequestCodes.next();
				PendingIntent playIntent = Podcast38305.createPlaybackIntent(Podcast38305_Episode.this, playlist, trackIndex, audioItem.title, startId);
				
				if(cacheService != null)
				{
					// With the cache service bound, the request goes straight to it.
					cacheService.startDownload(getCurrentFile(), false, true, playIntent);
				}
				else
				{
					// When the cache service is not bound, the same request is sent as a
					// started-service intent with DOWNLOAD, FROM_URI, AUTOPLAY and
					// AUTOPLAY_INTENT.
					intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", playIntent);
					startService(intent);
				}
				break;
				
			case CONTEXT_MENU_DOWNLOAD:
				if(cacheService != null)
				{
					// Plain download without autoplay; the unbound fallback sends AUTOPLAY false.
					cacheService.downloadFile(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				return true;
				
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if(cacheService != null)
				{
					// Cancel works only through a bound cache service; with none bound this item
					// does nothing.
					cacheService.cancelDownload(getCurrentFile());
				}
				
				return true;
				
			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if(cacheService != null)
				{
					// Deletes the cached copy, either directly or through a DELETE intent. The
					// DELETED broadcast then updates the status and the menu.
					cacheService.deleteFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				
				return true;
				
			case CONTEXT_MENU_STOP:
				// Stop is sent only when the service holds this playlist, so playback started from
				// another playlist is left running.
				if(isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;

			case CONTEXT_MENU_PLAY:
				// Play uses the mode from preferences, while Stream always forces STREAM through
				// the same playTrack path.
				playTrack(playerType);
				break;
				
			case CONTEXT_MENU_STREAM:
				playTrack(PlayMode.STREAM);
				break;

			case CONTEXT_MENU_REWIND:
				if(isPlaylistActive())
				{
					// Rewind seeks the service to 0 and zeroes the saved progress of the
					// playlist's current item, which may differ from the shown track. It resets
					// the seek bar only when the shown track is the active one.
					audioService.seekTo(0);
					
					// Reset cache
					if(cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							cacheService.updateProgress(currentItem.uri, 0);
						}
					}
					
					if(getSeekBar() != null && isCurrentTrackActive())
					{
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				return true;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		// Analytics
		getActivityTitleForAnalytics();
		// Logged only by the cases that break out of the switch above.
		Analytics.logEvent("Podcast Episode", "Play", "Podcast38305");
		
		return true;
	}
	
	// Options menu ..........................................................................................................................
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the menu and keeps references to the items whose visibility changes later.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Get specific menu items
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// The share item is pinned to the toolbar with its own icon when sharing is on, and
		// removed from the menu otherwise.
		if(showShareItem)
		{
			// Add share item
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
		        if(shareItem != null)
		        {
		        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		}
		else
		{
			// Remove share item
			menu.removeItem(R.id.share);
		}

		// The result comes from the base class overload, which receives the inflater and the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go to current track
		if(gotoCurrentItem != null)
		{
			// Go-to-current needs both a playlist and a bound service; otherwise it stays hidden.
			if(playlist == null || audioService == null)
			{
				gotoCurrentItem.setVisible(false);
			}
			else
			{
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				
				// Visible only if the service plays this playlist and is on a different track. For
				// example, with the service on track 3 and this screen on 5 it shows; on 3 it
				// hides.
				gotoCurrentItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
		}
		
		// Cache menu items
		if(!downloadEnabled || cacheService == null || playlist == null)
		{
			// With downloads off, no cache service or no playlist, all three cache items are
			// hidden.
			if(downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			
			if(deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			
			// True for remote files that are not yet cached. Only these can be downloaded or
			// cancelled.
			boolean isPodcast = item != null && item.isRemote() && !cacheService.isInCache(filename);
			
			if(downloadItem != null)
			{
				downloadItem.setVisible(isPodcast && canDownload(filename));
			}
			
			if(cancelDownloadItem != null)
			{
				// This path shows cancel for QUEUED or DOWNLOADING. updateCacheMenuItems shows it
				// for DOWNLOADING only, so the two can disagree while a file is queued.
				cancelDownloadItem.setVisible(isPodcast && isQueuedOrDownloading(filename));
			}
			
			if(deleteItem != null)
			{
				// Delete is shown only for remote items whose file is in the cache.
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isInCache(getCurrentFile()));
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		Intent intent;
		
    	// Handle item selection
    	switch(item.getItemId())
    	{
    		// Shared text is the window title, or for a known item "Title (Artist, Album, Date)
    		// uri". For example, artist "Ann" and album "Show" give "Ep (Ann, Show) " followed by
    		// the uri. Empty parts are left out.
    		case R.id.share:
    			// Stays empty when the playlist has no item at trackIndex, and then the empty
    			// value replaces the title below.
    			String point = "";
    			String title = getTitle().toString();
    			
    			if(playlist != null)
    			{
    				AudioItem audioItem = playlist.getItem(trackIndex);
    				if(audioItem != null)
    				{
    					String itemTitle = audioItem.title;
    					String itemArtist = audioItem.artist;
    					String itemAlbum = audioItem.album;
    					String itemDate = audioItem.date;
    					
    					boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
    					boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
    					boolean hasDate = itemDate != null && itemDate.length() > 0;
    					
    					if(hasArtist || hasAlbum || hasDate)
    					{
    						itemTitle += " (";
    						
    						if(hasArtist)
    						{
    							itemTitle += itemArtist;
    							
    							if(hasAlbum)
    							{
    								itemTitle += ", " + itemAlbum;
    							}
    							
    							if(hasDate)
    							{
    								// A date that DateParser cannot read is left out, while the
    								// other parts stay.
    								Date date = DateParser.parse(itemDate);
    								if(date != null)
    								{
    									itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), 
    											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    								}
    							}
    						}
    						else if(hasAlbum)
    						{
    							itemTitle += itemAlbum;
    							
    							if(hasDate)
    							{
    								Date date = DateParser.parse(itemDate);
    								if(date != null)
    								{
    									itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), 
    											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    								}
    							}
    						}
    						else if(hasDate)
    						{
	    						// When the date is the only extra and cannot be parsed, the
	    						// parentheses are still added, which gives "Ep ()".
	    						Date date = DateParser.parse(itemDate);
	    						if(date != null)
	    						{
	    							itemTitle += DateUtils.formatDateTime(this, date.getTime(), 
	    									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    						}
    						}
    						
    						itemTitle += ")";
    					}
    			
    					itemTitle += " ";
    					
    					point = itemTitle + audioItem.uri;
    				}
    				
    				title = point;
    			}

		        intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
        		// The text is wrapped in the listening_to string and sent to any app that accepts
        		// plain-text ACTION_SEND.
        		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        		startActivity(intent);
        		
        		return true;
        		
            case R.id.download:
            	// Same download path as the context menu: bound service first, started-service
            	// intent otherwise.
            	if(cacheService != null)
            	{
            		cacheService.downloadFile(getCurrentFile(), false);
            	}
            	else
            	{
            		intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            		intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
            		intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
            		startService(intent);
            	}
            	
            	return true;
            	
            case R.id.cancel_download:
            	if(cacheService != null)
            	{
            		// Needs a bound cache service; otherwise the choice does nothing.
            		cacheService.cancelDownload(getCurrentFile());
            	}
            	
            	return true;
            	
            case R.id.delete:
            	if(cacheService != null)
            	{
            		// Deletes directly when the cache service is bound, or sends a DELETE intent
            		// to the cache service otherwise.
            		cacheService.deleteFile(getCurrentFile());
            	}
            	else
            	{
            		intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            		intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", getCurrentFile());
            		startService(intent);
            	}
            	return true;
	            	
        	case R.id.rewind:
        		// Same rewind steps as the context-menu item: seek to 0, clear saved progress,
        		// reset the bar for the active track.
        		if(isPlaylistActive())
				{
					audioService.seekTo(0);
					
					// Reset cache
					if(cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							cacheService.updateProgress(currentItem.uri, 0);
						}
					}
					
					if(getSeekBar() != null && isCurrentTrackActive())
					{
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
        		
        		return true;
        		
            case R.id.stop:
            	// Stops the service only when it holds this playlist.
            	if(isPlaylistActive())
				{
        			intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        			startService(intent);
				}
            	
            	return true;
            	
            case R.id.goto_current_track:
            	// Jumps to the track the playlist marks as current, or shows a toast when there is
            	// no current track or no playlist.
            	if(playlist != null)
            	{
            		int trackIndex = playlist.getCurrentIndex();
            		if(trackIndex != -1)
            		{
            			showTrack(trackIndex);
            			return true;
            		}
            		
            		// No current track
            		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            		return true;
            	}
            	
            	// No playlist
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	return true;
            	
            case R.id.preferences:
    	    	// Opens the podcast preferences, which onStart reads again for the default play
    	    	// mode.
    	    	intent = new Intent(this, PodcastPreferences.class);
    	    	
    	    	startActivity(intent);
            	return true;
            	
            default:
            	return super.onOptionsItemSelected(item);
        }
    }
	
	// Back pressed ..........................................................................................................................
	
	@Override
	public void onBackPressed()
	{
		// Finishes this screen before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	// State .................................................................................................................................

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the shown track so onCreate can restore it after recreation.
		outState.putInt("Track", trackIndex);
	}
	
	// Resume/pause ..........................................................................................................................
	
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
	
	// Start/stop ............................................................................................................................
	
	@Override
	protected void onStart()
	{
		super.onStart();
	
		// The playlist comes from the playlist manager only when none is held yet, so an instance
		// already adopted from the service is kept.
		if(playlist == null)
		{
			playlist = Podcast38305_PlaylistManager.getCurrentPlaylist();
		}
		
		if(playlist != null)
		{
			// A known index is shown again. Otherwise the TRACK_INDEX extra is used, and -1 leaves
			// the screen without a track.
			if(trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if(index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		
		// Get player type from preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio service
		if(!serviceBound && !serviceBinding)
		{
			// The binding flag is set before bindService so a second onStart before the connection
			// arrives does not bind again. PLAYER_TYPE 2 is the same value this class writes to
			// audioService.playerType and checks in broadcasts.
			serviceBinding = true;
			
    		Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null, getApplicationContext(), AudioService.class);
    		intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
    			
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Start the cache service and bind to it
		if(!cacheBound && !cacheBinding)
		{
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it. BIND_IMPORTANT is added to the bind flags.
			cacheBinding = true;
			
    		Intent intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		startService(intent);

    		bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound && cacheService != null)
		{
			// If still bound, the main cache file is selected again and this list's cache file
			// merged into it, as cacheConnection does on connect.
			cacheService.setCurrentFile(MAIN_CACHE_FILENAME);
			cacheService.mergeFile(CACHE_FILENAME);
		}
		
		if(audioReceiver == null)
		{
			// Audio service broadcasts for state, now-playing text, position, track and error; all
			// are handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if(fileDownloaderReceiver == null)
		{
			// Download progress, finish, cancel and error from the file downloader;
			// FileDownloaderReceiver ignores the DOWNLOADED action.
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if(cacheReceiver == null)
		{
			// Cache service broadcasts; each branch in AudioCacheServiceReceiver acts only for the
			// current file or for one of this screen's cache filenames.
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
			if(cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Runs before the services connect, so audioService is usually null here, and then only
		// the seek bar is looked up again. The connection callbacks refresh again once bound.
		refreshPlaybackUi();
    }

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Cache state is saved before the service reference is set to null below.
		AudioCacheService.saveCache(this, cacheService);
		
		if(serviceBound || serviceBinding)
		{
			// Unbinds if a bind was made, even one not yet connected, and clears the flags so the
			// next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		
		if(cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		
		// Receivers are unregistered and set to null so onStart registers fresh ones.
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing the seek bar also ends the progress loop, because progressUpdater returns
		// without posting again when progressBar is null.
		statusText = null;
		progressBar = null;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Load banner ad
		LinearLayout containerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Same banner placement as in onCreate, for ads that load later.
		AdManager.loadBanner(this, containerLayout);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		// Marks this screen as a detail screen for the base class.
		return true;
	}
	
	// Intent ................................................................................................................................
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// A new launch intent replaces the held playlist with the manager's current one, if there
		// is one, and then shows its TRACK_INDEX.
		if(null != intent)
		{
			setIntent(intent);

			Playlist playlist = Podcast38305_PlaylistManager.getCurrentPlaylist();
    		if(null != playlist)
    		{
    			this.playlist = playlist;
    		}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	// Toolbar tint ..........................................................................................................................
	
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Last toolbar swatch colour, also painted behind the music controls and the episode header.
	 */
	private int swatchColor;
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int tint)
	{
		// -1 means no swatch was found; the backgrounds are then left as they are, but the tint is
		// still applied.
		if(swatch != -1)
		{
			swatchColor = swatch;
			
	        LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
	        if(musicLayout != null)
	        {
	        	musicLayout.setBackgroundColor(swatchColor);
	        }
	        
	        LinearLayout episodeLayout = (LinearLayout)findViewById(R.id.episode_header);
	        if(episodeLayout != null)
	        {
	        	episodeLayout.setBackgroundColor(swatchColor);
	        }
		}
		
		applyTint(tint);
	}
	
	private void applyTint(int tint)
	{
		// A tint of -1 means derive one: the contrasting colour of the toolbar theme's background.
		// If the theme attribute resolves to 0, the previous tintColor is kept.
		if(tint == -1)
		{
			int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeResId != 0)
			{
				int backgroundColor = ThemeAttributes.getBackgroundColor(this, toolbarThemeResId);
				tintColor = ThemeAttributes.getContrastingColor(backgroundColor);
			}
		}
		else
		{
			tintColor = tint;
		}
		
		// The tint is applied to the play and pause icons through an SRC_IN colour filter, which
		// replaces their colour, and to the time, status, track and date texts.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(playIcon != null)
		{
	        playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(pauseIcon != null)
		{
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(tintColor);
		}
		
		TextView status = (TextView)findViewById(R.id.status_text);
		if(status != null)
		{
			status.setTextColor(tintColor);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(tintColor);
		}
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if(trackText != null)
		{
			trackText.setTextColor(tintColor);
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if(dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
	}
	
	// Audio service connection ..............................................................................................................
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// Get reference to the service
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			// If the binder yields no service, nothing is marked bound and the UI is left alone.
			if(audioService == null)
			{
				return;
			}
			
			// Mark as bound
			serviceBound = true;
			
			// Update UI
			refreshPlaybackUi();
			
			// Decides which playlist the service uses. An equal one is adopted from the service. A
			// different one that is preparing, playing or paused is left alone. Otherwise this
			// screen's playlist is handed to the service.
			if(playlist != null)
			{
				// Update service playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Same playlist active?
					if(playlist.isSameAs(servicePlaylist))
					{
						// Save active playlist
						playlist = servicePlaylist;
					}
					// Playing state?
					else if(servicePlaylist.playbackState == PlaybackState.Preparing ||
						servicePlaylist.playbackState == PlaybackState.Playing ||
						servicePlaylist.playbackState == PlaybackState.Paused)
					{
						// Do not interrupt
					}
					else
					{
						// Use our playlist in the service
						audioService.setPlaylist(playlist);
						// Player type 2 marks playlists set from this screen; the broadcast
						// receiver only acts on STATE_CHANGED messages with that type.
						audioService.playerType = 2;
					}
				}
				else
				{
					// No audioService playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Update menu
				supportInvalidateOptionsMenu();
				
				// Blink if this track is paused
				if(audioService != null)
				{
					// The time starts blinking only when the service is paused on this track and
					// its current item matches the playlist's.
					if(playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if(item != null && item.matches(audioService.getCurrentItem()))
						{
							startBlinking();
						}
					}
				}
			}
			else
			{
				// Get audioService playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if(null != servicePlaylist && servicePlaylist.size() > 0)
				{
					// With no playlist of its own, this screen adopts the service's playlist only
					// if the player type is 2 and the class-name check below passes.
					if(audioService.getPlayerType() == 2)
					{
						String thisClassName = Podcast38305_Episode.this.getClass().getName();
		
						// An existing service playlist is adopted only if this class owns it. The
						// class name must either equal activityClassName or contain activityName.
						if(thisClassName.equals(servicePlaylist.activityClassName) || thisClassName.contains(servicePlaylist.activityName))
						{
							// Save active playlist
							playlist = servicePlaylist;
							// Shows the track the adopted playlist is on.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		// Only the bound flag is cleared here; audioService becomes null, so later checks treat
		// the service as absent.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Mark as unbound
			serviceBound = false;
			
			// Cleanup
			audioService = null;
		}
	};
	
	// Cache service connection ..............................................................................................................
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// Get reference to the service
			cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
			
			// Marked bound as soon as the callback runs, before the service reference is checked.
			cacheBound = true;

			if(cacheService != null)
			{
				// Selects the main cache file and merges this list's file into it, so statuses and
				// progress for these episodes are looked up in the main cache.
				cacheService.setCurrentFile(MAIN_CACHE_FILENAME);
				cacheService.mergeFile(CACHE_FILENAME);
				
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null)
					{
						// The saved seek position is restored only when the service is not on this
						// exact track. Otherwise the live position from refreshPlaybackUi stays.
						refreshStatus(item.uri);
						if(audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
						{
							// Restore progress
							restoreProgress(item.uri);
						}
					}
					
					// Menu items depend on cache status, which is known only now.
					updateCacheMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Mark as unbound
			cacheBound = false;
			
			// Cleanup
			cacheService = null;
		}
	};
	
	// Track .................................................................................................................................
	
	private boolean isPlaylistActive()
	{
		// Looser than isCurrentTrackActive: true when the service holds this playlist, on any
		// track.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isCurrentFile(String file)
	{
		// Empty names never match, so the empty string that getCurrentFile gives for a missing
		// item cannot match a broadcast.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	// File ..................................................................................................................................
	
	private String getCurrentFile()
	{
		// The current file is the uri of the item at trackIndex, or "" when there is no playlist
		// or no item.
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			return item != null ? item.uri : "";
		}
		
		return "";
	}
	
	private void showTrack(int trackIndex)
	{
		// Returns without change for a missing playlist or item, so an invalid index leaves the
		// previous track shown.
		if(playlist == null)
		{
			return;
		}
		
		// Make sure we have an item
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null)
		{
			return;
		}
		
		// Save track index
		this.trackIndex = trackIndex;
		
		String title = item.title;
		String description = item.description;
		String date = item.date;
		String dateString = "";
		
		if(date != null && date.length() > 0)
		{
			// Parsed dates are shown relative to now with minute resolution and abbreviated;
			// unparseable strings are shown as they are.
			Date parsedDate = DateParser.parse(date);
			Date now = new Date();
			
			if(parsedDate != null)
			{
				dateString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				dateString = date;
			}
		}
		
		// Update title
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if(titleText != null)
		{
			titleText.setText(title);
		}
		
		// Update track number
		TextView trackText = (TextView)findViewById(R.id.track_text);
		String trackNumberText = null;
		
		if(trackIndex != -1 && playlist != null)
		{
			// Shown one-based. For example, index 0 in a 12-item playlist gives x_of_y with 1 and
			// 12.
			trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if(trackText != null)
			{
				trackText.setText(trackNumberText);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else if(trackText != null)
		{
			trackText.setVisibility(View.GONE);
		}
		
		// Update date
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if(dateString != null && dateString.length() > 0)
		{
			if(dateText != null)
			{
				dateText.setText(dateString);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(dateText != null)
			{
				dateText.setVisibility(View.GONE);
			}
		}
		
		// Update description
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if(descriptionText != null)
		{
			// A null description shows the no_description text; an empty one is shown as empty.
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);
		}
		
		// Update extras
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = (View)findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		// Artist is never shown for episodes
		String artistLabel = "";
		
		if(artistLabel.length() > 0)
		{
			if(artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			
			if(artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			
			if(artistText != null)
			{
				artistText.setText(artistLabel);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			
			if(artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			
			if(artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}
		
		// Update cache status
		refreshStatus(item.uri);
		// The download bar stays visible only while the file is DOWNLOADING. Without a cache
		// service the status counts as NONE, so it is hidden.
		CacheStatus downloadStatus = cacheService != null ? cacheService.getStatus(item.uri) : CacheStatus.NONE;
		if(downloadStatus != CacheStatus.DOWNLOADING)
		{
			// Hide progress
			hideDownloadProgress();
		}
		
		// Restore progress
		restoreProgress(item.uri);
		
		// Total time
		if(item.duration > 0)
		{
			// Item duration is in seconds and the bar works in milliseconds. For example, 90
			// seconds gives a max of 90000.
			setTotalTime(FormatUtils.formatSeconds(item.duration));
			
			if(getSeekBar() != null)
			{
				progressBar.setMax(item.duration * 1000);
			}
		}
		
		// Update menu item visibility
		updateGotoItemVisibility();
		updateCacheMenuItems();
		
		// Update play/pause button
		if(audioService != null)
		{
			// Here the buttons follow the service's isPlaying alone; refreshPlaybackUi, called in
			// the Playing branch, then narrows this to the current track.
			updatePlayPauseButtons(audioService.isPlaying());
			
			// Reset to match service state
			String file;
			CacheStatus status;
			PlaybackState serviceState = audioService.getPlaybackState();
			if(serviceState == PlaybackState.Playing)
			{
				refreshPlaybackUi();
				stopBlinking();
				file = getCurrentFile();
				// The cache status is shown when it is known; PLAYING is shown only when the cache
				// reports NONE.
				status = resolveCacheState(file, CacheStatus.PLAYING);
				setStatusState(status);
			}
			else if(serviceState == PlaybackState.Paused)
			{
				// Blinking and PAUSED apply only when the paused track is the one shown; otherwise
				// any blinking stops.
				if(isCurrentTrackActive())
				{
					startBlinking();
					status = CacheStatus.PAUSED;
					setStatusState(status);
				}
				else
				{
					stopBlinking();
				}
			}
			else if(serviceState == PlaybackState.Stopped)
			{
				// On stop the seek bar returns to 0, and the status falls back to STOPPED, which
				// setStatusState shows as empty text.
				resetSeekBar();
				stopBlinking();
				file = getCurrentFile();
				status = resolveCacheState(file, CacheStatus.STOPPED);
				setStatusState(status);
			}
			else if(serviceState == PlaybackState.Preparing)
			{
				stopBlinking();
				
				// Buffering
				if(playlist != null)
				{
					AudioItem playItem = playlist.getItem(this.trackIndex);
					if(playItem != null && playItem.isRemote())
					{
						if(cacheService == null || !cacheService.isInCache(playItem.uri))
						{
							// Buffering text is shown only for remote items with no cached copy.
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		// Analytics
		getActivityTitleForAnalytics();
		// The category includes the list title found through analyticsId, and the label is the
		// episode title.
		Analytics.logEvent("Podcast (" + TitleResolver.getTitle(this, analyticsId) + ")", "Show Track", title);
	}
	
	private int getSeekPosition()
	{
		// Gives 0 when there is no seek bar, so playback then starts from the beginning.
		return getSeekBar() != null ? progressBar.getProgress() : 0;
	}
	
	private void restoreProgress(String uri)
	{
		// Restore progress
		if(cacheService != null)
		{
			// Only positive saved progress is applied; 0 leaves the bar where it is.
			int current = cacheService.getProgress(uri);
			if(current > 0 && getSeekBar() != null)
			{
				progressBar.setProgress(current);
				setCurrentTime(FormatUtils.formatTime(current));
			}
		}
	}
	
	private void refreshStatus(String uri)
	{
		// Update status text
		if(cacheService != null)
		{
			// Shows the cache status of the uri; with no cache service the status text is not
			// touched.
			CacheStatus status = cacheService.getStatus(uri);
			setStatusState(status);
		}
	}
	
	// Mode ..................................................................................................................................
	
	private void playTrack(PlayMode type)
	{
		if(null == playlist)
		{
			return;
		}
		
		// Make sure we have a track index
		if(! playlist.isValidIndex(trackIndex))
		{
			return;
		}
		
		if(audioService != null)
		{
			// The service takes this playlist, player type 2 and the active flag before any play
			// intent, so TRACK_INDEX in the intent refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		// Make sure we have an item
		AudioItem item = playlist.getItem(trackIndex);
		if(null == item)
		{
			return;
		}
		
		// Local and asset items play at once from the seek bar position. That position is also
		// saved to the cache under the item's uri.
		if(item.isLocalFile() || item.isAsset())
		{
			Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);

			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
			if(cacheService != null)
			{
				cacheService.updateProgress(item.uri, seekTo);
			}

			// The status is set to PLAYING before the service confirms; STATE_CHANGED broadcasts
			// correct it later.
			setStatusState(CacheStatus.PLAYING);
			
			startAndBind(intent);
			return;
		}
		else if(!item.isLiveStream() && item.isRemote())
		{
			if(cacheService == null)
			{
				// Remote playback needs the cache service, so without it the user gets a toast and
				// nothing starts.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			
			// A cached file plays from the cache. The status reads STREAMING only if the service
			// is already streaming this same file.
			if(cacheService.isInCache(item.uri))
			{
				// Play
				Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
				
				int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
				cacheService.updateProgress(item.uri, seekTo);

				CacheStatus status = CacheStatus.PLAYING;
				if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
				{
					status = CacheStatus.STREAMING;
				}
				
				setStatusState(status);
				startAndBind(intent);
				
				return;
			}
			else if(type == PlayMode.STREAM)
			{
				Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);

				int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
				cacheService.updateProgress(item.uri, seekTo);

				CacheStatus status = CacheStatus.STREAMING;
				if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
				{
					status = CacheStatus.PLAYING;
				}
				
				setStatusState(status);
				
				startAndBind(intent);
			}
			else
			{
				// In download mode nothing happens when canDownload rejects the current status,
				// for example while the file is already QUEUED.
				if(! canDownload(item.uri))
				{
					return;
				}
				
				// Download
				String uri = item.uri;
				
		        if(null != uri && uri.length() > 0)
		        {
	    	        // Downloading needs external storage; otherwise a toast explains why nothing
	    	        // starts.
	    	        if(StorageUtils.isExternalStorageAvailable())
	    	        {
	    	        	int seekTo = getSeekPosition();
	    	        	// The seek position is saved under the uri before the download starts, as
	    	        	// the play branches do.
	    	        	cacheService.updateProgress(item.uri, seekTo);
	    	        	
	    	        	// downloadFile's true argument is used only on this play path; the menu
	    	        	// downloads pass false. A false result means the download could not be
	    	        	// started.
	    	        	if(!cacheService.downloadFile(uri, true))
	    	        	{
	    	        		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	    	        	}
	    			}
	    	        else
	    	        {
	    		        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
	    	        }
		        }
			}
		}
	}
	
	private void startAndBind(Intent intent)
	{
		// Starting the service keeps it alive apart from the binding. When not yet bound, the
		// bind's onServiceConnected refreshes the UI; when bound, the refresh happens here.
		startService(intent);
		
		// Bind if not already bound, otherwise refresh the UI
		if(!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		
		refreshPlaybackUi();
	}
	
	private boolean canDownload(String uri)
	{
		if(cacheService == null)
		{
			return false;
		}
		
		// Only QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a download. For example, NONE,
		// CANCELLED and ERROR allow it.
		CacheStatus status = cacheService.getStatus(uri);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}
	
	// Playback ..............................................................................................................................
	
	private void refreshPlaybackUi()
	{
		// Get seek bar
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		// Without a seek bar in the layout nothing is refreshed, not even the buttons.
		if(progressBar != null)
		{
			// Update seek bar
			if(audioService != null)
			{
				boolean serviceWithPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean current = serviceWithPlaylist && audioService.currentTrackIndex == trackIndex;
				
				// Live values are read from the service only when it is prepared and on this
				// track. Positions and durations there are in milliseconds.
				if(audioService.isPrepared() && current)
				{
					// Set max
					int duration = audioService.getDuration();
					progressBar.setMax(duration);

					// Set progress
					String currentTimeText;
					int position = audioService.getCurrentPosition();
					if(position > 0)
					{
						progressBar.setProgress(position);
						currentTimeText = FormatUtils.formatTime(position);
					}
					else
					{
						progressBar.setProgress(0);
						currentTimeText = "0:00";
					}
					
					setCurrentTime(currentTimeText);

					// Duration
					String durationText;
					// The duration is read again for the label; 0 or less shows "0:00".
					duration = audioService.getDuration();
					if(duration > 0)
					{
						durationText = FormatUtils.formatTime(duration);
					}
					else
					{
						durationText = "0:00";
					}
					
					setTotalTime(durationText);
					
					// Starts the one-second loop only while playing; progressUpdater posts itself
					// again as long as playback continues.
					if(audioService.isPlaying())
					{
						// Start updating seek bar
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Reset time texts
					AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
					
					// When this track is not the live one, the bar shows the progress saved in the
					// cache, which is 0 if none is stored.
					if(cacheService != null && item != null)
					{
						// Load from cache
						int savedProgress = cacheService.getProgress(item.uri);
						
						String currentTimeText;
						if(savedProgress > 0)
						{
							progressBar.setProgress(savedProgress);
							currentTimeText = FormatUtils.formatTime(savedProgress);
						}
						else
						{
							progressBar.setProgress(0);
							currentTimeText = "0:00";
						}
						
						setCurrentTime(currentTimeText);
					}
					else
					{
						progressBar.setProgress(0);
					}
				}
				
				// Seek bar changed listener
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act. The service seeks only for the live track, but the
						// position is always saved, and playTrack reads it from the bar as the
						// start point.
						if(fromUser && audioService != null)
						{
							boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
							boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
							
							if(isCurrentTrack)
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTime(FormatUtils.formatTime(progress));
							
							// Update cache
							if(cacheService != null)
							{
								cacheService.updateProgress(getCurrentFile(), progress);
							}
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				
				// Update play/pause
				updatePlayPauseButtons(audioService.isPlaying() && current);

			}
		}
	}
	
	private void resetSeekBar()
	{
		// Clears the bar when it exists and always resets the time label.
		if(getSeekBar() != null)
		{
			progressBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	private SeekBar getSeekBar()
	{
		// Looks the bar up again after onStop set it to null.
		if(progressBar == null)
		{
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return progressBar;
	}
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Update seek bar
			if(progressBar == null || audioService == null)
			{
				// Nothing is posted again here, so the loop ends once views are released or the
				// service is unbound.
				return;
			}
			
			// Playing?
			if(audioService.isPlaying() || audioService.isPaused())
			{
				// Update progress bar
				boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
				
				// Only the live track moves the bar; while another track plays, the loop keeps
				// running without changing this screen.
				if(isCurrentTrack)
				{
					int position = audioService.getCurrentPosition();
					if(position > 0)
					{
						progressBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					else
					{
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				// While paused, one update is made and the loop stops; it restarts when a Playing
				// state calls refreshPlaybackUi.
				if(audioService.isPlaying())
				{
					// Update every second
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	// Play/pause buttons ....................................................................................................................
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Get play button
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		// Get pause button
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		// Get buttons view
		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		// Update click listener
		if(buttonsView != null)
		{
			// Tapping anywhere on the container does the opposite of the current state: pause
			// while playing, play otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		// Update visibility
		if(playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if(pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Uses the preferred mode, then logs a Play event.
			playTrack(playerType);
			
			// Analytics
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38305");
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Has an effect only when this screen's track is the live one.
			pausePlayback();
		}
	}

	private void pausePlayback()
	{
		if(audioService != null && playlist != null)
		{
			boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
			boolean current = playlistActive && audioService.currentTrackIndex == trackIndex; 
			// The cache is marked PAUSED before the PAUSE intent, so its status matches even
			// before the service broadcasts.
			if(current)
			{
				// Update cache
				if(cacheService != null)
				{
					cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				
				Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	// UI ....................................................................................................................................................................
	
	private static void addMenuItem(ContextMenu menu, int id, int resId)
	{
		// An id already in the menu is not added again.
		if(menu.findItem(id) == null)
		{
			menu.add(0, id, 0, resId);
		}
	}
	
	private void setCurrentTime(String text)
	{
		// The time label is looked up once and kept; the blink runnable also uses this field.
		if(currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if(currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}
	
	private void setTotalTime(String text)
	{
		// Looked up on first use and kept.
		if(totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if(totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}
	
	private void setStatusMessage(String message)
	{
		// Lookup is repeated after onStop clears the field.
		if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if(statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	// Status ................................................................................................................................
	
	private CacheStatus resolveCacheState(String uri, CacheStatus resolvedIfNoneStatus)
	{
		// Cache status wins unless it is NONE. For example, NONE with fallback PLAYING shows
		// PLAYING, while DOWNLOADED stays DOWNLOADED.
		CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : resolvedIfNoneStatus;
	}
	
	private void setStatusState(CacheStatus status)
	{
		if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if(statusText != null)
		{
			// STOPPED and READY show as empty text; every other status uses its own label.
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	// Cache .................................................................................................................................
	
	private void hideDownloadProgress()
	{
		// Cached after the first lookup; the progress receiver shares the same field.
		if(downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if(downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void updateCacheMenuItems()
	{
		// Without a cache service or playlist, each item is hidden. The menu is invalidated only
		// if something was visible.
		if(cacheService == null || playlist == null)
		{
			boolean invalidate = false;
			
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
			
			if(invalidate)
			{
				supportInvalidateOptionsMenu();
			}
			
			return;
		}
		
		boolean invalidate = false;
		
		String filename = getCurrentFile();
		
		AudioItem item = playlist.getItem(trackIndex);

		// Same remote-and-uncached test as onPrepareOptionsMenu.
		boolean isPodcast = item != null && item.isRemote() && !cacheService.isInCache(filename);
		
		if(downloadItem != null)
		{
			boolean wasVisible = downloadItem.isVisible();
			boolean newVisible = isPodcast && canDownload(filename);
			
			// Visibility and menu invalidation change only when the new value differs, so repeated
			// broadcasts do not redraw the menu.
			if(wasVisible != newVisible)
			{
				downloadItem.setVisible(newVisible);
				invalidate = true;
			}
		}
		
		if(cancelDownloadItem != null)
		{
			boolean wasVisible = cancelDownloadItem.isVisible();
			// Cancel here requires DOWNLOADING exactly, while the context menu also accepts
			// QUEUED.
			boolean newVisible = isPodcast && cacheService != null && cacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
			
			if(wasVisible != newVisible)
			{
				cancelDownloadItem.setVisible(newVisible);
				invalidate = true;
			}
		}
		
		if(deleteItem != null)
		{
			boolean wasVisible = deleteItem.isVisible();
			// Delete follows the same rule as onPrepareOptionsMenu: remote and cached.
			boolean newVisible = item != null && item.isRemote() && cacheService.isInCache(getCurrentFile());
			
			if(wasVisible != newVisible)
			{
				deleteItem.setVisible(newVisible);
				invalidate = true;
			}
		}
		
		if(invalidate)
		{
			// A single invalidation covers any number of changed items.
			supportInvalidateOptionsMenu();
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// A loaded cache file matters only if it is the main file or this list's file.
			if("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
				if(filename != null && (filename.equals(MAIN_CACHE_FILENAME) || filename.equals(CACHE_FILENAME)))
				{
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				// Progress from downloads of other files is ignored.
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					// When the shown file finishes or was already cached, the download bar is
					// hidden, the menu updated and DOWNLOADED shown.
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusState(CacheStatus.DOWNLOADED);
				
					// Update progress to current
					if(uri != null && cacheService != null && playlist != null)
					{
						// -1 means no position is known. With the audio service on this track, its
						// current position is stored along with the DOWNLOADED status, so playback
						// resumes from there.
						int currentProgress = -1;
						if(isCurrentTrackActive())
						{
							// Load from service
							currentProgress = audioService.getCurrentPosition();
						}
						
						if(currentProgress != -1)
						{
							// Stores the live position together with the status in one call.
							cacheService.updateProgressAndStatus(uri, currentProgress, CacheStatus.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action))
			{
				// After a delete, a message is shown for 4500 ms. The status then returns to
				// PLAYING, PAUSED or the file's cache status, in that order of preference.
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					// Display status
					setStatusMessage(context.getString(R.string.status_deleted));
					
					// Restore status to normal
					if(handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(audioService != null)
								{
									if(audioService.isPlaying())
									{
										setStatusState(CacheStatus.PLAYING);
									}
									else if(audioService.isPaused())
									{
										setStatusState(CacheStatus.PAUSED);
									}
									else if(cacheService != null)
									{
										setStatusState(cacheService.getStatus(getCurrentFile()));
									}
								}
								else if(cacheService != null)
								{
									setStatusState(cacheService.getStatus(getCurrentFile()));
								}
								
								updateCacheMenuItems();
							}
						}, 4500);
					}
					
					// A toast confirms the delete even when the delayed restore is skipped.
					Toast.makeText(Podcast38305_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					// Shows CANCELLED and updates the cache menu items.
					setStatusState(CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					// A non-empty error text is shown inside error_message; otherwise the plain
					// ERROR label is shown.
					String message = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0)
					{
						// Show error message
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else
					{
						setStatusState(CacheStatus.ERROR);
					}
					
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE names its file in the FILE extra, not FROM_URI.
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					String statusCode = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATUS");
					if(statusCode != null)
					{
						// valueOf needs the exact constant name of CacheStatus; any other string
						// throws IllegalArgumentException.
						CacheStatus status = CacheStatus.valueOf(statusCode);
						setStatusState(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}
	
	// Audio service receiver ................................................................................................................

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Update play/pause button
			String action = intent.getAction();
			if("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev295341.app1010503.extra.CURRENT_ITEM");
				
				// A state change is applied only for player type 2 when the playlist's current
				// index is the shown track and the broadcast item matches its current item. Any
				// other state change resets the bar, shows Play and stops blinking.
				if(type == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem()))
				{
					// stateName must be an exact PlaybackState constant name for valueOf to
					// succeed.
					PlaybackState state = PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == PlaybackState.Playing);

					if(state == PlaybackState.Playing)
					{
						// Playing reloads live values, restarts the progress loop and may change
						// whether go-to-current is shown.
						refreshPlaybackUi();
						stopBlinking();
						
						String file = getCurrentFile();
						CacheStatus status = resolveCacheState(file, CacheStatus.PLAYING);
						setStatusState(status);
						
						updateGotoItemVisibility();
					}
					else if(state == PlaybackState.Paused)
					{
						startBlinking();
						setStatusState(CacheStatus.PAUSED);
					}
					else if(state == PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();

						String file = getCurrentFile();
						CacheStatus status = resolveCacheState(file, CacheStatus.STOPPED);
						setStatusState(status);
					}
					else if(state == PlaybackState.Preparing)
					{
						stopBlinking();
						
						// Buffering
						if(playlist != null)
						{
							AudioItem playItem = playlist.getItem(trackIndex);
							if(playItem != null && playItem.isRemote())
							{
								if(cacheService == null || !cacheService.isInCache(playItem.uri))
								{
									// Buffering text is shown for remote items without a cached
									// copy.
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILE");
				// Positions are matched by file name rather than track index. Each one also
				// updates the saved cache progress for that file.
				if(isCurrentFile(filename))
				{
					int position = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null)
					{
						progressBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					
					// Update cache
					if(cacheService != null)
					{
						cacheService.updateProgress(filename, position);
					}
				}
			}
			else if("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when the service holds this
				// playlist and the index actually changed.
				if(newTrackIndex != trackIndex && isPlaylistActive())
				{
					showTrack(newTrackIndex);
				}
			}
			else if("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action))
			{
				// Show error
				if(audioService != null)
				{
					// Errors are shown only while the service is bound.
					setStatusState(CacheStatus.ERROR);
				}
			}
		}
	}
	
	// File downloader receiver ..............................................................................................................
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					// Byte counts default to 0 when the extras are missing; a total of 0 means
					// unknown.
					long progress = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev295341.app1010503.extra.TOTAL_BYTES", 0);
					
					if(total > 0)
					{
						setStatusMessage(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both counts go through the same toKilobytes conversion, so the int-based
						// ProgressBar gets values of the same scale. The bar hides once progress
						// reaches the total.
						int displayProgress = FormatUtils.toKilobytes(progress);
						int displayTotal = FormatUtils.toKilobytes(total);
						
						if(downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						
						if(downloadProgress != null)
						{
							downloadProgress.setMax(displayTotal);
							downloadProgress.setProgress(displayProgress);
							downloadProgress.setVisibility(displayProgress < displayTotal ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// With an unknown total, only the bytes received so far are shown.
						setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					// A cancelled download shows CANCELLED, hides the bar and updates the menu.
					setStatusState(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					// The error text, when present, is shown inside error_message; the bar is
					// hidden either way.
					String message = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else
					{
						setStatusState(CacheStatus.ERROR);
					}
					
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}
	
	// Menu items ............................................................................................................................
	
	private void updateGotoItemVisibility()
	{
		if(gotoCurrentItem == null)
		{
			return;
		}
		
		boolean rebuildMenu = false;
		boolean isVisible = gotoCurrentItem.isVisible();

		// Shown only when a track is displayed, the service holds this playlist and the playlist's
		// current index is a different track.
		boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() &&
				(playlist == null || playlist.getCurrentIndex() != trackIndex);
		
		if(isVisible != shouldBeVisible)
		{
			rebuildMenu = true;
			isVisible = shouldBeVisible;
			
			gotoCurrentItem.setVisible(isVisible);
		}
		
		if(rebuildMenu)
		{
			// The menu is invalidated only when the visibility actually changed.
			supportInvalidateOptionsMenu();
		}
	}

	// Blinking ..............................................................................................................................
	
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable()
	{
		@Override
		public void run()
        {
	    	// Each tick flips the time label between visible and invisible; before the label has
	    	// been looked up a tick does nothing.
	    	if(currentTimeText == null)
	    	{
	    		return;
	    	}
	    	
        	currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        	blinkVisible = !blinkVisible;
        }
	});
	
    private void startBlinking()
    {
        // The scheduler field is always set at construction, so this guard does not normally
        // return.
        if(blinkScheduler == null)
        {
        	return;
        }
        
    	blinkScheduler.start();
    }
    
    private void stopBlinking()
    {
        // Stop blinking and keep the time visible
        if(blinkScheduler == null || currentTimeText == null)
        {
        	return;
        }
        
    	// If the time label was never looked up, the scheduler is not stopped either; otherwise
    	// the label is left visible after stopping.
    	blinkScheduler.stop();
    	currentTimeText.setVisibility(View.VISIBLE);
    }
}
