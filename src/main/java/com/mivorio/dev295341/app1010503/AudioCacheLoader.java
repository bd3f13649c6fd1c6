package com.mivorio.dev295341.app1010503;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory into a new AudioCacheMap, registers the map
 * under the file name and reports to AudioCacheService with a local broadcast that echoes the
 * FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev295341.app1010503.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev295341.app1010503.extra.MERGE_AND_DELETE";

    static final String BROADCAST_LOADED = "com.mivorio.dev295341.app1010503.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev295341.app1010503.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev295341.app1010503.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    AudioCacheMap map = new AudioCacheMap(null);
                    map.read(file);
                    // The LOADED handling in AudioCacheService looks the map up by name.
                    AudioCacheService.registerCacheMap(fileName, map);
                    result = BROADCAST_LOADED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent i = new Intent(result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
