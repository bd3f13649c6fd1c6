/*
 * Passes a loaded StreamInfo to the activity's showTrackInfo for this item, and keeps the raw data
 * of some errors in lastBadHtml.
 */
package com.mivorio.dev295341.app1010503;

final class TrackInfoDownloadListener implements TrackInfoLoader.Listener {

	final Podcast38310 podcast;
	final AudioItem item;
	
	TrackInfoDownloadListener(Podcast38310 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(StreamInfo streamInfo) {
        podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String data, int resultCode) {
        // Only result codes -3 and -1 keep the data
        if (resultCode != -3 && resultCode != -1) {
            return;
        }
        podcast.lastBadHtml = data;
    }
}
