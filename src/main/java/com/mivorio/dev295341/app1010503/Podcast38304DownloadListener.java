package com.mivorio.dev295341.app1010503;

/**
 * Hands the download result for one audio item to showTrackInfo and keeps only the failing string on
 * an error.
 */
final class Podcast38304DownloadListener implements TrackInfoLoader.Listener {
	// The audio item captured from the enclosing method
	final AudioItem audioItem;

	final Podcast38304 podcast;

	Podcast38304DownloadListener(final Podcast38304 podcast,
			final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfoLoaded(StreamInfo result) {
		this.podcast.showTrackInfo(this.audioItem, result);
	}

	// Remember the failing string for error codes -1 and -3.
	@Override
	public void onError(String badUrl, int errorCode) {
		// Any other error code is ignored, so lastBadUrl keeps its previous value.
		switch (errorCode) {
		case -1:
		case -3:
			this.podcast.lastBadUrl = badUrl;
			break;
		}
	}
}
