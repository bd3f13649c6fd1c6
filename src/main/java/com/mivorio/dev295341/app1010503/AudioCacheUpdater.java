/*
 * Marks one downloaded item in a named cache file on a worker thread and reports the outcome by
 * local broadcast. It uses the map AudioCacheService has registered under that name. Without one,
 * it builds a fresh map from the file, or an empty map when the file is absent. It then sets the
 * key's file name, downloaded flag and DOWNLOADED status and writes the whole map back. The reply
 * copies every extra of the request, so receivers can match it to what they asked for.
 */
package com.mivorio.dev295341.app1010503;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED), using
 * the registered map of that file or else the file itself. The SAVED or ERROR broadcast carries all
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev295341.app1010503.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev295341.app1010503.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev295341.app1010503.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev295341.app1010503.extra.PATH";

    static final String BROADCAST_SAVED = "com.mivorio.dev295341.app1010503.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev295341.app1010503.AudioCacheUpdater.broadcast.ERROR";

    /** Channel created by AudioCacheService, which starts this service. */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build());
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        // Anything other than a SET_DOWNLOADED intent with a non-empty file name, a key and a path
        // skips the update and sends ERROR.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && fileName != null && fileName.length() > 0
                && key != null && path != null) {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                // With no registered map, the file is the source. A missing file starts from an
                // empty map, so the write below creates the file.
                if (map == null) {
                    map = new AudioCacheMap(null);
                    if (file.exists()) {
                        map.read(file);
                    }
                }
                // Only the last path segment is stored; a path ending in /1f2e3d4c_ep.wav stores
                // 1f2e3d4c_ep.wav. AudioCacheMap.getFilePath later resolves that name against the
                // cache directory.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // setStatus also calls the map's statusListener, outside the map's lock, on this
                // worker thread.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // When the map is the registered one, this write also persists its other in-memory
                // changes, not just this key.
                map.write(file);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent(result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies the request's whole extras bundle, including KEY, PATH and any autoplay
        // extras, into the reply.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
