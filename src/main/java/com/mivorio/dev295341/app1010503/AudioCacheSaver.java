/*
 * Persists an in-memory cache map to its file in the app's files directory, on IntentService's
 * worker thread. The map is looked up by file name in AudioCacheService's registry and written
 * with AudioCacheMap.write. The outcome goes out as a local SAVED or ERROR broadcast that echoes
 * the file name. The service stays in the foreground while requests are queued.
 */
package com.mivorio.dev295341.app1010503;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name to that file in the app's files directory and
 * reports SAVED or ERROR with a local broadcast. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev295341.app1010503.extra.FILENAME";

    static final String BROADCAST_SAVED = "com.mivorio.dev295341.app1010503.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev295341.app1010503.AudioCacheSaver.broadcast.ERROR";

    /** Channel created by AudioCacheService, which starts this service. */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate covers every request queued in this run, because the
        // IntentService handles them all before it is destroyed.
        startForeground(R.id.audio_cache_saver_notification,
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
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // If getCacheMap gives null, nothing is written and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                // write goes through a temporary file and a rename, so an IOException here leaves
                // the previous file as it was.
                map.write(getFileStreamPath(fileName));
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file name is echoed even on ERROR, so a receiver can tell which save failed.
        Intent i = new Intent(result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
