/*
 * Listener for TrackInfoLoader. On success it passes the result and its item to showTrackInfo. On
 * error it stores the HTML in lastBadHtml only for status -1 or -3 and ignores every other status.
 */
package com.mivorio.dev295341.app1010503;

final class TrackDownloadListener implements TrackInfoLoader.Listener {
    final Podcast38306 podcast;
    final AudioItem audioItem;

    TrackDownloadListener(Podcast38306 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(StreamInfo result) {
        this.podcast.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
