/*
 * Shows one podcast's episode list in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Podcast38305_PlaylistManager to load or expand
 * it. That result comes back as a local broadcast, and PlaylistManagerReceiver takes the manager's
 * static current playlist, hands it to the audio service and refreshes the adapter. onStart binds
 * both services and registers four local receivers, and onStop saves, unbinds and unregisters in
 * the same pattern. Context menu actions are coded as group ids and dispatched in yesItemSelected.
 * CacheSyncTask reconciles the cache entries with the files on disk whenever a service connects or
 * a cache file finishes loading.
 */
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
 * Serves as the click listener for the player buttons, the row click listener and the row context
 * menu builder for PlaylistAdapter. All three are passed to the adapter as this when it is created
 * in refreshTrackAdapter.
 */
public class Podcast38305 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * A value of -1 means not yet resolved. onCreate replaces it with TitleResolver.getTitleId,
     * and the share actions pass it to TitleResolver.getTitle when no track label could be built.
     */
    int swatchColor = -1;
    /**
     * Holds the ringtone type code (1 ringtone, 2 notification, 3 alarm) across the settings
     * screen, the rationale dialog and the permission callback. The code also serves as the
     * permission request code. -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The track index that goes with pendingPermissionRequest. Every path that finishes or
     * abandons the request resets both fields to -1 together.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Reassigned in onStart from the user's default play mode in PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * The playlist the list shows. It is replaced by the manager's playlist on load or expand
     * broadcasts, and by the service's own instance when the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    private CacheController cacheSnapshot;
    /**
     * Taken from the binder in audioConnection and null until the first connection. onDestroy
     * clears it.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection. onStop sets it back to null after unbinding.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync task is kept; each place that starts a new one cancels the previous one
     * first.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A single Toast is reused, so repeated repeat-mode taps update one message instead of
     * queueing several.
     */
    private Toast toast = null;
    private int savedSeekPosition = -536870913;
    private int savedPosition = -536870913;
    /**
     * True between onServiceConnected and onStop for the audio service.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    /**
     * Set when a bind to the audio service has been issued but has not yet connected. It stops
     * onStart and playTrackAt from binding twice, and tells onStop that an unbind is owed.
     */
    private boolean audioStartRequested = false;
    /**
     * Plays the same role as audioStartRequested, for the cache service.
     */
    private boolean cacheBindStarted;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Each of these three flags must be true for its ringtone action (groups 1, 2 and 3) in
     * yesItemSelected to run.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Decides whether the share item is added to the row context menu and whether the share action
     * in yesItemSelected runs.
     */
    private boolean shareItemEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it as an
     * action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flips after every run of blinkRunner, so successive runs alternate timeCurrentView between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The runnable does nothing while timeCurrentView has not yet been looked up.
     */
    private BlinkScheduler blinkRunner =
            new BlinkScheduler(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The fields from here down to trackInfoDescription hold what the track info dialog shows.
     * They are saved in onSaveInstanceState and restored in onCreate so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while the track info dialog is open. Its OK and cancel handlers set it false.
     */
    boolean showingTrackInfo;
    /**
     * Non-null while a metadata lookup is running behind the progress dialog. It is saved as a
     * Parcelable so the lookup can be restarted after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * A one-shot track index from the launching intent's "AutoPlayTrack" extra. Either
     * refreshTrackAdapter or the audio connection consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The uri of the last live stream whose metadata lookup returned nothing. isNewBadHtml
     * compares against it, so asking again for the same stream skips the lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager expands. It decides
     * whether onStop saves the playlist and whether onRestart refreshes the ad.
     */
    private boolean playlistExpandable;
    /**
     * A request to start playback at index 0. It is consumed in the same way as autoPlayTrack, and
     * autoPlayTrack takes priority.
     */
    private boolean startFromFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    /**
     * Static flag that gates the download and download-and-play items in the row context menu.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The last status line set through setStatusText. It is saved and restored so an error message
     * survives recreation.
     */
    private String statusText;

    /**
     * Only set once the options menu has been created, and null again when the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed. onCreateOptionsMenu then
     * shows the spinner once the item is available.
     */
    private boolean refreshSpinnerActive;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether.
     */
    private boolean needRefreshAction;
    /**
     * Updated from onToolbarSwatchReady; a color of -1 leaves the previous value in place.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38305_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Builds a PendingIntent that starts AudioService with its PLAY action on one track of this
     * playlist. Download-and-play hands it to the cache service as the autoplay intent. The intent
     * also carries a second PendingIntent wrapping the manager's load intent for the saved JSON
     * file, together with the manager's action prefix and an optional title.
     */
    static PendingIntent createPlaybackIntent(final Context context, Playlist playlist, final int trackIndex,
                                              String title, final int requestCode) {
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the value every intent this screen sends to the audio service uses, and
        // the same value is assigned to audioService.playerType.
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38305_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.TITLE", title);
        }
        // The nested load PendingIntent gets its own fresh code from RequestCodes.next(), so it
        // does not share an identity with other service PendingIntents built with flags 0.
        Intent loadIntent = Podcast38305_PlaylistManager.createLoadIntent(context, "Podcast38305_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        // For the same reason callers must pass a distinct requestCode per track; yesItemSelected
        // uses RequestCodes.next().
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a share line: the title, then a parenthesised comma list of whichever of artist,
     * album and formatted date are present, then a space and the uri. With no title, the uri alone
     * is used. For example, title "Ep 1", album "Show", no artist, no date and uri "u" give "Ep 1
     * (Show) u". With neither title nor uri, the argument passed to listening_to is the empty
     * string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or date is
                // present. The three branches below avoid a leading comma: whichever part comes
                // first is appended without ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            // The raw date string is parsed by DateParser and formatted with
                            // abbreviated names. getTime is called on the parsed result directly,
                            // so parse must return a Date here.
                            Date releaseDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            Date releaseDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveYear) {
                        Date releaseDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, releaseDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // Separates the title text from the uri that follows.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                label = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }

            }
        }
        // The label is always wrapped in the listening_to format string, including when it is
        // empty.
        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of the ringtone flow, after system-settings write access. The type is stored
     * first, because the rationale dialog and the permission callback complete the work
     * asynchronously. The type code 1, 2 or 3 doubles as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private void setRingtoneWhenPermitted(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button keeps the pending values, because the
                                // permission callback still needs the track index. Every other
                                // button falls through to the reset below.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is used as the request code, so the
                                        // callback can tell ringtone, notification and alarm
                                        // apart.
                                        ActivityCompat.requestPermissions(Podcast38305.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        return;
                                    default:
                                        break;
                                }
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the ringtone is set now and the pending state is
            // cleared. An unknown type sets nothing but is still cleared.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Listener target for every track info loader. It clears the task and pending item first, so a
     * later cancel of the progress dialog does nothing and onSaveInstanceState no longer saves the
     * item. The UI work is posted to the handler created with this activity, so the dialog calls
     * run on its looper.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog rather than only hiding
                    // it, so it is not restored on recreation and the next track info request
                    // creates a new one.
                    removeDialog(ID_DIALOG_PROGRESS);

                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference and stands for no metadata;
                    // then only the item's title is shown.
                    if (result != null && result != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // When the stream reports a song, it goes below the item title after a
                        // blank line; for example "Live" and "Song A" give "Live", an empty line,
                        // then "Song A". Without a song, only the item title is used.
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + newline + newline + result.getSongTitle() : item.title;
                        // Five lines of stream statistics: online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // own format string.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank for this path, so onPrepareDialog
                    // hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The description starts at the top for a new lookup; onPrepareDialog scrolls
                    // to this value once the view is laid out.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);

                    // A live stream that yielded no metadata is remembered, so the next request
                    // for the same uri goes straight to showTrackInfo with an empty result instead
                    // of fetching again.
                    if ((result == null || result == StreamInfo.empty())
                            && item.source.isLiveStream() && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service when it is bound and to the local playlist. It then
     * stores the enum name under REPEAT_MODE in a private preferences file with a synchronous
     * commit. A toast appears only for a non-empty message: the repeat button passes text, while
     * the options menu passes null and shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app1010503.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0 && statusMessage != null && statusMessage.length() > 0) {
            // The toast is created on first use and then reused. setText replaces the message, so
            // fast taps show the latest mode.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }

    }

    /**
     * Both OK and Cancel go to the same click listener, which tells them apart by the which
     * argument. Back or a tap outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Returns false for a null uri and for the uri last stored in lastBadHtml; any other uri
     * counts as new.
     */
    private boolean isNewBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow when the app may not write system settings. On OK it opens
     * the system screen for this package with request code 50, and onActivityResult resumes from
     * there. The pending type and track are kept only on that path; cancel, other buttons and
     * dismissal clear them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev295341.app1010503"));
                                // This must match the request code that onActivityResult checks
                                // before continuing the ringtone flow.
                                int REQUEST_CODE = 50;
                                startActivityForResult(intent, REQUEST_CODE);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can save it. The title view is looked up
     * lazily, because playTrackAt and onStop drop the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * False when there is no cache service or the path is null or empty. The stored path is
     * mapped through the service before the disk is checked.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    // Hands the new playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a new playlist exists. When the service has
        // no playlist yet, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // If the service still holds a playlist equal to this screen's current one, the
                // index block is skipped and only the playback state is copied. A service playlist
                // that is not the same playlist as the new one is left untouched, and the method
                // returns before setPlaylist.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item there is still the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri. For example, if a new episode is inserted at the
                    // front, an item that was at index 3 is found at 4.
                    int position = oldPlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null) {
                            position = newPlaylist.indexOf(oldTrack);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(oldTrack.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copying the state lets the row context menu read Playing or Stopped from the
                // playlist itself.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone is not being set on a device without telephony.
     * It then starts SetRingtoneService with the item, the playlist folder and the type. Each
     * failed check shows its own long toast and stops.
     */
    private void setRingtone(final int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean externalStorageReadable = Environment.MEDIA_MOUNTED.equals(state);
        if (!externalStorageReadable) {
            // getRingtoneTypeLabel throws for anything but the three RingtoneManager types, so
            // only those may reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                boolean live = audioItem.source.isLiveStream();
                if (live) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                TelephonyManager params = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE
                // blocks the ringtone type; notification and alarm sounds are still allowed on
                // such devices.
                boolean telephony = params == null || params.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                if (!telephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev295341.app1010503.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
     * Maps the three RingtoneManager types to their label strings and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resid);
    }

    private static String getAnalyticsEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
     * JSON file when done. A playlist built only from builder settings, without addTracks, is set
     * as the manager's static current playlist before the service starts. The spinner shown at the
     * end is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast38305_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast38305/podcast_playlist_1010503_295341_38305";
        builder.startReason = Playlist.StartReason.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38305_Episode";
        Podcast38305_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38305_track_files);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38305_track_titles);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38305_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38305_track_types);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38305_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist and
     * cache controller. It restores the list scroll from "listIndex", then consumes any one-shot
     * auto-play request. Without a RecyclerView it does nothing at all.
     */
    private void refreshTrackAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast38305);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }

        // getPreferences uses this activity's own preferences file, the same one
        // savePlaybackPosition writes "listIndex" to. The default is 0, the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Auto-play needs both the playlist and the bound service. Otherwise the request stays set
        // for the audio connection callback to pick up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist; a track that is already playing is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromFirstTrack = false;
            } else if (startFromFirstTrack) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                startFromFirstTrack = false;
            }
        }

    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode type = Playlist.ShuffleMode.SEQUENTIAL;
        if (type == null) {
            if (playlist != null) {
                type = playlist.shuffleMode;
            } else if (audioService != null) {
                type = audioService.getShuffleMode();
            } else  {
                type = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return type;
    }

    /**
     * Writes the first fully visible row, or 0 when no row is fully visible, as "listIndex". When
     * a playlist exists, its playback state name and current index are also written under
     * "playerState" and "currentTrack". It runs on pause and before a refresh, and does nothing
     * before the layout manager exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service is playing this
     * same playlist. The prev and next buttons and AudioServiceReceiver use it to decide whether
     * the service's state concerns this screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only Marshmallow and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Expands the refresh item's action view to show the spinner. If the menu does not exist yet,
     * the request is remembered in refreshSpinnerActive for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    /**
     * Clears the remembered request too, so a later menu rebuild does not bring the spinner back.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * The playlist travels through the manager's static current playlist rather than as an extra.
     * The service is told only the file name, and its result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.action.SAVE",
                null, this, Podcast38305_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME", "Podcast38305_playlist.json");
        Podcast38305_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles three cases when the audio service connects. If the service has no playlist or an
     * empty one, it receives this screen's playlist. If it holds a different playlist, that
     * playlist is left playing. If it holds the same one, this screen adopts the service's
     * instance so index and state are shared. The cache sync then restarts and any one-shot
     * auto-play runs.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be this app's ServiceBinder, and serviceReference must
            // yield the AudioService.
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioServiceBinder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (!playlist.isSameAs(current)) {
                } else {
                    playlist = current;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // The adapter may still be null here if the playlist arrived before
                    // refreshTrackAdapter created it.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }

                // Restarted because the current-track statuses depend on which playlist the
                // service now holds.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // The same one-shot auto-play as in refreshTrackAdapter, but here it runs without
                // the stopped or paused check.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    playTrackAt(0);
                    startFromFirstTrack = false;
                }
            }
            // Rebuilds the menu so goto_current_track is shown or hidden according to the new
            // connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset here.
            audioBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at the shared cache file and this podcast's
     * own cache file is merged in. The audio service is reactivated if it plays this playlist, and
     * the adapter is given the controller so rows can show cache status. A fresh sync task then
     * checks the entries against the disk.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // The same two calls are repeated in onStart when the service is still bound, so the
            // per-podcast file is merged after every restart.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast38305_cache.dat");
            if (audioService != null) {
                if (playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        audioService.setActive(true);
                    }
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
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
        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses its controller, so rows stop querying a service that has gone.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. The episode screen
     * receives the index, while the playlist is handed over through the manager's static current
     * playlist. FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task, and the
     * launch is handed to AdManager wrapped in an ActivityLauncher.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38305_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38305_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Context items use the group id as the action code that yesItemSelected handles and the item
     * id as the track index. The codes are 4 share, 6 track info, 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. A number changed
     * here must change there too. yesItemSelected also handles 1 to 3, which are not added
     * here.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Nothing is added for a missing playlist or an invalid index, so the menu then has no
        // header and no items.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    String trackTitle = item.title;
                    contextMenu.setHeaderTitle(trackTitle);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    // The first branch covers remote tracks that are neither local files nor
                    // already cached. The else branch covers local files and cached items, where
                    // download choices make no sense but delete does.
                    if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isInCache(item.uri)) {
                        if (downloadOptionsEnabled) {
                            String uri = item.uri;
                            boolean undownloaded = false;
                            if (audioCacheService != null) {
                                CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                                // Download is offered unless the track is already queued,
                                // downloading, downloaded or playing. For example, a STREAMING
                                // track still gets Download (12) but not Download and play (11),
                                // because of the check just below.
                                undownloaded = status != CacheItem.CacheStatus.QUEUED
                                        && status != CacheItem.CacheStatus.DOWNLOADING
                                        && status != CacheItem.CacheStatus.DOWNLOADED
                                        && status != CacheItem.CacheStatus.PLAYING;
                            }
                            if (undownloaded) {
                                CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                                if (cacheStatus != CacheItem.CacheStatus.STREAMING) {
                                    contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                                }
                                contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                            }
                        }

                        String uri2 = item.uri;
                        boolean downloading = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(uri2);
                            downloading = status == CacheItem.CacheStatus.DOWNLOADING;
                        }
                        if (downloading) {
                            contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                        }

                        String streamUri = item.uri;
                        boolean unstreamed = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(streamUri);
                            // Stream (14) is offered only when the track is in none of the
                            // streaming, downloading, downloaded or playing states.
                            unstreamed = status != CacheItem.CacheStatus.STREAMING
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (unstreamed) {
                            contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                        }

                        boolean matches = false;
                        if (audioService != null) {
                            matches = playlist.isSameAs(audioService.getPlaylist());
                        }
                        // A track is current only when the service holds this same playlist and
                        // that index is the playlist's current one. matches is false without a
                        // service, so audioService is non-null whenever isCurrentTrack is true.
                        boolean isCurrentTrack = matches && playlist.isCurrentIndex(trackIndex);

                        if (isCurrentTrack && audioService.isPlaying()) {
                            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                            if (audioService != null) {
                                if (audioService.getCurrentPosition() > 0) {
                                    contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            // For tracks other than the current one, rewind appears only when the
                            // cache holds a stored position above zero.
                            if (audioCacheService.getProgress(item.uri) > 0) {
                                contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        boolean matches = false;
                        if (audioService != null) {
                            matches = playlist.isSameAs(audioService.getPlaylist());
                        }
                        boolean isCurrentTrack = matches && playlist.isCurrentIndex(trackIndex);
                        // This branch reads the state from playlist.playbackState, which
                        // syncServicePlaylist copies from the service, rather than asking the
                        // service.
                        AudioService.PlaybackState playbackState = playlist.playbackState;
                        if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                            contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                                contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                            }
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null) {
                                if (audioService.getCurrentPosition() > 0) {
                                    contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else {
                            if (audioCacheService.getProgress(item.uri) > 0) {
                                contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        if (item != null) {
                            boolean inCache = audioCacheService.isInCache(item.uri);
                            if (inCache) {
                                contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }
                // Track info and, when enabled, share are added even when the cache service is not
                // bound.
                contextMenu.add(6, trackIndex, 0, R.string.track_info_dialog_title);
                if (shareItemEnabled) {
                    contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onClick(View clickedButton) {
        // The branches match the player button ids. A view with any other id does nothing.
        if (clickedButton != null) {

            final int id = clickedButton.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38305");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, it moves the track. Otherwise only
                // the playlist's own index moves, and the list is redrawn so the highlighted row
                // changes without starting playback.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode type;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    type = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    type = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step. With no playlist, the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context selections by group id (see onCreateItemContextMenu); the item id is the track
     * index. Handled groups return true. An item id of -1 or an unknown group goes to the
     * superclass.
     */
    private boolean yesItemSelected(MenuItem menuItem) {
        // The item id is the track index, and -1 means no track, so the selection goes to the
        // superclass.
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The three request codes below equal the type codes that setRingtoneWhenPermitted and
        // onRequestPermissionsResult share.
        int type = menuItem.getGroupId();
        final int REQUEST_CODE_SET_RINGTONE = 1;
        final int REQUEST_CODE_SET_NOTIFICATION = 2;
        final int REQUEST_CODE_SET_ALARM = 3;
        Intent intent;
        switch (type) {
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    // Download and play applies only to remote tracks that are not live streams;
                    // any other track is ignored and the selection still counts as handled.
                    if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                        // A fresh request code per download keeps each track's autoplay
                        // PendingIntent distinct, so one download cannot overwrite another's track
                        // extras.
                        int notificationId = RequestCodes.next();
                        PendingIntent pendingIntent = createPlaybackIntent(this, playlist, id, item.title, notificationId);
                        if (pendingIntent != null) {
                            boolean autoPlay = true;
                            if (audioCacheService != null) {
                                // The bound service is called directly. Without a binding, the
                                // same uri, autoplay flag and PendingIntent are sent as extras on
                                // a DOWNLOAD intent that starts the service.
                                audioCacheService.startDownload(item.uri, false, autoPlay, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", autoPlay);
                                intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast38305");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;


            case 12:
                if (playlist != null) {
                    AudioItem purse = playlist.getItem(id);
                    if (purse != null) {
                        if (purse.isRemote() && !purse.source.isLiveStream()) {
                            boolean autoPlay = false;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(purse.uri, autoPlay);
                                // The bound-service path returns here. The intent path below
                                // reaches the final return true through break, so both report the
                                // selection as handled.
                                return true;
                            }
                            intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", purse.uri);
                            intent.putExtra("com.mivorio.dev295341.app1010503.extra.AUTOPLAY", autoPlay);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Stream and Play differ only in their menu labels and both go through playTrackAt.
            case 14:
            case 15: {
                playTrackAt(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast38305");
                break;
            }
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // The lookup starts when the progress dialog is prepared. onPrepareDialog
                        // picks a loader for this item, and its listener ends in showTrackInfo,
                        // which opens the track info dialog.
                        pendingTrackInfoItem = audioItem;
                        showDialog(ID_DIALOG_PROGRESS);
                    }
                }
                break;
            // Write access to system settings is checked first. If it is missing, the settings
            // screen is requested and onActivityResult continues with setRingtoneWhenPermitted.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWhenPermitted(REQUEST_CODE_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, id);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWhenPermitted(REQUEST_CODE_SET_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, id);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWhenPermitted(REQUEST_CODE_SET_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, id);
                    }
                }
                break;
            case 4:
                if (shareItemEnabled) {
                    Intent shareIntent = null;
                    String trackLabel = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // When buildTrackLabel yields nothing, the text falls back to the
                            // activity's title inside listening_to. The share chooser starts only
                            // if an intent was built.
                            trackLabel = buildTrackLabel(item);
                            if (trackLabel.length() == 0) {
                                String title = TitleResolver.getTitle(this, swatchColor);
                                trackLabel = getString(R.string.listening_to, title);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Pause and stop act only on the current track of the playlist the service is playing;
            // for other rows the selection does nothing but still counts as handled.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = matches && playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = matches && playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // For the current track, the service seeks to 0 and the stored cache progress is
            // reset. For any other track, only the stored progress is reset, which playTrackAt
            // later reads as SEEK_TO. Both paths need a bound audio service.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = matches && playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(id), 0);
                            }
                            boolean didSeekTo = true;
                            if (didSeekTo) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(id), 0);
                                boolean didSeekTo = true;
                                if (didSeekTo) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Delete goes to the bound cache service directly, or as a DELETE intent that starts
            // the service when none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem purse = playlist.getItem(id);
                    if (purse != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(purse.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI", purse.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // We handled the menu selection, so don't let anyone else handle it
        return true;
    }

    /**
     * Sets the playlist's index before anything else, so the service sees the requested track when
     * it receives the playlist. The item is read through the adapter, so a RecyclerView must
     * exist. Nothing is sent unless the adapter supplies an item and the service is bound.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A stored cache progress of 0 or more is passed as SEEK_TO, so the track resumes
                // where it stopped. A negative value sends no extra.
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev295341.app1010503.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Dropped so the next setStatusText looks the title view up again.
            trackTitleView = null;
            // When the service connection has not arrived, the same play intent is also used to
            // bind, and audioStartRequested stops a second bind.
            if (!audioBound) {
                audioStartRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Managed dialog ids for showDialog and onCreateDialog; any other id is passed to the
     * superclass.
     */
    private static final int ID_DIALOG_TRACK_INFO = 2;
    private static final int ID_DIALOG_PROGRESS = 3;

    /**
     * Runs once per managed dialog id; onPrepareDialog fills in the content on each show. The
     * track info view is kept in trackInfoView for that purpose.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from recording the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case ID_DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running loader and forgets the item. If
                // no loader is recorded, the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38305_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (swatchColor == -1) {
            swatchColor = TitleResolver.getTitleId(this);
        }
        boolean pendingTrackInfo = false;
        // Restores the track info dialog's content, the status line, the spinner request and the
        // refresh flags. pendingTrackInfo records that a lookup was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means no auto-play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirstTrack = false;
        // When the manager is not already loading, one of two paths runs. If the resources
        // describe an expandable playlist, the saved JSON is loaded, and a PLAYLIST_NOT_LOADED
        // result leads to an expand. Otherwise the playlist is built from the resource arrays
        // right here.
        if (!Podcast38305_PlaylistManager.isLoading(this)) {
            boolean expandable = Playlist.isExpandable(this,
                    R.array.Podcast38305_track_types, R.array.Podcast38305_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                needRefreshAction = true;
                // a saved playlist younger than a day is reused unless track info is being shown
                long maxAgeMillisecs = showingTrackInfo || pendingTrackInfo
                        ? 0L : 24L * 60L * 60L * 1000L;
                Intent loadIntent = new Intent("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.action.LOAD",
                        null, this, Podcast38305_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.FILENAME",
                        "Podcast38305_playlist.json");
                // With track info open or pending, the maximum age is 0. Otherwise it is 24 × 60 ×
                // 60 × 1000 = 86,400,000 ms.
                loadIntent.putExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Podcast38305/podcast_playlist_1010503_295341_38305";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast38305_track_files,
                        R.array.Podcast38305_track_titles,
                        R.array.Podcast38305_track_descriptions,
                        R.array.Podcast38305_track_types);
                resourceBuilder.startReason = Playlist.StartReason.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38305_Episode";
                playlist = resourceBuilder.build();
                // This playlist exists at once, but the audio service is usually not yet
                // connected, so auto-play then waits for audioConnection.
                refreshTrackAdapter();
            }
        } else {
            // A load is already running, for example after recreation, so this screen waits for
            // its broadcast. On a fresh start, expandability is still computed so the refresh
            // action is set up.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Podcast38305_track_types, R.array.Podcast38305_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Podcast38305_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the starting rotation
        WindowManager m = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Records the rotation the screen started in.
        Display d = m.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Updates the seek bar and the elapsed time from the service's position. A position of -1
     * shows "0:00". While the service is playing, the runnable posts itself again through the seek
     * bar every 1000 ms, and it stops as soon as playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            String timeDisplay = FormatUtils.formatTime(currentPosition);
                            timeCurrentView.setText(timeDisplay);
                        }
                    } else {
                        seekBar.setProgress(currentPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            String timeDisplay = "0:00";
                            timeCurrentView.setText(timeDisplay);
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast38305.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service with its START action and starts then binds the cache service. It
     * also registers the four local receivers. Each step is guarded, so a repeated onStart without
     * onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound) {
            if (!audioStartRequested) {
                audioStartRequested = true;
                Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheBindStarted) {
                cacheBindStarted = true;
                Intent intent = new Intent("com.mivorio.dev295341.app1010503.AudioCache.action.START",
                        null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                // The cache service is started as well as bound, so it keeps running after onStop
                // unbinds. BIND_ABOVE_CLIENT ranks the service's importance above this activity.
                bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);
            }
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast38305_cache.dat");
            }
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them. onStop unregisters them and nulls each field so the next onStart registers
        // fresh ones.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ret = false;

        Intent intent;
        // ret records whether the item was handled; anything still unhandled goes to the
        // superclass at the end.
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                ret = true;
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                ret = true;
                // The list position is saved before the expand replaces the playlist, and
                // refreshTrackAdapter restores it from the same preference.
                savePlaybackPosition();
                expandPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38305");
                break;
            // Opens the episode screen for the current track only when the service holds this
            // playlist and an index is set. Otherwise a toast is shown, and the item still counts
            // as handled.
            case R.id.goto_current_track:
                int trackIndex = -1;
                if (playlist != null) {
                    if (audioService != null) {
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        trackIndex = playlist.getCurrentIndex();
                        if (matches && trackIndex != -1) {
                            ret = true;
                            intent = new Intent(this, Podcast38305_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", trackIndex);
                            Podcast38305_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(intent);
                        }
                    }
                }
                if (!ret) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    ret = true;
                }
                break;
            case R.id.stop:
                ret = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    ret = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    ret = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    ret = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.share:
                ret = true;
                {
                    String trackLabel = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                trackLabel = getString(R.string.listening_to, trackTitle);
                            }
                        }
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            String space = trackLabel.length() > 0 ? " " : "";
                            trackLabel += space + item.uri;
                        }
                    } else {
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                AudioItem item = playlist.getCurrentItem();
                                trackLabel = buildTrackLabel(item);
                            }
                        }
                    }
                    if (trackLabel.length() == 0) {
                        String title = TitleResolver.getTitle(this, swatchColor);
                        trackLabel = getString(R.string.listening_to, title);
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                    startActivity(intent);
                }
                break;

        }
        if (!ret) {
            ret = super.onOptionsItemSelected(menuItem);
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned as an action with an icon, or removed. The refresh item is kept
        // only when needRefreshAction is set, and a spinner requested before the menu existed is
        // shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * For the track info dialog, each optional section shows its heading, divider and text only
     * when its text is non-empty, and is set to GONE otherwise. For the progress dialog, a loader
     * is chosen for the pending item and started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or null title shows the track_has_no_title string instead.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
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

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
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

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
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
                        View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutCastHeading != null) {
                                shoutCastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutCastLine != null) {
                                shoutCastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutCastText != null) {
                                shoutCastText.setText(trackInfoShoutcast);
                                shoutCastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutCastHeading != null) {
                                shoutCastHeading.setVisibility(View.GONE);
                            }
                            if (shoutCastLine != null) {
                                shoutCastLine.setVisibility(View.GONE);
                            }
                            if (shoutCastText != null) {
                                shoutCastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading =
                                trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine =
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the
                                    // restored offset can be applied to the description text.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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
                }
                break;
            case ID_DIALOG_PROGRESS:
                // Three loaders are possible. A live stream uses StreamInfoTask, unless its uri is
                // the last one that returned nothing, in which case an empty result is shown at
                // once. An asset uses AssetInfoTask on an asset file descriptor. Anything else
                // uses RemoteInfoTask on the uri.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    boolean live = item.source.isLiveStream();
                    if (live) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(StreamInfo result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask metadataTask = new StreamInfoTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(StreamInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                // The asset path is prefixed with the playlist folder when one is
                                // set; for example, folder "audio" and uri "e1.mp3" open
                                // "audio/e1.mp3". This needs a non-null playlist.
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_DIALOG_PROGRESS);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;

                                            showingTrackInfo = true;
                                            showDialog(ID_DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {

                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after the lookup was cleared, the progress
                    // dialog is removed. The removal is posted so it runs after the current
                    // showDialog call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible under the same condition that its handler in
        // onOptionsItemSelected checks.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            int trackIndex = -1;
            boolean matches = false;
            boolean currentTrackLoaded = false;
            if (playlist != null) {
                if (audioService != null) {
                    matches = playlist.isSameAs(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                    currentTrackLoaded = matches && trackIndex != -1;
                }
            }
            gotoItem.setVisible(currentTrackLoaded);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        return yesItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playlist state every time the screen loses focus.
        savePlaybackPosition();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this pause belongs to a configuration change; onPause clears the flag again.
        configRetained = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys must match those read in onCreate, including "LastBad7Html". The scroll offset is
     * saved only while the track info dialog is open and its view exists; otherwise onCreate reads
     * the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its JSON file unless a save is already in
        // progress.
        if (playlistExpandable && !Podcast38305_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The audio connection is unbound even if it never connected, since bindService registered
        // it either way. Both flags reset, so the next onStart binds again.
        if (audioBound || audioStartRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioStartRequested = false;
        }
        // The adapter drops the controller before the cache is saved and the service unbound, so
        // no row queries it afterwards.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        // The cache is saved through the static helper before audioCacheService is cleared below.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheBindStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped and looked up again after restart. hideRefreshSpinner also
        // clears the pending spinner request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running metadata loader is cancelled so its result does not reach a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. If access was granted and a
        // request is pending, the flow moves on to the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWhenPermitted(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone types from setRingtoneWhenPermitted. A grant sets the
        // sound for the stored track, a denial or an empty result does nothing, and every outcome
        // clears the pending state at the end.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int type) {
        // A color of -1 is ignored, so toolbarColor keeps its last real value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Broadcast receiver to get cache status notifications from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws the list. DELETED shows a toast when the uri belongs to this
         * playlist. LOADED for either cache file restarts the sync and redraws. ERROR shows the
         * message when it is non-empty.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev295341.app1010503.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int position = playlist.indexOfUri(fromUri);
                        if (position != -1) {
                            Toast.makeText(Podcast38305.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }

                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.FILENAME");
                if (filename != null) {
                    // Only the two files this screen uses trigger a new sync; loads of other cache
                    // files are ignored.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast38305_cache.dat")) {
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
                }
            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev295341.app1010503.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38305.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Broadcast receiver to get state change notifications from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not move this seek bar.
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev295341.app1010503.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar's maximum is read from the service's duration on each update, and
                // the position comes from the SEEK_POSITION extra, defaulting to 0.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app1010503.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        String timeDisplay = FormatUtils.formatTime(seekPosition);
                        timeCurrentView.setText(timeDisplay);
                    }
                }
            } else if ("com.mivorio.dev295341.app1010503.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app1010503.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev295341.app1010503.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Audio errors appear in the status line, which is saved across recreation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev295341.app1010503.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the manager's current playlist in the same way, except
            // that LOADED also saves it. The expand request already asks the manager to save after
            // expanding. NOT_LOADED starts an expand from resources.
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the service's playlist is
                // compared with the previous one. The service gets the new list only if it had
                // none or held the same playlist.
                boolean shouldSetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat stays as this screen had it and shuffle comes from getShuffleMode,
                // overriding what the loaded file held.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode type = getShuffleMode();
                Playlist refPlaylist = Podcast38305_PlaylistManager.getCurrentPlaylist();
                if (refPlaylist != null) {
                    playlist = refPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = type;
                    syncServicePlaylist(playlist);
                    refreshTrackAdapter();
                    savePlaylist();
                    if (shouldSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylistFromResources();
            } else if ("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Like LOADED, the repeat mode is kept from the screen's previous playlist and
                // shuffle is taken from getShuffleMode.
                Playlist.ShuffleMode type = getShuffleMode();
                Playlist refPlaylist = Podcast38305_PlaylistManager.getCurrentPlaylist();
                if (refPlaylist != null) {
                    playlist = refPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = type;
                    syncServicePlaylist(playlist);
                    refreshTrackAdapter();
                    if (shouldSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden whether or not the manager supplied a playlist.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev295341.app1010503.Podcast38305.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app1010503.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define. Only an expand error hides the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings cache entries in line with the disk and with what the service is playing. It runs off
     * the main thread and reads the activity's fields directly. The result reports whether any
     * entry changed, and the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The service is copied into a local at the start, so onStop setting the field to null
            // partway through does not affect this run.
            final AudioCacheService audioCacheService = Podcast38305.this.audioCacheService;
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                boolean isCurrentTrack;
                boolean autoDownload = StorageUtils.shouldAutoDownload();
                boolean useLocalFiles = StorageUtils.isStorageReadable();
                if (audioService != null) {
                    boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track, so no row counts as current.
                    AudioItem currentTrack = matches
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = playlist.size();
                    AudioItem track;
                    String uri;
                    // isCancelled is checked each iteration, so a cancel stops the loop between
                    // tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled();
                         trackIndex++) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            uri = track.uri;
                            isCurrentTrack = track.matches(currentTrack);
                            if (audioCacheService.isDownloaded(uri)) {
                                // isDownloaded is checked first, so a cache entry is expected to
                                // exist for the uri.
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // An available entry stays available only while storage is readable
                                // and its file present. A downloaded but unavailable entry becomes
                                // available under the same condition; otherwise its status drops
                                // to NONE.
                                if (cacheItem.available) {
                                    if (!(useLocalFiles && cachedFileExists(audioCacheService, cacheItem.filePath))) {
                                        audioCacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (useLocalFiles && cachedFileExists(audioCacheService, cacheItem.filePath)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With auto-download allowed, a queued remote track that is not live
                                // is started again.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.source.isLiveStream()) {
                                        audioCacheService.downloadFile(track.uri, false);
                                    }
                                } else {
                                    // An entry left as PLAYING or STREAMING from earlier playback
                                    // is reset to STOPPED unless it is the track the service is on
                                    // now. For example, if the service moved from track 2 to track
                                    // 5, track 2's entry becomes STOPPED.
                                    if (cacheStatus == CacheItem.CacheStatus.PLAYING
                                            || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                        if (!matches || !isCurrentTrack) {
                                            audioCacheService
                                                    .setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on whether it streams, and PAUSED while
                            // paused. A stopped service leaves the entry as it is.
                            if (matches && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(uri, audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only file availability is checked; playing
                    // states are left untouched.
                    int trackCount = playlist.size();
                    AudioItem track;
                    String uri;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled();
                         trackIndex++) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            uri = track.uri;
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(useLocalFiles && cachedFileExists(audioCacheService, cacheItem.filePath))) {
                                        audioCacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (useLocalFiles && cachedFileExists(audioCacheService, cacheItem.filePath)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task never redraws, since a newer task started in its place will report
            // its own changes.
            if (!isCancelled()) {
                if (updated) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
