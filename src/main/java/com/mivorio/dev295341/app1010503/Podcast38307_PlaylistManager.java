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
 * An {@link IntentService} subclass for loading, expanding and persisting {@link Playlist}s for the
 * current application.<br/>
 * Construct an {@link Intent} in the main thread using
 * {@link #createLoadIntent(Context, String)} and pass that to
 * {@link Context#startService(Intent)}
 * to initiate loading of the {@link Playlist} from storage to memory.<br/>
 * To cancel loading, send a {@code PlaylistManager.action.CANCEL}
 * {@link Intent}.<br/>
 * While the {@link Playlist} is loading, the service's worker thread processes the request.<br/>
 * When the {@link Playlist} has been loaded from storage into memory,
 * a {@code PlaylistManager.broadcast.PLAYLIST_LOADED} {@link Intent} will
 * be broadcast with the {@code PlaylistManager.extra.FILENAME} extra set
 * to the filename specified in the original {@link Intent}.
 * The currently loaded {@link Playlist Playlist's} unique ID will be available in the
 * {@code PlaylistManager.extra.PLAYLIST_ID} extra of this broadcast.
 * <br/>If the attempt to load the
 * {@link Playlist} fails, a {@code PlaylistManager.broadcast.PLAYLIST_NOT_LOADED}
 * or {@code PlaylistManager.broadcast.ERROR} {@link Intent} will be
 * broadcast.
 * They will have the current {@code PlaylistManager.extra.STATUS} extra
 * set as well as the {@code PlaylistManager.extra.FILENAME} extra set to
 * the filename passed in the original {@link Intent}.<br/>
 * If the {@link Playlist} is cancelled while it is loading, an error will be reported in the
 * {@code PlaylistManager.broadcast.ERROR} {@link Intent} which will have the current
 * {@code PlaylistManager.extra.STATUS} extra set as well as the
 * {@code PlaylistManager.extra.FILENAME} extra set to
 * the filename passed in the original {@link Intent}.<br/>
 * Register an implementation of both {@code PLAYLIST_LOADED} and
 * {@code PLAYLIST_NOT_LOADED} or {@code ERROR} to be notified and take action.<br/>
 * You could store the {@code PlaylistManager.extra.PLAYLIST_ID} value in your application
 * settings for later retrieval.<br/>
 * @see IntentService
 */
public class Podcast38307_PlaylistManager extends IntentService {
  /**
   * The broadcast action names are built on this prefix, and getActionPrefix returns it. The
   * extras below use a different string without the Podcast38307 segment, so the two prefixes
   * cannot be swapped.
   */
  private static final String ACTION_PREFIX_PLAYLIST_MANAGER = "com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager.";
  private static final String ACTION_PREFIX_BROADCAST =
      ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.";
  private static final String ACTION_LOAD = ACTION_PREFIX_PLAYLIST_MANAGER + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX_PLAYLIST_MANAGER + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX_PLAYLIST_MANAGER + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX_PLAYLIST_MANAGER + "action.CANCEL";
  private static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SHARED_PREFERENCES_LABEL = "com.mivorio.dev295341.app1010503.Podcast38307.PlaylistManager";
  /** Key under which the current status is persisted in the shared preferences. */
  private static final String STATUS_KEY = "STATUS";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is only the default age limit
   * when a LOAD intent has no MAX_AGE_MILLISECS extra.
   */
  private static final int ONE_DAY = 24 * 60 * 60 * 1000;
  /**
   * This is static, so the playlist outlives any one service instance and the static getters can
   * read it without a running service.
   */
  private static Playlist currentPlaylist;

  /**
   * This is set on the main thread in onStartCommand and read on the worker thread, so it must
   * stay volatile. Nothing resets it, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /** Reference to the Playlist Loader so it can be cancelled later. */
  private volatile Playlist.PlaylistLoader loader;
  /** Reference to the Playlist Expander or Builder so it can be cancelled later. */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * broadcastError and the NOT_LOADED broadcast send this value. Every path must call updateStatus
   * before it broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Creates a {@link Intent} to be sent to
   * {@link Context#startService(Intent)}
   * to initiate loading of the {@link Playlist} from persistent storage to memory.
   * @param context
   *    The content context.
   * @param filename
   *    The filename where the Playlist to be loaded is stored.
   * @return The {@link Intent} to be dispatched.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context, Podcast38307_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // 0 means no age limit. Without this extra, onHandleIntent would apply the ONE_DAY default
    // instead.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Load a {@link Playlist} from the application's internal storage.
   * @param filename
   *    The filename where the Playlist is stored.
   * @param playlistMaxAgeMillisecs
   *    The maximum acceptable age of the {@link Playlist} being loaded to be considered fresh.
   *    Pass 0 for no limit.
   * @return The {@link Playlist Playlist} loaded from application storage or null if it could
   *         not be loaded or is stale.
   */
  private Playlist loadPlaylist(String filename, long playlistMaxAgeMillisecs) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the header read, so the age does not include the time spent
        // reading.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // A zero or negative limit disables the check. A negative age means the timestamp lies
          // in the future, and that also counts as stale. Example: a limit of 86,400,000 and a
          // file written 2 h ago gives an age of 7,200,000, so the playlist is fresh.
          if (playlistMaxAgeMillisecs > 0L &&
              (age < 0L || age > playlistMaxAgeMillisecs)) {
            updateStatus(PlaylistStatus.STALE);
          } else {
            // AudioService hears about the playlist here, before onHandleIntent checks for
            // cancellation.
            result = loader.readPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // A missing file is reported as NOT_FOUND, separately from other I/O failures.
        PlaylistStatus status = PlaylistStatus.NOT_FOUND;
        updateStatus(status);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
        updateStatus(status);
      }
    }
    return result;
  }

  /**
   * Get the action name prefix to use when creating {@link Intent Intents} to be sent to
   * this service subclass via {@link Context#startService(Intent)}.
   * @return The service prefix common to all
   *         {@link com.mivorio.dev295341.app1010503.Podcast38307_PlaylistManager}
   *         commands.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX_PLAYLIST_MANAGER;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Persist a {@link Playlist} to the application's internal storage.
   * @param playlist
   *    The {@link Playlist Playlist} to be saved.
   * @param filename
   *    The filename under which the Playlist is to be stored.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // An empty or null filename is rejected before anything is written, and the caller gets an
    // ERROR broadcast.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      updateStatus(PlaylistStatus.SAVING);
      // Saving also goes through the loader field. onDestroy skips cancelling it while the status
      // is SAVING, so a write in progress is left to finish.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i. addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          updateStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Update the internal status flag and persist it.
   * @param newStatus
   *    The new status to save.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // The status is persisted so the static is* queries can read it from any context without a
    // service instance. commit() writes synchronously, so a readStatus that follows sees the new
    // value.
    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_LABEL, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor spe = sharedPreferences.edit();
      if (spe != null) {
        spe.putString(STATUS_KEY, newStatus.name());
        spe.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i. addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Are we in the process of expanding?
   * @param context
   *    The application context.
   * @return {@code true} if we are in the process of expanding.
   */
  static boolean isExpanding(ContextWrapper context) {
    // Only EXPANDING counts here. LOADING and SAVING do not.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Are we in the process of loading?
   * @param context
   *    The application context.
   * @return {@code true} if we are in the process of loading.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus rs = readStatus(context);
    // EXPANDING counts as loading because an expand rebuilds the current playlist.
    return (rs == PlaylistStatus.LOADING) ||
        (rs == PlaylistStatus.EXPANDING);
  }

  /**
   * Are we in the process of saving?
   * @param context
   *    The application context.
   * @return {@code true} if we are in the process of saving.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus rs = readStatus(context);
    // EXPANDING also counts as saving because an expand may save right afterwards.
    return (rs == PlaylistStatus.SAVING) ||
        (rs == PlaylistStatus.EXPANDING);
  }

  private static PlaylistStatus readStatus(ContextWrapper context) {
    // Status is UNKNOWN when nothing has ever been stored.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_LABEL, MODE_PRIVATE);
    if (sharedPreferences != null && (sharedPreferences.contains(STATUS_KEY))) {
      // The stored name must match a PlaylistStatus constant, because Enum.valueOf throws for any
      // other string.
      result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Creates the service.  The name passed to the superclass is used for its worker thread.
   */
  public Podcast38307_PlaylistManager() {
    super("Podcast38307_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is never cancelled here, so the file write is not interrupted when
    // the service is destroyed.
    if ((status != PlaylistStatus.SAVING) && (loader != null)) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) &&
        (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is validated, so an empty filename ends in
        // ERROR_LOADING.
        updateStatus(PlaylistStatus.LOADING);
        // Load a Playlist from storage.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long playlistMaxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
        if ((filename == null) || ("".equals(filename))) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillisecs);
          // Cancellation takes priority over a playlist that did load. In that case
          // currentPlaylist is not replaced, and listeners get ERROR with CANCELLED_LOADING.
          if (cancelled ||
              ((loader != null) && (loader.isCancelled())) ||
              ((expander != null) && (expander.isCancelled()))) {
              updateStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i);
            }
          } else {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist. It
            // stays LOADING when the header read failed or was cancelled without an exception.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist original = currentPlaylist;
        if (original != null) {
          String playlistId = original.id;
          // Expand and rebuild the playlist.
          final int filesResId =
                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
                  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes this test. savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
                  (!"".equals(filename)) &&
                          (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist playlist;
          if (cancelled) {
              updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, original.id);
              playlist = null;
              return;
          } else if (original != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The builder reuses original.id, so the expanded playlist keeps the same
              // PLAYLIST_ID.
              expander = new Playlist.PlaylistBuilder(original.id, original.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.author = original.author;
                expander.imageUrl = original.imageUrl;
                expander.description = original.description;
                expander.link = original.link;
                expander.itemClassName = original.activityClassName;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
          // The expander is checked instead of the cancelled flag, because onStartCommand may
          // cancel it while addTracks is running.
          if ((expander != null) && (expander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(original);
            // There is a new Playlist.  Signal it.
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i);
            }
            // Saving happens only after the EXPANDED broadcast and after currentPlaylist has been
            // replaced.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        // The current Playlist needs to be persisted to storage.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // This runs on the main thread, before IntentService queues the intent. Handling CANCEL in
    // onHandleIntent would wait behind the running job.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      // Cancel any Playlist Loader or Expander processes.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
