/*
 * Hands a metadata result for one audio item to the podcast screen, or records the URL when a
 * download fails with certain error codes.
 */
package com.mivorio.dev295341.app1010503;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {
	/*
	 * Object references
	 */
	final PodcastMain podcast;
	final AudioItem item;

	TrackInfoDownloadListener(PodcastMain podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	// DownloadListener implementation

	@Override
	public final void onMetadataResult(AudioResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onMetadataError(String url, int errorCode) {
		// Only codes -3 and -1 store the URL; any other code is ignored.
		switch (errorCode) {
		case -3:
			// fall through
		case -1:
			podcast.lastTrackBadHtml = url;
			break;
		}
	}
}
