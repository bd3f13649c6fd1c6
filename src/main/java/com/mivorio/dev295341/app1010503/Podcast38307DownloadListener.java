/*
 * Passes track-info loader results to the owning Podcast38307: a loaded result is shown for the
 * stored item, error codes -3 and -1 keep the returned html in owner.lastHtml, and any other code
 * is ignored.
 */
package com.mivorio.dev295341.app1010503;

final class Podcast38307DownloadListener implements TrackInfoLoader.Listener {
    final Podcast38307 owner;
    final AudioItem item;

    Podcast38307DownloadListener(Podcast38307 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onTrackInfoLoaded(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastHtml = html;
                break;
        }
    }
}
