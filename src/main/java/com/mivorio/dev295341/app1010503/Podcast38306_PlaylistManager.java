/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step goes through setStatus, which writes the status to a
 * field and to SharedPreferences under "STATUS", so the static isLoading/isSaving/isExpanding
 * queries can read progress without a service instance. The playlist produced by a load or expand
 * is kept in a static field, which a later expand or save reads back. Cancel requests are handled
 * in onStartCommand on the main thread, so they reach a load or expand that is already running in
 * onHandleIntent.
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

public class Podcast38306_PlaylistManager extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.action.SAVE";

    private static final String BROADCAST_ERROR = "com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_MAX_AGE = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Static so the playlist outlives this service instance; written by successful loads and
     * expands and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because cancel and onDestroy run on the main thread while onHandleIntent uses these
     * on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never reset, so it also affects later intents handled by this
     * same instance.
     */
    private volatile boolean cancelled;

    public Podcast38306_PlaylistManager() {
        super("Podcast38306_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a stored playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38306_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * EXPANDING counts for loading and for saving below, because an expand may save its result
     * before finishing.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The stored name must match a PlaylistStatus constant, since valueOf throws for any other
     * string; with no stored value the result is UNKNOWN.
     */
    private static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager",
            Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getPrefix() {
        return "com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone because its loader wraps the playlist being written; loads
        // and builds are marked cancelled so the worker thread can stop.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is why cancel can interrupt
        // the current work; the cancel intent is still passed to super and later reaches
        // onHandleIntent, where no branch matches it.
        if (intent != null) {
            String action = intent.getAction();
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename, action = intent.getAction();
            Intent returnIntent;
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, that is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any cancellation, whether by flag, loader or builder, turns the result into
                    // CANCELLED_LOADING even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                returnIntent = new Intent();
                                returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                returnIntent.putExtra(EXTRA_FILENAME, filename);
                                returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(returnIntent);
                            }
                        } else {
                            returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            returnIntent.putExtra(EXTRA_STATUS, status.name());
                            returnIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(returnIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so later steps keep using the pre-expansion playlist even
                // after the static field is replaced.
                Playlist currentPlaylist = Podcast38306_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each id defaults to 0 when its extra is absent.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filenameToSave)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);

                                // The existing entries are put on the builder first; addTracks
                                // then adds the resource arrays to them.
                                builder.localFiles = currentPlaylist.localFiles;
                                builder.localTitles = currentPlaylist.localTitles;
                                builder.localDescriptions = currentPlaylist.localDescriptions;
                                builder.localTrackTypes = currentPlaylist.localTrackTypes;
                                builder.itemClassName = currentPlaylist.activityClassName;

                                playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Checked after build so a cancel that arrived during addTracks discards the
                    // result instead of publishing it.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the playlist as it was before expansion; the
                            // static field is replaced with the expanded one only afterwards.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (playlist != null) {
                                returnIntent = new Intent();
                                returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(returnIntent);
                            }
                            // Saving happens after the EXPANDED broadcast, so listeners see the
                            // expansion first and a SAVED or error broadcast later.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filenameToSave);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever the static field holds at this moment; a null playlist gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which kind of failure occurred;
     * filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent returnIntent = new Intent();
        returnIntent.setAction(BROADCAST_ERROR);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            returnIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(returnIntent);
    }

    /**
     * Returns null on every failure path; the reason is left in status for the caller's NOT_LOADED
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load so the age reflects when the request started, not
                // how long reading took.
                long lookupTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: lookupTime 100000, timestamp 40000 gives diff 60000; with
                    // maxAgeMillis 50000 the playlist is STALE and not read.
                    long diff = lookupTime - loader.timestamp;

                    // A negative diff means the stored timestamp is later than now, which is also
                    // treated as stale.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // readPlaylist is only reached after a successful, uncancelled load that
                        // is fresh enough.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // Caught before IOException because it is a subclass; a missing file becomes
                // NOT_FOUND rather than a generic error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports its own outcome, SAVED or an error, so callers need no further broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Setting SAVING before replacing the loader field makes onDestroy leave this save
            // running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent returnIntent = new Intent();
                returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                returnIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(returnIntent);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and NOT_LOADED read status.name(); commit
        // writes synchronously so the static queries on other threads see the new value at once.
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager",
            Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
}
