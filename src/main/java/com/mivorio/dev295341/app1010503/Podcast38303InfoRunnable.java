package com.mivorio.dev295341.app1010503;

/**
 * Shows track info without a lookup. Artist, album, year and shoutcast are always empty.
 */
final class Podcast38303InfoRunnable implements Runnable {
	// The audio item captured from the enclosing method
	private final AudioItem audioItem;

	final Podcast38303 podcast;

	Podcast38303InfoRunnable(final Podcast38303 podcast,
			final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		this.podcast.removeDialog(3);
		Podcast38303.access$4700(this.podcast);
		// Unlike the callback, access$4900 runs here before the fields are filled.
		Podcast38303.access$4900(this.podcast);
		this.podcast.trackInfoTitle = this.audioItem.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.audioItem.description;
		Podcast38303.access$4500(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
