package com.mivorio.dev295341.app1010503;

/**
 * What the list adapters ask of the audio cache for each row.
 */
public interface CacheController {
    int getProgress(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);
}
