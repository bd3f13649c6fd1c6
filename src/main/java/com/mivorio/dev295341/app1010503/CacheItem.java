package com.mivorio.dev295341.app1010503;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the item's url in AudioCacheMap.
 */
public class CacheItem {
    /**
     * The constant names are sent in broadcasts and stored in cache files, so they must not change.
     * PLAYING, PAUSED, STOPPED and STREAMING are set by the screens to mirror the player.
     */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING;

        /**
         * The text the screens show for the status; empty for NONE.
         */
        public String getLabel(Context context) {
            switch (this) {
                case READY:
                    return context.getString(R.string.status_ready);
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                case STOPPED:
                    return context.getString(R.string.status_stopped);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                default:
                    return "";
            }
        }
    }

    /** Bare file name inside the cache directory; empty when nothing was downloaded. */
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    /** True while the downloaded file is expected on disk. */
    public boolean available;
    /** Saved playback position in milliseconds. */
    public int progress;

    public static CacheItem getDefaultItem() {
        return new CacheItem();
    }
}
