/*
 * Fills the activity's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev295341.app1010503;

final class ShowTrackInfoRunnable implements Runnable {

	final Podcast38310 podcast;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Podcast38310 podcast, AudioItem item) {
    	this.podcast = podcast;
    	this.item = item;
    }
    
	@Override
	public final void run() {
        podcast.removeDialog(3);
        
        // The pending info task and item are cleared first, so no earlier request is still tied to
        // the activity when the dialog opens.
        podcast.selectedItemStreamInfoTask = null; podcast.selectedItemTrackInfoPodcastItem = null;
        
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        
        podcast.trackInfoScrollY = 0;
        
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
