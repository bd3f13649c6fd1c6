package com.mivorio.dev295341.app1010503;

/**
 * Told of every status change in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
