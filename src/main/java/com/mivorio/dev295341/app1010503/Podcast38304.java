package com.mivorio.dev295341.app1010503;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * Episode list of the podcast. Podcast38304_PlaylistManager loads the saved playlist or expands it
 * from the track arrays; a row opens Podcast38304_Episode, and its context menu shows the track
 * info, which the Podcast38304 track-info helpers fill in.
 */
public class Podcast38304 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Dialog ids; the track-info helpers use the same numbers.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;
    private static final int CAT_TRACK_INFO = 0x06;

    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    private Playlist playlist;
    private View trackInfoView;

    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * A stream url whose status page failed with -1 or -3; it is not asked again.
     */
    volatile String lastBadUrl;
    TrackInfoLoader trackInfoTask;
    AudioItem pendingTrackInfoItem;

    /**
     * Asks the manager for the saved playlist, allowing a day-old copy. PLAYLIST_NOT_LOADED then
     * leads to expandPlaylist. No second request is sent while the manager is loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38304_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (!Podcast38304_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent loadIntent = new Intent(Podcast38304_PlaylistManager.ACTION_LOAD, null, this, Podcast38304_PlaylistManager.class);
            loadIntent.putExtra(Podcast38304_PlaylistManager.EXTRA_FILENAME, "Podcast38304_playlist.json");
            loadIntent.putExtra(Podcast38304_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            startService(loadIntent);
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Podcast38304_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Podcast38304_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Podcast38304_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its result does not show dialogs on a finished screen.
        cancelTrackInfo();
        super.onDestroy();
    }

    private void cancelTrackInfo() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
    }

    private void expandPlaylist() {
        // The manager receives an empty playlist with this screen's settings and fills in its
        // tracks from the resource ids below. SAVE_AFTER_EXPANDING makes it write the result to
        // the playlist file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast38304/podcast_playlist_1010503_295341_38304";
        builder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38304_Episode";
        Podcast38304_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(Podcast38304_PlaylistManager.ACTION_EXPAND, null, this, Podcast38304_PlaylistManager.class);
        intent.putExtra(Podcast38304_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast38304_track_files);
        intent.putExtra(Podcast38304_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast38304_track_titles);
        intent.putExtra(Podcast38304_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast38304_track_descriptions);
        intent.putExtra(Podcast38304_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast38304_track_types);
        intent.putExtra(Podcast38304_PlaylistManager.EXTRA_FILENAME, "Podcast38304_playlist.json");
        intent.putExtra(Podcast38304_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * The intent carries only the index, so the playlist itself is passed through
     * Podcast38304_PlaylistManager's static holder before launch.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38304_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast38304_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * The item id is the row position and the group id the action, as in onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        menu.setHeaderTitle(playlist.getItem(position).title);
        menu.add(CAT_TRACK_INFO, position, 0, R.string.track_info_dialog_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == CAT_TRACK_INFO && playlist != null && playlist.isValidIndex(item.getItemId())) {
            // The lookup starts in onPrepareDialog, while the progress dialog shows.
            pendingTrackInfoItem = playlist.getItem(item.getItemId());
            showDialog(GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // OK or back; the next track info builds a new dialog.
                                showingTrackInfo = false;
                                removeDialog(TRACK_INFO);
                            }
                        }).create();
            case GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait also cancels the lookup; removeDialog drops the
                        // dialog, so the next showDialog builds a fresh one.
                        cancelTrackInfo();
                        removeDialog(GETTING_TRACK_INFO);
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            setTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            setTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            setTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            setTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            setTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            trackInfoView.scrollTo(0, trackInfoScrollY);
        } else if (id == GETTING_TRACK_INFO && pendingTrackInfoItem != null) {
            startTrackInfoTask(pendingTrackInfoItem);
        }
    }

    /**
     * A section (heading, line, text) of the track info dialog is hidden when its text is empty.
     */
    private void setTrackInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * A live stream shows its SHOUTcast status (Podcast38304DownloadListener), or, when its status
     * page failed before, only its title and description (Podcast38304InfoRunnable). Other items
     * show their tags (Podcast38304InfoCallback). Results arrive on the main thread.
     */
    private void startTrackInfoTask(final AudioItem item) {
        // This runs before the progress dialog shows, so the steps that close it are posted.
        if (item.source.isLiveStream()) {
            if (item.uri != null && !item.uri.equals(lastBadUrl)) {
                StreamInfoTask task = new StreamInfoTask(new Podcast38304DownloadListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                handler.post(new Podcast38304InfoRunnable(this, item));
            }
            return;
        }
        TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
            @Override
            public void onInfoLoaded(String title, String album, String artist, String year) {
                TrackInfo trackInfo = new TrackInfo();
                trackInfo.artist = artist;
                trackInfo.album = album;
                trackInfo.year = year;
                new Podcast38304InfoCallback(Podcast38304.this, item).onTrackInfo(trackInfo);
            }
        };
        if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
                // Asset names are relative to the playlist's folder, e.g. "Podcast38304/welcome.wav".
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                handler.post(new Podcast38304ToastRunnable(this));
            }
        } else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Shows the live status of a stream under its title, e.g. "Live", an empty line, then the
     * song. A lookup that failed (StreamInfo.empty(), compared by reference) ends with the failure
     * toast instead.
     */
    void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (streamInfo == StreamInfo.empty()) {
            handler.post(new Podcast38304ToastRunnable(this));
            return;
        }
        removeDialog(GETTING_TRACK_INFO);
        String newLine = System.getProperty("line.separator");
        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                ? audioItem.title + newLine + newLine + streamInfo.getSongTitle() : audioItem.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine
                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine
                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine
                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        trackInfoDescription = audioItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(TRACK_INFO);
    }

    /**
     * Builds the PendingIntent that AudioService receives once a download finishes. It carries the
     * track index, player type 2, the playlist id, the manager prefix, an optional title, and a
     * nested PendingIntent that reloads this screen's playlist file. The caller passes a fresh
     * request code (RequestCodes.next()): PendingIntents whose intents differ only in extras are
     * matched by request code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
        Intent resultIntent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, context, AudioService.class);
        resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", position);
        resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_ID", playlist.id);
        }
        resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_MANAGER_PREFIX", Podcast38304_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TITLE", title);
        }
        Intent loadIntent = Podcast38304_PlaylistManager.createLoadIntent(context, "Podcast38304_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        resultIntent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return PendingIntent.getService(context, requestCode, resultIntent, 0);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * A loaded or expanded playlist is shown; one that could not be loaded is expanded from
         * the track arrays.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Podcast38304_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
                return;
            }
            playlist = Podcast38304_PlaylistManager.getCurrentPlaylist();
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Podcast38304.this, Podcast38304.this, Podcast38304.this, playlist,
                        null, R.layout.podcast_list_row_podcast38304));
            } else {
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_list_podcast38304);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38304_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
