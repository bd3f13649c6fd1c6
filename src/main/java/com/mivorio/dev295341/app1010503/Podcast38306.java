package com.mivorio.dev295341.app1010503;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the list's callback target: PlaylistAdapter reports row taps through onItemClick and
 * long presses through onCreateItemContextMenu, and clicks on the transport button ids are handled
 * in onClick.
 */
public class Podcast38306 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Shared by every instance of the screen. When false, the context menu leaves out the download
     * and download-and-play entries for remote items, but still offers cancel, stream and rewind.
     */
    static private boolean downloadsEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" parent.
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // The ringtone request and list item waiting for a permission result
    private int pendingRingtoneType = -1;
    /**
     * A value of -1 in both fields means no request is waiting. onActivityResult resumes only when
     * both are set, and onRequestPermissionsResult clears both after any result, granted or not.
     */
    private int pendingItemIndex = -1;

    //region Broadcast Receivers

    // A broadcast receiver for AudioService events
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the intent action; each branch touches only views looked up from this
         * activity, so the receiver is useful only while registered between onStart and onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Events from a player running another playlist are dropped here, so another screen's
            // playback never moves this seek bar or redraws these rows.
            if (!isPlayingCurrentPlaylist()){
                // Playing a different playlist
                return;
            }

            if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
                // A state change redraws every row instead of one, so whichever row shows the
                // playing, paused or stopped marker is updated without knowing its position.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only apply while a seek bar is attached. The field is cleared
                // in onStop and looked up again here.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);

                    // The maximum is reset from the service on every position event, so the bar's
                    // scale follows the track now loaded; for example a duration of 180000 with a
                    // position of 90000 puts the thumb halfway.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);

                    // Update the current time status
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(position));
                    }
                }

            } else if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action)) {
                // The current track has changed
            } else if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)) {
                // The error text goes through setStatusText, which also stores it in statusText so
                // onSaveInstanceState keeps it across recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }

    }

    /**
     * Each receiver field is non-null only between onStart and onStop; onStart creates and
     * registers a receiver only when its field is null, so a repeated onStart never registers
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // A broadcast receiver for SetRingtoneService events
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean error = false;
            boolean result = false;

            if ("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET".equals(action)) {
                result = true;
            } else if ("com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR".equals(action)) {
                error = true;
            }
        }

    }

    // A broadcast receiver for PlaylistManager events
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests this
            // screen sends.
            String action = intent.getAction();

            // Whether the service plays this playlist is decided before the swap, while playlist
            // still holds the outgoing object; a service with no playlist at all counts as
            // current, so it takes the new one.
            if ("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check to see if we are playing the current playlist
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Get the existing state.
                Playlist.RepeatMode saveRepeatMode = playlist != null ? playlist.repeatMode : repeatModeOff();
                // The repeat and shuffle modes come from the outgoing playlist, or from the
                // defaults when there was none, and are copied onto the loaded one so a reload
                // keeps the user's settings.
                Playlist.ShuffleMode saveShuffleMode = playlist != null ? playlist.shuffleMode : getPlaybackOrder();

                // Reads the manager's static current playlist; null leaves the old list on screen
                // unchanged.
                Playlist newPlaylist = Podcast38306_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null ) {
                    // Replace the old playlist with the new one
                    playlist = newPlaylist;

                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    // Runs before the adapter update so the current track index the service holds
                    // is carried into the new object before rows are drawn.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // Only the loaded branch writes back; savePlaylist also makes this object the
                    // manager's current playlist again.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Lets onPrepareOptionsMenu re-check whether the go-to-current-track entry
                    // applies to the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file wasn't loaded from cache so expand it
                refreshPlaylist();
            } else if ("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check to see if we are playing the current playlist
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Get the existing state.
                Playlist.RepeatMode saveRepeatMode = playlist != null ? playlist.repeatMode : repeatModeOff();
                // Same swap as the loaded branch, except that there is no save here: the expand
                // request built in refreshPlaylist already asks the manager to save after
                // expanding.
                Playlist.ShuffleMode saveShuffleMode = playlist != null ? playlist.shuffleMode : getPlaybackOrder();

                Playlist newPlaylist = Podcast38306_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null ) {
                    // Replace the old playlist with the new one
                    playlist = newPlaylist;

                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; statuses other than the three listed leave the
                    // switch without action.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            // Handled by not loaded message.
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            // Nothing to do
                            break;
                    }
                }
            }

        }
    }

    //endregion

    //region Service Connections

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on the main thread once the bind from onStart or playTrack completes. The binder
        // holds a reference to the service, and its get may yield null, in which case the playlist
        // work below is skipped but serviceBound is still set.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                // Get the audio service's playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases follow: an empty service takes this screen's playlist; a service
                // holding the same playlist is adopted, so the screen and the service share one
                // object and one current index; a service playing some other playlist is left
                // alone and the screen keeps its own copy.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The audio service's playlist is not set, set it to our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The audio service already holds this playlist, use its copy
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // Show the audio service's copy in the list
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Any running sync is cancelled before a new one starts, so only one task writes
                // cache statuses at a time.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A track requested through the AutoPlayTrack extra wins over autoPlayFirst. Both
                // are cleared after use, so a later reconnect does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }

            }

            // The audio service is ready to play
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    // Defines callbacks for cache service binding, passed to bindService()
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Runs after the bind started in onStart; the cache controller is then handed to the
        // adapter and a fresh sync is started.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file is selected first and then this screen's own file is merged
            // in; onStart repeats the same two calls, in the same order, when the binding is still
            // alive.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Podcast38306_cache.dat");

            // Tell the audio service to update its track information
            if (audioService != null && playlist != null) {
                // When the service already plays this playlist it is marked active again so it can
                // publish track details with cache data now present.
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // With a controller attached, rows can show download state; onStop and
            // onServiceDisconnected set it back to null.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(cacheService);
            }


            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the flag and the snapshot and detaches the adapter from the lost service, so
            // rows stop asking it for status.
            cacheServiceBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    //endregion


    // Scheduled action to update the seek bar
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and the time text to the service's position, then re-posts itself on
        // the seek bar every 1000 ms while the service reports playing, so the loop ends on its
        // own once playback stops or the seek bar is cleared.
        @Override
        public void run() {

            if (audioService == null) {
                // Leave if there is no data to update
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 is treated as no position: the time text reads "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    // Update the current time status
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(currentPosition));
                    }
                } else {
                    // SeekBar clamps the -1 to the start of its range, so the thumb sits at the
                    // beginning.
                    seekBar.setProgress(currentPosition);
                    // Update the seek display
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Still playing, reschedule this task
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

        }
    };

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track, carrying
     * player type 2, the playlist id when there is a playlist, the manager prefix and an optional
     * title. Callers pass a fresh request code from RequestCodes.next because, with flags 0,
     * PendingIntent.getService hands back an existing matching PendingIntent and keeps its old
     * extras; a distinct code keeps each play request's track index.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                                int requestCode) {
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38306_PlaylistManager.getPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.TITLE", title);
        }

        // Lets the audio service reload the playlist when it has to
        Intent loadIntent = Podcast38306_PlaylistManager.createLoadIntent(context, "Podcast38306_playlist.json");
        // The nested PendingIntent wraps the manager's load request for the saved JSON playlist;
        // it gets its own request code for the same reason as the outer one.
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. With a title it
     * gives "title (artist, album, date) uri", dropping whichever of the three details are empty,
     * and no parentheses at all when all three are empty; without a title it gives just the uri.
     * For example title "Intro" with artist "Host" and nothing else yields "Intro (Host) "
     * followed by the uri.
     */
    private String describeItem(AudioItem audioItem) {
        StringBuilder buffer = new StringBuilder();

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                buffer.append(title);

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean artistFound = artist != null && artist.length() > 0;
                boolean albumFound = album != null && album.length() > 0;
                boolean yearFound = year != null && year.length() > 0;
                if (artistFound || albumFound || yearFound) {
                    buffer.append(" (");

                    if (artistFound) {
                        buffer.append(artist);

                        if (albumFound) {
                            buffer.append(", ").append(album);
                        }

                        if (yearFound) {
                            // The stored date string is parsed and shown with the abbreviated date
                            // format, without a time.
                            Date date = DateParser.parse(year);
                            buffer.append(", ").append(
                                    DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (albumFound) {
                        buffer.append(album);

                        if (yearFound) {
                            Date date = DateParser.parse(year);
                            buffer.append(", ").append(
                                    DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else {
                        if (yearFound) {
                            Date date = DateParser.parse(year);
                            buffer.append(DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    }
                    buffer.append(")");
                }

                if (buffer.length() > 0) {
                    buffer.append(" ");
                }
                // The uri always follows the title part after a single space.
                buffer.append(audioItem.uri);
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    buffer.append(audioItem.uri);
                }
            }
        }

        // The assembled text is passed as the format argument, even when it is empty.
        return getString(R.string.listening_to, buffer.toString());
    }

    //region Ringtone Saving

    private void requestRingtonePermission(int ringtoneType, int itemIndex) {
        // The type and row are stored before anything else because the dialog callbacks and
        // onRequestPermissionsResult run later and need them.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // Checks WRITE_EXTERNAL_STORAGE; without it the ringtone file cannot be written, so the
        // request is routed through the permission flow first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ) {

            // The file save permission is turned off
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Warn the user that we want permission to access the file system
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:

                                                    // The ringtone request constant (1, 2 or 3) doubles
                                                    // as the permission request code, so
                                                    // onRequestPermissionsResult can map the answer back
                                                    // to a RingtoneManager type. It reads the pending
                                                    // field at click time.
                                                    ActivityCompat.requestPermissions(Podcast38306.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            pendingRingtoneType);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                default:
                                                    // Clear the saved values since the user denied the request
                                                    pendingRingtoneType = -1;
                                                    pendingItemIndex = -1;
                                                    break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Clear the saved values since the user cancelled the request
                                            pendingRingtoneType = -1;
                                            pendingItemIndex = -1;
                                        }
                                    });
            } else {
                // Request the permission, the user has not been asked
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
            }

        } else {
            // The file save permission is already on, set the ringtone
            switch (ringtoneType) {
                // Maps each request constant to the matching RingtoneManager type; a value outside
                // the three leaves the switch with nothing set.
                case REQUEST_ACCESS_SAVE_RINGTONE_TYPE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFY_PLAY_MUSIC_TYPE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SAVE_ALARM_TYPE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the saved values, the ringtone has been set
            pendingRingtoneType = -1;
            // Cleared after a direct set so a later settings result cannot repeat this request.
            pendingItemIndex = -1;
        }
    }

    //endregion

    TrackInfoLoader trackInfoTask;
    /**
     * The item whose info is being fetched. It is set before the progress dialog opens, read by
     * onPrepareDialog, saved in the bundle and cleared when the info arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose stream info lookup came back empty. While it matches,
     * isChangedHtml makes onPrepareDialog skip the lookup and open the dialog at once. Saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog; every section of the info dialog is looked up inside it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's description, read in onSaveInstanceState and applied again in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be open; its OK button and cancel clear it. In
     * onCreate it also turns off reuse of the saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * The dialog's text values, written by showTrackInfo and the bundle and read by
     * onPrepareDialog; showTrackInfo always sets artist, album and year to empty, so those
     * sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Called from a loader listener. Clears the pending fetch state at once, then does all view
     * work in a runnable posted to handler, which was created with the activity and so runs on its
     * thread.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_GETTING_INFO_DIALOG);

                    // StreamInfo.empty() is compared by identity and stands for no stream details.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title the track title and song title are joined by a blank
                        // line, for example "Radio", an empty line, then "Song X"; otherwise only
                        // the track title is shown.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? track.title + separator + separator + streamInfo.getSongTitle()
                                : track.title;
                        // Five lines: online status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each from a formatted string resource.
                        trackInfoShoutcast = getString(
                                streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog from the fields set just above before it
                    // appears.
                    showDialog(TRACK_INFO_DIALOG);

                    // A live stream that returned no details is remembered, so the next info
                    // request for the same uri skips the network lookup.
                    if ((streamInfo == null || streamInfo == StreamInfo.empty())
                            && track.source.isLiveStream() && isChangedHtml(track.uri)) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    // An async task to bring the cache status in line with the stored files and the audio service
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Runs through the playlist off the main thread and counts every cache status it changes;
         * onPostExecute redraws the list only when that count is above zero.
         */
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... v) {

            int cachedRows = 0;
            // A local copy keeps one service instance for the whole pass even if onStop clears the
            // field meanwhile.
            final AudioCacheService cacheService = Podcast38306.this.cacheService;

            if (playlist != null && cacheService != null) {
                // When storage is not readable checkForFiles is false, so every file counts as
                // missing: available items are marked unavailable and downloaded ones drop to
                // NONE.
                boolean checkForFiles = StorageUtils.isStorageReadable();
                boolean autoCache = StorageUtils.shouldAutoDownload();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist an empty item stands in for its
                    // current item.
                    AudioItem currentItem = samePlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            // Two markers are checked for a downloaded entry: an available item
                            // whose file is missing becomes unavailable; an unavailable item with
                            // DOWNLOADED status becomes available when its file exists and falls
                            // back to NONE when it does not.
                            if (cacheService.isDownloaded(fileUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileUri);
                                if (cacheItem.available) {
                                    boolean fileExists = checkForFiles && isCachedFileAvailable(cacheService, cacheItem.filePath);
                                    if (!fileExists) {
                                        // The item is listed as available but the file is missing, reset the status
                                        cacheService.setAvailable(fileUri, false);
                                        ++cachedRows;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = checkForFiles && isCachedFileAvailable(cacheService, cacheItem.filePath);
                                    if (fileExists) {
                                        // The item exists and is marked as missing, mark it available
                                        cacheService.setAvailable(fileUri, true);
                                    } else {
                                        // The item is set as downloaded but is missing, reset the status
                                        cacheService.setStatus(fileUri, CacheItem.CacheStatus.NONE);
                                    }
                                    ++cachedRows;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued item starts downloading only when auto-download is on
                                // and the item is remote and not a live stream; the status comes
                                // from the entry read before the updates above.
                                if (autoCache && status == CacheItem.CacheStatus.QUEUED ) {
                                    // Start the queued download
                                    if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                           status == CacheItem.CacheStatus.STREAMING) {
                                    // The audio service is not playing this item, mark it stopped
                                    if (!samePlaylist || !isCurrentItem) {
                                        cacheService.setStatus(fileUri, CacheItem.CacheStatus.STOPPED);
                                        ++cachedRows;
                                    }
                                }
                            }

                            // Update the status of the current track
                            if (samePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        // Streaming the current track
                                        cacheService.setStatus(fileUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        // Playing the current track
                                        cacheService.setStatus(fileUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    ++cachedRows;
                                } else if (audioService.isPaused()) {
                                    // The current item has been paused
                                    cacheService.setStatus(fileUri, CacheItem.CacheStatus.PAUSED);
                                    ++cachedRows;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not running, just check for physically stored files
                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (cacheService.isDownloaded(fileUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileUri);
                                if (cacheItem.available) {
                                    boolean fileExists = checkForFiles && isCachedFileAvailable(cacheService, cacheItem.filePath);
                                    if (!fileExists) {
                                        // The item is listed as available but the file is missing, reset the status
                                        cacheService.setAvailable(fileUri, false);
                                        ++cachedRows;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = checkForFiles && isCachedFileAvailable(cacheService, cacheItem.filePath);
                                    if (fileExists) {
                                        // The item exists and is marked as missing, mark it available
                                        cacheService.setAvailable(fileUri, true);
                                    } else {
                                        // The item is set as downloaded but is missing, reset the status
                                        cacheService.setStatus(fileUri, CacheItem.CacheStatus.NONE);
                                    }
                                    ++cachedRows;
                                }
                            }
                        }
                    }
                }
            }
            boolean dataChanged = (cachedRows > 0);
            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // A cancelled task, or one finishing after the list is gone, redraws nothing.
            if (!this.isCancelled() && dataChanged.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The stored path is resolved through the cache service before the existence check; a null
     * service or a null or empty path counts as not available.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a tap
     * outside the dialog goes to the cancel listener instead. Both callers clear the pending
     * ringtone fields in every path except the positive button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        if (builder != null) {
            android.support.v7.app.AlertDialog dialog = builder
                    .create();
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    // A broadcast receiver for AudioCacheService events
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to cache service events that change what rows show.
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fileUri);
                    }
                }

            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action)) {
                // Deleted item due to context menu delete
                String fileUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist.
                if (fileUri != null && fileUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fileUri) != -1) {
                        Toast.makeText(Podcast38306.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
                // Only the two cache files this screen uses start a new sync and a redraw; loads
                // of other screens' files are ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("Podcast38306_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                // Errors with a null or empty message are dropped.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38306.this,
                            errorMessage,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    //region Fields

    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_GETTING_INFO_DIALOG = 3;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task at a time; every restart cancels the previous one first, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    //region Playlist Management

    private boolean playlistExpandable;
    /**
     * Requests playback of the first row once both a playlist and the service are present; cleared
     * after use.
     */
    private boolean autoPlayFirst;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configurationChanging;

    /**
     * Null until a playlist is built or loaded; replaced by the manager receiver, and after
     * binding it may be the same object the audio service holds.
     */
    private Playlist playlist;
    private CacheController cacheSnapshot;

    //endregion

    //region Activity Controls

    int themeColor = -1;

    /**
     * Both views are looked up lazily by id and cleared in onStop, so every user checks for null
     * and looks again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Created with the activity, so runnables posted here run on the activity's thread.
     */
    private final Handler handler = new Handler();

    /**
     * A single toast is reused so quick repeat changes replace the shown text instead of queuing
     * more toasts.
     */
    private Toast toast = null;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    //endregion

    //region Media Player Management

    private PlayMode playerType = PlayMode.STREAM;

    // Is the activity bound to the service?
    private boolean serviceBound = false;
    /**
     * Set when a bind call has been made but the connection may not have arrived yet, so onStart
     * and playTrack do not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStartedFlag = false;

    private AudioService audioService;

    //endregion

    //region Cache Management

    private boolean cacheServiceBound = false;
    /**
     * Same role as serviceStartedFlag, for the cache service binding.
     */
    private boolean cacheBindStarted = false;
    private AudioCacheService cacheService;

    //endregion

    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is used once, either in
     * onServiceConnected or in updateAdapter, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;

    private TextView titleView;

    /**
     * Last status message shown in the title view; saved as "StatusText" and shown again in
     * onCreate.
     */
    private String statusText;

    /**
     * Ringtone request kinds; they are also used as permission request codes and as
     * pendingRingtoneType values.
     */
    private static final int REQUEST_ACCESS_SAVE_RINGTONE_TYPE = 1;
    private static final int REQUEST_NOTIFY_PLAY_MUSIC_TYPE = 2;
    private static final int REQUEST_SAVE_ALARM_TYPE = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Gate the ringtone, notification and alarm context actions (groups 1 to 3); while one is
     * false, selecting its action returns true without doing anything.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * showShareAction controls the share entry in each row's context menu; showShareMenu controls
     * the toolbar share item.
     */
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    /**
     * Null until onCreateOptionsMenu runs, and null again when the refresh item is removed; the
     * spinner methods act on it only when set.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * then. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the toolbar keeps its refresh item; set when the playlist is expandable.
     */
    private boolean refreshNeeded;

    private int toolbarColor;

    private boolean blinkOn = false;

    /**
     * Each run flips the current time text between visible and invisible, so running it at a fixed
     * interval makes the time blink.
     */
    private BlinkScheduler refreshRunnable = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    //endregion

    //region Service Lifecycle Management

    private void setStatusText(String statusText) {
        // Stored first so the text survives even when the view is not found; titleView is cleared
        // in onStop and playTrack to force a fresh lookup.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    // Hands the new playlist to the audio service, keeping its current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {

            // When the service's playlist differs from this screen's but is the same logical
            // playlist, the playing track's position is carried into the new list; a different
            // playlist returns early and leaves the service untouched.
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.checkState();

                if (!audioPlaylist.isEqualTo(playlist)) {

                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        // The audio service is playing a different playlist
                        return;
                    }

                    int trackIndex = audioPlaylist.getCurrentIndex();

                    // Check to see if expanding changed the position of the currently
                    // playing track.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
                                        audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Find the playing item in the new playlist
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one past the end, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Sync the playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Set the audio service's playlist
            audioService.setPlaylist(newPlaylist);
            // Every path that hands a playlist to the service also sets player type 2.
            audioService.playerType = 2;
        }
    }

    /**
     * Moves the playlist's index first, then starts the service's play action for the row, with a
     * seek position when one is stored. The item comes from the adapter; without an adapter item
     * or a service only the index changes and nothing plays.
     */
    private void playTrack(int trackIndex) {
        // Update the current playlist position
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = adapter != null
                ? (AudioItem)adapter.getItem(trackIndex)
                : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);

            // Resume from the saved position
            if (cacheService != null) {
                // A negative stored progress means none, so no seek extra is sent; 0 is sent and
                // seeks to the start.
                int seekTime = cacheService.getProgress(audioItem.uri);
                if (seekTime >= 0) {
                    playIntent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTime);
                }
            }
            startService(playIntent);

            // Forces setStatusText to look the title view up again.
            titleView = null;

            // Bind to the service to wire up the seekbar updates
            if (!serviceBound) {
                // Binding with the play intent lets onServiceConnected wire up the seek bar and
                // auto-play once the service is ready.
                serviceStartedFlag = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a phone radio is present when a ringtone is asked for. Only
     * then does SetRingtoneService get the item, the playlist folder and the type. Notification
     * and alarm sounds are allowed on devices without telephony.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {

        // Make sure we have storage access
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist currentPlaylist = playlist;
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(itemIndex)
                                  ? playlist.getItem(itemIndex)
                                  : null;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Make sure we don't send a ringtone to a non-cellular device.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                boolean isCellular = telephonyManager != null &&
                        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                if (!isCellular && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Unable to set a ringtone on non-cellular devices
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // We have a valid item, call the set ringtone service
                Intent intent = new Intent(Podcast38306.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its label for messages; any other type throws, and every
     * caller here passes one of the three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Always returns "podcast_event".
     */
    private static String analyticsEventName() {
        String eventCategory = "Podcast";
        return eventCategory.toLowerCase() + "_event";
    }

    private void refreshPlaylist() {
        // Build an expand intent
        Intent expandIntent = new Intent("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast38306_PlaylistManager.class);

        // A new playlist with no tracks is built and installed as the manager's current playlist
        // before the expand request is sent.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        String storageKey = "Podcast38306/podcast_playlist_1010503_295341_38306";

        playlistBuilder.storageKey = storageKey;
        playlistBuilder.startReason = Playlist.StartReason.MANUAL;
        // Repeat starts OFF here, but the receiver restores the previous repeat and shuffle modes
        // when the expanded list arrives.
        playlistBuilder.shuffleMode = getPlaybackOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38306_Episode";

        Podcast38306_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38306_track_files);
        expandIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38306_track_titles);
        expandIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38306_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38306_track_types);
        expandIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38306_playlist.json");
        // Asks the manager to write the expanded list to the JSON file itself, which is why the
        // expanded branch of the receiver does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Ask the playlist manager to expand the list
        startService(expandIntent);

        // If the menu does not exist yet the spinner is deferred through refreshSpinning.
        startRefreshSpinner();
    }

    /**
     * The first call creates the adapter with the podcast row layout and the cache controller;
     * later calls only swap the playlist and re-attach the controller. The stored list position is
     * then restored, and any pending auto-play runs.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast38306));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheController(cacheService);
                }
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // The position saved by saveListPosition, 0 when none is stored.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                // Check to see if we are playing the current playlist
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Notified of a playback request before the playlist is loaded
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // Check to see if we are playing the current playlist
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Notified of a playback request before the playlist is loaded
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns here.
                return;
            }

            // Reached only after a pending auto-play was handled; without a service the pending
            // values are kept for onServiceConnected.
            autoPlayFirst = false;
        }
    }

    /**
     * Gives the shuffle mode for freshly built playlists and for the receivers when no previous
     * playlist exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;

        // Use the defaults if they are not set locally.
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackOrder;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the playlist's playback state name and current track index. commit writes
            // synchronously; it runs in onPause and before a refresh.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both a service and a playlist exist and the service holds the same
        // logical playlist.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    //endregion

    private void startRefreshSpinner() {

        // Expands the refresh item's action view when the item exists; otherwise refreshSpinning
        // stays true so onCreateOptionsMenu can start it later.
        boolean notReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            notReady = false;
        } else {
            notReady = true;
        }

        // If the refresh menu item isn't ready yet this is called again
        // from onCreateOptionsMenu.
        refreshSpinning = notReady;
    }

    private void stopRefreshSpinner() {

        // Safe to call before the menu exists; the deferred flag is cleared either way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    private void savePlaylist() {
        // Build a save intent
        Intent saveIntent = new Intent("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast38306_PlaylistManager.class);
        // The manager saves its static current playlist to this file; the reply, PLAYLIST_SAVED or
        // ERROR with ERROR_SAVING, is ignored by the receiver.
        saveIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38306_playlist.json");

        Podcast38306_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        // Opens the episode screen for the row. CLEAR_TOP brings back an existing instance, and
        // the playlist reaches that screen through the manager's static current playlist rather
        // than the intent.
        Intent intent = new Intent(this, Podcast38306_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38306_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launch(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row's menu. Each entry's item id is the row position and its group id is the
        // action: 4 share, 6 info, 11 download and play, 12 download, 13 cancel download, 14
        // stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Without a cache service only
        // info and share are offered.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // This branch is for remote, non-local items not yet in the cache. For example an
                // item with status NONE that is not playing gets download and play, download and
                // stream, plus rewind when it has saved progress.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !cacheService.isInCache(audioItem.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
                        // No new download while one is queued, running, finished or playing.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download and play is left out while the item is streaming; plain
                            // download is still offered.
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(audioItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // The row counts as current only when the service holds this playlist and the
                    // row is its current index.
                    if (audioService == null || !playlist.isSameAs(audioService.getPlaylist())
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioService == null || !playlist.isSameAs(audioService.getPlaylist())
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // Cached and local items use the playlist's stored playback state rather than
                    // asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items actually in the cache.
                    if (audioItem != null && cacheService.isInCache(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            menu.add(6, position, 0, R.string.track_info_dialog_title);

            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38306_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The possible parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Set the content view to reflect the list activity intent.
        setContentView(R.layout.audio_main);
    }

    private void requestWriteSettingsPermission(final int ringtoneType, int itemIndex) {

        // The type and row are stored before the dialog so onActivityResult can resume the request
        // after the system settings screen returns.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Intent that navigates to the permission settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system screen where the user can let this package
                                // modify system settings; the answer is read in onActivityResult.
                                intent.setData(Uri.parse("package:com.mivorio.dev295341.app1010503"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the saved values since the user denied the request
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the saved values since the user cancelled the request
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime grant exists, so the check passes; from M on
        // Settings.System.canWrite decides.
        boolean hasPermission =
                !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || Settings.System.canWrite(this);
        return hasPermission;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The outcome is read from canWriteSettings rather than from resultCode; when
                // granted, the stored request continues with the storage permission step.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    // Clear the pending request since the write settings permission was denied
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }

                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist. Pause and stop go straight to the service.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast38306");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next are sent to the service;
            // otherwise only the local playlist index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode; a missing playlist counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row entries carry the row position as item id, so -1 marks an entry that is not one of
        // the row entries and goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and opens the progress dialog; onPrepareDialog then picks a loader
            // from pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_GETTING_INFO_DIALOG);
                    }
                }
                return true;
            case 1:
                // Write-settings permission comes first; requestRingtonePermission then handles
                // storage access and finally sets the sound.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ACCESS_SAVE_RINGTONE_TYPE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ACCESS_SAVE_RINGTONE_TYPE, itemId);
                    }
                }
                return true;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFY_PLAY_MUSIC_TYPE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFY_PLAY_MUSIC_TYPE, itemId);
                    }
                }
                return true;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SAVE_ALARM_TYPE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_ALARM_TYPE, itemId);
                    }
                }
                return true;
            case 4:
                if (showShareAction) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // Falls back to "listening to" plus the screen title when the
                            // description is empty.
                            shareText = shareText.length() == 0
                                    ? getString(R.string.listening_to, TitleResolver.getTitle(this, themeColor))
                                    : shareText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones. The cache service, or a download intent when it is not bound,
                        // plays the track after the download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast38306");
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            // When bound the service is called directly; otherwise the download is
                            // started by intent with autoplay off.
                            cacheService.downloadFile(audioItem.uri, false);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            // Stream and play share one path: playTrack plays the row, and the service decides
            // whether it streams or uses the cached file.
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast38306");
                return true;
            case 16:
                // Pause and stop act only when the row is the service's current track in this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // Rewinding the playing track seeks to 0 and clears its saved progress; for
                    // any other row only the saved progress is cleared, which needs the cache
                    // service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // When bound the delete goes straight to the service; otherwise a
                            // DELETE intent is sent. Either way the DELETED broadcast brings the
                            // toast.
                            cacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38306_activity_title);

        // The list view must exist before any playlist is built below, since updateAdapter needs
        // it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = TitleResolver.getTitleId(this);
        }

        boolean restoringTrackInfo;
        // Restores dialog, status and refresh state. A pending info fetch counts as restoring
        // track info even when the dialog itself was not showing.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; it is used when the playlist and service are both
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // The manager is not loading on a fresh start. An expandable list is then loaded
        // from the saved JSON asynchronously, and the result arrives through
        // PlaylistManagerReceiver.
        if (!Podcast38306_PlaylistManager.isLoading(this)) {
            // Three start paths follow: an expandable list is loaded from the saved JSON by the
            // manager; a fixed list is built here straight from the four resource arrays; while
            // the manager is already loading, the screen waits for its broadcast and only restarts
            // the spinner if it is expanding.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38306_track_types,
                    R.array.Podcast38306_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Reuse a saved playlist up to a day old unless track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.action.LOAD",
                        null, this, Podcast38306_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME",
                        "Podcast38306_playlist.json");
                loadIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Podcast38306/podcast_playlist_1010503_295341_38306";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast38306_track_files,
                        R.array.Podcast38306_track_titles,
                        R.array.Podcast38306_track_descriptions,
                        R.array.Podcast38306_track_types);
                trackBuilder.startReason = Playlist.StartReason.MANUAL;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38306_Episode";
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                // A fresh start while the manager is busy recomputes the flags, since there is no
                // bundle to restore them from.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38306_track_types,
                        R.array.Podcast38306_track_files);
            }
            if (Podcast38306_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this screen is in front the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case TRACK_INFO_GETTING_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the loader and clears the pending
                        // item, so no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_GETTING_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is always shown as an action with its icon; when share is turned off the item is
        // removed.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the share menu
            menu.removeItem(R.id.share);
        }

        // Show or hide the refresh option depending on if the playlist can be expanded
        if (refreshNeeded) {
            // Setup the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (refreshSpinning) {
                startRefreshSpinner();
            }

        } else {
            // Hide the refresh menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled and the service reference dropped when the activity ends.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            // Go to current track is visible only when the service plays this playlist and a
            // current index exists.
            gotoCurrentMenuItem.setVisible(playlist != null &&
                    audioService != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // stopping marks an item handled here; any other item, including both shuffle items, goes
        // to the base class.
        boolean stopping = false;
        Intent newIntent;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.getCurrentIndex() != -1) {
                    newIntent = new Intent(this, Podcast38306_Episode.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newIntent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                    Podcast38306_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(newIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                stopping = true;
                break;
            case R.id.refresh:
                // Save the list then refresh it
                saveListPosition();
                refreshPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38306");
                stopping = true;
                break;
            case R.id.preferences:
                newIntent = new Intent(this, PodcastPreferences.class);
                startActivity(newIntent);
                stopping = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stopping = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stopping = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stopping = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share text comes from the service's now-playing text unless it equals the
                // no_track string, followed by the current item's uri; with no current track it is
                // built from the playlist's current item; failing both, the screen title is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // Get the playing entry
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeItem(audioItem);
                    }
                }
                shareText = shareText.length() != 0
                        ? shareText
                        : getString(R.string.listening_to, TitleResolver.getTitle(Podcast38306.this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                stopping = true;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                break;
            case R.id.stop:
                if (audioService !=null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                stopping = true;
                break;
        }


        return stopping
                ? true
                : super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored every time the screen pauses.
        saveListPosition();

        configurationChanging = false;
    }

    // Shows a section of the track info dialog when it has text and hides it otherwise.
    // Returns true when the text was shown.
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // Shows heading, divider line and text together when the text is non-empty and hides all
        // three otherwise; it returns true only when the text view was found and filled. For
        // example an empty artist hides the whole artist section.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);

                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // Restore the scroll position of the description
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == TRACK_INFO_GETTING_INFO_DIALOG) {
            // Picks a loader for the pending item. A live stream gets a stream lookup unless its
            // uri is lastBadHtml, in which case empty info is shown at once; an asset is read
            // through its file descriptor; anything else is fetched remotely. Each loader reports
            // to showTrackInfo.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.source.isLiveStream()) {
                    if (isChangedHtml(track.uri)) {
                        pendingTrackItem = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo streamInfo) {
                                showTrackInfo(track, streamInfo);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = track;
                TrackInfoLoader.Listener infoListener = new TrackInfoLoader.Listener() {
                    @Override
                    public void onTrackInfoLoaded(StreamInfo streamInfo) {
                        showTrackInfo(track, streamInfo);
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder joined with the uri, for example
                        // folder "ep" and uri "a.mp3" give "ep/a.mp3"; with no folder the uri is
                        // used as is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending item, such as after recreation with nothing to fetch, the progress
            // dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_GETTING_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code maps back to its RingtoneManager type, and the sound is set only when
        // the first result is granted. An empty result array, which a cancelled request can give,
        // does nothing.
        switch (requestCode) {
            case REQUEST_ACCESS_SAVE_RINGTONE_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFY_PLAY_MUSIC_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SAVE_ALARM_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every outcome, so a later settings result cannot repeat the request.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens with an expandable playlist refresh ads on restart.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming stop as part of a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a fetch is in progress, so onCreate can run it
        // again.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start so preference changes made elsewhere apply.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound but not started here; playTrack and the button actions start
        // it with play intents.
        if (!serviceBound && !serviceStartedFlag) {
            serviceStartedFlag = true;
            Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindStarted) {
            cacheBindStarted = true;
            Intent intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound with BIND_IMPORTANT, so it keeps
            // running after onStop unbinds it.
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Podcast38306_cache.dat");
        }

        // All four receivers use LocalBroadcastManager, so they receive only broadcasts sent
        // inside this process.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38306.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Podcast38306_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStartedFlag) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartedFlag = false;
        }

        // The adapter is detached from the cache service before it is unbound, so rows no longer
        // read its status.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // The cache is saved while cacheService is still set; the field is cleared only after the
        // unbind below.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheServiceBound || cacheBindStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are cleared so the next start looks them up again, and the spinner is stopped
        // along with its deferred flag.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 is ignored and the previous toolbar color kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isChangedHtml(String html) {
        // False for a null uri, and for the uri recorded as the last live stream without details.
        return html != null && !html.equals(lastBadHtml);
    }

    private Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" in a
     * separate preferences file, and shows the message in the reused toast when it is non-empty.
     * The menu items pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repMode;
        }

        // Save the repMode
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev295341.app1010503.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Save the repeat mode
                editor.putString("REPEAT_MODE", repMode.name());
                editor.commit();
            }
        }

        if (message != null &&
                message.length() > 0) {
            if (message != null &&
                    message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
}
