/*
 * Fills the host's track-info fields for one audio item from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev295341.app1010503;

final class Podcast38304InfoCallback implements InfoCallback {
	// The audio item captured from the enclosing method
	private final AudioItem audioItem;

	final Podcast38304 podcast;

	Podcast38304InfoCallback(final Podcast38304 podcast, final AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		// Both are cleared before the fields are filled, so no lookup stays recorded as pending
		// once the info is shown.
		this.podcast.trackInfoTask = null; this.podcast.pendingTrackInfoItem = null;
		this.podcast.trackInfoTitle = this.audioItem.title;
		// A null result still shows the dialog, with empty strings for artist, album and year
		// instead of nulls.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.audioItem.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
