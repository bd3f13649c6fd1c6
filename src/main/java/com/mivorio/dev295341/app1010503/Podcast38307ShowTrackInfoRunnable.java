package com.mivorio.dev295341.app1010503;

final class Podcast38307ShowTrackInfoRunnable implements Runnable {
    final Podcast38307 owner;
    final AudioItem item;

    Podcast38307ShowTrackInfoRunnable(Podcast38307 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast38307.clearTrackInfo(owner);
        // Called here before showingTrackInfo is set, so it sees the earlier value of that flag.
        Podcast38307.updateTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        // No track info is fetched on this path, so only the item's own title and description are
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast38307.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
