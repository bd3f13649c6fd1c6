/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through app-local broadcasts. Each step records a PlaylistStatus both
 * in a field and in SharedPreferences under "STATUS", so the static isExpanding-style queries can
 * read it from any context without a service instance. The static currentPlaylist is shared state:
 * a successful load or expand replaces it, and expand and save read it, so a playlist must be
 * loaded or set with setCurrentPlaylist before either is sent. Cancel requests bypass the queue in
 * onStartCommand and mark the running loader or builder cancelled.
 */
package com.mivorio.dev295341.app1010503;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast38304_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate, which runs before any intent is handled; every broadcast in this class
	 * is sent through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus also mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and checked on the worker thread; nothing resets
	 * it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader most recently created by a load or save, so that cancel and onDestroy can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only an expand request assigns this builder.
	 */
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Static, so it outlives a single service instance.
	 */
	private static Playlist currentPlaylist;

	/*
	 * Intent actions
	 */
	static final String ACTION_LOAD = "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager.action.CANCEL";
	/**
	 * Expand rebuilds currentPlaylist from four string-array resources whose ids come from the
	 * extras below.
	 */
	static final String ACTION_EXPAND = "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager.action.EXPAND";

	/*
	 * Intent extras
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME";
	/**
	 * If this extra is absent, onHandleIntent uses one day; a value of 0 or less turns the age
	 * check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These resource ids default to 0 when absent, so an expand request needs all four to resolve
	 * through getStringArray.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Actions to use in broadcasts
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries the status name, for example STALE or NOT_FOUND, so receivers can tell why nothing
	 * was loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries the status name, plus the filename or playlist id when the caller knows them.
	 */
	static final String BROADCAST_ERROR = "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager.broadcast.ERROR";

	/*
	 * Extras to use in Broadcasts
	 */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS";

	/*
	 * Preference name
	 */
	private static final String PREF_NAME = "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager";

	/**
	 * The name is given to the worker thread.
	 */
	public Podcast38304_PlaylistManager() {
		super("Podcast38304_PlaylistManager");
	}

	/**
	 * Sets max age 0, so the playlist is accepted however old its saved timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38304_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error. Example: with
	 * maxAgeMillis 86,400,000 and startTime minus timestamp of 90,000,000, the result is STALE. A
	 * negative difference (a timestamp after startTime) is treated as stale too. The cancelled or
	 * failed path leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					long loadedAt = loader.timestamp;
					long timeSinceLoaded = startTime - loadedAt;
					if (maxAgeMillis > 0 && (timeSinceLoaded < 0 || timeSinceLoaded > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// The playlist is read only after the age check passes, so stale data is
						// never parsed.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is notified before onHandleIntent broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// FileNotFoundException is caught above, so only other IO errors reach this
				// handler.
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getPrefix() {
		return "com.mivorio.dev295341.app1010503.Podcast38304.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast38304_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the value is written before this returns and a following
	 * getStatus call sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status, so it can be called without a service instance; a stored value
	 * stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is handled here so that it reaches the loader and
		// builder while they are still running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent still goes to super, so it is also queued and onHandleIntent returns
		// on it without doing anything.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ensure that we cancel the loader when the service is destroyed, unless
		// we're saving a playlist.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Only a loader that is running or pending is marked cancelled; a finished one is left
			// as it is.
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Set max age of the playlist, defaulting to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				Playlist playlist = null;
				// An empty filename is rejected here, so loadPlaylist is never called with one.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The flags are checked after the load because a cancel can arrive on the main
					// thread while the load is running.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							return;
						}
					} else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
						// the loader failed without a cancel.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the playlist that a load or setCurrentPlaylist left in
				// place.
				Playlist summarisedPlaylist = currentPlaylist;
				if (summarisedPlaylist != null) {
					final String id = summarisedPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, summarisedPlaylist.id);
						return;
					} else if (summarisedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the summarised playlist's id and name and copies
							// its metadata, so only the track list changes.
							builder = new Playlist.PlaylistBuilder(summarisedPlaylist.id, summarisedPlaylist.name);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.baseSource = summarisedPlaylist.baseSource;
								builder.defaultTitle = summarisedPlaylist.defaultTitle;
								builder.baseTag = summarisedPlaylist.baseTag;
								builder.author = summarisedPlaylist.author;
								builder.itemClassName = summarisedPlaylist.activityClassName;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during addTracks or build is detected here, after the
					// builder returns.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the summarised playlist, not the expanded one.
						AudioService.onPlaylistExpanded(summarisedPlaylist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving follows the expanded broadcast, so status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A missing filename extra gives null, which savePlaylist turns into ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
				return;
			}
		}
	}
}
