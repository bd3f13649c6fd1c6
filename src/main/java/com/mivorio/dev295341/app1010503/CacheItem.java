package com.mivorio.dev295341.app1010503;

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
        STREAMING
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
