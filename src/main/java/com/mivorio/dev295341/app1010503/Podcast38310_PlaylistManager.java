/*
 * Runs playlist work one request at a time on a background worker: load a playlist file, expand
 * the current playlist with tracks from string-array resources, save it, or cancel. The working
 * playlist lives in a static field shared with the rest of the app, so EXPAND and SAVE act on
 * whatever a prior LOAD or setCurrentPlaylist left there. Each step writes its status to a
 * volatile field and to private shared preferences, which the static is* queries read. Every
 * outcome is announced by a local broadcast. CANCEL is caught in onStartCommand on the main
 * thread, so it can stop work that is already running.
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

public class Podcast38310_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names use this prefix, while extras use EXTRA_PREFIX below, which
     * differs, so each key has to be paired with the right prefix.
     */
    private static final String PREFIX = "com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev295341.app1010503.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.mivorio.dev295341.app1010503.Podcast38310.PlaylistManager";
    /**
     * Static, so it outlives any one service instance; both the worker thread and static callers
     * read and replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel. loader serves both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true, in onStartCommand; once set, every later LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast38310_PlaylistManager() {
        super("Podcast38310_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so this load accepts a file of
     * any age.
     */
    static Intent loadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Podcast38310_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Reads the persisted status, not the field, so these queries work from outside the service
     * instance. EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored value must be the name of a PlaylistStatus
     * constant, since valueOf accepts nothing else.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * commit writes synchronously, so the stored value is in place before any broadcast that
     * follows. broadcastError reads the field set here.
     */
    private void setStatus(PlaylistStatus value) {

        status = value;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is one day; loadIntent always
                // passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final com.mivorio.dev295341.app1010503.Playlist loaded = loadPlaylist(filename, maxAge);
                    // Checked after loading, so a cancel that arrived mid-load discards the
                    // result. The expander test also catches a builder cancelled during an earlier
                    // EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loaded;
                            expandIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            expandIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", loaded.id);
                            broadcaster.sendBroadcast(expandIntent);
                        }
                    } else {
                        // The status extra tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, or still LOADING when the loader
                        // reported failure without an exception.
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        expandIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        expandIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        broadcaster.sendBroadcast(expandIntent);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final com.mivorio.dev295341.app1010503.Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String id = originalPlaylist.id;
                    // Each id must name a string-array resource; the fallback 0 names none.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A missing filename extra gives null, which is not "", so doSave then follows
                    // the boolean alone and savePlaylist reports ERROR_SAVING. Example: no
                    // filename and SAVE_AFTER_EXPANDING true gives EXPANDED, then ERROR_SAVING.
                    final boolean doSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    com.mivorio.dev295341.app1010503.Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the original's id and name and copies its
                            // metadata; then the four arrays are added in the order files, titles,
                            // descriptions, track types.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.author = originalPlaylist.author;
                                expander.link = originalPlaylist.link;
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.itemClassName = originalPlaylist.activityClassName;
                                expanded = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Checked after build(), so a cancel during expansion discards the built
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is swapped to the expanded one just after.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expanded != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(expandIntent);
                        }
                        // Runs after PLAYLIST_EXPANDED is broadcast, so a SAVED or ERROR broadcast
                        // always follows it.
                        if (doSave) {
                            savePlaylist(expanded, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Reached when no playlist was loaded or set to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((PREFIX + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final com.mivorio.dev295341.app1010503.Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues each intent for the worker thread, but this override first runs on
        // the main thread. That lets CANCEL flag and stop a load or expansion the worker is busy
        // with. The CANCEL intent is still queued through super, and onHandleIntent ignores it.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the data is stale, the loader was cancelled or failed, or an IOException
     * occurs. Status is set for each case.
     */
    private com.mivorio.dev295341.app1010503.Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        com.mivorio.dev295341.app1010503.Playlist result = null;
        if (loader != null) {
            PlaylistStatus errorState = null;
            try {
                // Taken before load, so the age is measured from when loading began.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING for
                // onHandleIntent to handle.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMillisecs = currentMillis - loader.timestamp;
                    // A maxAge of 0 or less skips the test, and a timestamp in the future counts
                    // as stale. Example: maxAge 86400000 and a file stamped 25 hours ago gives an
                    // age of 90000000, which is above the limit, so the result is STALE and null.
                    if (maxAge > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // IOException.
                errorState = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorState = PlaylistStatus.ERROR_LOADING;
            }
            // The error status is set once, after both catch blocks, and only when one of them
            // ran.
            if (errorState != null) {
                setStatus(errorState);
            }
        }
        return result;
    }

    private void savePlaylist(final com.mivorio.dev295341.app1010503.Playlist playlist, final String filename) {

        // Bad input is reported from here with a status and an error broadcast, so callers need
        // not check it first.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader lets onDestroy see SAVING and leave this save alone; a CANCEL still
            // sets its state to CANCELLED through onStartCommand.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent saveIntent = new Intent();
                    saveIntent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saveIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status first, as each call site
     * does. The filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

}
