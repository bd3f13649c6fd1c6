/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. Callers send intents (createLoadIntent builds the
 * load one). onHandleIntent runs LOAD, EXPAND and SAVE. onStartCommand sees CANCEL on the main
 * thread before it is queued, so it can flag the loader or builder that is currently running. The
 * shared playlist lives in a static field set by the loaded and expanded broadcasts, so EXPAND and
 * SAVE work on whatever an earlier LOAD or EXPAND left there. Status is kept in a volatile field
 * and in private SharedPreferences, so the static is* queries can read it from any context.
 */
package com.mivorio.dev295341.app1010503;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Podcast38305_PlaylistManager extends IntentService {

	/**
	 * Built by calling the static getActionPrefix, which works in these static initializers
	 * whatever the declaration order. Receivers must match these exact strings.
	 */
	private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives this service instance. It is written by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these fields and onStartCommand reads them on the
	 * main thread to cancel work that is running. Once set, cancelled stays true for the life of
	 * this instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus. broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getActionPrefix() { return "com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager."; }
	public Podcast38305_PlaylistManager() {
		super("Podcast38305_PlaylistManager");
	}

	////////////////////////////////////////////////////////////////////////////
	// Factory methods
	////////////////////////////////////////////////////////////////////////////
	
	static Intent createLoadIntent(Context context, String playlistFileName) {
		// The explicit component targets this service. A max age of 0 works because loadPlaylist
		// only checks age when the limit is greater than 0.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38305_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Defer to existing saved copy regardless of age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Counts EXPANDING as loading, and isSaving also counts it, because an expand can end in a
	 * save. All three read the persisted status, so they report the last value written even when
	 * no service instance is running.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	////////////////////////////////////////////////////////////////////////////
	// Life cycle methods
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast. Every broadcast helper uses it from onHandleIntent.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Marks any pending or running loader or builder as cancelled. cancel() leaves the loader
		// alone while status is SAVING.
		cancel();
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////
	// Command methods
	////////////////////////////////////////////////////////////////////////////

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so a CANCEL reaches the running
		// loader and builder at once. The intent is still passed to super and queued, where
		// onHandleIntent matches no action for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// Sets the loader state directly, without the pending or running and SAVING
					// checks that cancel() makes.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
		    }
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty name ends with ERROR_LOADING. broadcastError leaves out the
				// null filename extra.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
				// Was our PlaylistLoader cancelled?
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())) {
					// The cancel check runs after loading and wins over a playlist that was read.
					// It overwrites a FRESH status, and it skips broadcastLoaded, so
					// currentPlaylist is not replaced.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				}
				else if (playlist != null) {
					// Status stays as loadPlaylist set it, normally FRESH. broadcastLoaded also
					// stores the playlist as current.
					broadcastLoaded(playlistFileName, playlist);
				} else {
					// Sends whatever status loadPlaylist left, such as STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader reported failure, so receivers can
					// tell why nothing was loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND depends on an earlier LOAD or setCurrentPlaylist. With no current
				// playlist it reports ERROR_EXPANDING with no extras.
				final Playlist playlistInfo = currentPlaylist;
				if (playlistInfo == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistInfo.id;

				// Copy params from Intent
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves only when the flag is set and the name is not empty. A null name passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

				// Expand PlaylistInfo
				Playlist playlist = null;
				String[] filePaths = null, titles = null, descriptions = null, trackTypes = null;
				Resources resources = null;
				// A CANCEL that arrived earlier in this instance skips expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistInfo.id);
					playlist = null;
					return;
				} else if (playlistInfo != null) {
					resources = getResources();
					if (resources != null) {
						// The builder is published in the volatile field before its tracks are
						// added, so a CANCEL on the main thread can reach it mid-build.
						playlistExpander = new Playlist.PlaylistBuilder(playlistInfo.id, playlistInfo.name);
						if (playlistExpander != null) {
							filePaths = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							// The loaded playlist's local file, title, description and track-type
							// data is handed to the builder so addTracks can combine it with the
							// resource arrays.
							playlistExpander.localFiles = playlistInfo.localFiles;
							playlistExpander.localDescriptions = playlistInfo.localDescriptions;
							playlistExpander.localTitles = playlistInfo.localTitles;
							playlistExpander.localTrackTypes = playlistInfo.localTrackTypes;
							playlistExpander.itemClassName = playlistInfo.activityClassName;
							playlist = playlistExpander.addTracks(filePaths, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Was our expander cancelled?
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// Order: EXPANDED is set, AudioService gets the unexpanded playlistInfo, the
					// broadcast replaces currentPlaylist with the built playlist, then the
					// optional save runs. After a successful save the final status is SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistInfo);
					broadcastExpanded(playlist);
					// Save merged Playlist to Disk if requested
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves the current static playlist. If it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist; 
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFileName);
			}
	    }
	}

	/**
	 * A new loader wraps the playlist and replaces playlistLoader, so a CANCEL arriving during the
	 * save targets it. Every path that does not return after broadcastSaved, including a null
	 * playlist, an empty name or an IOException, ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Save merged Playlist info to Disk
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFileName, playlist);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled or failed, and passes the
	 * age check. Otherwise it returns null with status LOADING (cancelled or failed), STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Load PlaylistInfo from Disk
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		try {
			// The clock is read before load, so the age is measured from when the request started.
			long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, playlistFileName);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return null;
			} 
			long ageMillis = currentTimeMillis - playlistLoader.timestamp; 
			// Example: with the one-day default, a timestamp 25 hours old gives an age of
			// 90,000,000 ms, which exceeds 86,400,000, so the result is STALE. A timestamp in the
			// future gives a negative age and is also STALE. A limit of 0 or less skips this
			// check.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist is only read after the freshness check passes.
			playlist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Cancels only tasks that are pending or running.
	 */
	private void cancel() {
		// A running save is left to finish
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Helper Methods
	////////////////////////////////////////////////////////////////////////////

	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing is stored. valueOf needs an exact constant name, which only
		// setStatus writes, via name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, unlike apply, so the new status is stored before the
		// broadcast that follows and a receiver calling isLoading or isSaving sees it.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Broadcast Methods
	////////////////////////////////////////////////////////////////////////////

	private void broadcastLoaded(String playlistFileName, final Playlist playlist) {
		// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
		// new playlist. playlist must not be null because its id is read.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Replaces currentPlaylist with the expanded playlist before receivers are notified.
	 */
	private void broadcastExpanded(final Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastSaved(final String playlistFileName, final Playlist playlist) {
		// Carries only the filename, not the playlist id.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastError(final String playlistFileName, String playlistId) {
		// Includes the current status so receivers learn which stage failed. A null filename or id
		// is left out.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
