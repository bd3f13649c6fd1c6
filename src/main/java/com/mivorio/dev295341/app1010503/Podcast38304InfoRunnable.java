/*
 * Shows the track info for one audio item when there is no lookup result. Title and description
 * come from the item, and artist, album, year and shoutcast are blank. The scroll position resets
 * to the top, dialog 3 is removed and dialog 2 is shown.
 */
package com.mivorio.dev295341.app1010503;

final class Podcast38304InfoRunnable implements Runnable {
	// The audio item captured from the enclosing method
	private final AudioItem audioItem;

	final Podcast38304 podcast;

	Podcast38304InfoRunnable(final Podcast38304 podcast,
			final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		this.podcast.removeDialog(3);
		this.podcast.trackInfoTask = null; this.podcast.pendingTrackInfoItem = null;
		this.podcast.trackInfoTitle = this.audioItem.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.audioItem.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
