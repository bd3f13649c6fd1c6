package com.mivorio.dev295341.app1010503;

final class TrackInfoCallback implements InfoCallback {
	/*
	 * Object references
	 */
	final PodcastMain podcast;
	final AudioItem item;

	TrackInfoCallback(PodcastMain podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	// InfoCallback

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.removeDialog(3);

		// Reset track info fields
		podcast.resetTrackInfo();

		// Get title from item being viewed
		podcast.trackInfoTitle = item.title;

		// Get info from result
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, fields get empty strings rather than keeping values from the
			// previous track.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";

		// Get description from item being viewed
		podcast.trackInfoDescription = item.description;

		podcast.updateDisplay();

		// Fields and the flag are set before showDialog(2), so the dialog shows this track.
		podcast.showingTrackInfo = true;

		podcast.prepareTrackInfoDialog();

		// Show the dialog
		podcast.showDialog(2);
	}
}
