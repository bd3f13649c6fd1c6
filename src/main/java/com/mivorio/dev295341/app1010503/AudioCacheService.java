/*
 * Runs the app's audio download cache as an Android service. It keeps per-URI cache state in an
 * AudioCacheMap tied to a named cache file, starts helper services to download, load, save and
 * update, and handles their local broadcasts in four inner receivers that update the map and
 * re-broadcast results under the public ACTION_* names. The current map and currentFilename are
 * swapped as a pair. loadingFilename and savingFilename stop a second load or save of the same
 * file while one runs. pendingDownloads and activeDownloads decide when the service leaves the
 * foreground. onCreate must run first, because it sets localBroadcastManager, which every
 * broadcast helper uses.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev295341.app1010503.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController so callers can query and change cache state through either a binder
 * or start intents. Every query falls back to a default value when no map is present.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Actions handled by onStartCommand. ACTION_START passes through that method without doing any
     * work.
     */
    private static final String ACTION_START = "com.mivorio.dev295341.app1010503.AudioCache.action.START";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev295341.app1010503.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev295341.app1010503.AudioCache.action.SAVE_CACHE";

    /**
     * SharedPreferences file name. Entries under it are booleans keyed by FILE_NOT_FOUND_PREFS
     * plus a cache file name, so a file "x" is recorded under "notfound_x".
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String FILE_NOT_FOUND_PREFS = "notfound_";

    /**
     * Extras carried on save and load intents. EXTRA_MERGE_AND_DELETE marks a load that is to be
     * folded into the current map.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev295341.app1010503.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev295341.app1010503.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev295341.app1010503.extra.MERGE_AND_DELETE";

    /**
     * Actions for download, delete and set-item requests. onStartCommand accepts ACTION_SET_ITEM
     * but takes no action for it.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev295341.app1010503.AudioCache.action.DELETE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev295341.app1010503.AudioCache.action.SET_ITEM";

    /**
     * Actions sent to other services: a cancel request to FileDownloader and a record request to
     * AudioCacheUpdater.
     */
    private static final String ACTION_CANCEL_DOWNLOAD = "com.mivorio.dev295341.app1010503.FileDownloader.action.CANCEL";
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev295341.app1010503.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Extras put on FileDownloader intents. The receivers read the same keys back from that
     * service's broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev295341.app1010503.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev295341.app1010503.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.mivorio.dev295341.app1010503.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev295341.app1010503.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev295341.app1010503.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev295341.app1010503.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev295341.app1010503.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev295341.app1010503.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev295341.app1010503.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev295341.app1010503.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev295341.app1010503.extra.TIMESTAMP";

    private static final String EXTRA_STATUS = "com.mivorio.dev295341.app1010503.extra.STATUS";

    /**
     * Notification channel id. onCreate registers the channel on Android O and later, and the
     * download notification builder uses it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Sent once for each status change reported by the current map, carrying the status enum name
     * and the URI.
     */
    private static final String ACTION_STATUS_CHANGED = "com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Public broadcast actions that other app components can listen for through
     * LocalBroadcastManager.
     */
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DELETED = "com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR";
    public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_LOADED = "com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.mivorio.dev295341.app1010503.AudioCache.broadcast.SAVED";

    /**
     * Static registry of maps keyed by cache file name, so it outlives any single service
     * instance. It is created lazily by registerCacheMap and read through getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * File name whose map is current. It starts empty, and setCurrentFile treats an empty value as
     * "no file chosen yet".
     */
    private String currentFilename = "";
    /**
     * Names of the load and save in flight. An empty string means none; the receivers reset them
     * when a result arrives.
     */
    private String loadingFilename, savingFilename;
    private String pendingFilename = "";
    /**
     * URIs with a download in flight. The set is created on first use and set back to null once it
     * empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last status change and the start time of the last completed save. Comparing the
     * two gives hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private long saveStartTime;
    private StatusListener listener;
    /**
     * Turns the map's delete results into either ACTION_DELETED or an error broadcast carrying a
     * localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String filename, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(filename, toPath);
            } else {
                broadcastErrorForFile(filename, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The current map. It is replaced by switchToFile and the merge path of the loader receiver,
     * and set to null in onDestroy.
     */
    AudioCacheMap cacheMap;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts queued downloads. It goes up only in startDownload and comes down when a pending
     * download finishes, is cancelled or fails, never dropping below zero.
     */
    private int activeDownloads;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Installed on each map that becomes current. Stamping lastChangeTime is what makes
     * hasUnsavedChanges return true after any status change.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, filename);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Static entry point for saving. With an instance, the call is made directly. Without one, the
     * service is started with only-if-changed and no file name, so onStartCommand falls back to
     * currentFilename. A null context does nothing.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
                context.startService(intent);
            }
        }
    }

    /**
     * An empty name is ignored. A null map removes the entry, so passing null unregisters a file.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }

        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Starts a save of the current file only if a status change happened after the start time of
     * the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     * mergeFile reads this flag to skip the file later.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(FILE_NOT_FOUND_PREFS + fileName, true);
        editor.apply();
    }

    /**
     * Saves cacheMap under fileName through the AudioCacheSaver service. At most one save per file
     * name runs at a time.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
            return;
        }
        // savingFilename is cleared by AudioCacheSaverReceiver on a save, cancel or error result
        // for this name. Until then, repeated requests are dropped.
        if (fileName.equals(savingFilename)) {
            return; // Already saving
        }
		Intent i = new Intent(this, AudioCacheSaver.class);
        // Registers the map first, so it can be found through getCacheMap under the name sent in
        // the intent.
        registerCacheMap(fileName, cacheMap);
		i.putExtra(EXTRA_FILENAME, fileName);
		// The start time, not the finish time, becomes lastSavedTime on success. Changes made
		// while the save runs therefore still count as unsaved. Example: a save starts at 1000, a
		// status changes at 1500, the save completes, and 1500 > 1000 stays true.
		saveStartTime = System.currentTimeMillis();
		savingFilename = fileName;
		// On Android O and later, a service started this way must call startForeground soon after
		// it starts.
		ContextCompat.startForegroundService(this, i);
	}

    /**
     * Makes fileName current. If no map is registered for it, a new map is created, registered
     * and filled asynchronously by the loader. Otherwise the registered map is reused and takes
     * over this service's listeners.
     */
    private void switchToFile(String fileName, boolean saveLast) {
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);
        if (newCacheMap == null) {
            // A fresh map for a file not yet in the registry. With saveLast, it inherits entries
            // from the outgoing map before the load fills it.
            AudioCacheMap map = new AudioCacheMap(deleteListener);
            if (saveLast && cacheMap != null) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
            map.statusListener = statusChangeListener;
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            // The load result comes back later through AudioCacheLoaderReceiver. That receiver
            // accepts a plain load only if the name still equals currentFilename, which is set at
            // the end of this method.
            loadFile(fileName);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusChangeListener;
            // With saveLast, entries from the previous current map are merged into the new one
            // rather than lost, as in the branch above.
            if (saveLast && cacheMap != null) {
                // The identity check stops a map from merging into itself when the registered map
                // is already current.
                if (newCacheMap != cacheMap) {
                    newCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }

        currentFilename = fileName;
    }

	/**
	 * Both times start at zero, so a new instance reports no unsaved changes until its first
	 * status change.
	 */
	private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and reused, so progress updates change the same builder that startDownload used
     * for the foreground notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
		return cacheMaps.get(fileName);
	}

	/**
	 * ArraySet ignores duplicates, so a URI reported again by a DOWNLOADING broadcast is stored
	 * only once.
	 */
	private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
	}

    @Override
    public final int getProgress(String fromUri) {
        // Returns -1 when there is no current map.
        return cacheMap != null ? cacheMap.getProgress(fromUri) : -1;
    }

	/**
	 * Generic error broadcast with an empty file extra. It is used for save and load failures,
	 * which have no URI.
	 */
	void broadcastError() {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(i);
    }

    public final void updateProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void updateProgressAndStatus(String fromUri, int progress, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setStatus(String fromUri, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

	void broadcastDownloaded(String fromUri, String toFile) {
		Intent i = new Intent();
		i.setAction(ACTION_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toFile);
		localBroadcastManager.sendBroadcast(i);
	}

    /**
     * Same as startDownload with overwrite off and no completion intent.
     */
    public final boolean downloadFile(String fromUri, boolean forAutoplay) {
        return startDownload(fromUri, false, forAutoplay, null);
    }

    /**
     * Returns true when a download is already pending, when the file is already cached on disk, or
     * when a download was queued. It returns false only when there is no map, the URI is empty or
     * storage is unavailable. Only a queued download raises activeDownloads and enters the
     * foreground.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean forAutoplay,
                                       PendingIntent onCompleteAction) {
        // A pending URI returns before any map or storage check, so a second request has no side
        // effects.
        if (isPendingDownload(fromUri)) {
            return true; // already downloading
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // The map entry alone is not enough. If the map lists the URI but the file is gone,
            // the code falls through and downloads it again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toFile = cacheMap.getFilePath(fromUri);
                if (new File(toFile).exists()) {
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                    Intent i = new Intent();
                    i.setAction(ACTION_ALREADY_IN_CACHE);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FROM_URI, fromUri);
                    i.putExtra(EXTRA_TO_PATH, toFile);
                    localBroadcastManager.sendBroadcast(i);
                    return true; // already in cache
                }
            }
            // Needs external storage. Without it the method falls to return false and no status
            // changes.
            if (StorageUtils.isExternalStorageAvailable()) {
                cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                File f = new File(cacheMap.getDirectory());
                f.mkdirs();
                // The file name is recorded in the map before the target path is read, so
                // getFilePath below returns the path for the new name.
                String name = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, name);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                // Asks for audio and lists text/html as unacceptable, so an HTML page returned for
                // an audio URI is rejected.
                i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                i.putExtra(EXTRA_AUTOPLAY, forAutoplay);
                // Tags the download with the cache file it belongs to. FileDownloaderReceiver
                // compares this extra on each broadcast with currentFilename to tell downloads for
                // the current cache from downloads for another one.
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (onCompleteAction != null) {
                    i.putExtra(EXTRA_AUTOPLAY_INTENT, onCompleteAction);
                }
                i.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count goes up before entering the foreground. Each decrement in the
                // receivers goes with removing the URI from pendingDownloads.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(i);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri) {
        // Returns NONE when there is no current map.
        return cacheMap != null ? cacheMap.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }


    void broadcastDeleted(String fromUri, String toFile) {
		Intent i = new Intent();
		i.setAction(ACTION_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toFile);
		localBroadcastManager.sendBroadcast(i);
	}

    /**
     * Sets the map's downloaded flag only. The status is left unchanged.
     */
    public final void setAvailable(String fromUri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, available);
        }
    }

    /**
     * Ignores empty names and a load of the same file already in flight. loadingFilename is
     * cleared by the loader receiver on a result for that name.
     */
    void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFilename)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        loadingFilename = fileName;
        startService(i);
        if (fileName.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

	/**
	 * Error broadcast keyed by URI with a message. The error action is shared with the URI-less
	 * broadcastError.
	 */
	void broadcastErrorForFile(String fromUri, String error) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_ERROR_MESSAGE, error);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Queues a merge-and-delete load of another cache file. It skips files marked not found in
     * preferences and the current file. AudioCacheLoaderReceiver folds the result into the current
     * map.
     */
    public final void mergeFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(FILE_NOT_FOUND_PREFS + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, fileName);
                i.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(i);
            }
        }
    }

    /**
     * Cases: no map means switching with no merge. The same name returns at once. A non-empty
     * current name is saved under that name, then the new file is switched to with no merge. An
     * empty current name, as right after onCreate, switches with saveLast, so entries gathered
     * before any file was set are merged into the new map.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFilename)) {
                    // Already set
                    return;
                } else {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        registerCacheMap(currentFilename, cacheMap);
                        startSaving(currentFilename);
                    } else {
                        switchToFile(fileName, true);
                        return;
                    }
                }
            }
            switchToFile(fileName, false);
        }
    }

	/**
	 * Returns false for a null URI or when no download is pending.
	 */
	boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request. The status changes later, when
     * FileDownloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent cancel = new Intent(ACTION_CANCEL_DOWNLOAD, null, getApplicationContext(),
                        FileDownloader.class);
                cancel.putExtra(EXTRA_FROM_URI, fromUri);
                cancel.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancel.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Returns false with no map, an empty URI, no storage or an uncached URI. Otherwise it returns
     * true, even when the stored path is empty and nothing changes.
     */
    public final boolean deleteFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0
                || !StorageUtils.isExternalStorageAvailable()) {
            return false;
        }
        if (!cacheMap.isCached(fromUri)) {
            return false;
        }
        final String toPath = cacheMap.getFilePath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            File f = new File(toPath);
            if (f.exists()) {
                // Runs the deletion through FileDeleter. The callback updates the map and
                // broadcasts, so true here means the deletion was started, not that it finished.
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleteComplete(boolean result) {
                        if (result) {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheStatus.READY);
                            broadcastDeleted(fromUri, toPath);
                        } else {
                            broadcastErrorForFile(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                });
                deleter.execute(toPath);
                return true;
            }
            // The file is already gone, so the map is updated at once and no deletion broadcast is
            // sent.
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setStatus(fromUri, CacheStatus.READY);
        }
		return true;
	}

    /**
     * Each getter returns a default (the default item, false or "") when there is no current map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.getDefaultItem();
    }

	public final boolean isDownloaded(String fromUri) {
        return cacheMap != null ? cacheMap.hasItem(fromUri) : false;
	}

    public final boolean isInCache(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
	}

	/**
	 * Tells listeners that a cache file has been loaded or merged.
	 */
	void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * The argument goes under EXTRA_FROM_URI. Callers pass either a download URI or a cache file
	 * name.
	 */
	void broadcastCancelled(String fileName) {
		Intent i = new Intent();
		i.setAction(ACTION_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fileName);
		localBroadcastManager.sendBroadcast(i);
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Binders get a ServiceBinder wrapping this instance, so bound clients can call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything that broadcasts, including the status listener installed
        // below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The low importance, no lights and no
        // vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY sentinel is replaced by a real map, so the current map can always take status
        // changes.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;

        // All four receivers use filters with CATEGORY_DEFAULT. Every broadcast in this code adds
        // that category, and an intent matches only if all of its categories are in the filter.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FileDownloaderReceiver.ACTION_DOWNLOADED);
            filter.addAction(FileDownloaderReceiver.ACTION_DOWNLOADING);
            filter.addAction(FileDownloaderReceiver.ACTION_PROGRESS);
            filter.addAction(FileDownloaderReceiver.ACTION_CANCELLED);
            filter.addAction(FileDownloaderReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
        if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheSaverReceiver.ACTION_SAVED);
			filter.addAction(AudioCacheSaverReceiver.ACTION_CANCELLED);
			filter.addAction(AudioCacheSaverReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any save or load recorded before this receiver existed, so new requests
				// are not dropped as duplicates.
				savingFilename = "";
			}
		}
        if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheLoaderReceiver.ACTION_LOADED);
			filter.addAction(AudioCacheLoaderReceiver.ACTION_FILE_NOT_FOUND);
			filter.addAction(AudioCacheLoaderReceiver.ACTION_CANCELLED);
			filter.addAction(AudioCacheLoaderReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheUpdaterReceiver.ACTION_SAVED);
			filter.addAction(AudioCacheUpdaterReceiver.ACTION_CANCELLED);
			filter.addAction(AudioCacheUpdaterReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
	}

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. That save's result therefore reaches
        // no receiver of this instance, and savingFilename stays empty afterwards.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
		// Runs after savingFilename has been reset, so the duplicate-save guard in startSaver
		// cannot block it.
		saveIfChanged();
        // Maps may stay in the static registry, so listeners pointing here are detached to stop
        // them calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Also detaches this instance's listeners from every other registered map, which may have
        // taken them in switchToFile or during a merge.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == statusChangeListener) {
                    map.statusListener = null;
                }
                if (map.deleteListener == deleteListener) {
                    map.deleteListener = null;
                }
            }
        }
        cacheMap = null;
		super.onDestroy();
	}

    @Override
    public void onLowMemory() {
		super.onLowMemory();
	}

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the action. Saves and loads with no file name fall back to currentFilename
        // when one is set.
        final String action = intent.getAction();
	    if (!action.equals(ACTION_START)) {
		    if (action.equals(ACTION_SAVE_CACHE)) {
			    String fileName = intent.getStringExtra(EXTRA_FILENAME);
			    if (fileName == null || fileName.length() == 0) {
				    if (currentFilename != null && currentFilename.length() > 0) {
					    fileName = currentFilename;
				    }
			    }
			    // Without the only-if-changed flag the save always runs. With it, the save runs
			    // only when there are unsaved changes.
			    if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
				    startSaving(fileName);
			    }
		    } else if (action.equals(ACTION_LOAD_CACHE)) {
			    String fileName = intent.getStringExtra(EXTRA_FILENAME);
			    if (fileName == null || fileName.length() == 0) {
				    if (currentFilename != null && currentFilename.length() > 0) {
					    fileName = currentFilename;
				    }
			    }
			    loadFile(fileName);
		    } else {
			    if (!action.equals(ACTION_SET_ITEM)) {
				    if (action.equals(ACTION_DOWNLOAD)) {
					    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
					    boolean forAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					    PendingIntent onCompleteAction =
							    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					    startDownload(fromUri, overwrite, forAutoplay, onCompleteAction);
				    } else if (action.equals(ACTION_DELETE)) {
					    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					    deleteFile(fromUri);
				    }
			    }
		    }
	    }
	    // START_NOT_STICKY stops the system from restarting the service after it is killed while
	    // no start intents are pending.
	    return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

	/**
	 * Saves the current map under the given name.
	 */
	private void startSaving(String filename) {
		startSaver(filename, cacheMap);
	}

    /**
     * Results from AudioCacheSaver. Only results whose file name equals savingFilename are acted
     * on, so results for other names are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        static final String ACTION_SAVED = "com.mivorio.dev295341.app1010503.AudioCacheSaver.broadcast.SAVED";
        static final String ACTION_CANCELLED = "com.mivorio.dev295341.app1010503.AudioCacheSaver.broadcast.CANCELLED";
        static final String ACTION_ERROR = "com.mivorio.dev295341.app1010503.AudioCacheSaver.broadcast.ERROR";

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFilename)) {
                    // Marks as saved everything changed before the save started.
                    lastSavedTime = saveStartTime;
					Intent i = new Intent();
					i.setAction(AudioCacheService.ACTION_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(i);
					savingFilename = "";
                    // After any save outcome, a load waiting in pendingFilename is started and the
                    // field is cleared.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
				}
            } else if (ACTION_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
					savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
				}
            } else if (ACTION_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
				}
			}
		}
	}

    /**
     * Results from AudioCacheLoader for plain loads of the current file and for merge-and-delete
     * loads started by mergeFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        static final String ACTION_LOADED = "com.mivorio.dev295341.app1010503.AudioCacheLoader.broadcast.LOADED";
        static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev295341.app1010503.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        static final String ACTION_CANCELLED = "com.mivorio.dev295341.app1010503.AudioCacheLoader.broadcast.CANCELLED";
        static final String ACTION_ERROR = "com.mivorio.dev295341.app1010503.AudioCacheLoader.broadcast.ERROR";

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || fileName.length() <= 0) {
				    return;
                }
                // A merge needs a map registered under the loaded name. If none exists, merged
                // stays false and nothing else happens, because the else-if below excludes merges.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                boolean merged = false;
                if (mergeAndDelete) {
                    if (fileName != null && fileName.length() > 0
                            && !fileName.equals(currentFilename)) {
                        // The map registered under the merged file's name becomes current after
                        // taking in the old current entries. It is then registered under
                        // currentFilename, so the current name now points at the combined map.
                        AudioCacheMap tempCacheMap = AudioCacheService.getCacheMap(fileName);
						if (tempCacheMap != null) {
							/* Merge temp cache into current */
                            tempCacheMap.deleteListener = deleteListener;
                            tempCacheMap.statusListener = statusChangeListener;
                            // Make sure we update the current map, not a temp one
                            if (tempCacheMap != cacheMap && cacheMap != null) {
                                tempCacheMap.mergeFrom(cacheMap);
							}
                            cacheMap = tempCacheMap;
                            AudioCacheService.registerCacheMap(currentFilename, cacheMap);

							/* Remove the merged file */
							File f = getFileStreamPath(fileName);
							String path = f.getAbsolutePath();
							if (f.exists()) {
								FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public final void onDeleteComplete(boolean result) {
									}
								});
								deleter.execute(path);
							}
							// Marking the file not found, and removing its registry entry below,
							// stops mergeFile from merging the same file again.
							markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileName);
							}

							merged = true;
						}
					}
				}
				if (merged) {
                    // Stamping the change time makes the merged result count as unsaved, so the
                    // next saveIfChanged writes it under the current name.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                } else if (!mergeAndDelete && fileName.equals(currentFilename)) {
                    // switchToFile finds the map registered for this name and makes it current
                    // again with this service's listeners. If the current map is a different
                    // object, its entries are merged in.
                    switchToFile(fileName, true);
                    if (fileName.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
					loadingFilename = "";
				}
            } else if (ACTION_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFilename)) {
					broadcastCancelled(fileName);
					loadingFilename = "";
				}
            } else if (ACTION_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
            } else if (ACTION_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge-and-delete errors are dropped. Only an error for the load in flight is
                // reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

    /**
     * Results from FileDownloader. Events are applied when they belong to the current cache file,
     * or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        static final String ACTION_DOWNLOADED = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED";
        static final String ACTION_DOWNLOADING = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADING";
        static final String ACTION_PROGRESS = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS";
        static final String ACTION_CANCELLED = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED";
        static final String ACTION_ERROR = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Computed once from the cache file name sent with the download, and used by every
            // branch below.
            boolean isCurrent = fileName != null && fileName.equals(currentFilename);
            if (ACTION_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrent || cacheMap.hasItem(fromUri)) {
                    String toFile = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // Marks the URI pending, so startDownload returns early for it while the
                    // download runs.
                    addPendingDownload(fromUri);
                    Intent i = new Intent();
                    i.setAction(AudioCacheService.ACTION_DOWNLOADING);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FROM_URI, fromUri);
                    i.putExtra(EXTRA_TO_PATH, toFile);
                    localBroadcastManager.sendBroadcast(i);
                }
            }
            // The branches are tested in order, so a DOWNLOADING intent also passes through these
            // checks. None of them match it.
            if (ACTION_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isCurrent || cacheMap.hasItem(fromUri)) {
                    String toFile = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The completion intent runs only for autoplay downloads. A cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent onCompleteAction =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (onCompleteAction != null) {
                            try {
                                onCompleteAction.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // Read before the URI is removed from the set. Reading it after the removal
                    // would always give false for a non-current cache and leave the counter
                    // raised.
                    boolean wasPending = isCurrent || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toFile);
                    if (wasPending) {
                        activeDownloads--;
                        // When the last download finishes, the count is clamped to zero, the map
                        // is saved if it changed, and the foreground state ends, removing the
                        // download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for another cache file goes to AudioCacheUpdater with all of the
                // original extras plus key and path. Its outcome comes back through
                // AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    // Not for the current cache: let the updater record it
                    String toFile = intent.getStringExtra(EXTRA_TO_PATH);
                    if (fileName != null && fileName.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toFile != null && toFile.length() > 0) {
						Intent i = new Intent(ACTION_SET_DOWNLOADED, null,
                                getApplicationContext(), AudioCacheUpdater.class);
						i.putExtras(intent.getExtras());
                        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                        i.putExtra(AudioCacheUpdaterReceiver.EXTRA_KEY, fromUri);
                        i.putExtra(AudioCacheUpdaterReceiver.EXTRA_PATH, toFile);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
					}
                }
            } else if (ACTION_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrent || cacheMap.hasItem(fromUri)) {
                    long progress = intent.getLongExtra(
                            EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(
                            EXTRA_TOTAL_BYTES, 0);
                    String toFile = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path segment, trying '/' first and then '\\'. Example:
                    // "/data/cache/a.mp3" shows "a.mp3", and a path with no separator is shown
                    // whole.
                    String filename = "";
                    if (toFile != null) {
                        int slash = toFile.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toFile.lastIndexOf('\\');
                        }
                        filename = slash >= 0 ? toFile.substring(slash + 1) : toFile;
                    }
                    // Byte counts are narrowed to int for setProgress, so sizes above 2147483647
                    // bytes wrap.
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrent || cacheMap.hasItem(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                    broadcastCancelled(fromUri);
                    // Same pending bookkeeping as a completed download, but listeners get
                    // ACTION_CANCELLED and the status becomes CANCELLED.
                    boolean cancelled = isCurrent || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (cancelled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrent || cacheMap.hasItem(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message is broadcast directly. Otherwise broadcastErrorForFile
                    // sends the same action with the null or empty message.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction(AudioCacheService.ACTION_ERROR);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        broadcastErrorForFile(fromUri, errorMessage);
                    }
                    boolean cancelled = isCurrent || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (cancelled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Results from AudioCacheUpdater for downloads that belonged to another cache file. Each path
	 * clears the pending entry and lowers activeDownloads the same way the downloader receiver
	 * does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		static final String ACTION_SAVED = "com.mivorio.dev295341.app1010503.AudioCacheUpdater.broadcast.SAVED";
		static final String ACTION_CANCELLED = "com.mivorio.dev295341.app1010503.AudioCacheUpdater.broadcast.CANCELLED";
		static final String ACTION_ERROR = "com.mivorio.dev295341.app1010503.AudioCacheUpdater.broadcast.ERROR";

		/**
		 * Extras naming the URI and file path that FileDownloaderReceiver attaches when it hands a
		 * download to the updater.
		 */
		public static final String EXTRA_KEY = "com.mivorio.dev295341.app1010503.extra.KEY";
		public static final String EXTRA_PATH = "com.mivorio.dev295341.app1010503.extra.PATH";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SAVED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					String toFile = intent.getStringExtra(EXTRA_PATH);
					// The completion intent is fired only for autoplay downloads, as in
					// FileDownloaderReceiver.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent onCompleteAction =
								intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (onCompleteAction != null) {
							try {
								onCompleteAction.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}
					// Read before removal, so only a download this service counted lowers
					// activeDownloads.
					boolean wasPending = isPendingDownload(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, toFile);
					if (wasPending) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
            } else if (ACTION_CANCELLED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
            } else if (ACTION_ERROR.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
            }
		}
	}

}
