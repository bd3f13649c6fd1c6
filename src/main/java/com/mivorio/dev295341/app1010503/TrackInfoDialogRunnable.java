package com.mivorio.dev295341.app1010503;

final class TrackInfoDialogRunnable implements Runnable {
	/*
	 * Object references
	 */
	final Podcast38305 podcast;
	final AudioItem item;

	TrackInfoDialogRunnable(Podcast38305 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as TrackInfoCallback when no track info is available: artist, album and year
		// stay empty.
		podcast.removeDialog(3);

		// Reset track info fields
		podcast.trackInfoTask = null; podcast.pendingTrackInfoItem = null;

		// Get title from item being viewed
		podcast.trackInfoTitle = item.title;

		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";

		podcast.trackInfoShoutcast = "";

		// Get description from item being viewed
		podcast.trackInfoDescription = item.description;

		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
