package com.mivorio.dev295341.app1010503;

/**
 * How an episode is played by default: streamed, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
