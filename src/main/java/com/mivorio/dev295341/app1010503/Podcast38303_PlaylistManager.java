/*
 * Background service that loads, expands and saves one shared playlist. It keeps its progress as a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * query it through the static helpers. IntentService queues load, expand and save intents and runs
 * them one at a time on a worker thread, while onStartCommand handles cancel requests at once on
 * the main thread. A load reads a saved file through Playlist.PlaylistLoader and rejects it when
 * it is older than a maximum age. An expand rebuilds the shared playlist from four string-array
 * resources with Playlist.PlaylistBuilder and can then save it. Each outcome is reported by a
 * local broadcast.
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
import java.util.concurrent.TimeUnit;

public class Podcast38303_PlaylistManager extends IntentService {
	// IntentService can perform, e.g., ACTION_LOAD_PLAYLIST
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_LOAD_OR_EXPAND_PLAYLIST = "com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.ERROR";
	// IntentService can broadcast, e.g., ACTION_PLAYLIST_LOADED,
	// which would respond to a request to LOAD_PLAYLIST.

	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// IntentService broadcasts results with parameters, e.g., PLAYLIST_ID
	public static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PARAM_STATUS = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; the
	 * static helpers read the copy stored in preferences, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request on the main thread and checked by the worker between steps; nothing
	 * in this class sets it back to false, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the last loaded or expanded playlist outlives service instances; LOAD and EXPAND
	 * replace it on success, and SAVE writes whatever it holds.
	 */
	static private Playlist sharedPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	public Podcast38303_PlaylistManager() {
		super("Podcast38303_PlaylistManager");
		// Perform most of the work on a worker thread.
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Podcast38303_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
				TimeUnit.MILLISECONDS.convert(0, TimeUnit.DAYS));
		// A max age of zero loads the saved playlist regardless of its age.
		return intent;
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; every other path returns
	 * null, with FRESH, STALE, NOT_FOUND or ERROR_LOADING showing why, except a cancelled or
	 * failed load, which leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the request rather
				// than from when reading ended.
				long beforeLoad = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// the load was cancelled or failed
				} else {
					long ageMillisecs = beforeLoad - this.loader.timestamp;
					// Example: the default maximum age of one day is 86,400,000 ms; a file stamped
					// two days earlier has age 172,800,000, so it is STALE and null is returned. A
					// negative age, from a stamp later than the clock, is also STALE unless the
					// maximum is zero or less.
					if ((maxAgeMillisecs <= 0L)
							|| ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Succeeds only for a non-null playlist and a non-empty filename; for either failure, or an
	 * IOException, it sets ERROR_SAVING and sends an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		try {
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// This replaces the loader field, so a loader left from an earlier load can no
				// longer be reached for cancelling.
				if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent
							.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return; // leave if it worked out
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status goes into private preferences so the static helpers can read it from any
	 * component; commit() writes synchronously, so a broadcast sent right after already sees the
	 * stored value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the current field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the stored status rather than a running instance, so they answer even
	 * when the service is not running and report the last state stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * In this class only setStatus writes STATUS, and it stores an enum name(), so valueOf gets a
	 * valid constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// falls back to UNKNOWN when no status has been stored
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onStartCommand or
		// onHandleIntent, and every broadcast goes through it.
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also runs through loader, so the SAVING check keeps onDestroy from marking a save
		// as cancelled.
		if (this.status != PlaylistStatus.SAVING
				&& (this.loader != null)
				&& (this.loader.isPending() || this.loader.isRunning())) {
			// Stop the normal loading process
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is stopped through its own cancel method, while the loader is stopped by
		// setting its state directly.
		if ((this.expander != null)
				&& (this.expander.isPending() || this.expander.isRunning())) {
			// Stop the long expanding process
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread one intent at a time, so a LOAD queued behind an
	 * EXPAND waits until the EXPAND finishes.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_PARAM_FILENAME);
				// Without the extra the maximum age defaults to one day (86,400,000 ms);
				// createLoadIntent passes 0 to accept any age.
				long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
								TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation wins over a result: a playlist that finished loading just
					// before a cancel request is dropped and reported as CANCELLED_LOADING.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The shared playlist is updated before the broadcast, so receivers
							// can fetch it with getSharedPlaylist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(
									EXTRA_PARAM_FILENAME, filename);
							broadcastIntent.putExtra(
									EXTRA_PARAM_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_PARAM_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_PARAM_FILENAME,
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand works on whatever LOAD or setSharedPlaylist stored last; if nothing
				// is stored it sets ERROR_EXPANDING and broadcasts an error with no filename or
				// id.
				Playlist originalPlaylist = sharedPlaylist;
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					// then expand it
					int filesResId = intent.getIntExtra(
							EXTRA_PARAM_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_PARAM_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename is not equal to the empty string, so it still allows a save;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								originalPlaylist.id);
						return;
					} else {
						Resources resources = null;
						if (originalPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistBuilder(
										originalPlaylist.id,
										originalPlaylist.name);
								if (this.expander != null) {
									String[] files = resources
											.getStringArray(
													filesResId);
									String[] titles = resources
											.getStringArray(
													titlesResId);
									String[] descriptions = resources
											.getStringArray(
													descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(
													trackTypesResId);
									// Playlist-level fields are copied from the original so the
									// expanded playlist keeps its metadata; activityClassName
									// becomes itemClassName.
									this.expander.author = originalPlaylist.author;
									this.expander.copyright = originalPlaylist.copyright;
									this.expander.album = originalPlaylist.album;
									this.expander.imageUrl = originalPlaylist.imageUrl;
									this.expander.itemClassName = originalPlaylist.activityClassName;
									expanded = this.expander
											.addTracks(files, titles,
													descriptions,
													trackTypes).build();
								}
							}
						}
					}
					// A cancel during the build takes precedence over any playlist that was built.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						String errorMessage = null;
						broadcastError(errorMessage,
								playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev295341.app1010503.Podcast38303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// and before the optional save, so a later SAVE writes the expanded
							// version.
							sharedPlaylist = expanded;
							broadcastIntent.putExtra(
									EXTRA_PARAM_PLAYLIST_ID,
									expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after EXPANDED is broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								playlistId);
					}
				} else {
					// if originalPlaylist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here records the state even
				// when the save is rejected at once.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(EXTRA_PARAM_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL_LOAD_OR_EXPAND_PLAYLIST.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_LOAD_OR_EXPAND_PLAYLIST.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}
}
