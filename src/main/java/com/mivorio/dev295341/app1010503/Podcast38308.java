/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, download, share and
 * inspect episodes through a bound AudioService and AudioCacheService. The playlist is either
 * built at once from resource arrays or, when those arrays mark it expandable, requested from
 * Podcast38308_PlaylistManager; the manager's reply arrives as a local broadcast that replaces the
 * playlist and hands it to a bound player. onStart binds both services and registers four local
 * receivers, and onStop saves state, cancels the cache sync task, unbinds and unregisters, so
 * service calls here must tolerate a null or stale reference. Service connections and cache
 * broadcasts restart CacheSyncTask, which reconciles cache entries with files on disk and with the
 * player's current item, then redraws the list.
 */
package com.mivorio.dev295341.app1010503;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

public class Podcast38308 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Gates the download and download-and-play entries of the long-press menu. Being static, it is
     * one value shared by every instance of this activity.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static, so shared by all instances; isParentReachable asks it whether a parent screen can be
     * reached, using the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Set from the binder in the connection callback and cleared in onDestroy. A disconnect only
     * clears audioServiceBound, so this reference can outlive the connection, and callers
     * null-check it before each use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect.
     */
    private boolean audioCacheBound;
    /**
     * Set as soon as onStart asks to bind the cache service, before the callback arrives, so a
     * second onStart does not bind again; onStop unbinds when either this or audioCacheBound is
     * set.
     */
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The single reconciliation task in flight, kept so startCacheSync and onStop can cancel it.
     */
    private Podcast38308.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog state: its title, the text of its five optional sections and the scroll
     * offset of its description. fillTrackInfo or a loader callback fills these, onPrepareDialog
     * renders them, and onSaveInstanceState and onCreate carry them across recreation so a
     * reopened dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. onPrepareDialog reads it
     * to start a loader, and it is saved as "GettingTrackInfo" so a recreated activity can restart
     * the fetch. It is cleared when the result arrives or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running loader, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last live stream whose status query gave no data; isNewHtml compares against it
     * so the same stream is not queried again. volatile makes a write from any thread visible to
     * the thread that reads it next.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist the manager service loads and expands. It
     * decides between a LOAD request and an in-memory playlist in onCreate, enables saving in
     * onStop, and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once the service connects or the playlist arrives; autoPlayTrack,
     * when 0 or more, takes precedence over it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item, captured only when needRefreshAction was set while the options menu was built;
     * expanding and collapsing its action view is what the refresh animation methods switch.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation is wanted but could not start because the menu did not exist
     * yet; onCreateOptionsMenu replays it. Saved under "StartProgressWhenActionReady".
     */
    private boolean progressAnimating;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Closing it with OK or cancel clears it; it is
     * saved, and onSaveInstanceState reads the dialog's scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController cacheSource;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from TitleResolver, and the share fallbacks
     * pass it to TitleResolver.getTitle.
     */
    int themeIndex = -1;
    /**
     * The request code (1, 2 or 3) and the playlist row of a sound request that waits for a
     * rationale dialog, the permission prompt or the write-settings screen. -1 in either means
     * nothing is pending; the outcome handlers reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * One Toast reused for repeat-mode messages, so rapid taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int unsetTrackValue = -536870913;
    private int unsetPositionValue = -536870913;
    /**
     * audioServiceBinding is set when bindService is called and audioServiceBound when the
     * callback arrives; onStart binds only when both are false and onStop unbinds when either is
     * true, so onStart and playTrack do not bind twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;
    /**
     * shareEnabled gates the share row of the long-press menu and its handler; shareMenuEnabled
     * decides whether the toolbar share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies to the elapsed-time label on its next run; it flips on
     * every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, the main thread; loader results go through it before dialogs are
     * touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to auto-play, read from the "AutoPlayTrack" extra in onCreate; -1 means none. It is
     * cleared after the first attempt, either in the connection callback or in updateAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player. On connect it adopts the service's playlist when the service
     * already holds an equivalent non-empty one, or hands ours to a service with no or an empty
     * playlist, then restarts the cache sync and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service rather than the service itself; the
            // null check below also covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is non-empty but not the same as ours is left alone: the
                // service keeps it, and ours is only handed over later by playTrack or the play
                // button.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // the service already plays this playlist, so take over its state
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so ours becomes its playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Run again here because the sync uses the service's current item to mark the
                // playing row; the cache connection starts it as well, and each call replaces the
                // previous task.
                startCacheSync();
                // A specific row from the launching intent wins over the generic request for row
                // 0; both are cleared here so the request is not repeated.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show the go-to-current-track item now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Connection to the download cache. On connect it selects the cache files, reactivates the
     * player if it holds our playlist, gives the adapter the cache so rows can show download
     * state, and restarts the sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The shared cache file is made current first and this podcast's file merged into it;
            // onStart repeats the same two calls when the service is already bound, so both files
            // stay selected after returning to this screen.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast38308_cache.dat");
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache reference here too, so rows stop reading from a service
            // that has gone away.
            audioCacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };
    /**
     * Each run flips the elapsed-time label between visible and invisible, so repeated runs make
     * it blink. It does nothing until setTimeText has looked the label up.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player once a second: each run sets the bar and label from the current position,
     * then schedules itself again through seekBar.postDelayed only while the player is playing, so
     * the loop ends on its own when playback pauses or stops.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // getCurrentPosition() returns -1 when there is no position. The bar is still set to that
                // value and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // The check comes after the update, so the final paused or stopped position is
                // still drawn before polling ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the PendingIntent that starts one row after a download. It names the row, player type
     * 2, the playlist id when there is a playlist, the manager's key prefix and a non-empty title,
     * and nests a second PendingIntent that, when sent, starts the manager loading the saved
     * playlist file.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_MANAGER_PREFIX", Podcast38308_PlaylistManager.getKeyPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.TITLE", title);
        }

        Intent loadIntent = Podcast38308_PlaylistManager.createLoadIntent(context, "Podcast38308_playlist.json");
        // The nested intent gets its own fresh request code so it does not match an earlier
        // PendingIntent for the same load intent, which with flags 0 would be returned unchanged
        // with its old extras.
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        // The caller supplies the request code; a distinct code per call keeps two downloads' play
        // intents from matching, since with flags 0 a matching existing PendingIntent is returned
        // and its extras are not replaced.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the share sentence for one item. A titled item gives "title (artist, album, date)
     * uri", dropping each missing part with its comma and dropping the brackets when all three are
     * missing; an untitled item gives just its uri. Example: title "Ep 5", artist "Ann", no album,
     * a date gives "Ep 5 (Ann, <formatted date>) <uri>". The result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasDate = false;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (date != null && date.length() > 0) {
                    hasDate = true;
                }

                // Comma placement depends on which part comes first: artist leads when present,
                // otherwise album, otherwise the date alone follows the bracket.
                if (hasArtist || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasDate) {
                            // The stored date string is parsed by DateParser and rendered by
                            // DateUtils.formatDateTime in the device's locale with a fixed set of
                            // format flags.
                            Date parsedDate = DateParser.parse(date);
                            title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                            }
                        } else if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                        }

                    }

                    title = title + ")";
                }

                // The title is non-empty on this path, so a single space always separates it from
                // the uri.
                if (title.length() > 0) {
                    title = title + " ";
                }

                text = title + item.uri;
            } else {
                // Without a title only the uri is used; an item with neither leaves the text
                // empty, and the result is then the listening_to string with an empty argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the request and row, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting
     * the sound. Granted: the work runs at once. Denied with a rationale due: an explanation
     * dialog is shown and this returns. Denied otherwise: the system prompt is raised with
     * requestCode and onRequestPermissionsResult finishes the job. Request codes 1, 2 and 3 map to
     * sound types 1, 2 and 4.
     */
    private void saveWithStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        boolean granted = true;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // -2 is the negative button; it and any value other than the positive
                        // button drop the pending request.
                        case -2:
                        default:
                            Podcast38308.this.pendingRequestCode = -1;
                            Podcast38308.this.pendingRequestType = -1;
                            break;
                        // The prompt reuses the stored request code so onRequestPermissionsResult
                        // can tell which sound type was asked for.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast38308.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast38308.this.pendingRequestCode);
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast38308.this.pendingRequestCode = -1;
                        Podcast38308.this.pendingRequestType = -1;
                    }
                });
                return;
            }

            // The outcome arrives in onRequestPermissionsResult, which reads pendingRequestType
            // for the row, so the pending fields stay set on this path.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            granted = false;
        }

        // Example: requestCode 3 with the permission already granted calls setAsSound(row, 4), the
        // alarm sound per getSoundTypeName.
        if (granted) {
            switch (requestCode) {
            case 1:
                this.setAsSound(itemIndex, 1);
                break;
            case 2:
                this.setAsSound(itemIndex, 2);
                break;
            case 3:
                this.setAsSound(itemIndex, 4);
            }

            // Reset only on this immediate path; the prompt path is reset in
            // onRequestPermissionsResult.
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }

    }

    /**
     * Called by the live-stream loader with the item and its status. The bookkeeping fields are
     * cleared at once, while the dialog switch is posted to the main thread: the progress dialog
     * is removed, the details are filled in, the scroll offset is reset and dialog 2 is shown.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 rather than hiding it, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a fresh load.
                    Podcast38308.this.removeDialog(3);
                    Podcast38308.this.fillTrackInfo(item, info);
                    Podcast38308.this.trackInfoScrollY = 0;
                    Podcast38308.this.showingTrackInfo = true;
                    Podcast38308.this.showDialog(2);
                    Podcast38308.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to the bound player and to the local playlist, then stores its enum name
     * under REPEAT_MODE in a private preferences file. The toast appears only for a non-empty
     * message: the repeat button passes one, while the options-menu items pass null and change the
     * mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev295341.app1010503.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, so the value is stored when
                // this returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // Created lazily with empty text and then reused; setText replaces its message on each
            // call.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields for an item whose metadata comes from a stream status query rather
     * than file tags. With real status the title gets the current song two line breaks below it,
     * and trackInfoShoutcast gets five lines: online or offline, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are emptied so onPrepareDialog hides their
     * sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity, so only that shared instance counts as no
        // data; null is treated the same way.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves the item title alone instead of adding blank lines after
            // it.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the playlist item in both branches.
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false when there is no cache service or the path is null or empty. Otherwise it
     * checks that the file at the service's local path for that entry exists.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // false once the status page of this url failed to parse
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    private static String formatTime(int position) {
        return FormatUtils.formatTime(position);
    }

    /**
     * Asks the user to let this app change system settings. The positive button opens the system
     * screen for this package with request code 50; onActivityResult then continues the same sound
     * request through saveWithStoragePermission if the grant was given, or drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case -2:
                default:
                    Podcast38308.this.pendingRequestCode = -1;
                    Podcast38308.this.pendingRequestType = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev295341.app1010503"));
                    Podcast38308.this.startActivityForResult(intent, 50);
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast38308.this.pendingRequestCode = -1;
                Podcast38308.this.pendingRequestType = -1;
            }
        });
    }

    // carries the service's current track and state over to a freshly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Moves the playing position and playback state from the player's playlist onto a freshly
        // loaded or expanded copy before handing that copy to the player. Nothing happens without
        // a player or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the player still holds the very playlist this activity showed before, the
                // index step is skipped and only the state is copied.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    // A player busy with an unrelated playlist keeps it: this returns before
                    // setPlaylist is reached.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The player's own index is kept when it still points at the item the player
                    // reports as current; otherwise the item is looked up in the new list, first
                    // as an object and then by uri, and -1 remains when it is absent or no item is
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Runs whenever the player holds any playlist, including the path where it is the
                // one this activity showed before.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached also when the player had no playlist, in which case the new one is handed
            // over without index or state.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text so onSaveInstanceState can restore it, and finds the title view lazily
     * because onStop and playTrack drop the cached reference.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Plays one row: marks it current on the local playlist, hands that playlist to the player and
     * sends the play action with the row index. If the cache holds a saved position of 0 or more
     * for the item's uri, it is passed as SEEK_TO so playback resumes there. Nothing is sent when
     * the adapter has no item at that row or no player is known.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so nothing plays until updateAdapter has installed one.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                int seekTo = this.audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekTo);
                }
            }

            // Sending the command with startService keeps the service running as a started service
            // after onStop unbinds.
            this.startService(intent);
            // Dropped so the next status update looks the title view up again.
            this.trackTitleView = null;
            // Binding here covers a click after onStop, when audioService is still set but no
            // longer bound; audioServiceBinding keeps onStart from binding a second time.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Asks SetRingtoneService to install the row's file as sound type 1, 2 or 4, named by
     * getSoundTypeName. It refuses with a toast, in this order, when external storage is not
     * mounted, there is no playlist, the row is invalid or empty, the item is a live stream, or a
     * ringtone is requested on a device without phone capability.
     */
    private void setAsSound(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
                    // PHONE_TYPE_NONE is 0, so any other type counts as a phone; a missing
                    // TelephonyManager is treated as a phone too, and only type 1 is refused on
                    // devices without one.
                    boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != 0;

                    if (!hasPhone && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's folder and the type;
                    // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Used by the playlist receivers when there is no playlist yet to inherit a repeat mode from.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a sound type to its display name for toasts. Only 1, 2 and 4 are valid; any other value
     * throws IllegalArgumentException, so callers must pass one of those.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
        case 1:
            nameId = R.string.ringtone;
            break;
        case 2:
            nameId = R.string.notification_sound;
            break;
        case 4:
            nameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(nameId);
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save the result under the playlist file name. PlaylistManagerReceiver treats a
     * PLAYLIST_EXPANDED broadcast as the result, installing the playlist and stopping the refresh
     * animation started here, and an ERROR with ERROR_EXPANDING as failure.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast38308_PlaylistManager.class);
        // The builder yields an empty shell carrying the storage key and item class; it goes to
        // the manager through the manager's static current-playlist slot, the same slot used for
        // every playlist passed between this activity and the manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast38308/podcast_playlist_1010503_295341_38308";
        builder.startReason = Playlist.StartReason.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38308_Episode";
        Podcast38308_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38308_track_files);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38308_track_titles);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38308_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38308_track_types);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38308_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Started after the request is sent; if the menu does not exist yet, the start is deferred
        // to onCreateOptionsMenu.
        this.startRefreshAnimation();
    }

    /**
     * Installs the playlist in the list, restores the saved scroll row and runs any pending
     * auto-play. The adapter is built once with this activity as click and context-menu listener;
     * later calls only swap its playlist and, when bound, its cache.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast38308));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheController(this.audioCacheService);
                }
            }
        }

        // The scroll row comes from the activity's own preferences, written by savePreferences; 0
        // is used when none was saved.
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts here when the service is stopped, or is paused while holding a
            // different playlist (the && binds before the ||). Either branch clears both auto-play
            // fields afterwards, so it is tried only once here, whether or not playback starts.
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            this.autoPlayPending = false;
        }

    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row plus the playlist's playback state and current index in
     * the activity's preferences. Called from onPause and before a manual refresh, so the scroll
     * row survives the list being replaced.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list; it is stored as 0
            // so updateAdapter scrolls to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit is synchronous, so the values are stored before the activity
                    // continues pausing.
                    editor.commit();
                }
            }
        }

    }

    /**
     * Looks the label up lazily, retrying while it stays null, since the view may not be found on
     * early calls.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * True only when a player is known and it holds a playlist the same as ours. The previous and
     * next buttons use it to choose between commanding the player and moving the selection
     * locally, and the player receiver ignores broadcasts while it is false.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a per-app grant checked with
     * Settings.System.canWrite; earlier versions need no such check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Expands the refresh item's action view. progressAnimating ends up true only when the item
     * does not exist yet, which tells onCreateOptionsMenu to start the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            // no menu item yet; start once the options menu is created
            pending = true;
        }

        this.progressAnimating = pending;
    }

    /**
     * Collapses the action view if there is one and clears any deferred start, so a later menu
     * rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressAnimating = false;
    }

    /**
     * Each call cancels the previous task and starts a new one, which is the one onStop cancels.
     * AsyncTask.execute runs tasks one after another on its serial executor.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new Podcast38308.CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to save it
     * under the playlist file name; PlaylistManagerReceiver is registered for the PLAYLIST_SAVED
     * and ERROR replies.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.action.SAVE", null, this, Podcast38308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38308_playlist.json");
        Podcast38308_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A row tap opens the episode screen for that row. CLEAR_TOP reuses an episode screen already
     * in the task, and the playlist travels through the manager's static slot rather than in the
     * intent. The launch goes through AdManager.launch with an ActivityLauncher wrapping the
     * intent. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast38308_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast38308_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdManager.launch(this, new ActivityLauncher(this, intent));
        }

    }

    /**
     * Builds the long-press menu. The group id picks the action and the item id carries the row
     * position; onContextItemSelected depends on both. Groups: 4 share, 6 track info, 11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added unless the row exists in the playlist.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Playback and download entries need the cache service; without it only track info and
            // share are offered.
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                // Remote items not in the cache get download and stream choices, with controls
                // driven by the live player state; local or cached items get play, pause, stop and
                // rewind driven by the playlist's stored playback state, plus delete when cached.
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isInCache(item.uri)) {
                    if (downloadEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheStatus status;
                        // Download is offered when the entry is not queued, downloading,
                        // downloaded or playing; for example a NONE or STOPPED entry qualifies.
                        boolean canDownload = this.audioCacheService != null
                                && (status = this.audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download-and-play is also hidden while the item is streaming, which
                            // leaves plain download.
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCacheService != null
                            && (streamStatus = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the player holds this same playlist and
                    // the row is that playlist's current index.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind for a current row that is playing or paused needs a player position
                    // above 0; in every other case it needs a saved cache position above 0 for the
                    // item's uri.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    // This branch reads the playlist's stored state, so Preparing also shows Pause
                    // and any state other than Stopped shows Stop.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items whose file is in the cache.
                    if (item != null && this.audioCacheService.isInCache(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Added for every valid row after the group-specific entries, so it appears near the
            // end of the menu.
            menu.add(6, position, 0, R.string.track_info_dialog_title);

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast38308_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and a request is still stored, it continues with the storage permission
     * step; otherwise the stored request is dropped. Every result is also passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.saveWithStoragePermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the player and starts its current
     * row; pause and stop forward those actions; previous and next go to the player when it holds
     * this playlist and otherwise move the local selection and redraw; repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the play command asks for row 0.
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38308");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With another playlist in the player, stepping only moves the highlighted row and
                // leaves playback untouched.
                if (this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // No playlist or a null repeat mode counts as OFF, so the first tap turns on
                // single-track repeat.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Runs a long-press action. The item id is the row position and the group id the action, as
     * set up in onCreateItemContextMenu; id -1 is passed to the superclass. Handled groups return
     * true even when a guard inside them stops the action, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        int groupId = menuItem.getGroupId();
        // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts the
        // right loader for that item.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
        case 1:
            if (this.ringtonePermissionPending) {
                if (this.canWriteSettings()) {
                    this.saveWithStoragePermission(1, itemId);
                } else {
                    this.requestWriteSettingsPermission(1, itemId);
                }

                return true;
            }
            break;
        case 2:
            if (this.notificationPermissionPending) {
                if (this.canWriteSettings()) {
                    this.saveWithStoragePermission(2, itemId);
                } else {
                    this.requestWriteSettingsPermission(2, itemId);
                }

                return true;
            }
            break;
        case 3:
            if (this.alarmPermissionPending) {
                if (this.canWriteSettings()) {
                    this.saveWithStoragePermission(3, itemId);
                } else {
                    this.requestWriteSettingsPermission(3, itemId);
                }

                return true;
            }
            break;
        // Share sends plain text from buildNowPlayingText through ACTION_SEND, falling back to the
        // activity title when the text came out empty; a missing playlist or item shows a toast
        // instead.
        case 4:
            if (this.shareEnabled) {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String text = this.buildNowPlayingText(item);
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, TitleResolver.getTitle(this, this.themeIndex));
                        }

                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    this.startActivity(intent);
                    return true;
                }
            }
            break;
        // Download-and-play is limited to remote items that are not live streams. A fresh request
        // code keeps this row's play intent distinct, and the intent goes with the download
        // request, either as a direct call on the bound cache service or, when unbound, inside a
        // DOWNLOAD intent with AUTOPLAY set.
        case 11:
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = buildPlayIntent(this, this.playlist, itemId, item.title, requestCode);
                    if (playIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(item.uri, false, true, playIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", playIntent);
                        this.startService(downloadIntent);
                    }

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38308");
                    return true;
                }
            }
            break;
        // Plain download follows the same two routes with autoplay off.
        case 12:
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadFile(item.uri, false);
                        return true;
                    }

                    Intent downloadIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                    return true;
                }
            }
            break;
        // Cancelling needs a bound cache service; there is no intent route for it.
        case 13:
            if (this.playlist != null && this.audioCacheService != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.audioCacheService.cancelDownload(item.uri);
                    return true;
                }
            }
            break;
        // Stream and play both go through playTrack, which also passes any saved resume position.
        case 14:
        case 15:
            this.playTrack(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast38308");
            return true;
        // Pause and stop act only on the row the player is on in this playlist; any other row is
        // ignored but the click is still reported as handled.
        case 16:
            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            break;
        case 17:
            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            break;
        case 18:
            if (this.audioService != null && this.playlist != null) {
                boolean rewound = false;
                // The current track is also seeked to 0 in the player. In both branches the cache
                // entry is reset with updateProgress(uri, 0), and the list is redrawn only
                // when one of them ran.
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                    }
                    rewound = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                    rewound = true;
                }

                if (rewound) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 19:
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteFile(item.uri);
                        return true;
                    }

                    Intent deleteIntent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", item.uri);
                    this.startService(deleteIntent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Groups whose guards failed end here and report the item as handled.
        return true;
    }

    /**
     * Sets up the list, restores saved state, reads the auto-play row and obtains the playlist: an
     * expandable playlist is requested from the manager service unless it is already loading or
     * expanding, and a fixed one is built from the resource arrays at once. The player and cache
     * are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast38308_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 is the unresolved marker, so the theme title id is looked up once.
        if (this.themeIndex == -1) {
            this.themeIndex = TitleResolver.getTitleId(this);
        }

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState stored; the keys must match exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch in progress when the activity was destroyed marks this start as restoring
            // track info, which changes the age limit of the playlist load below.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.showStatusText(this.statusText);
            }

            this.progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The auto-play row is read from the launching intent on every create, including
        // recreation.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives through the receiver registered in onStart.
        if (!Podcast38308_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38308_track_types, R.array.Podcast38308_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // reuse a saved playlist of any age while restoring track info
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

                // PlaylistManagerReceiver handles a PLAYLIST_LOADED reply by installing the
                // playlist and a PLAYLIST_NOT_LOADED reply by starting an expansion.
                Intent loadIntent = new Intent("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.action.LOAD", null, this, Podcast38308_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38308_playlist.json");
                loadIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                // A fixed playlist is built synchronously from the same resource arrays, with a
                // manual start reason and repeat off, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Podcast38308/podcast_playlist_1010503_295341_38308";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast38308_track_files, R.array.Podcast38308_track_titles, R.array.Podcast38308_track_descriptions, R.array.Podcast38308_track_types);
                resourceBuilder.startReason = Playlist.StartReason.MANUAL;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38308_Episode";
                this.playlist = resourceBuilder.build();
                this.updateAdapter();
            }
        } else {
            // Saved state already holds these flags; only a fresh start recomputes them from the
            // resource arrays.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38308_track_types, R.array.Podcast38308_track_files);
            }

            // An expansion already under way gets the refresh animation, which the
            // PLAYLIST_EXPANDED or error broadcast stops.
            if (Podcast38308_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

    }

    /**
     * Builds the two managed dialogs: 2 shows track details in an inflated view kept in
     * trackInfoView, and 3 is an indeterminate progress dialog shown while they are fetched. Their
     * content is filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag on OK or cancel stops onSaveInstanceState from reading the
                    // dialog's scroll offset and makes a later recreation treat the dialog as
                    // closed.
                    Podcast38308.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Podcast38308.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the loader and removes the dialog, so a
                    // later request builds and prepares a new one.
                    if (Podcast38308.this.trackInfoTask != null) {
                        Podcast38308.this.trackInfoTask.cancel(true);
                        Podcast38308.this.trackInfoTask = null;
                        Podcast38308.this.pendingTrackItem = null;
                        Podcast38308.this.removeDialog(3);
                    }

                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, drops the share item when shareMenuEnabled is false and keeps the
     * refresh item only when needRefreshAction is set. The refresh item is captured here, so an
     * animation deferred by startRefreshAnimation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A start deferred from before the menu existed, or restored from saved state, runs
            // now and clears the pending flag.
            if (this.progressAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running loader and drops the player reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. Go-to-current-track opens the episode screen when the player holds
     * this playlist and it has a current row, otherwise it shows no_current_track. Refresh saves
     * the scroll position first, then expands. The repeat items change the mode without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case R.id.goto_current_track:
            if (this.playlist != null && this.audioService != null) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (sameAsService && currentIndex != -1) {
                    Intent intent = new Intent(this, Podcast38308_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast38308_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(intent);
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        case R.id.preferences:
            this.startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        case R.id.refresh:
            this.savePreferences();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast38308");
            return true;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            break;
        // Share prefers the player's now-playing text, skipping the no_track placeholder, followed
        // by the current item's uri; without a current track it falls back to the playlist's
        // current item, then to the activity title. Example: now-playing "Show" with uri u gives
        // the listening_to text for "Show", a space, then u.
        case R.id.share:
            String text = "";
            if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, title);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, TitleResolver.getTitle(this, this.themeIndex)) : text;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            return true;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.stop:
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return true;
        default:
            break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row and playback data each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown, including when the system restores it after
     * recreation. For 2, the five optional sections are shown or hidden by whether their text is
     * non-empty. For 3, the fetch for pendingTrackItem is started here, so showDialog(3) is what
     * triggers the load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text of each section switch together, so an empty section
                // leaves no heading or divider behind.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied through post, so it runs after this method
                        // returns and the new description text has been set.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast38308.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 with a pending item starts exactly one load and returns; with no item there
            // is nothing to fetch and the progress dialog is removed through the handler.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams query the stream's status rather than reading file tags.
                if (item.source.isLiveStream()) {
                    // A uri recorded in lastBadHtml skips the query and shows the dialog at once
                    // with no status data.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask metadataTask = new StreamInfoTask(new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo info) {
                                // A null or empty answer records the uri, so later requests for
                                // the same stream go straight to the empty result.
                                if (info == null || info == StreamInfo.empty()) {
                                    Podcast38308.this.lastBadHtml = item.uri;
                                }

                                Podcast38308.this.onTrackInfoLoaded(item, info);
                            }
                        });
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.onTrackInfoLoaded(item, StreamInfo.empty());
                    return;
                }

                this.pendingTrackItem = item;
                // Shared by the asset and remote loaders: a missing tag title falls back to the
                // item title, the stream status section is emptied, and the description comes from
                // the item.
                TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
                    @Override
                    public void onInfoLoaded(String title, String album, String artist, String year) {
                        Podcast38308.this.trackInfoTask = null;
                        Podcast38308.this.pendingTrackItem = null;
                        Podcast38308.this.removeDialog(3);
                        Podcast38308.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Podcast38308.this.trackInfoAlbum = album;
                        Podcast38308.this.trackInfoArtist = artist;
                        Podcast38308.this.trackInfoYear = year;
                        Podcast38308.this.trackInfoShoutcast = "";
                        Podcast38308.this.trackInfoDescription = item.description;
                        Podcast38308.this.trackInfoScrollY = 0;
                        Podcast38308.this.showingTrackInfo = true;
                        Podcast38308.this.showDialog(2);
                    }
                };

                // Assets are opened through the asset manager as a file descriptor, under the
                // playlist's folder when it has one.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String folder = this.playlist.folder;
                        // Example: folder "casts" and uri "e1.mp3" give "casts/e1.mp3"; a null or
                        // empty folder leaves "e1.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast38308.this.removeDialog(3);
                                    Podcast38308.this.fillTrackInfo(item, null);
                                    Podcast38308.this.trackInfoScrollY = 0;
                                    Podcast38308.this.showingTrackInfo = true;
                                    Podcast38308.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is handed to the remote loader by its uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast38308.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Shows the go-to-current-track item only when the player holds this playlist and that
     * playlist has a current row.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (sameAsService && currentIndex != -1) {
                    visible = true;
                }
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage prompt raised by saveWithStoragePermission. Codes 1, 2 and 3 set the
     * pending row as sound type 1, 2 or 4 when the first result is a grant. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingRequestType, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingRequestType, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingRequestType, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is dropped for every code, whether or not the permission was
        // granted.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields onCreate reads back. A fetch in progress is kept as a parcelable item; the
     * dialog's scroll offset is read from its view only while it is showing, and otherwise no
     * offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // The deferred animation flag and the refresh and expandable flags survive recreation so
        // the menu and onCreate behave the same afterwards.
        outState.putBoolean("StartProgressWhenActionReady", this.progressAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and the cache service unless already bound or binding, refreshes the cache
     * file selection when the cache is already bound, and registers each of the four local
     * receivers whose field is null. onStop tears all of this down, so the pair runs once per
     * visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        Intent intent;
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // The START action with player type 2 only needs to reach the service for binding; the
            // connection callback does the rest.
            intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.audioCacheBound && !this.audioCacheBindRequested) {
            this.audioCacheBindRequested = true;
            intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is also started, so it is not destroyed when onStop unbinds it.
            this.startService(intent);
            this.bindService(intent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.mergeFile("Podcast38308_cache.dat");
        }

        IntentFilter filter;
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so a receiver is not registered twice.
        if (this.audioCacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

    }

    /**
     * Tears down what onStart set up, in an order that matters: an expandable playlist is saved
     * while still current unless the manager reports a save or expansion under way, the sync task
     * is cancelled, the adapter loses its cache before the service goes, and cache state is saved
     * before unbinding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast38308_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding while a bind is still pending cancels it, so both flags are reset together.
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // Cache state is written through the static saveCache with the current service reference
        // before that reference is dropped below.
        AudioCacheService.saveCache(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheBindRequested) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookup finds current ones; the refresh animation
        // stops and any deferred start is forgotten.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no color; only other values replace toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Receives the playlist manager's replies. A loaded or expanded playlist replaces the current
     * one, inherits its repeat mode, is synced with the player and shown; a failed load starts an
     * expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean keepServicePlaylist = false;
            // Whether the player follows the new playlist is decided against the old one, before
            // it is replaced: a player with no playlist or with one the same as ours gets the new
            // copy.
            if ("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Podcast38308.this.audioService != null
                        && (Podcast38308.this.audioService.getPlaylist() == null || Podcast38308.this.audioService.getPlaylist().isSameAs(Podcast38308.this.playlist))) {
                    keepServicePlaylist = true;
                }

                // Repeat mode carries over from the previous playlist, or OFF when there was none.
                Playlist.RepeatMode repeatMode = Podcast38308.this.playlist != null ? Podcast38308.this.playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast38308.this.getShuffleMode();
                // The manager passes its result through its static current-playlist slot; a null
                // there leaves the current playlist and list untouched.
                Playlist loadedPlaylist = Podcast38308_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast38308.this.playlist = loadedPlaylist;
                    Podcast38308.this.playlist.repeatMode = repeatMode;
                    Podcast38308.this.playlist.shuffleMode = shuffleMode;
                    Podcast38308.this.syncPlaylistWithService(Podcast38308.this.playlist);
                    Podcast38308.this.updateAdapter();
                    // A loaded playlist is saved back right away; an expanded one is not, as
                    // expandPlaylist already asks for saving with SAVE_AFTER_EXPANDING.
                    Podcast38308.this.savePlaylist();
                    if (keepServicePlaylist) {
                        Podcast38308.this.audioService.setPlaylist(Podcast38308.this.playlist);
                        Podcast38308.this.audioService.playerType = 2;
                    }

                    Podcast38308.this.supportInvalidateOptionsMenu();
                }
                return;
            }

            // A failed load falls back to rebuilding the playlist from the resource arrays.
            if ("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast38308.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast38308.this.audioService != null
                        && (Podcast38308.this.audioService.getPlaylist() == null || Podcast38308.this.audioService.getPlaylist().isSameAs(Podcast38308.this.playlist))) {
                    keepServicePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Podcast38308.this.playlist != null ? Podcast38308.this.playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast38308.this.getShuffleMode();
                Playlist expandedPlaylist = Podcast38308_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Podcast38308.this.playlist = expandedPlaylist;
                    Podcast38308.this.playlist.repeatMode = repeatMode;
                    Podcast38308.this.playlist.shuffleMode = shuffleMode;
                    Podcast38308.this.syncPlaylistWithService(Podcast38308.this.playlist);
                    Podcast38308.this.updateAdapter();
                    if (keepServicePlaylist) {
                        Podcast38308.this.audioService.setPlaylist(Podcast38308.this.playlist);
                        Podcast38308.this.audioService.playerType = 2;
                    }

                    Podcast38308.this.supportInvalidateOptionsMenu();
                }

                // The animation stops even when the manager delivered no playlist.
                Podcast38308.this.stopRefreshAnimation();
                return;
            }

            if (!"com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev295341.app1010503.Podcast38308.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    // Only an expansion error needs action, because only expansion runs the
                    // refresh animation; load and save errors change nothing here.
                    case ERROR_EXPANDING:
                        Podcast38308.this.stopRefreshAnimation();
                        return;
                    default:
                        return;
                    }
                }
            }

        }
    }

    /**
     * Reacts to cache broadcasts: a status change redraws the list, a deleted file belonging to
     * this playlist shows a toast, a finished load of either cache file restarts the sync and
     * redraws, and an error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast38308.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast38308.this.playlist != null && Podcast38308.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast38308.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action)) {
                    // Only the shared cache file and this podcast's own file trigger a resync;
                    // loads of any other file are ignored.
                    String fileName = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
                    if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38308_cache.dat"))) {
                        Podcast38308.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast38308.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) {
                    if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(Podcast38308.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                String uri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast38308.this.playlist != null) {
                    Podcast38308.this.playlist.indexOfUri(uri);
                }
            }

        }
    }

    /**
     * Reacts to player broadcasts only while the player holds this playlist, so playback started
     * from another list does not move this screen's bar or status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast38308.this.isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast38308.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The bar's maximum is reset from the player's duration on each update, so a track of
            // a different length rescales it before the position is applied.
            if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast38308.this.seekBar == null) {
                    Podcast38308.this.seekBar = (SeekBar) Podcast38308.this.findViewById(R.id.seekbar);
                }

                if (Podcast38308.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
                    Podcast38308.this.seekBar.setMax(Podcast38308.this.audioService.getDuration());
                    Podcast38308.this.seekBar.setProgress(position);
                    Podcast38308.this.setTimeText(formatTime(position));
                }
                return;
            }

            if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            // Player errors replace the track title text through showStatusText, so the message
            // survives recreation.
            if (!"com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast38308.this.showStatusText(errorMessage);
                }
            }
        }
    }

    // brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread and returns whether any cache entry changed. With a player it
         * also fixes play states; the player's current item is used only when the player holds
         * this playlist, otherwise an empty item that matches no row.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Copied into a local so the loop keeps one reference even if onStop clears the field
            // on the main thread meanwhile.
            AudioCacheService audioCacheService = Podcast38308.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageReadable();
                boolean downloadAllowed = StorageUtils.shouldAutoDownload();
                if (audioService != null) {
                    boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = sameAsService ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked per row, so cancel(true) from startCacheSync or
                    // onStop ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // Availability follows the file: an available entry whose file is
                            // gone, or whose storage StorageUtils reports unreadable, becomes
                            // unavailable; an unavailable DOWNLOADED entry becomes available again
                            // if the file is back and otherwise falls back to NONE.
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.filePath))) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.filePath)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued remote, non-live item starts downloading when
                                // auto-download is allowed; an entry still marked PLAYING or
                                // STREAMING that the player is no longer on becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!sameAsService || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the player is on gets STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player leaves it unchanged.
                            if (sameAsService && isCurrent) {
                                CacheItem.CacheStatus playStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheStatus.PAUSED;
                                }

                                audioCacheService.setStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the availability pass runs, and play states are left
                    // as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.filePath)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.filePath)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread, only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast38308.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
