package com.mivorio.dev295341.app1010503;

import android.os.Environment;

/**
 * External storage checks. The audio cache directory lives on external storage.
 */
public class StorageUtils {
    /** Mounted and writable: downloads and deletes may go ahead. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Mounted, perhaps read-only: cached files can be checked. */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued downloads may be started. */
    public static boolean shouldAutoDownload() {
        return isExternalStorageAvailable();
    }
}
