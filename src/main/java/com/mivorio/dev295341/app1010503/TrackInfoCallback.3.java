/*
 * Copies a received TrackInfo and the item's title and description into the activity's track-info
 * fields, then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev295341.app1010503;

final class TrackInfoCallback implements InfoCallback {
	final Podcast38310 podcast;
    final AudioItem item;
    
    TrackInfoCallback(Podcast38310 podcast, AudioItem item) {
    	this.podcast = podcast;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		
        podcast.selectedItemStreamInfoTask = null; podcast.selectedItemTrackInfoPodcastItem = null;
        
        podcast.trackInfoTitle = item.title;
      
        // A null trackInfo sets artist, album and year to empty strings, so the dialog still opens
        // with the item's title and description.
        if (null!=trackInfo) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            String releaseYear = trackInfo.year;
            
            podcast.trackInfoYear = releaseYear;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        
        podcast.trackInfoScrollY = 0;
        
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
